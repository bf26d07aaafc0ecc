/*
 * Sends the user's privacy settings in the background; back on the UI thread, it shows the
 * server's message as a toast and broadcasts the result. Only the first HttpParams given to
 * execute is posted. Whatever the outcome, a broadcast with action
 * "com.telsaren.ui.UserSettings.privacy.set" is sent, carrying a boolean "state" extra.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改隐私状态的任务
 */
public class ChangePrivacyStateTask extends AsyncTask<HttpParams, Integer, String> {
	
	private Context context;
	
	public ChangePrivacyStateTask(Context context) {
		this.context=context;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String url="http://g.photoshare.example:80/m/user/all/privacy/set";
		String json= HttpConnectHelper.doPost(url, params[0]);
		return json;
	}

	@Override
	protected void onPostExecute(String result) {
		// state is true only for code 200; a parse failure or any other code leaves it false.
		boolean state = false;
		super.onPostExecute(result);
		try {
			JSONObject jobj = new JSONObject(result);
			int code = jobj.getInt("code");
			String message = null;
			if (!jobj.isNull("message")) {
				message = jobj.getString("message");
			}
			// The message is shown for failures as well as successes, whenever the reply carries
			// one.
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
			if (code == 200) {
				state = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		Intent it=new Intent("com.telsaren.ui.UserSettings.privacy.set");
		Bundle b=new Bundle();
		b.putBoolean("state", state);
		it.putExtras(b);
		context.sendBroadcast(it);
	}

}
