/*
 * Posts to a caller-set URL, loads the reply into a DiaryModel and signals the handler with the
 * empty message 2. The message carries no payload, so the receiver reads the model it passed in
 * through setModel. If no model was set, a new one is created here and filled instead.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;

import com.telsaren.entity.DiaryModel;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

/**
 * 下载用户相册
 * */
public class DownloadUserDiary extends AsyncTask<HttpParams, Integer, String>{

	private DiaryModel model;
	
	private String url;
	
	private Handler handler;
	
	private boolean reflesh;
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost(this.url, params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(this.model == null){
			model = new DiaryModel();
		}
		if(result != null){
			// Previous entries are cleared only when new data has arrived, so a failed refresh
			// keeps the old list.
			if(reflesh){
				model.reset();
			}			
			model.setJson(result);
		}else{
			// Code 0 marks the failed request on the model.
			model.setCode(0);
		}
		
		// The handler is used without a null check, so setHandler must be called before execute.
		handler.sendEmptyMessage(2);
	}

	public void setModel(DiaryModel model) {
		this.model = model;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}

	public void setReflesh(boolean reflesh) {
		this.reflesh = reflesh;
	}
	
}
