/*
 * Posts the first HttpParams to a fixed endpoint in the background and turns the reply into a
 * PriMessageDetail sent as obj of message 0. obj is null when there is no reply or the reply is
 * not JSON with an integer code.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.PXSystem;
import com.telsaren.entity.PriMessageDetail;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPriMsgTask extends AsyncTask<HttpParams, Integer, String> {
	private Handler handler;
	public SendPriMsgTask(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/m/message/add/do";
		String info = HttpConnectHelper.doPost(url, params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		PriMessageDetail msg = null;
		if(result != null) {
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				msg = new PriMessageDetail();
				msg.setCode(code);
				// The message field changes shape with the outcome: on success it is an object
				// whose lastReply string fills msg, on failure plain error text.
				if(msg.isSuccess()) {
					if(!json.isNull("message")) {
						msg.setJson(json.getJSONObject("message").getString("lastReply"));
						if(PXSystem.user != null) {
							msg.getUser().setId(PXSystem.user.getUserId());
						}
					}
				} else {
					if(!json.isNull("message")) {
						msg.setMessage(json.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		Message message = handler.obtainMessage(0,msg);
		handler.sendMessage(message);
	}	
}
