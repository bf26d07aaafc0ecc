/*
 * Shared result handling for the login screens. The handler dismisses the progress dialog and, for
 * message code 0, reads a User from msg.obj. A successful user is saved and stored in
 * PXSystem.user, InitTaskService is started, and the pending "filter" intent, or the main tab, is
 * launched before this screen closes. Failures toast the server message or a network error, and
 * taskFinish runs after every result.
 */
package com.telsaren.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.InitTaskService;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.userz.User;
import com.telsaren.view.SystemWarn;

public class LoginBase extends MZActivity {

	/**
	 * Set by subclasses for browser-based sync login; this class only declares it.
	 */
	protected String uuid;
	protected Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			if (msg.what == 0) {
				User _user = (User)msg.obj;
				if (_user.isSuccess()) {
					SystemWarn.toastWarn(getApplicationContext(), _user.getMessage());
					setloginResult(_user);
				} else {
						if(_user.getMessage() != null){
							SystemWarn.toastWarn(getApplicationContext(), _user.getMessage());
						} else {
							SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
						}
				}
				
			} else {
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
			taskFinish();
		}
	};
	
	/**
	 * Empty hook that subclasses can override; it runs last in handleMessage.
	 */
	protected void taskFinish(){
	}

	protected void goActivity() {
		Intent intent = (Intent)getIntent().getParcelableExtra("filter");
		if (intent == null) {
			// Without a "filter" intent from the caller, login goes to the main tab.
			intent = new Intent("com.telsaren.ui.MainTab");
		}
		startActivity(intent);
		finish();
	}
	
	private void systemInit(){
		Intent systemInitIntent = new Intent(getApplicationContext(), InitTaskService.class);
		systemInitIntent.putExtra("onlyGetCount", false);
		startService(systemInitIntent);
	}
	
	private void setloginResult(User _user) {
		_user.saveUser(getApplicationContext());
		PXSystem.user = _user;
		systemInit();
		goActivity();
	}
}
