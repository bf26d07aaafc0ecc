package com.telsaren.entity.adapters;

import android.app.Activity;

import com.telsaren.R;

/**
 * Lists the third-party accounts that can be used to log in: logo and name of each SyncEntity.
 */
public class LoginSyncListAdapter extends SyncListAdapter {

	public LoginSyncListAdapter(Activity context) {
		super(context, R.layout.login_sync_list_item);
	}
}
