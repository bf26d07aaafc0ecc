/*
 * Shows an account and password form for the sync service named by the "syncId" extra, and starts
 * a LoginTask with those values. The last email entered is kept in shared preferences and filled
 * in on the next visit. A cancellable progress dialog covers the request: cancelling it cancels
 * the task, and taskFinish closes it. Back returns to LoginFilter when a "filter" extra was
 * passed, otherwise to Login.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.SyncEntity;
import com.telsaren.logic.LoginTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.util.Map;

public class LoginSync extends LoginBase implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * The Application object cast to PXSystem, whose syncModel supplies the sync entries.
	 */
	private PXSystem system;
	private Button login;
	private EditText email;
	private EditText password;
	private ProgressDialog progress;
	private SyncEntity syncEntity;
	private LoginTask task;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_sync);
		
		setRefleshAble(false);
		
		system=(PXSystem) getApplication();
		addBackBtn();
		String syncId=getIntent().getStringExtra("syncId");
		// The title and hint dereference this entry, so syncId must match an entry in syncModel.
		syncEntity=system.syncModel.getSyncs().get(syncId);
		
		setTitle(syncEntity.getName());
		
		findView();
		init();
	}
	private void findView() {
		login=(Button) findViewById(R.id.login);
		login.setOnClickListener(this);
		email=(EditText) findViewById(R.id.account);
		email.setHint(syncEntity.getName());
		password=(EditText) findViewById(R.id.password);
	}
	
	private void init() {
		String file = getResources().getString(R.string.share_user_email);
		Map<String,?> emailMap = PXUtil.readShared(getSharedPreferences(file, MODE_PRIVATE));
		// With no stored email the cursor starts in the email field; otherwise it goes to the
		// password.
		if(emailMap!=null && emailMap.get("email")!=null){
			String emailValue = emailMap.get("email").toString();
			email.setText(emailValue);
			password.requestFocus();
		}else{
			email.requestFocus();
		}
		
	}

	
	@Override
	public void onClick(View v) {
		if (v == login) {
			// Only the email is checked, after trimming; an empty password is still sent.
			if (email.getText().toString().trim().length() == 0) {
				SystemWarn.toastWarn(getApplicationContext(), "账号不能为空");
				email.requestFocus();
			} else {
					progress = new ProgressDialog(this);
					progress.setMessage("正在提交中...");
					progress.setCancelable(true);
					progress.setOnCancelListener(this);
					progress.show();
					login();
			}
		}
	}
	private void login() {
		
		// The untrimmed email is stored before the request, so it is prefilled next time even if
		// login fails.
		String file = getResources().getString(R.string.share_user_email);
		Bundle data = new Bundle();
		data.putString("email", email.getText().toString());
		PXUtil.writeShared(getSharedPreferences(file, MODE_PRIVATE).edit(), data);
		
		HttpParams params = new HttpParams();
		params.addParam("email", email.getText().toString().trim());
		params.addParam("password", password.getText().toString());
		params.addParam("snsId",syncEntity.getSyncId());

		// The task reports through the inherited handler.
		task = new LoginTask(this.handler, null);
		task.execute(params);
	}

	@Override
	protected void taskFinish() {
		if (progress != null) {
			progress.dismiss();
			progress.cancel();
			// Clearing the field makes a second taskFinish call do nothing.
			progress=null;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// login() assigns task right after the dialog is shown, so it is set by the time the user
		// can cancel.
		task.cancel(true);
	}
	
	@Override
	protected void onBackEvent() {
		super.onBackEvent();
		
		//如果有Intent,返回分享界面
		Intent intent = (Intent) getIntent().getParcelableExtra(LoginFilter.EXTRA_NAME);
		if(intent!=null){
			Intent goIntent = new Intent(this,LoginFilter.class);
			goIntent.putExtra(LoginFilter.EXTRA_NAME, (Parcelable) getIntent().getParcelableExtra(LoginFilter.EXTRA_NAME));
			startActivity(goIntent);
		}else{
			Intent goIntent = new Intent(this,Login.class);
			startActivity(goIntent);
		}
		
	}

}
