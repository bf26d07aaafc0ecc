/*
 * Deletes a private message, shows a toast with the outcome, then notifies the handler with an
 * empty message 1.
 */
package com.telsaren.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.view.SystemWarn;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePriMsgTask extends AsyncTask<HttpParams, Integer, String> {

	private Context context;
	private Handler handler;

	public DeletePriMsgTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://api.photo-host.example:80/m/message/delete/do", params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			if(result != null){
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				// Code 200 gives the success toast. Any other code shows the server message, or
				// the fallback failure text when that is absent.
				if(code == 200){
					SystemWarn.toastWarn(context, "删除成功");
				}else{
					if(!json.isNull("message")){
						String message = json.getString("message");
						if(message != null){
							SystemWarn.toastWarn(context, message);
						}else{
							SystemWarn.toastWarn(context, "删除失败");
						}
					}else{
						SystemWarn.toastWarn(context, "删除失败");
					}
				}
				// Sent after either toast, so the handler also hears of failures. A null reply or
				// unparseable JSON sends nothing, and setHandler must have been called.
				handler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	

}
