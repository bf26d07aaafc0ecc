/*
 * Shows large photos that carry one tag, either from all users or from one user. The tag and the
 * optional user id come from the intent; the tag becomes the title and is sent as tagName.
 * download picks the endpoint by whether a user id was given and reuses the same parameters,
 * changing only the page number.
 */
package com.telsaren.bigphoto.ui;

import android.os.Bundle;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;

public class PXTagsBigPhotoList extends MZBigPhotosActivity {
	private HttpParams params;
	private String tag,userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = getIntent().getStringExtra("tag");
		userId = getIntent().getStringExtra("userId");
		addBackBtn();
		addRefleshBtn();
		setTitle(tag);
		initParams();
		download(0,true);
	}
	
	private void initParams(){
		params = new HttpParams();
		params.addParam("userId",getUser_2().getUserId());
		params.addParam("upwd",PXSystem.user.getAuthorizedCode());
		params.addParam("pv.maxResults",20);
		params.addParam("commentCount",5);
		params.addParam("v",PXSystem.packageInfo.versionName);
		// With a user id, targetId is that user and myId is the signed-in user; without one, only
		// the signed-in user's id is sent.
		if(userId!=null){
			params.addParam("targetId", userId);
			params.addParam("myId", getUser_2().getUserId());
		}else{
			params.addParam("userId", getUser_2().getUserId());
		}
		params.addParam("tagName", tag);
	}

	@Override
	public void download(int currentPage,boolean isReflesh) {
		if(isReflesh){
			startReflesh();
		}
		// No request is made while PXSystem.user is null.
		if(PXSystem.user!=null){
			DownloadTask<PhotoPageModel> downloadTask = new DownloadTask<PhotoPageModel>(handler);
			downloadTask.setReflesh(isReflesh);
			downloadTask.setModel(model);
			// A user id selects the per-user tag endpoint; otherwise the tag is listed across all
			// users.
			if(userId!=null){
				downloadTask.setUrl("http://api.photoshare.example:80/m/photo/user/with/tag");
			}else{
				downloadTask.setUrl("http://api.photoshare.example:80/m/photo/tag/view");
			}
			params.setParam("pv.currentPage", currentPage);
			downloadTask.execute(params);
		}
	}

	@Override
	public int initContentView() {
		return R.layout.big_photo_list;
	}
	

}
