/*
 * Fetches simple square channel data from a url chosen by the caller and broadcasts a
 * ChannelSimpleModel under "model" with the caller's action.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telsaren.entity.channel.ChannelSimpleModel;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

public class DownloadSquareSimpleTask extends AsyncTask<HttpParams, Integer, String> {

	private Context context;
	private String action;
	private ChannelSimpleModel model;
	private String url;

	public DownloadSquareSimpleTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		// url comes from setUrl and must be set before execute.
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A model given through setModel is refilled; otherwise a new one is made. Either way the
		// broadcast carries a model, which is empty when there is no reply.
		if(model == null){
			model = new ChannelSimpleModel();
		}
		if(result != null){
			model.setJson(result);
		}
		Intent intent = new Intent(action);
		intent.putExtra("model", model);
		context.sendBroadcast(intent);
		// The task has already finished here, so this only marks it cancelled; isCancelled()
		// returns true afterwards.
		cancel(true);
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setModel(ChannelSimpleModel model) {
		this.model = model;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
