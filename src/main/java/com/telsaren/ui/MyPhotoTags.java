/*
 * Lists the tags on a given user's photos, 20 per request. init reads userId from the intent and
 * fetches page 0 behind a progress dialog; tapping the list footer fetches the next page with only
 * the footer's spinner. Each DownloadTask fills the one shared PXTagModel and posts it to the
 * handler, which refreshes the adapter. Choosing a tag opens that user's photo list filtered by
 * the tag, and back opens the same list without a tag.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXUserBigPhotoList;
import com.telsaren.entity.PXTag;
import com.telsaren.entity.PXTagModel;
import com.telsaren.entity.adapters.HotTagsListAdapter;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

import java.util.List;

public class MyPhotoTags extends MZActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private String userId;
	
	private ListView list;
	private SetListViewFootView footView;
	private HotTagsListAdapter adapter;
	private PXTagModel model;
	private ProgressDialog dialog;
	
	private HttpParams params;
	/**
	 * Created on the main thread, so results posted by DownloadTask are handled there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			model = (PXTagModel) msg.obj;
			
			// Both loading indicators are stopped before the result is checked, so they close on
			// failure too.
			footView.stopLoading();
			stopProgress();
			if(model.isSuccess()){
				List<PXTag> list = model.getTagList();
				if(list != null && !list.isEmpty()){
					adapter.setTags(model.getTagList());
					// The footer stays while fewer tags are held than the server total. Example:
					// 20 held of 45 keeps it visible; 45 of 45 hides it.
					if(model.getTagList().size() < model.getTotalRecords()){
						footView.setVisibility(View.VISIBLE);
					}else{
						footView.setVisibility(View.GONE);
					}
				}else{
					// An empty successful result only shows a toast and leaves the list unchanged.
					SystemWarn.toastWarn(getApplicationContext(), "没有相关数据...");
				}
				
			}else if(model.isFailueLogin()){
				PXUtil.askReLogin(model.getMessage(), MyPhotoTags.this);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_tags_list);
		setTitle(R.string.myPhotoTags);
		addBackBtn();
		findView();
		init();
	}
	private void findView() {
		findViewById(R.id.titleBar).setVisibility(View.GONE);
		
		list =(ListView) findViewById(R.id.list);
		// The footer is attached to the list but stays hidden until a result reports more records.
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		
		registerForContextMenu(list);
		adapter = new HotTagsListAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}
	private void init() {
		userId = getIntent().getStringExtra("userId");
		model = new PXTagModel();
		initParams();
		download(0, true);
	}
	
	private void initParams(){
		params = new HttpParams();
		params.addParam("userId", userId);
		// PXSystem.user must be set before this screen opens, or building the params throws.
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		params.addParam("pv.maxResults", 20);
	}
	
	/**
	 * The page number is written into the shared params, so each call overwrites pv.currentPage.
	 * Passing true for reflesh shows the blocking dialog, as the first load does.
	 */
	private void download(int page, boolean reflesh) {
		if(reflesh) startProgress();
		DownloadTask<PXTagModel> task = new DownloadTask<PXTagModel>(handler);
		// Every task gets the same model object, so nextPage() can follow on from the last
		// response.
		task.setModel(model);
		task.setUrl("http://g.photo-server.example:80/m/user/tag/view");
		
		params.setParam("pv.currentPage", page);
		task.execute(params);
	}

	private void startProgress() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.downloading));
		// The dialog is cancelable, so back closes it without stopping the download; the handler
		// still runs when the result arrives.
		dialog.setCancelable(true);
		dialog.show();
	}

	private void stopProgress() {
		// The dialog field is cleared afterwards, so a second call does nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PXTag tag = (PXTag) adapter.getItem(position);
		if(tag != null){
			Intent intent = new Intent(this, PXUserBigPhotoList.class);
			intent.putExtra("tag", tag.getName());
			intent.putExtra("userId", userId);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		if (footView.isContainView(v)) {
			footView.startLoading();
			// nextPage() is worked out by the model from the last response, and reflesh is false,
			// so no dialog appears.
			download(model.nextPage(), false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rs = super.onCreateOptionsMenu(menu);
		// Menu id 114 is matched in onOptionsItemSelected and scrolls the list back to its first
		// row.
		menu.add(0, 114, 0, R.string.back_top);
		return rs;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rs = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 114:
			list.setSelectionFromTop(0, 0);
			break;
		default:
			break;
		}
		return rs;
	}
	@Override
	protected void onBackEvent() {
		Intent intent = new Intent(this, PXUserBigPhotoList.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
		finish();
	}
}
