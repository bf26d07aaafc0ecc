/*
 * Posts a setting change in the background, shows a success or failure toast from string
 * resources, and only on code 200 sends the handler an empty message whose what is index. Handler
 * and index come from setters rather than the constructor, so both must be set before execute for
 * a successful reply to be delivered as intended.
 */
package com.telsaren.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.telsaren.R;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.view.SystemWarn;

import org.json.JSONException;
import org.json.JSONObject;

public class RepostPcyChangeTask extends AsyncTask<HttpParams, Integer, String> {
	private Handler handler;
	private int index;
	private Context context;

	public RepostPcyChangeTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/m/photo/set/repost/lv/do";
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Failure is the default, so a null reply or unparsable JSON shows the failure toast.
		String message = context.getResources().getString(R.string.settingFailue);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if (code == 200) {
					message = context.getResources().getString(R.string.settingSuc);
					handler.sendEmptyMessage(index);
				} else {
					message = context.getResources().getString(R.string.settingFailue);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SystemWarn.toastWarn(context, message);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
