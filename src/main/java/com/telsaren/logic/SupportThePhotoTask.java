/*
 * Posts the first HttpParams given to execute to the server's photo-support path on a background
 * thread; onPostExecute does nothing beyond the default.
 */
package com.telsaren.logic;

import android.os.AsyncTask;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

/**
 * 赞某张照片的后台异步Task
 */
public class SupportThePhotoTask extends AsyncTask<HttpParams, Integer, String> {
	public SupportThePhotoTask() {
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		return HttpConnectHelper.doPost("http://api.photoshare.example:80/m/photo/support/do", params[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
