/*
 * Fetches the number of unread events and broadcasts it under the caller-set action. A broadcast
 * goes out only for a parsed reply whose code is 200. Every other outcome is either logged or
 * silently dropped, so receivers hear nothing when the request fails.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMyEventsCountTask extends AsyncTask<HttpParams, Integer, String>{

	private Context context;
	
	private String action;
	
	public GetMyEventsCountTask(Context context){
		this.context = context;
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://g.server.example:80/m/user/event/aggregate/no/read/count/view", params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result != null){
			try {
				JSONObject json = new JSONObject(result);
				// getInt throws JSONException when "code" is missing, so such a reply ends in the
				// catch below.
				if(json.getInt("code") == 200){
					// For example, {"code":200,"noReadCount":3} sends an intent whose noReadCount
					// extra is 3.
					int noReadCount = json.getInt("noReadCount");
					Intent intent = new Intent(action);
					intent.putExtra("noReadCount", noReadCount);
					context.sendBroadcast(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}

	public void setAction(String action) {
		this.action = action;
	}
	
}
