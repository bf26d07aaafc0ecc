/*
 * Runs one POST on its own thread and reports the result to a handler in a Bundle. url, params and
 * handler must be set before start(); kind and position are echoed back unchanged so the receiver
 * can match the result to its request.
 */
package com.telsaren.logic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitCiteTask extends Thread {
	private String url;
	private HttpParams params;
	private Handler handler;
	private int kind;
	private int position = -1;

	@Override
	public void run() {
		super.run();
		String info = HttpConnectHelper.doPost(url, params);
		boolean suc = false;
		String message = null;
		if(info != null) {
			try {
				JSONObject json = new JSONObject(info);
				int code = json.getInt("code");
				// Success means exactly code 200; the message text is passed along whatever the
				// code.
				if(code == 200) {
					suc = true;
				}
				if(!json.isNull("message")) {
					message = json.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Bundle data = new Bundle();
		data.putBoolean("suc", suc);
		data.putInt("kind", kind);
		data.putString("message", message);
		Message msg = new Message();
		msg.what = 0;
		// position is -1 unless setPosition was called.
		msg.arg1 = position;
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setParams(HttpParams params) {
		this.params = params;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
