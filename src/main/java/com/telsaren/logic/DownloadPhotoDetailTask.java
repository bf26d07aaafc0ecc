/*
 * Fetches a photo's details from a fixed endpoint and broadcasts a PhotoDetail under "photo" with
 * the caller's action.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telsaren.entity.photo.PhotoDetail;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

public class DownloadPhotoDetailTask extends AsyncTask<HttpParams, Integer, String> {

	private Context context;
	private String action;

	public DownloadPhotoDetailTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://api.photo-host.example:80/m/photo/detail", params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The PhotoDetail is created before the null check, so a failed request still broadcasts
		// an empty one.
		PhotoDetail photo = new PhotoDetail();
		if(result != null){
			photo.setJson(result);
		}
		// Without an action, nothing is broadcast.
		if(action != null){
			Intent intent = new Intent(action);
			intent.putExtra("photo", photo);
			context.sendBroadcast(intent);
		}
	}

	public void setAction(String action) {
		this.action = action;
	}

}
