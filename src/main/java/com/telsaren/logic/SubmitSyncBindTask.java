/*
 * Posts the first HttpParams in the background behind a cancellable progress dialog, then sends
 * the handler a map of the reply's code, message and bind flags. The constructor shows the dialog
 * at once, so it must be built on the UI thread with a Context that can host a dialog. Cancelling
 * the dialog cancels the task, which then skips onPostExecute.
 */
package com.telsaren.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitSyncBindTask extends AsyncTask<HttpParams, Integer, String>
		implements DialogInterface.OnCancelListener {
	private Handler handler;
	private ProgressDialog progress;

	public SubmitSyncBindTask(Context context, Handler handler) {
		this.handler = handler;
		progress = new ProgressDialog(context);
		progress.setMessage("正在提交中...");
		progress.setCancelable(true);
		progress.setOnCancelListener(this);
		progress.show();

	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/sync/bind";
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				// A missing message becomes an empty string rather than null.
				String message = "";
				if (!json.isNull("message")) {
					message = json.getString("message");
				}
				map.put("code", code);
				map.put("message", message);
				// Without a syncSNS object the map holds only code and message, so receivers must
				// allow keys 1 to 4 to be absent.
				if (!json.isNull("syncSNS")) {
					// keys "1" to "4" hold the bind state of each SNS platform
					JSONObject sns = json.getJSONObject("syncSNS");
					map.put("1", sns.getBoolean("sinaBind"));
					map.put("2", sns.getBoolean("qqBind"));
					map.put("3", sns.getBoolean("renrenBind"));
					map.put("4", sns.getBoolean("kaixin001Bind"));
				}
				// Sent only when the reply parsed; with no reply or a JSON error the dialog closes
				// and the handler gets nothing.
				Message msg = handler.obtainMessage(0, map);
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		progress.dismiss();
		progress.cancel();
		cancel(true);
	}

}
