/*
 * Submits a password change while a cancelable progress dialog is shown, then broadcasts the
 * outcome under the caller-set action with "message" and "code" extras. On code 200 the new
 * authorized code from the reply is stored in the global user and saved through the Context.
 * Cancelling the dialog cancels the task, so no broadcast is sent in that case.
 */
package com.telsaren.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.telsaren.PXSystem;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码线程
 * */
public class ModifyPasswordTask extends AsyncTask<HttpParams, Integer, String> implements DialogInterface.OnCancelListener{

	private ProgressDialog progress;
	
	private Context context;
	
	private String action;
	
	public ModifyPasswordTask(Context context){
		this.context = context;
		progress = new ProgressDialog(context);
		progress.setMessage("提交数据中，请稍候...");
		progress.setCancelable(true);
		progress.setOnCancelListener(this);
		// Shown from the constructor, so the task must be built on the UI thread with a Context
		// that can host a dialog.
		progress.show();
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://g.server.example:80/m/user/cpw/do", params[0]);
		return info;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancel(true);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// These defaults reach the broadcast when the reply is null, cannot be parsed or lacks
		// fields; for example, {"code":500} sends code 500 with the default failure message.
		String message = "修改密码失败";
		int code = 0;
		if(result != null){
			try {
				JSONObject json = new JSONObject(result);
				code = json.getInt("code");
				message = json.getString("message");
				if(code == 200){//修改密码成功
					// getString throws when authorizedCode is missing; the user is then not
					// updated, yet code 200 is still broadcast.
					String upwd = json.getString("authorizedCode");
					/*更新个人信息*/
					PXSystem.user.setAuthorizedCode(upwd);
					// A null PXSystem.user makes these calls throw NullPointerException, which is
					// caught below, and the broadcast still reports the server's code.
					PXSystem.user.saveUser(context);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(action);
		intent.putExtra("message", message);
		intent.putExtra("code", code);
		context.sendBroadcast(intent);
		
		progress.dismiss();
		progress.cancel();
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	
}
