/*
 * Shows a paged list of large photos from the hot-comment endpoint. initParams builds the
 * parameters once. Each download call updates the page number, and the time value when the model
 * already holds one from an earlier response, before running a DownloadTask into the inherited
 * model.
 */
package com.telsaren.bigphoto.ui;

import android.os.Bundle;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;

/**
 * 热门照片列表
 * 
 *
 */
public class PXHotCommentsList extends MZBigPhotosActivity {
	private HttpParams params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.hotCommentPhotoTitle);
		addBackBtn();
		addRefleshBtn();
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
	}
	
	@Override
	public void download(int currentPage,boolean isReflesh) {
		if(isReflesh){
			startReflesh();
			// A refresh also jumps the list back to the top, so the new first page is seen from
			// its start.
			list.setSelectionFromTop(0, 0);
		}
		DownloadTask<PhotoPageModel> downloadTask = new DownloadTask<PhotoPageModel>(handler);
		downloadTask.setReflesh(isReflesh);
		downloadTask.setModel(model);
		downloadTask.setUrl("http://api.photoshare.example:80/m/photo/hot/comment/view");
		params.setParam("pv.currentPage", currentPage);
		// Page 0 from onCreate goes out without a time as long as model has none; once a response
		// sets it, it is sent with every later request.
		if(model.getTime()!=null){
			params.setParam("time", model.getTime());
		}
		downloadTask.execute(params);
		
	}


	@Override
	public int initContentView() {
		return R.layout.big_photo_list;
	}
}
