/*
 * Fetches the user's privacy settings and broadcasts them as a serialized Privacy under "privacy"
 * on a fixed action.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telsaren.entity.Privacy;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

public class DownloadMyPrivacyTask extends AsyncTask<HttpParams, Integer, String> {

	private Context context;

	public DownloadMyPrivacyTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://api.photo-host.example:80/m/user/privacy/view", 
				params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null reply sends no broadcast, so receivers hear nothing about a failed request.
		if(result != null){
			// Privacy parses the reply itself through setJson.
			Privacy privacy = new Privacy();
			privacy.setJson(result);
			Bundle bundle = new Bundle();
			bundle.putSerializable("privacy", privacy);
			Intent intent = new Intent("com.telsaren.ui.UserSettings.privacy");
			intent.putExtras(bundle);
			context.sendBroadcast(intent);
		}
	}
	
}
