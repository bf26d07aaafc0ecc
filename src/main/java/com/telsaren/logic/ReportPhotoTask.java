/*
 * Posts the first HttpParams to a fixed endpoint in the background and reports only the reply's
 * integer code. As a dialog cancel listener, it lets closing a dialog abort the request.
 */
package com.telsaren.logic;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPhotoTask extends AsyncTask<HttpParams, Integer, String>
		implements DialogInterface.OnCancelListener {

	private Handler handler;

	public ReportPhotoTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/m/report/photo/add/do";
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the handler receives
		// nothing.
		cancel(true);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		int code = 0;
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				code = json.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The two-argument obtainMessage boxes code into obj; what is 0, and code is 0 for a
		// missing or unparsable reply.
		Message msg = handler.obtainMessage(0, code);
		handler.sendMessage(msg);
	}

}
