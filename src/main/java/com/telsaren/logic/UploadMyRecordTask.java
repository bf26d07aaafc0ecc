/*
 * Reports the user's usage record by posting the first HttpParams to the server's visit/using path
 * in the background; onPostExecute adds nothing beyond the default.
 */
package com.telsaren.logic;

import android.os.AsyncTask;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

/**
 * 向服务器上报用户的使用记录
 */
public class UploadMyRecordTask extends AsyncTask<HttpParams, Integer, String> {
	@Override
	protected String doInBackground(HttpParams... params) {
		return HttpConnectHelper.doPost("http://api.photoshare.example:80/m/user/visit/using", params[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
