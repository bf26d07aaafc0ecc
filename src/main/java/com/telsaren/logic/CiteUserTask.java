/*
 * Follows or unfollows another user from a button. The constructor reads the user's current follow
 * flag to choose the endpoint and the texts to show, and disables the button while the request
 * runs. The background step posts the ids and password. onPostExecute re-enables the button and
 * then either passes the new state to a handler or updates the user and the button itself.
 */
package com.telsaren.logic;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.R;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CiteUserTask extends AsyncTask<String, Integer, String> {
	private String url;
	private Button btn;
	private S_User user;
	private TextView info;
	private String info_str;
	private Handler handler;
	private String message_suc;
	private int res = R.drawable.cite_btn;
	private int color = Color.WHITE;
	private String message_failue;
	/**
	 * Label shown before the request, restored on every failure path.
	 */
	private String oldLabel;

	public CiteUserTask(Button btn, S_User user){
		this.btn = btn;
		this.user = user;
		oldLabel = btn.getText().toString();
		btn.setText("处理中...");
		btn.setEnabled(false);
		if(!user.isCite()){
			url = "http://api.photo-host.example:80/m/user/cite/add/do";
			message_suc = "取消关注";
			message_failue = "关注好友失败";
			info_str = "您已关注该好友";
			// This check sees res at its field value, because setRes can only run after the
			// constructor; a later setRes replaces the drawable chosen here.
			if(res != R.drawable.btn_bk){
				res = R.drawable.cancel_cite;
				color = Color.WHITE;
			}else{
				color = Color.WHITE;
			}
		}else{
			url = "http://api.photo-host.example:80/m/user/cite/cancel/do";
			message_suc = "添加关注";
			message_failue = "取消关注好友失败";
			info_str = "您尚未关注该好友";
			if(res != R.drawable.btn_bk){
				res = R.drawable.cite_btn;
				color = Color.WHITE;
			}else{
				color = Color.WHITE;
			}

		}
	}
	@Override
	protected String doInBackground(String... params) {
		// params must hold, in order, the caller's id, the password and the target user's id.
		HttpParams parames = new HttpParams();
		parames.addParam("myId", params[0]);
		parames.addParam("upwd", params[1]);
		parames.addParam("targetId", params[2]);
		String info = HttpConnectHelper.doPost(url, parames);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			btn.setEnabled(true);
			if(result != null){
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if(code == 200){
					if(handler != null){
						Message msg = new Message();
						Bundle data = new Bundle();
						// The new state is the opposite of the current flag, so a user not yet
						// followed yields true. With a handler set, neither the user flag nor the
						// button label is changed here.
						data.putBoolean("isCite", !user.isCite()?true:false);
						msg.setData(data);
						handler.sendMessage(msg);
					}else{
						user.setCite(!user.isCite()?true:false);
						btn.setText(message_suc);
						btn.setBackgroundResource(res);
						btn.setTextColor(color);
					}
					if(info != null){
						info.setText(info_str);
					}
				}else{
					btn.setText(oldLabel);
					// The server message replaces the default failure text; if the key is missing,
					// getString throws and the catch below shows the old text instead.
					message_failue = json.getString("message");
					Toast.makeText(btn.getContext(), message_failue, Toast.LENGTH_SHORT).show();
				}
			}else{
				btn.setText(oldLabel);
				Toast.makeText(btn.getContext(), message_failue, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			btn.setText(oldLabel);
			Toast.makeText(btn.getContext(), message_failue, Toast.LENGTH_SHORT).show();
		}
	}
	public void setRes(int res) {
		this.res = res;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public void setInfo(TextView info) {
		this.info = info;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}


}
