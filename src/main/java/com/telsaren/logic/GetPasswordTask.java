/*
 * Requests password retrieval for the posted params and passes the server's message string to the
 * handler with what 0.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取密码任务
 * */
public class GetPasswordTask extends AsyncTask<HttpParams, Integer, String>{

	private Handler handler;
	
	public GetPasswordTask(Handler handler){
		this.handler = handler;
	}
	
	@Override
	protected String doInBackground(HttpParams...params) {
		String info = HttpConnectHelper.doPost("http://g.server.example:80/m/user/retrieve/pw", params[0]);
		return info;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Stays null when the reply is null or cannot be parsed, so a null obj means no message
		// came back.
		String message = null;
		if(result != null){
			try {
				JSONObject json = new JSONObject(result);
				if(!json.isNull("message")){
					message = json.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		// what is always 0, so receivers can tell outcomes apart only by the message text.
		Message msg = handler.obtainMessage(0, message);
		handler.sendMessage(msg);
	}

}
