/*
 * Email-and-password sign-in screen that also lists third-party sync accounts to sign in with.
 * onCreate stores the application object and calls create, which chains the overridable findView,
 * findViewEx, init and initEx hooks so a subclass can replace those steps. The last entered email
 * is prefilled from shared preferences. A login sends the trimmed email and the password through a
 * LoginTask, and LoginBase's handler processes the result. Choosing a sync account either opens
 * LoginSync or opens a login page in WebBrowser with a fresh uuid; on return, that uuid is posted
 * to the uuid login endpoint.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.SyncEntity;
import com.telsaren.entity.adapters.LoginSyncListAdapter;
import com.telsaren.logic.LoginTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.util.HashMap;
import java.util.Map;

public class Login extends LoginBase implements View.OnClickListener, AdapterView.OnItemClickListener {

	private EditText email;
	private EditText password;
	private Button login;
	private Button register;
	private Button get_password;
	private ListView list;
	private LoginSyncListAdapter adapter;
	private ProgressDialog dialog;
	
	
	/**
	 * Set in onCreate before create runs, because init reads the sync model through it and may
	 * build it.
	 */
	protected PXSystem system;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		system = (PXSystem)getApplication();
		create();
	}

	
	protected void create() {
		setContentView(R.layout.login);
		setTitle(R.string.loginTitle);
		this.setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}
	
	protected void findView() {
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
		email = (EditText) findViewById(R.id.account);
		password = (EditText) findViewById(R.id.password);
		register = (Button) findViewById(R.id.reg);
		register.setOnClickListener(this);
		get_password = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		get_password.setText("找回密码");
		get_password.setOnClickListener(this);
		addRightView(get_password);
		findViewEx();
	}
	
	
	
	protected void findViewEx() {
		list = (ListView) findViewById(R.id.login_sync_list);
	}
	
	protected void init() {
		String share_user_email = getResources().getString(R.string.share_user_email);
		SharedPreferences share = getSharedPreferences(share_user_email, MODE_PRIVATE);
		Map<String, ?> emailMap = PXUtil.readShared(share);
		// Prefills the account and moves focus to the password when a previous login stored an
		// email.
		if(emailMap != null){
			Object emailObj = emailMap.get("email");
			if(emailObj != null){
				String emailValue = emailObj.toString();
				email.setText(emailValue);
				password.requestFocus();
			}
		}
		// Builds the sync model when it is missing or has no sync map, so initEx has accounts to
		// list.
		if(system.syncModel == null || system.syncModel.getSyncs() == null){
			system.initSyncModel();
		}
		initEx();
	}
	
	protected void initEx() {
		adapter = new LoginSyncListAdapter(this);
		if(system.syncModel != null && system.syncModel.getSyncs() != null){
			// The adapter gets a new map holding the same entries, so adding or removing keys
			// there leaves system.syncModel's map unchanged.
			HashMap<String, SyncEntity> syncs = new HashMap<String, SyncEntity>();
			syncs.putAll(system.syncModel.getSyncs());
			adapter.setSyncs(syncs);
			// Without sync data the list gets no adapter and handles no clicks.
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
		
	}
	@Override
	public void onClick(View v) {
		if (v == register) {
			Intent intent = new Intent(this, Register.class);
			// Passes the pending target intent on to Register, then closes this screen.
			intent.putExtra("filter", (Parcelable)getIntent().getParcelableExtra("filter"));
			startActivity(intent);
			finish();
			return;
		}
		
		if (v == login) {

			// An account of only whitespace counts as empty; the password is not checked here.
			if(email.getText().toString().trim().length() == 0){
				SystemWarn.toastWarn(getApplicationContext(), R.string.accountCouldNotEmpty);
				email.requestFocus();
			} else {
				login();
			}
			return;
		}
		if (v == get_password) {
			Intent intent = new Intent(this, GetPassword.class);
			startActivity(intent);
		}
	} 
	
	public void startReflesh() {
		super.startReflesh();
		// Reuses the same dialog across repeated attempts; onDestroy releases it.
		if(dialog == null){
			dialog = new ProgressDialog(this);
		}
		dialog.setMessage(getResources().getString(R.string.login_loading));
		dialog.show();
	}
	
	public void stopReflesh() {
		super.stopReflesh();
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
		}
	}
	
	private void login() {
		this.startReflesh();
		
		// remember the entered account for the next login
		String share_user_email = getResources().getString(R.string.share_user_email);
		SharedPreferences share = getSharedPreferences(share_user_email, MODE_PRIVATE);
		Bundle emailBundle = new Bundle();
		// The email is stored as typed, while the request below sends the trimmed value.
		emailBundle.putString("email", email.getText().toString());
		PXUtil.writeShared(share.edit(), emailBundle);
		
		HttpParams params = new HttpParams();
		params.addParam("email", email.getText().toString().trim());
		params.addParam("password", password.getText().toString());
		LoginTask task = new LoginTask(handler);
		task.execute(params);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SyncEntity sync = (SyncEntity) adapter.getItem(position);
		// Clears any uuid from an earlier choice, so loginSync cannot reuse it.
		uuid = null;
		if(sync != null){
			// Accounts whose login URL is null or empty are handled by the LoginSync screen, which
			// replaces this one.
			if(sync.getLoginurl() == null || sync.getLoginurl().equals("")){
				Intent intent = new Intent(this, LoginSync.class);
				intent.putExtra("syncId", sync.getSyncId());
				startActivity(intent);
				this.finish();
			} else {
				uuid = PXSystem.createID();
				// The uuid is appended to the account's login path, so path /x with uuid abc gives
				// /xabc, which goToSystemBrower then prefixes with the server base.
				goToSystemBrower(sync.getLoginurl()+uuid);
			}
		}
	}
	
	protected void goToSystemBrower(String loginurl){
		Uri uri = Uri.parse("http://api.photo-app.example:80"+loginurl);   
		Intent intent= new Intent(this, WebBrowser.class);
		intent.putExtra("url", uri.toString());
		// A RESULT_OK return for request code 200 triggers loginSync in onActivityResult.
		intent.putExtra("finish", true);
		startActivityForResult(intent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == 200){
			loginSync();
		}
	}
	protected void loginSync(){
		// Does nothing unless a browser login was started from onItemClick.
		if(uuid == null || uuid.equals("")){
			return;
		}
		startReflesh();
		HttpParams params = new HttpParams();
		params.addParam("uuid", uuid);
		LoginTask task = new LoginTask(handler, "http://api.photo-app.example:80/m/user/login/uuid");
		task.execute(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uuid = null;
		if(dialog != null){
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}
	/**
	 * when user click back button
	 */
	@Override
	protected void onBackEvent() {
		super.onBackEvent();
		// Leaving the login screen with back also opens MainTool.
		Intent intent = new Intent(this, MainTool.class);
		startActivity(intent);
	}

	
}
