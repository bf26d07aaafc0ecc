/*
 * Posts login params to a URL, by default the email login endpoint, and passes a User to the
 * handler with what 0. On success the user becomes the app-wide PXSystem.user. On a failed reply,
 * or no reply, the User carries a failure message, and a message the server returned is kept.
 */
package com.telsaren.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsaren.PXSystem;
import com.telsaren.entity.userz.User;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

/**
 * 登陆用的异步线程
 * 
 * */
public class LoginTask extends AsyncTask<HttpParams, Integer, String>{

	private Handler handler;
	
	private String url;
	
	public LoginTask(Handler handler){
		// A null url selects the default login endpoint.
		this(handler, null);
	}
	
	public LoginTask(Handler handler, String url){
		this.handler = handler;
		if(url != null){
			this.url = url;
		}else{
			this.url = "http://g.server.example:80/m/user/email/login/do";
		}
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost(this.url, params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		User user = new User();
		if(result != null){
			user.setJson(result);
			if(user.isSuccess()){
				// A static field, so the logged-in user is visible across the whole app.
				PXSystem.user = user;
			}else{
				// The generic failure text is filled in only when the server supplied no message.
				if(user.getMessage() == null)
				user.setMessage("登录失败，请稍候重试");
			}
		}else{
			user.setMessage("登录失败，请稍候重试");
		}
		Message msg = handler.obtainMessage(0, user);
		handler.sendMessage(msg);
	}
}
