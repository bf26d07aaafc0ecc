/*
 * Sends the first HttpParams, plus an optional file, through HttpClientConnect.excuteFile in the
 * background, then wraps the reply in a User and posts it to the handler as what 0.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.entity.userz.User;
import com.telsaren.logic.http.HttpClientConnect;
import com.telsaren.logic.http.HttpParams;

public class RegisterTask extends AsyncTask<HttpParams, Integer, String> {
	private Handler handler;
	private String name;
	public RegisterTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(HttpParams... params) {
		String url = "http://g.photoapp.example:80/m/user/simple/register/do";
		HttpClientConnect connect = new HttpClientConnect(url, "POST");
		connect.addParams(params[0]);
		// setName must be called before execute for a file to be attached under the "image" part;
		// otherwise only the fields go out.
		if(name != null){
			connect.addFile("image", name);
		}
		String info = connect.excuteFile();
		return info;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		User user = new User();
		if(result != null) {
			user.setJson(result);
		} else {
			// A missing reply still yields a User, carrying a fixed failure message instead of
			// parsed JSON.
			user.setMessage("注册失败，请稍候重试");
		}
		Message msg = handler.obtainMessage(0,user);
		handler.sendMessage(msg);
	}
	
	public void setName(String name){
		this.name = name;
	}
	
}
