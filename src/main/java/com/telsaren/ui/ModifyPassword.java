/*
 * Password-change form that checks the old, new and confirmation fields locally, then sends the
 * change request through ModifyPasswordTask. The task reports back by broadcasting
 * MODIFY_USER_PASSWORD. The receiver shows the returned message, then closes the screen on success
 * or asks the user to log in again when the session is invalid.
 */
package com.telsaren.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.ModifyPasswordTask;
import com.telsaren.logic.PXDataFormat;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.MD5Util;
import com.telsaren.logic.utils.PXUtil;

public class ModifyPassword extends MZActivity implements View.OnClickListener {
    public final static String MODIFY_USER_PASSWORD = "com.telsaren.ui.ModifyPassword";
	private PXDataFormat format;
	
	private EditText password;
	private EditText new_password;
	private EditText re_new_password;
	private Button submit;
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(MODIFY_USER_PASSWORD)){
				Toast.makeText(getApplicationContext(), intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
				// A missing code defaults to 0, which matches neither branch, so only the toast is
				// shown.
				int code = intent.getIntExtra("code", 0);
				if(code == 200){
					finish();
				}else if(code == 230){//登陆信息失效
					PXUtil.askReLogin(intent.getStringExtra("message"), ModifyPassword.this);
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		setTitle(R.string.modifyPasswordTitle);
		addBackBtn();
		findView();
		init();
	}
	private void findView() {
		password = (EditText) findViewById(R.id.password);
		new_password = (EditText) findViewById(R.id.new_password);
		re_new_password = (EditText) findViewById(R.id.re_new_password);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}
	private void init() {
		format = new PXDataFormat();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MODIFY_USER_PASSWORD);
		PXUtil.registerOwnReceiver(this, receiver, intentFilter);
	}
	@Override
	public void onClick(View v) {
		if(v == submit){
			// The checks run in order: old password not empty, new password accepted by
			// isPassword, confirmation equal to the new password. The first failing check shows a
			// toast and stops, so a request is sent only when all three pass.
			if(password.getText().length() <=0){
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				password.requestFocus();
			}else if(!format.isPassword(new_password.getText().toString())){
				Toast.makeText(this, "密码长度必须大于或等于6位", Toast.LENGTH_SHORT).show();
				new_password.requestFocus();
			}else if(!re_new_password.getText().toString().equals(new_password.getText().toString())){
				Toast.makeText(this, "确认密码与新密码不一致", Toast.LENGTH_SHORT).show();
			}else{
				modify();
			}
		}
	}
	private void modify() {
		ModifyPasswordTask task = new ModifyPasswordTask(this);
		task.setAction(MODIFY_USER_PASSWORD);
		HttpParams params = new HttpParams();
		// The user id comes from getUser_2() and the auth code from the static PXSystem.user; both
		// must be non-null or this throws.
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		// The old password is sent as its 32-character MD5 hex string, while the new password is
		// sent as typed.
		params.addParam("oldPwd", MD5Util.getMd5To32(password.getText().toString()));
		params.addParam("newPwd", new_password.getText().toString());
		task.execute(params);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in init, so broadcasts stop reaching this screen once it is
		// destroyed.
		unregisterReceiver(receiver);
	}
}
