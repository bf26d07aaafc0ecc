/*
 * Fetches the user's detail info from a fixed endpoint while a cancelable progress dialog is
 * shown, then broadcasts it as a UserDetailInfo extra under "userDetail". The dialog is shown in
 * the constructor, so the task must be built on the UI thread with a Context that can host a
 * dialog. setAction must be called before the task finishes, because the broadcast intent uses
 * that action.
 */
package com.telsaren.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.telsaren.entity.userz.UserDetailInfo;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

/**
 * 加载用户个人信息
 * */
public class DownloadUserDetailTask extends AsyncTask<HttpParams, Integer, String> implements DialogInterface.OnCancelListener{

	private ProgressDialog dialog;
	
	private String action;
	
	private Context context;
	
	public DownloadUserDetailTask(Context context){
		this.context = context;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载数据中...");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		// Only params[0] is posted.
		String info = HttpConnectHelper.doPost("http://g.server.example:80/m/user/info/view", params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		UserDetailInfo detail = new UserDetailInfo();
		if(result != null){
			detail.setJson(result);
		}else{
			detail.setMessage("加载用户信息失败");
		}
		Intent intent = new Intent(action);
		intent.putExtra("userDetail", detail);
		context.sendBroadcast(intent);
		dialog.dismiss();
		dialog.cancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) interrupts the background post, and AsyncTask then skips onPostExecute, so
		// no broadcast is sent.
		this.cancel(true);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	
}
