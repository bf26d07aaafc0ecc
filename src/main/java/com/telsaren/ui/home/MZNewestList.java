/*
 * Shows a paged feed of the newest photos on the inherited big-photo list, reloading page zero on
 * refresh and limiting paging to five pages. The pause, stop and post-resume callbacks share
 * needReflesh and now, so a stop within 1200 ms of a pause skips the reload on return.
 */
package com.telsaren.ui.home;

import android.view.View;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.bigphoto.ui.MZBigPhotosActivity;
import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.TabCacheUtil;

public class MZNewestList extends MZBigPhotosActivity implements View.OnClickListener{

	
	private boolean needReflesh = true;
	
	@Override
	public void download(int page, boolean reflesh) {
		if(reflesh){
			startReflesh();
			// A refresh discards the newestList tab cache and the model's time before page zero is
			// requested.
			TabCacheUtil.deleteCache("newestList");
			model.setTime(null);
		}
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("pv.maxResults", 20);
		params.addParam("commentCount", 5);
		params.addParam("v", PXSystem.packageInfo.versionName);
		params.addParam("pv.currentPage", page);
		
		if(model.getTime() != null){
			params.addParam("time", model.getTime());
		}
		DownloadTask<PhotoPageModel> task = new DownloadTask<PhotoPageModel>(handler);
		
		task.setUrl("http://g.photoshare.example:80/m/photo/new/view");
		task.setReflesh(reflesh);
		task.setModel(model);
		task.execute(params);
	}
	
	@Override
	public void onParentTabItemClick() {
		super.onParentTabItemClick();
	}
	
	private long now;
	
	
	/**
	 * Reloads unless the inherited stopReflesh flag is set or a quick stop cleared needReflesh;
	 * stopReflesh is then reset.
	 */
	protected void onPostResume() {
		super.onPostResume();
		now = 0;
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
	protected void setPhotosModel() {
		if(model.isSuccess()){
			// A successful page forces five total pages before the base class applies the model.
			model.setTotalPage(5);
		}
		super.setPhotosModel();
	}
	
	@Override
	public int initContentView() {
		return R.layout.big_photo_list;
	}
}
