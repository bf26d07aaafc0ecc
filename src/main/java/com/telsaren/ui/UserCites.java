/*
 * Shows a paged list of users for the target user id passed in the launching Intent under
 * "userId", with a footer that loads more. onCreate builds the views, then init creates the single
 * model and requests page 0. Each DownloadTask fills that same model and posts to the handler,
 * which updates the adapter, footer and empty-state text from it. A footer click asks for
 * model.nextPage() without refresh mode, while the refresh button starts again from page 0. A
 * result from the user diary screen updates the cite flag of the matching row.
 */
package com.telsaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.UserFansAdapter;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.entity.userz.UserListModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class UserCites extends MZActivity implements View.OnClickListener{

	//用户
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
	 * Runs after every download, so stopReflesh comes first in every branch. On success with
	 * users, the footer shows only while fewer rows are loaded than getTotalRecords: with 20
	 * loaded of 45 it shows, and with 45 of 45 it hides. The jump to the top happens only while
	 * the list holds no more than maxResults rows. If that is 20, a first page of 20 jumps, and 40
	 * rows after a footer load keep the scroll position.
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
				// The footer spinner is stopped here too, so a failed footer load can be tried
				// again. The list keeps whatever it already shows.
				footView.stopLoading();
				if(model.isFailueLogin()){
					PXUtil.askReLogin(model.getMessage(), UserCites.this);
				}else{
					SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_fans);
		setTitle(R.string.homeCiteTitle);
		addBackBtn();
		addRefleshBtn();
		// findView must run before init, because init starts a download whose handler uses list,
		// adapter and footView.
		findView();
		init();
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
		// Hidden until a successful response shows that more records remain.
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
	
	//初始化
	private void init(){
		model = new UserListModel();
		userId = getIntent().getStringExtra("userId");
		download(0, true);
	}
	
	//download
	private void download(int page,boolean reflesh){
		// Only refresh-mode loads show the refresh indicator; footer loads show the footer's own
		// loading state instead.
		if(reflesh){
			this.startReflesh();
		}
		DownloadTask<UserListModel> task = new DownloadTask<UserListModel>(handler);
		task.setReflesh(reflesh);
		// The task writes into the same model object that the handler reads, so no result is
		// passed in the message.
		task.setModel(model);
		task.setUrl("http://g.telsaren.com:80/m/user/follow/user/view");
		HttpParams params = new HttpParams();
		params.addParam("targetId",userId);
		params.addParam("myId", getUser_2().getUserId());
		// Pages are requested 20 rows at a time; page 0 is used for the first load and for every
		// refresh.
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
			// The page number comes from the model's own paging state, so this click must follow a
			// successful earlier load.
			download(model.nextPage(), false);
		}
	}
	
	//options
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item id 114 is the one onOptionsItemSelected checks to scroll back to the first row.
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
	
	//用戶關注操作
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			switch(requestCode){
			// This result carries a user id and its new cite flag. Only the first matching row
			// whose flag differs is changed, and the adapter is redrawn only then.
			case HeadOnClickListener.USER_DIARY_REQUEST_CODE:
				if(data!=null){
					String userId = data.getStringExtra("userId");
					boolean cite = data.getBooleanExtra("cite", false);
					UserDiaryInfo user;
					for(int i=0;i<model.getUsers().size();i++){
						user = model.getUsers().get(i);
						if(user.getUserId().equals(userId)){
							if(user.isCite()!=cite){
								user.setCite(cite);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
				break;
			}
		}
	}
}
