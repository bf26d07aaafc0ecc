/*
 * Shows an aggregated event feed for the current user, loaded twenty events at a time. download
 * fills the shared model through a DownloadTask, whose handler stops the loading indicators and
 * redraws the list or reports a login or network failure. The footer requests the next page. Other
 * clicks launch an intent stored on the clicked view from the grandparent activity, and a matching
 * result opens the photo detail screen.
 */
package com.telsaren.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.PXEventListAdapter;
import com.telsaren.entity.event.PXEventsModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class MZOthersEvent extends MZActivity implements View.OnClickListener{

	private PXSystem system;
	
	private PXEventsModel model;
	
	private TextViewLinkUtil util;
	
	private PXEventListAdapter adapter;
	
	private ListView list;
	
	private TextView no_events_warn;
	
	private SetListViewFootView footView;
	
	/**
	 * Both the footer spinner and the pull refresh are stopped before the list is redrawn, for new
	 * pages and refreshes alike.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			footView.stopLoading();
			stopReflesh();
			setEventList();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.px_events_list);
		findView();
		init();
	}
	
	private void findView(){
		util = new TextViewLinkUtil(this);
		no_events_warn = (TextView) findViewById(R.id.no_events_warn);
		no_events_warn.setVisibility(View.GONE);
		list = (ListView) findViewById(R.id.list);
		View blank = mInflater.inflate(R.layout.blank_view, null);
		// The blank header is not selectable and shifts every list position by one.
		list.addHeaderView(blank,null, false);
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		
		footView.setOnClickListener(this);
		// The footer stays hidden until a loaded page shows that more pages remain.
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		
		adapter = new PXEventListAdapter(this);
		adapter.setClickListener(this);
		adapter.setUtil(util);
		adapter.setList(list);
		
		list.setAdapter(adapter);
		
		
		
	}
	
	private void init(){
		system = (PXSystem) getApplication();
		// The model must exist before download runs, because download resets it and reads its
		// time.
		model = new PXEventsModel();
		download(0, true);
	}
	
	private void goToPhotoDetailByReply(Intent intent){
		String photoId = intent.getExtras().getString("photoId");
		Intent action = new Intent(this, MZPhotoDetail.class);
		action.putExtra("photoId", photoId);
		startActivity(action);
	}
	
	private void refleshEvents(){
		
		// An empty event list swaps the list for the warning text.
		if(model.getEvents().size() == 0){
			list.setVisibility(View.GONE);
			no_events_warn.setVisibility(View.VISIBLE);
		}else {
			list.setVisibility(View.VISIBLE);
			no_events_warn.setVisibility(View.GONE);
			adapter.setEvents(model.getEvents());
			// Pages are zero based: with three total pages, the footer shows on pages 0 and 1 and
			// hides on page 2.
			if(model.getCurrentPage() < model.getTotalPage() - 1){
				footView.setVisibility(View.VISIBLE);
			}else {
				footView.setVisibility(View.GONE);
			}
			
			// Only the first page scrolls to the top, so loading later pages keeps the reading
			// position.
			if(model.getCurrentPage() == 0){
				list.setSelectionFromTop(0, 0);
			}
			
		}
	}
	
	private void download(int page, boolean isReflesh){
		if(isReflesh){
			startReflesh();
			// A refresh clears the model, including its time value, and also triggers an
			// unread-count download.
			model.reset();
			PXUtil.downloadNoreadCount(system, 1);
		}

		DownloadTask<PXEventsModel> task = new DownloadTask<PXEventsModel>(handler);
		task.setModel(model);
		task.setUrl("http://g.photoshare.example:80/m/user/event/aggregate/view");
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		// The time is sent only when the model holds one, which is never the case on a refresh.
		if(model.getTime() != null){
			params.addParam("time", model.getTime());
		}
		params.addParam("type", "0");
		params.addParam("pv.currentPage", page);
		params.addParam("pv.maxResults",20);
		params.addParam("withoutUserChangeDescribe", false);
		params.addParam("withoutSNSEvnet", false);
		task.execute(params);
	}
	
	@Override
	public void reflesh() {
		super.reflesh();
		download(0, true);
	}
	@Override
	public void onParentTabItemClick() {
		super.onParentTabItemClick();
		list.setSelectionFromTop(0, 0);
	}
	
	private void setEventList(){
		if(model != null && model.isSuccess()){
			refleshEvents();
		}else if(model != null){
			if(model.isFailueLogin()){
				PXUtil.askReLogin(model.getMessage(), MZOthersEvent.this);  
			}else {
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Teardown clears the adapter and the model and drops the references to them.
		adapter.clear();
		util = null;
		adapter = null;
		model.reset();
		model = null;
	}
	
	
	@Override
	public void onClick(View v) {
		if(footView.isContainView(v)){
			footView.startLoading();
			// A page request is not a refresh, so the model is not reset before the next page
			// loads.
			download(model.nextPage(), false);
		}else{
			// Other clickable views carry their Intent under the userTag key.
			Intent intent = (Intent) v.getTag(R.id.userTag);
			// 请求码1：从回复跳转到照片详情
			getParent().getParent().startActivityForResult(intent, 1);
		}
	}
	
	@Override
	public void onParentActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onParentActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK is handled, and the returned data must carry a
		// photoId extra.
		if(resultCode == RESULT_OK && requestCode == 1){
			goToPhotoDetailByReply(data);
		}
		
	}
	
}
