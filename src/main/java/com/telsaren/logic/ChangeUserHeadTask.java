/*
 * Uploads a new avatar image for the current user and reports progress by broadcast. setName
 * stores the image file and broadcasts a start event, so it must run before execute. The
 * background step posts the user id, authorisation code and file. onPostExecute stores any
 * returned image url on the user, shows a toast and broadcasts an end event.
 * UserSettings.uploadHeadState is true from the background start until the result arrives.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.logic.http.HttpClientConnect;
import com.telsaren.ui.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserHeadTask extends AsyncTask<String, Integer, String> {

	private Context context;
	private String name;

	public ChangeUserHeadTask(Context context) {
		this.context = context;
	}

	/**
	 * The start broadcast carries state true and the file name; the end broadcast carries state
	 * false and no name.
	 */
	private void sendMessageByStart() {
		Intent intent = new Intent("com.telsaren.ui.UserSettings.changeHead");
		Bundle bundle = new Bundle();
		bundle.putBoolean("state", true);
		bundle.putString("name", name);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	@Override
	protected String doInBackground(String... params) {
		UserSettings.uploadHeadState = true;
		String url = "http://api.photo-host.example:80/m/user/change/head/do";
		HttpClientConnect client = new HttpClientConnect(url, "POST");
		String result = null;
		// A null PXSystem.user throws here, and the task returns null without uploading, so
		// onPostExecute shows the failure toast.
		try {
			client.addParams("userId", PXSystem.user.getUserId());
			client.addParams("upwd",PXSystem.user.getAuthorizedCode());
		} catch (NullPointerException e) {
			return result;
		}
		client.addFile("image", name);
		result = client.excuteFile();
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		JSONObject json = null;
		UserSettings.uploadHeadState = false;
		try {
			if (result != null) {
				json = new JSONObject(result);
				// The user record is updated and saved only when the reply has a non-null url; the
				// message toast is shown either way.
				if (!json.isNull("url")) {
					PXSystem.user.setSimpath(json.getString("url"));
					PXSystem.user.saveUser(context);
				}
				Toast.makeText(context, json.getString("message"),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Reached after success, a null reply and a caught parse error alike, so listeners always
		// see the end event on these paths.
		sendMessageByEnd();
	}

	private void sendMessageByEnd() {
		Intent intent = new Intent("com.telsaren.ui.UserSettings.changeHead");
		Bundle bundle = new Bundle();
		bundle.putBoolean("state", false);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
	
	public void setName(String name) {
		this.name = name;
		sendMessageByStart();
	}

}
