/*
 * Shows a paged photo feed on the inherited big-photo list. The first page is drawn from JSON
 * cached in shared preferences and then reloaded from the server, and later pages are requested
 * through download. The pause, stop and post-resume callbacks share needReflesh and now to decide
 * whether coming back reloads page zero. Resume may also show a follow dialog once per application
 * run, whose OK button posts the chosen follow type in the background. When the feed is empty, a
 * lazily inflated warning replaces the list and links to the settings screen.
 */
package com.telsaren.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.bigphoto.ui.MZBigPhotosActivity;
import com.telsaren.entity.UploadTask;
import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.entity.userz.UserInitInfo;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.ui.UserSettings;
import com.telsaren.view.UploadPhotoBar;

public class  MZCiteList extends MZBigPhotosActivity implements View.OnClickListener{

	private UploadPhotoBar uploadBar;
	
	private View noCiteWarn;
	
	private ViewStub emptyWarnView;
	
	private View noCitesEnter;
	
	/**
	 * Set true on each pause and cleared by a stop that comes within 1200 ms of it; onPostResume
	 * reads it.
	 */
	private boolean needReflesh = true;
	
	/**
	 * 1 when the follow box is checked and -1 when it is unchecked; it stays 0 if the box is never
	 * toggled.
	 */
	private int followType;
	
	/**
	 * Time of the last pause in milliseconds; it is reset to 0 on post-resume.
	 */
	private long now;
	
	
	@Override
	public void findViews() {
		super.findViews();
		uploadBar = (UploadPhotoBar) findViewById(R.id.upload_bar);
		// The bar gets the same handler that the download tasks report to.
		uploadBar.setHandler(handler);
		emptyWarnView = (ViewStub) findViewById(R.id.emptyWarnView);
	}
	@Override
	public void onParentTabItemClick() {
		super.onParentTabItemClick();
		list.setSelectionFromTop(0, 0);
	}
	
	@Override
	public int initContentView() {
		return R.layout.cite_photos;
	}
	
	
	
	@Override
	public void download(int page, boolean reflesh) {
		// A refresh shows the loading state and clears the model's time, so page zero is requested
		// without one.
		if(reflesh){
			startReflesh();
			model.setTime(null);
		}
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("pv.maxResults", 20);
		params.addParam("commentCount", 5);
		params.addParam("v", PXSystem.packageInfo.versionName);
		params.addParam("pv.currentPage", page);
		
		// The time is sent only when the model holds one, which is never the case right after a
		// refresh.
		if(model.getTime() != null){
			params.addParam("time", model.getTime());
		}
		DownloadTask<PhotoPageModel> task = new DownloadTask<PhotoPageModel>(handler);
		
		task.setUrl("http://g.photoshare.example:80/m/photo/cite/view");
		task.setReflesh(reflesh);
		task.setModel(model);
		// The task also saves this feed's results to cache.
		task.setNeedSaveCache(true);
		task.execute(params);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached JSON, keyed by the current user's id, is shown before the network reply arrives;
		// with no entry, the list waits for the download.
		SharedPreferences share = getSharedPreferences("photo", 0);
		if(share !=null){
			String itemSingleJson = share.getString("home:"+ PXSystem.user.getUserId(), null);
			if(itemSingleJson !=null){
				if(model == null){
					model = new PhotoPageModel();
				}
				model.setJson(itemSingleJson);
				setPhotosModel();
			}
		}
		download(0, true);
	}
	
	
	public void addUpload(UploadTask task){
		uploadBar.addTask(task);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		createFollowDialog();
	}
	
	private void createFollowDialog(){
		PXSystem system = (PXSystem) getApplication();
		UserInitInfo initInfo = system.userInitInfo;
		// Nothing is shown until both the init info and the logged-in user are present.
		if(initInfo == null  || PXSystem.user == null){
			return;
		}
			
		// The flag lives on the application object and is set before the dialog is shown, so the
		// dialog appears at most once per process.
		if(initInfo.isFollowDialog() && !system.followShowed){
			system.followShowed = true;
			// The dialog is attached to the grandparent activity rather than to this one.
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent().getParent());
			builder.setTitle(R.string.follow_weibo_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.follow_weibo, null);
			final CheckBox followCheckBox = (CheckBox) layout.findViewById(R.id.follow);
			followCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						followType = 1;
					}else {
						followType = -1;
					}
					
				}
			});
			TextView followText = (TextView) layout.findViewById(R.id.followText);
			followText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(followCheckBox.isChecked()){
						followCheckBox.setChecked(false);
					}else {
						followCheckBox.setChecked(true);
					}
				}
			});
			
			builder.setView(layout);
			builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HttpParams params = new HttpParams();
					params.addParam("userId", getUser_2().getUserId());
					params.addParam("followType", followType);
					// The post runs off the main thread with the user id and the current
					// followType.
					AsyncTask<HttpParams, Integer, String> doPost = new AsyncTask<HttpParams, Integer, String>(){

						@Override
						protected String doInBackground(HttpParams... postParams) {
							String result = HttpConnectHelper.doPost("http://g.photoshare.example:80/m/sns/default/follow/do", postParams[0]);
							return result;
						}
						
					};
					doPost.execute(params);
					
				}
			});
			builder.create().show();
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the settings entry inside the empty-state view opens UserSettings; other clicks are
		// handled by the superclass alone.
		if(v == noCitesEnter){
			Intent intent = new Intent(this, UserSettings.class);
			startActivity(intent);
		}
	}
	
	protected void onPostResume() {
		super.onPostResume();
		now = 0;
		// Example: a pause at t followed by a stop at t+500 ms leaves needReflesh false, so the
		// next resume keeps the current list. A stop at t+2000 ms, or no stop at all, reloads page
		// zero. The inherited stopReflesh flag skips this reload once and is then cleared.
		if(!stopReflesh ){
			if(needReflesh){
				download(0, true);
			}
		}
		stopReflesh = false;
	};
	
	
	@Override
	protected void onStop() {
		super.onStop();
		if(System.currentTimeMillis() - now < 1200){
			needReflesh = false;
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		needReflesh = true;
		now = System.currentTimeMillis();
	}
	
	
	@Override
	protected boolean noPhotosWarn() {
		// A ViewStub inflates only once, so the first call inflates it and wires the settings
		// entry, and later calls just show the inflated view.
		if(noCiteWarn == null){
			noCiteWarn = emptyWarnView.inflate();
			noCitesEnter = noCiteWarn.findViewById(R.id.no_cites_enter);
			noCitesEnter.setOnClickListener(this);
		}else {
			noCiteWarn.setVisibility(View.VISIBLE);
		}
		list.setVisibility(View.GONE);
		return true;
	}
	@Override
	protected void visibleEx() {
	
		// Undoes noPhotosWarn; the warning view may not exist yet if the feed was never empty.
		if(noCiteWarn !=null){
			noCiteWarn.setVisibility(View.GONE);
		}
		list.setVisibility(View.VISIBLE);
	
	}
}
