/*
 * Sends an unbind request in the background, then turns the JSON reply into a Bundle and sends it
 * to the caller's Handler as message 1. It also acts as a dialog cancel listener, so cancelling
 * the dialog cancels the request. setKey should be called before execute so the key comes back in
 * the result.
 */
package com.telsaren.logic;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解除远程服务器关联的异步任务
 */
public class UnBindSyncTask extends AsyncTask<HttpParams, Integer, String> implements DialogInterface.OnCancelListener {

	private Handler handler;
	/**
	 * Returned in the result Bundle under "key"; it is null if setKey was never called.
	 */
	private String key;

	public UnBindSyncTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		return HttpConnectHelper.doPost("http://api.photoshare.example:80/sync/unbind", params[0]);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null reply sends no message. A reply that is not valid JSON or has no "code" only
		// prints a stack trace and sends nothing.
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				String message = null;
				if (!json.isNull("message")) {
					message = json.getString("message");
				}
				Bundle b = new Bundle();
				b.putString("key", key);
				b.putInt("code", code);
				if (message != null) {
					b.putString("message", message);
				}
				Message m = handler.obtainMessage(1);
				m.setData(b);
				handler.sendMessage(m);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	public void setKey(String key) {
		this.key = key;
	}
}
