/*
 * Click listener for user avatars that opens PXUserDiary for the user id stored on the clicked
 * view under R.id.userTag.
 */
package com.telsaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telsaren.R;

public class HeadOnClickListener implements View.OnClickListener {
	
	/**
	 * Passed to startActivityForResult, so the host activity can recognize results coming back
	 * from the diary screen.
	 */
	public static final int USER_DIARY_REQUEST_CODE = 205;
	
	private Activity activity;
	
	public HeadOnClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Runs only when the view's plain tag is set; the id itself is read from the keyed tag.
		if(v.getTag() != null){
			String userId = ((String)v.getTag(R.id.userTag));
			Intent intent = new Intent(activity, PXUserDiary.class);
			intent.putExtra("userId",userId);
			activity.startActivityForResult(intent, USER_DIARY_REQUEST_CODE);
		}
	}

}
