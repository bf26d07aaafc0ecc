/*
 * Shows a user's large photos, or the photos under one tag when a tag is passed in. onCreate reads
 * the user id, search filters and tag from the intent and picks the endpoint and title from them;
 * in photo mode it also adds a filter button. It then registers listeners, builds the parameters
 * and requests page 0 as a refresh. Tapping the title shows or hides a bar that switches to the
 * tag list or the photo list, each by starting a new activity and finishing this one. A refresh
 * also shows a cancelable progress dialog, which stopReflesh dismisses.
 */
package com.telsaren.bigphoto.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.ui.MZPhotoFilter;
import com.telsaren.ui.MyPhotoTags;

public class PXUserBigPhotoList extends MZBigPhotosActivity {
	private HttpParams params;
	/**
	 * All are read once from the intent extras in onCreate and sent as request parameters; any of
	 * them may be null when the extra is absent.
	 */
	private String userId,keyword,start,end,orderType,tag;
	private ProgressDialog dialog;
	private String url;
	private Button filterBtn;
	private RadioGroup titleSelectBar;
	private RadioButton tagButton,photoButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addBackBtn();
		userId = getIntent().getStringExtra("userId");
		keyword = getIntent().getStringExtra("keyword");
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		orderType = getIntent().getStringExtra("orderType");
		tag = getIntent().getStringExtra("tag");
		// Has to run before the mode setup below, which reads titleSelectBar.
		findView();
		
		// A tag switches the screen to tag mode. The tag tab is checked, the endpoint depends on
		// whether a user id was given, and a refresh button is added instead of the filter button.
		if(tag!=null){
			RadioButton tab = (RadioButton)titleSelectBar.findViewById(R.id.tag);
			tab.setChecked(true);
			if(userId!=null){
				url = "http://api.photoshare.example:80/m/photo/user/with/tag";
			}else{
				url = "http://api.photoshare.example:80/m/photo/tag/view";
			}
			setTitle(tag);
			addRefleshBtn();
		}else{
			url = "http://api.photoshare.example:80/m/photo/user/view";
			// The title tells the signed-in user's own photos apart from another user's.
			if(PXSystem.user.getUserId().equals(userId)){
				setTitle(R.string.userBigPhoto1);
			}else{
				setTitle(R.string.userBigPhoto2);
			}
			filterBtn = new Button(this);
			filterBtn.setBackgroundResource(R.drawable.edit_right_btn);
			filterBtn.setText(R.string.filterBtn);
			filterBtn.setTextColor(Color.WHITE);
			filterBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			ButtonEffectsUtil.setButtonFocusChanged(filterBtn);
			addRightView(filterBtn);
		}
		regListener();
		initParams();
		download(0,true);
	}
	

	private void regListener() {
		title.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(titleSelectBar.getVisibility()==View.GONE){
					titleSelectBar.setVisibility(View.VISIBLE);
				}else{
					titleSelectBar.setVisibility(View.GONE);
				}
			}
		});
		// filterBtn exists only in photo mode, so in tag mode no listener is set for it.
		if(filterBtn!=null){
			filterBtn.setOnClickListener(this);
		}
		tagButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
	}

	private void findView() {
		titleSelectBar = (RadioGroup)findViewById(R.id.titleSelectBar);
		tagButton = (RadioButton)titleSelectBar.findViewById(R.id.tag);
		photoButton = (RadioButton)titleSelectBar.findViewById(R.id.photo);
		// The tab labels differ between one's own photos and another user's.
		if(getUser_2().getUserId().equals(userId)){
			tagButton.setText(R.string.userBigTag1);
			photoButton.setText(R.string.userBigPhoto1);
		}else{
			tagButton.setText(R.string.userBigTag2);
			photoButton.setText(R.string.userBigPhoto2);
		}
		title.setCompoundDrawablePadding(3);
		title.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_drop), null);
	}

	/**
	 * Every value is added even when its extra was absent. Both userId and targetId carry the
	 * viewed user's id, while myId is the signed-in user.
	 */
	private void initParams(){
		params = new HttpParams();
		params.addParam("userId", userId);
		params.addParam("keyword", keyword);
		params.addParam("orderType", orderType);
		params.addParam("start", start);
		params.addParam("end", end);
		params.addParam("targetId", userId);
		params.addParam("tagName", tag);
		params.addParam("myId", getUser_2().getUserId());
		params.addParam("pv.maxResults",20);
		params.addParam("commentCount",5);
		params.addParam("v",PXSystem.packageInfo.versionName);
	}

	@Override
	public void download(int currentPage,boolean isReflesh) {
		// Only a refresh shows the progress dialog; loads of later pages run without it.
		if(isReflesh){
			startProgress();
			startReflesh();
		}
		DownloadTask<PhotoPageModel> downloadTask = new DownloadTask<PhotoPageModel>(handler);
		downloadTask.setModel(model);
		downloadTask.setReflesh(isReflesh);
		downloadTask.setUrl(url);
		params.setParam("pv.currentPage", currentPage);
		downloadTask.execute(params);
	}
	
	
	/**
	 * Ending the inherited refresh also closes the progress dialog, so each finished refresh
	 * removes it.
	 */
	@Override
	public void stopReflesh() {
		super.stopReflesh();
		stopProgress();
	}
	private void startProgress(){
		// A new dialog is made for each refresh; because it is cancelable, the back key can close
		// it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.downloading));
		dialog.setCancelable(true);
		dialog.show();
	}
	private void stopProgress(){
		// Does nothing when no dialog is open; clearing the field lets the next refresh make a new
		// dialog.
		if(dialog!=null){
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		// The inherited handling runs first, then this class's own buttons are checked. Each of
		// them opens another screen with the same user id and finishes this one.
		super.onClick(v);
		if(v==filterBtn){
			Intent intent = new Intent(this,MZPhotoFilter.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
			finish();
		}else if(v==tagButton){
			titleSelectBar.setVisibility(View.GONE);
			Intent intent = new Intent(this,MyPhotoTags.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
			finish();
		}else if(v==photoButton){
			// The photo tab restarts this activity with only the user id, so keyword, dates, order
			// and tag are dropped and the new screen opens in photo mode.
			Intent intent = new Intent(this,PXUserBigPhotoList.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
			finish();
		}
		
	}
	

	@Override
	public int initContentView() {
		return R.layout.big_user_photo_list;
	}
}
