/*
 * Fetches the hot-comment photo page with the caller's parameters and broadcasts the filled
 * PhotoPageModel under "model" with the caller's action.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

public class DownloadHotCommentPhotosTask extends AsyncTask<HttpParams, Integer, String> {

	private Context context;
	private String action;
	private PhotoPageModel model;
	public DownloadHotCommentPhotosTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://api.photo-host.example:80/m/photo/hot/comment/view", params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The code is reset to 0 before parsing, so with no reply the model is still broadcast
		// with code 0. setModel must be called before execute, or this line throws.
		model.setCode(0);
		if(result != null){
			model.setJson(result);
		}
		// The broadcast goes out whether or not a reply arrived.
		Intent intent = new Intent(action);
		intent.putExtra("model", model);
		context.sendBroadcast(intent);
		
	}

	public PhotoPageModel getModel() {
		return model;
	}

	public void setModel(PhotoPageModel model) {
		this.model = model;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

}
