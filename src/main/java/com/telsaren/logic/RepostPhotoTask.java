/*
 * Posts the first HttpParams to a fixed endpoint in the background and hands the parsed code and
 * message to the constructor's handler.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RepostPhotoTask extends AsyncTask<HttpParams, Integer, String> {
	private Handler handler;
	public RepostPhotoTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/m/photo/repost/c/do";
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String message = null;
		int code = 0;
		if(result != null) {
			try {
				JSONObject json = new JSONObject(result);
				code = json.getInt("code");
				if(!json.isNull("message")) {
					message = json.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// what is 0, arg1 the reply code (0 with no reply or no readable code), arg2 is 0, and obj
		// the message text or null.
		Message msg = handler.obtainMessage(0,code,0,message);
		handler.sendMessage(msg);
	}
	
}
