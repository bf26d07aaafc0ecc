/*
 * Posts a request in the background, stores the raw JSON reply into a UserListModel and signals
 * the handler with empty message 0. setModel must be called before execute, since onPostExecute
 * writes into the model.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;

import com.telsaren.entity.userz.UserListModel;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

public class PXUserSearchTask extends AsyncTask<HttpParams, Integer, String> {
	private Handler handler;
	private UserListModel model;
	
	public PXUserSearchTask(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/m/user/search/view";
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The code is reset to 0 first; a null reply leaves the model's JSON untouched.
		model.setCode(0);
		if(result != null) {
			model.setJson(result);
		} 
		handler.sendEmptyMessage(0);
		cancel(true);
	}
	
	public void setModel(UserListModel model) {
		this.model = model;
	}
}
