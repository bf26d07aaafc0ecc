/*
 * Fetches the user's tags and parses them into a PXMark on the background thread. The result
 * reaches the handler as a Serializable under "marks" in the message bundle, with what 0.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsaren.entity.PXMark;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

/**
 * 获取标注信息
 * */
public class GetUserTagsTask extends AsyncTask<HttpParams, Integer, PXMark>{

	private Handler handler;
	
	public GetUserTagsTask(Handler handler){
		this.handler = handler;
	}
	
	@Override
	protected PXMark doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://g.server.example:80/m/photo/tag/useful", params[0]);
		// A PXMark is returned even when the request fails, empty in that case, so the handler
		// receives an object either way.
		PXMark marks = new PXMark();
		if(info != null){
			marks.setJson(info);
		}
		return marks;
	}
	
	@Override
	protected void onPostExecute(PXMark result) {
		super.onPostExecute(result);
		if(result != null){
			Bundle bundle = new Bundle();
			bundle.putSerializable("marks", result);
			Message msg = new Message();
			msg.setData(bundle);
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	
	
}
