/*
 * Submits a diary edit and passes the server's code and message to the handler.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑相册
 * */
public class EditDiaryTask extends AsyncTask<HttpParams, Integer, String>{

	private Handler handler;
	
	public EditDiaryTask(Handler handler){
		this.handler = handler;
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://g.server.example:80/m/photo/diary/content/c/update/do", params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// These defaults, code 0 and a null message, stay when the reply is null, cannot be parsed
		// or lacks the fields.
		int code = 0;
		String message = null;
		if(result != null){
			try {
				JSONObject json = new JSONObject(result);
				// isNull is true for both a missing key and a JSON null, so getInt and getString
				// are not reached in either case.
				if(!json.isNull("code")){
					code = json.getInt("code");
				}
				if(!json.isNull("message")){
					message = json.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The server code becomes the message's what; for example, the reply
		// {"code":200,"message":"ok"} gives what 200 and obj "ok".
		Message msg = handler.obtainMessage(code,message);
		handler.sendMessage(msg);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	
}
