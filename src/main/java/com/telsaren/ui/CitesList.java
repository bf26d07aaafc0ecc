/*
 * Lists the user's followers, optionally filtered by a keyword, inside the cite tab of
 * ATContactTabMain. One HttpParams object holds the user id and page size, and download sets the
 * page and keyword on it before each request. The handler then updates the adapter, the empty-list
 * message, the paging footer and a search-more button. Choosing a user, either here or in the
 * search screen opened by search-more, sends the CONTACT_SELECTED_USER broadcast that ends the
 * picker.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.PriMsgFansAdapter;
import com.telsaren.entity.userz.FansUser;
import com.telsaren.entity.userz.FansUserPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class CitesList extends MZActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private FansUserPageModel model;
	private ListView list;
	private PriMsgFansAdapter adapter;
	private ProgressDialog dialog;
	private HttpParams params;
	private SetListViewFootView footView;
	private TextView noCiteMsg;
	private View searchMore;
	/**
	 * Search keyword taken from the start intent or from onParentEvent; null or empty means the
	 * unfiltered list.
	 */
	private String kw;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_contactor_list);
		kw = getIntent().getStringExtra("kw");
		findView();
		init();
	}

	private void init() {
		model = new FansUserPageModel();
		initParams();
		download(0,true);
	}
	
	private void initParams(){
		params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("pv.maxResults", 20);
	}
	
	private void findView() {
		list = (ListView) findViewById(R.id.list);
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setPageViewVisibility(View.GONE);
		initSearchMore();
		registerForContextMenu(list);
		adapter = new PriMsgFansAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		noCiteMsg = (TextView) findViewById(R.id.noCiteMsg);
		View noLastes = findViewById(R.id.no_contactors_warn);
		noLastes.setVisibility(View.GONE);
	}
	private void initSearchMore(){
		setSearchMoreBtn();
		footView.addFootView(searchMore);
		searchMore.setOnClickListener(this);
	}
	private void setSearchMoreBtn() {
		searchMore = LayoutInflater.from(this).inflate(
				R.layout.search_more_btn, null);
	}
	public void startReflesh() {
		super.startReflesh();
		// A new dialog is made on each refresh, so stopReflesh must dismiss any earlier dialog
		// before this runs.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.downloading));
		dialog.show();
	}

	public void stopReflesh() {
		super.stopReflesh();
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	private void download(int page, boolean reflesh) {
		if (reflesh) {
			startReflesh();
			// A refresh jumps back to the top of the list.
			list.setSelectionFromTop(0, 0);
		}
		params.setParam("pv.currentPage", page);
		// Because params is reused across requests, the keyword is removed when empty so that a
		// cleared search does not send the previous keyword.
		if(kw != null && kw.length() > 0)
			params.setParam("kw", kw);
		else
			params.removeParam("kw");
		DownloadTask<FansUserPageModel> task = new DownloadTask<FansUserPageModel>(
				handler);
		task.setUrl("http://api.snapshare.example:80/m/user/search/my/followers/view");
		task.setModel(model);
		task.setReflesh(reflesh);
		task.execute(params);
	}

	@Override
	public void onParentEvent(Intent data) {// reflesh
		super.onParentEvent(data);
		kw = data.getStringExtra("kw");
		// Closes a dialog still open from an earlier refresh before download opens a new one.
		stopReflesh();
		download(0, true);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every reply, whether it succeeded or not, ends the dialog and the footer's loading
			// state.
			stopReflesh();
			footView.stopLoading();
			if (model.isSuccess()) {
				adapter.setUsers(model.getUsers());
				if (model.getUsers().size() == 0){
					noCiteMsg.setVisibility(View.VISIBLE);
					// The empty-list message tells having no followers apart from a keyword that
					// matched nobody.
					if(kw == null || kw.length() == 0)
						noCiteMsg.setText(R.string.no_cite_msg);
					else 
						noCiteMsg.setText(R.string.cite_notfound_msg);
				}else
					noCiteMsg.setVisibility(View.GONE);
				if (model.getCurrentPage() < model.getTotalPage() - 1) {
					footView.setPageViewVisibility(View.VISIBLE);
				} else
					footView.setPageViewVisibility(View.GONE);
				// Search-more is offered only while a keyword is set, and it opens the user search
				// with that same keyword.
				if(kw != null && kw.length() > 0)
					searchMore.setVisibility(View.VISIBLE);
				else 
					searchMore.setVisibility(View.GONE);
			} else if (model.isFailueLogin()) {
				PXUtil.askReLogin(model.getMessage(), CitesList.this);
			} else {
				SystemWarn.toastWarn(getApplicationContext(),
						R.string.network_error);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		if (footView.isContainView(v)) {
			// Ignores footer taps while a page is loading, so the same page is not requested
			// twice.
			if(!footView.isLoading()){
				footView.startLoading();
				download(model.nextPage(), false);
			}
		}else if(v == searchMore){
			Intent intent = new Intent(this,PXUserSearchForAT.class);
			intent.putExtra("kw", kw);
			startActivityForResult(intent,1);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FansUser user = (FansUser) adapter.getItem(position);
		Intent intent = new Intent(ATContactTabMain.CONTACT_SELECTED_USER);
		intent.putExtra("userName", user.getName());
		// ATContactTabMain receives this broadcast, returns the intent as its result and closes.
		sendBroadcast(intent);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// The search screen's result is resent as the selection broadcast, so the tab host
			// handles it the same way as a direct pick.
			data.setAction(ATContactTabMain.CONTACT_SELECTED_USER);
			sendBroadcast(data);
		}
	}
}
