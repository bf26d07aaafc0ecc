/*
 * Posts the first HttpParams to a fixed endpoint in the background and signals the handler with an
 * empty message whose what is the reply code.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFeedBackTask extends AsyncTask<HttpParams, Integer, String> {
	private Handler handler;
	public SendFeedBackTask(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/m/feedback/add/do";
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		int code = 0;
		if(result != null) {
			try {
				JSONObject json = new JSONObject(result);
				// A missing or null code leaves 0, the same value sent for no reply or invalid
				// JSON, so the handler cannot tell these cases apart.
				if(!json.isNull("code")) {
					code = json.getInt("code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		handler.sendEmptyMessage(code);
		cancel(true);
	}
	
}
