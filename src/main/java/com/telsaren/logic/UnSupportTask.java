/*
 * Posts the first HttpParams to the server's photo-unsupport path in the background.
 */
package com.telsaren.logic;

import android.os.AsyncTask;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消赞某张照片的后台异步Task
 */
public class UnSupportTask extends AsyncTask<HttpParams, Integer, String> {
	public UnSupportTask() {
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		return HttpConnectHelper.doPost("http://api.photoshare.example:80/m/photo/unsupport/do", params[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Only a non-null reply is parsed. A malformed body, or one without "code", is only logged
		// through printStackTrace.
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
