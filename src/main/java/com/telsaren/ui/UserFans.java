/*
 * Shows a paged list of users for the target user id from the launching Intent, with a footer that
 * loads more. onCreate builds the views before init creates the model and requests page 0. Each
 * DownloadTask fills the shared model and posts to the handler, which updates the adapter, footer
 * and empty-state views. The footer asks for model.nextPage() and refresh starts again from page
 * 0. When PXSystem.user is null, the request omits myId.
 */
package com.telsaren.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.UserFansAdapter;
import com.telsaren.entity.userz.UserListModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class UserFans extends MZActivity implements View.OnClickListener{ 
	
	//用戶
	private String userId;
	
	//布局文件
	private ListView list;
	private TextView no_events_warn;
	
	//适配器
	private UserFansAdapter adapter;
	
	//foot
	private SetListViewFootView footView;
	
	//model
	private UserListModel model;
	
	/**
	 * Called after each download with the model already filled. The footer shows only while loaded
	 * rows are fewer than getTotalRecords, for example 20 of 45. The view returns to the top only
	 * while the row count is at most maxResults.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			if(model.isSuccess()){
				if(model.getUsers().size()>0){
					no_events_warn.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					adapter.setUsers(model.getUsers());
					footView.stopLoading();
					if(model.getUsers().size()<model.getTotalRecords()){
						footView.setVisibility(View.VISIBLE);
					}else{
						footView.setVisibility(View.GONE);
					}
					//返回顶部？
					if(model.getMaxResults()>=model.getUsers().size()){
						list.setSelectionFromTop(0, 0);
					}
				}else{
					no_events_warn.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
				}
			}else{
				footView.stopLoading();
				if(model.isFailueLogin()){
					PXUtil.askReLogin(model.getMessage(), UserFans.this);
				}else{
					SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
					// On a network error, apart from a login failure, the list is hidden as well
					// as the toast being shown, and the empty text is left as it was.
					list.setVisibility(View.GONE);
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_fans);
		setTitle(R.string.userFansTitle);
		addRefleshBtn();
		addBackBtn();
    	// Order matters: init's download leads to the handler, which needs the views and adapter
    	// that findView sets up.
    	findView();
    	init();
	}
	
	//初始化
	private void init(){
		model = new UserListModel();
		userId = getIntent().getStringExtra("userId");
		download(0, true);
	}
	
	//find view
	private void findView(){
		list = (ListView)findViewById(R.id.list);
		no_events_warn = (TextView)findViewById(R.id.no_events_warn);
		
		/**
		 * footView
		 */
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		// Stays hidden until a response reports more records than are loaded.
		footView.setVisibility(View.GONE);
		
		/**
		 * context
		 */
		registerForContextMenu(list);
		
		/**
		 * adapter
		 */
		adapter = new UserFansAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
	}
	
	//download
	private void download(int page,boolean reflesh){
		if(reflesh){
			this.startReflesh();
		}
		DownloadTask<UserListModel> task = new DownloadTask<UserListModel>(handler);
		task.setModel(model);
		task.setReflesh(reflesh);
		task.setUrl("http://g.telsaren.com:80/m/user/fans/n/view");
		HttpParams params = new HttpParams();
		params.addParam("targetId",userId);
		// Guards the only call to getUser_2() here, so a request can still go out without myId.
		if(PXSystem.user!=null){
			params.addParam("myId", getUser_2().getUserId());
		}
		// A fixed page size of 20; reflesh and init both pass page 0.
		params.addParam("pv.currentPage", page);
		params.addParam("pv.maxResults", 20);
		task.execute(params);
	}
	
	//刷新
	public void reflesh(){
		super.reflesh();
		download(0, true);
	}
	
	//清理掉adapter数据
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
		model.clear();
	}
	
	//点击事件
	@Override
	public void onClick(View v) {
		if(footView.isContainView(v)){
			//开始请求listView foot数据了
			footView.startLoading();
			// Non-refresh mode: the footer shows the loading state and the refresh indicator is
			// not started.
			download(model.nextPage(), false);
		}
	}
	

	//options
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item id 114 is matched in onOptionsItemSelected, which scrolls the list to its first
		// row.
		menu.add(0, 114,0,R.string.back_top);
		return suc;
	}
	
	//option item
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case 114:
			list.setSelectionFromTop(0, 0);
			break;
		}
		return suc;
	}
}
