/*
 * Shows the hot-tags square: a list of popular tags below two headers, a user search bar and
 * buttons for the daren and hot-comment screens, plus a refresh control in the title bar. It loads
 * page 0 on creation and again on each refresh click. The handler replaces the model with the one
 * in the reply and fills the adapter from it, or prompts for a new login, or shows a network
 * error. Tapping a tag opens its photo list, and an options item scrolls back to the top.
 */
package com.telsaren.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXHotCommentsList;
import com.telsaren.bigphoto.ui.PXTagsBigPhotoList;
import com.telsaren.entity.PXTag;
import com.telsaren.entity.PXTagModel;
import com.telsaren.entity.adapters.HotTagsListAdapter;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.PXDaren;
import com.telsaren.ui.PXUserSearch;
import com.telsaren.view.SystemWarn;

public class MZSquareTag extends MZActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	private ListView list;
	private HotTagsListAdapter adapter;
	//用户查找
	private EditText searchKey;
	private View searchBtn;
	private PXTagModel model;
	/**
	 * Built once with the user id and page size; each download only changes pv.currentPage, so the
	 * other values stay the same for every request.
	 */
	private HttpParams params;
	
	private View btnTop,searchTop;
	private View darenBtn,hotCommentBtn;
	private View refleshItem;
	private View refleshing;
	private View reflesh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_tags_list);
		findView();
		// initParams must come before download, which writes into these parameters.
		initParams();
		download(0, true);
	}
	
	private void initParams(){
		params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("pv.maxResults", 20);
	}
	
	private void findView(){
		findWindowView(findViewById(R.id.titleBar));
		setTitle(R.string.squareTabItemTitle);
		
		btnTop = mInflater.inflate(R.layout.square_list_top, null);
		searchTop = mInflater.inflate(R.layout.user_search_bar, null);
		darenBtn = btnTop.findViewById(R.id.darenBtn);
		darenBtn.setOnClickListener(this);
		hotCommentBtn = btnTop.findViewById(R.id.hotCommentBtn);
		hotCommentBtn.setOnClickListener(this);
		
		searchBtn = searchTop.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		searchKey = (EditText) searchTop.findViewById(R.id.search_key);
		
		list = (ListView) findViewById(R.id.list);
		// The search bar is added first and the button row second, so tags start at list position
		// 2.
		list.addHeaderView(searchTop);
		list.addHeaderView(btnTop);
		adapter = new HotTagsListAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		//刷新条
		refleshItem = mInflater.inflate(R.layout.list_reflesh_btn, null);
		// The reflesh and refleshing views are swapped by startProgress and stopProgress so that
		// only one shows at a time.
		addRightView(refleshItem);
		reflesh = refleshItem.findViewById(R.id.reflesh);
		reflesh.setOnClickListener(this);
		refleshing = refleshItem.findViewById(R.id.refleshing);
		
	}
	
	/**
	 * A refresh gives the task a new empty model; otherwise the task writes into the current one.
	 */
	private void download(int page,boolean reflesh){
		if(reflesh){
			startProgress();
			model = new PXTagModel();
		}
		
		DownloadTask<PXTagModel> task = 
			new DownloadTask<PXTagModel>(handler);
		task.setModel(model);
		task.setUrl("http://api.example:80/m/photo/tag/hot");
		// setParam overwrites the page value left from the previous request.
		params.setParam("pv.currentPage", page);
		task.execute(params);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopProgress();
			// The model is replaced by the object the task returns, so the adapter gets that
			// reply's tag list.
			model = (PXTagModel) msg.obj;
			if(model.isSuccess()){
				adapter.setTags(model.getTagList());
			}else if (model.isFailueLogin()) {
				PXUtil.askReLogin(model.getMessage(), MZSquareTag.this);
			}else{
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		}
	};
	
	private void startProgress(){
		refleshing.setVisibility(View.VISIBLE);
		reflesh.setVisibility(View.GONE);
	}
	
	private void stopProgress() {
		refleshing.setVisibility(View.GONE);
		reflesh.setVisibility(View.VISIBLE);
	}
	
	private void searchUser() {
		if(searchKey.getText().toString().trim().length()>0){
			Intent intent = new Intent(this, PXUserSearch.class);
			intent.putExtra("key",searchKey.getText().toString());
			startActivity(intent);
		}
		  
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracting the two headers turns list position 2 into tag 0; a header tap gives a
		// negative index, and a null tag opens nothing.
		final PXTag tag = (PXTag) adapter.getItem(position - 2);
		if(tag != null){
			Intent intent = new Intent(this, PXTagsBigPhotoList.class);
			intent.putExtra("tag", tag.getName());
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean suc = super.onCreateOptionsMenu(menu);
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean suc = super.onOptionsItemSelected(item);
		// Item 114 is the back-to-top entry added in onCreateOptionsMenu.
		if(item.getItemId() == 114){
			list.setSelectionFromTop(0, 0);
		}
		return suc;
	}

	@Override
	public void onClick(View v) {
		if(v == darenBtn){
			Intent intent = new Intent(this, PXDaren.class);
			startActivity(intent);
		}else if(v == searchBtn){
			searchUser();
		}else if(v == hotCommentBtn){
			Intent intent = new Intent(this, PXHotCommentsList.class);
			startActivity(intent);
		}else if(v == reflesh){
			download(0, true);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
	}
}
