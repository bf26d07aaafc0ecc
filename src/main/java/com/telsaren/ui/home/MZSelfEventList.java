/*
 * Shows the user's own event feed in a paged list inside MZEventTab, with an empty-state warning
 * when there are no events. One PXEventsModel lives for the whole screen: download fills it, and
 * the handler passes it to setEventList, which shows the list, asks for a new login or shows a
 * network error. Row clicks launch an intent stored on the row view from the grandparent activity,
 * and a result for request 1 opens the photo detail screen. The pause, stop and resume timing
 * skips the automatic reload after such jumps.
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
import com.telsaren.ui.tab.MZEventTab;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class MZSelfEventList extends MZActivity implements View.OnClickListener{
	private ListView list;
	private SetListViewFootView footView;
	private PXEventListAdapter adapter;
	
	private PXEventsModel model;
	private TextView no_events_warn;
	private TextViewLinkUtil util;
	private PXSystem system;
	
	/**
	 * Set by onStop after a quick pause-to-stop sequence and cleared by every refresh, so onResume
	 * does not reload after returning from a launched screen.
	 */
	private boolean isAction = false;
	//onPause 的时间，onStop 紧随其后时视为跳转操作，返回时不自动刷新
	private long start;
	/**
	 * Set at the start of onDestroy so that a download finishing later does not touch the adapter
	 * and model that onDestroy has set to null.
	 */
	private boolean destroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.px_events_list);
		findView();
		init();
	}
	
	private void findView(){
		util = new TextViewLinkUtil(this);
		system = (PXSystem) getApplication();
		
		no_events_warn = (TextView) findViewById(R.id.no_events_warn);
		no_events_warn.setVisibility(View.GONE);
		
		list = (ListView) findViewById(R.id.list);
		View blank = mInflater.inflate(R.layout.blank_view,null);
		// A header passed with false cannot be selected, so it only adds space above the events.
		list.addHeaderView(blank, null, false);
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		
		adapter = new PXEventListAdapter(this);
		adapter.setClickListener(this);
		adapter.setUtil(util);
		adapter.setSelf(true);
		adapter.setList(list);
		
		list.setAdapter(adapter);
		
	}
	
	private void init(){
		// Created once and reused: refreshes clear its time and page loads add to it.
		model = new PXEventsModel();
	}
	
	private void goToPhotoDetailByReply(Intent intent){
		String photoId = intent.getExtras().getString("photoId");
		Intent action = new Intent(this, MZPhotoDetail.class);
		action.putExtra("photoId", photoId);
		startActivity(action);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(destroyed)
				return;
			stopReflesh();
			setEventList();
		}
	};
	
	/**
	 * 刷新动态界面；
	 */
	private void refleshEvents(){
		refleshNoReadCount();
		
		// An empty result hides both the list and the footer and shows the warning text instead.
		if(model.getEvents().size() == 0){
			list.setVisibility(View.GONE);
			no_events_warn.setVisibility(View.VISIBLE);
			footView.setVisibility(View.GONE);
		}else{
			list.setVisibility(View.VISIBLE);
			no_events_warn.setVisibility(View.GONE);
			adapter.setEvents(model.getEvents());
			// Pages count from 0, so with 3 pages, page 1 shows the footer and page 2, the last,
			// hides it.
			if(model.getCurrentPage() < model.getTotalPage() - 1){
				footView.setVisibility(View.VISIBLE);
			}else{
				footView.setVisibility(View.GONE);
			}
			if(model.getCurrentPage() == 0) {
				list.setSelectionFromTop(0, 0);
			}
		}
	}
	
	/**
	 * 下载数据
	 * @param page 页码
	 * @param isReflesh 是否是刷新
	 */
	private void download(int page,boolean isReflesh){
		if(isReflesh){
			isAction = false;
			startReflesh();
			// Clearing the time means a refresh sends no time value and starts from the newest
			// events.
			model.setTime(null);
			PXUtil.downloadNoreadCount(system, 0);
		}
		DownloadTask<PXEventsModel> task = new DownloadTask<PXEventsModel>(handler);
		// Tells the task whether to replace the model's events or add the next page to them.
		task.setReflesh(isReflesh);
		task.setModel(model);
		task.setUrl("http://api.example:80/m/user/event/aggregate/view");
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("withoutSNSEvnet", false);
		if(model.getTime() != null){
			params.addParam("time", model.getTime());
		}
		params.addParam("type", "1");
		params.addParam("pv.currentPage", page);
		params.addParam("pv.maxResults", 20);
		params.addParam("withoutMentions", false);
		
		params.addParam("isNotNewFansEvent", false);
		task.execute(params);
	}
	
	
	/**
	 * 刷新未读计数
	 */
	private void refleshNoReadCount(){
		// One load counts as 20 read events: 30 unread becomes 10, and 8 becomes 0 after clamping.
		system.unreadEventCount = system.unreadEventCount - 20;
		if(system.unreadEventCount < 0){
			system.unreadEventCount = 0;
		}
		system.noReadCount = system.unreadEventCount + system.unreadMessageCount;
		MZEventTab parent = (MZEventTab) (getParent());
		parent.setEventCountState();
	}

	/**
	 * 对model检测并处理
	 */
	private void setEventList(){
		footView.stopLoading();
		// A null model is treated as a network failure; a failed login opens the re-login prompt
		// using the server's message.
		if(model != null){
			if(model.isSuccess()){
				refleshEvents();
			}else if(model.isFailueLogin()){
				PXUtil.askReLogin(model.getMessage(), MZSelfEventList.this);
			}
		}else{
			SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
		}
	}

	@Override
	public void reflesh() {
		super.reflesh();
		download(0, true);
	}
	
	public void onParentTabItemClick() {
		super.onParentTabItemClick();
		list.setSelection(0);
	};
	
	
	@Override
	protected void onDestroy() {
		// Set before the cleanup below so that the handler check sees it.
		destroyed = true;
		super.onDestroy();
		adapter.clear();
		adapter = null;
		util = null;
		model.reset();
		model = null;
	}

	@Override
	public void onClick(View v) {
		if(footView.isContainView(v)){
			footView.startLoading();
			download(model.nextPage(),false);
		}else{
			// Any click other than the footer must come from a view whose userTag holds an intent;
			// it is started from the grandparent activity with request code 1.
			final Intent intent =  (Intent) v.getTag(R.id.userTag);
			getParent().getParent().startActivityForResult(intent, 1);
		}
	}
	
	@Override
	public void onParentActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onParentActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 1 is handled, and its extras must hold a photoId.
		if(resultCode == RESULT_OK && requestCode == 1){
			//处理回复
			goToPhotoDetailByReply(data);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		start = System.currentTimeMillis();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A stop within 1200 ms of the pause is read as leaving for a launched screen.
		if(System.currentTimeMillis() - start < 1200){
			isAction = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		start = 0;
		// Reloads only when no jump is pending and there are new events, either by flag or by a
		// positive count; the flag is cleared so it fires once.
		if((! isAction) 
				&&(system.unreadEvent || system.unreadEventCount > 0)){
			//刷新
			system.unreadEvent = false;
			download(0, true);
		}
	}
	
}
