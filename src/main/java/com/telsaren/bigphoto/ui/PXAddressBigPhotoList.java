/*
 * Shows a paged list of large photos taken near one location. The location comes from the
 * "location" intent extra, which listHead reads when it builds the header. initParams then adds
 * the location's coordinates to the shared request parameters. download sends those parameters
 * with a page number through a DownloadTask that fills the inherited model and reports to the
 * inherited handler. onCreate sets up the screen and then requests page 0 as a refresh.
 */
package com.telsaren.bigphoto.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;

/**
 * 地点照片列表
 * 
 *
 */
public class PXAddressBigPhotoList extends MZBigPhotosActivity {
	private HttpParams params;
	private LinearLayout headLayout;
	/**
	 * Assigned only in listHead; initParams reads its longitude and latitude, so listHead has to
	 * run before initParams.
	 */
	private PXLocation location;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.addressBigPhotoTitle);
		addBackBtn();
		addRefleshBtn();
		initParams();
		download(0,true);
	}
	
	/**
	 * Builds the parameter set once; each later download only overwrites the page number on it. It
	 * sends pv.maxResults 20 and commentCount 5.
	 */
	private void initParams(){
		params = new HttpParams();
		params.addParam("userId",getUser_2().getUserId());
		params.addParam("upwd",PXSystem.user.getAuthorizedCode());
		params.addParam("pv.maxResults",20);
		params.addParam("commentCount",5);
		params.addParam("v",PXSystem.packageInfo.versionName);
		params.addParam("p.longitude", location.getLongitude());
		params.addParam("p.latitude", location.getLatitude());
	}
	
	@Override
	public void download(int currentPage,boolean isReflesh) {
		// A refresh starts the inherited refresh state first; a plain page load does not.
		if(isReflesh){
			startReflesh();
		}
		// setParam replaces the page sent by the previous call, so one params object serves every
		// page.
		params.setParam("pv.currentPage", currentPage);
		DownloadTask<PhotoPageModel> downloadTask = new DownloadTask<PhotoPageModel>(handler);
		downloadTask.setReflesh(isReflesh);
		downloadTask.setUrl("http://api.photoshare.example:80/m/photo/point/view");
		downloadTask.setModel(model);
		downloadTask.execute(params);
	}

	@Override
	public View listHead() {
		location = (PXLocation)getIntent().getSerializableExtra("location");
		headLayout = new LinearLayout(this);
		TextView textView = new TextView(this);
		textView.setTextSize(16);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		// Without an address the header still appears, with empty text.
		if(location.getAddressWithourCity()!=null){
			textView.setText(location.getAddressWithourCity());
		}
		headLayout.setGravity(Gravity.CENTER_VERTICAL);
		headLayout.setBackgroundResource(R.drawable.bar_bk);
		headLayout.setPadding(0, 20, 0, 20);
		headLayout.addView(textView,ViewParams.getParams(-1, -2));
		return headLayout;
	}
	

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	


	@Override
	public int initContentView() {
		return R.layout.big_photo_list;
	}
	

	
}
