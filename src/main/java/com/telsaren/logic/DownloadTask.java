/*
 * Posts HttpParams to a caller-set URL off the UI thread, loads the reply into an entity and
 * reports it to a Handler. Callers set url, model, what and the flags through the setters before
 * calling execute. For a PageModel, a refresh sets the current page to 0 before the request and
 * resets the model before the new JSON is applied, so paging starts over. With cache saving on,
 * the raw reply also goes into the message's data bundle under "cache".
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsaren.entity.PXEntity;
import com.telsaren.entity.PageModel;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

public class DownloadTask<T extends PXEntity> extends AsyncTask<HttpParams, Integer, String>{

	private Handler handler;
	private PXEntity model;
	private String url;
	/**
	 * Sent as the message's what code; defaults to 0.
	 */
	private int what = 0;
	
	private boolean isReflesh;//是否刷新页面
	
	/*是否需要缓存*/
	private boolean needSaveCache;
	
	public DownloadTask(Handler handler){
		this.handler = handler;
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		// Only the first params element is posted, so callers must pass at least one HttpParams.
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A refresh puts the page index back at 0 on the UI thread before the request starts.
		if(model!=null&&model instanceof PageModel){
			if(isReflesh){
				PageModel pagemodel = (PageModel)model;
				pagemodel.setCurrentPage(0);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null or empty reply leaves the model untouched, but the handler below is still
		// notified with the same model.
		if(model!=null && result!=null && !result.equals("")){
			if(model instanceof PageModel){
				int page = ((PageModel)model).getCurrentPage();
				// A first-page load or an explicit refresh starts from a reset model before the
				// new JSON is applied.
				if(page==0||isReflesh){
					PageModel pagemodel = (PageModel)model;
					pagemodel.reset();
				}
			}
			model.setJson(result);
		}
		if(handler!=null){
			// The model, which may be null, is the message's obj and what is its code.
			Message msg = handler.obtainMessage(what, model);
			if(needSaveCache){
				// A null reply is never cached, but an empty string is.
				if(result != null){
					Bundle bundle = new Bundle();
					bundle.putString("cache", result);
					msg.setData(bundle);
				}
			}
			handler.sendMessage(msg);
		}
		this.cancel(true);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setModel(PXEntity model) {
		this.model = model;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWhat(int what) {
		this.what = what;
	}
	
	/**
	 * 设置是否刷新
	 * */
	public void setReflesh(boolean isReflesh){
		this.isReflesh = isReflesh;
	}
	
	/**
	 * 设置是否需要保存缓存
	 * */
	public void setNeedSaveCache(boolean needSaveCache){
		this.needSaveCache = needSaveCache;
	}
	
}
