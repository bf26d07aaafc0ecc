/*
 * Searches users by keyword so that one can be picked, then returns the chosen name to the calling
 * activity. initParams seeds a single HttpParams with the user id and a page size of 20, and that
 * object is reused. Each download overwrites the keyword and page before a DownloadTask posts the
 * request. handler then updates the list, the no-result view and the load-more footer from the
 * shared UserListModel. Tapping a row ends the activity with that user's name as its result.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.PriMsgFansAdapter;
import com.telsaren.entity.userz.FansUser;
import com.telsaren.entity.userz.UserListModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class PXUserSearchForAT extends MZActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private EditText searchKey;
	private Button searchBtn;
	private ListView list;
	private PriMsgFansAdapter adapter;
	private UserListModel model;
	private View no_search_warn;
	private SetListViewFootView footView;
	private HttpParams params;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.px_user_search);
		setTitle(R.string.userSearchForATTitle);
		setEnableSearch(false);
		addBackBtn();
		findView();
		init();
	}

	private void init() {
		model = new UserListModel();
		// initParams must run before download, which only sets the keyword and page on the
		// existing params; the user id is read once, here.
		initParams();
		String kw = getIntent().getStringExtra("kw");
		// An empty or missing "kw" extra leaves the screen waiting for the button.
		if (kw != null && kw.length() > 0) {
			searchKey.setText(kw);
			download(0, true);
		}
	}

	private void initParams() {
		params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("pv.maxResults", Integer.valueOf(20));
	}

	private void findView() {
		searchKey = (EditText) findViewById(R.id.search_key);
		searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		list = (ListView) findViewById(R.id.list);
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setPageViewVisibility(View.GONE);
		registerForContextMenu(list);
		adapter = new PriMsgFansAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		no_search_warn = findViewById(R.id.no_search_warn);
	}

	private void startDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.downloading));
		dialog.show();
	}

	private void stopDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			// Clearing the field makes a second stopDialog call, such as the one after a paging
			// reply, do nothing.
			dialog = null;
		}
	}

	private void download(int page, boolean reflesh) {
		if (reflesh)
			startDialog();
		// setParam is applied to the reused params, so each request carries the current keyword
		// and page.
		params.setParam("kw", searchKey.getText().toString());
		params.setParam("pv.currentPage", page);
		DownloadTask<UserListModel> task = new DownloadTask<UserListModel>(
				handler);
		task.setReflesh(reflesh);
		task.setModel(model);
		task.setUrl("http://app.example:80/m/user/search/view");
		task.execute(params);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopDialog();
			footView.stopLoading();
			if (model.isSuccess()) {
				// The adapter receives the model's users even when there are none, and the empty
				// case swaps in the no-result view.
				adapter.setUserDiaryInfos(model.getUsers());
				if (model.getUsers().size() == 0) {
					list.setVisibility(View.GONE);
					no_search_warn.setVisibility(View.VISIBLE);
				} else {
					list.setVisibility(View.VISIBLE);
					no_search_warn.setVisibility(View.GONE);
				}
				// Pages are compared as zero-based: with 3 total pages the footer shows on pages 0
				// and 1 and hides on page 2.
				if (model.getCurrentPage() < model.getTotalPage() - 1) {
					footView.setPageViewVisibility(View.VISIBLE);
				} else {
					footView.setPageViewVisibility(View.GONE);
				}
			} else {
				// On failure the list is left as it was; a login failure opens the re-login prompt
				// with the server message, and other failures toast a network error.
				if (model.isFailueLogin()) {
					PXUtil.askReLogin(model.getMessage(),
							PXUserSearchForAT.this);
				} else {
					SystemWarn.toastWarn(getApplicationContext(),
							R.string.network_error);
				}
			}
		}
	};

	public void onClick(View v) {
		if (v == searchBtn) {
			if (searchKey.getText().toString().trim().length() > 0) {
				// A new search keeps the same model, starts at page 0 and shows the dialog.
				download(0, true);
			}
		} else if (footView.isContainView(v)) {
			footView.startLoading();
			// Paging fetches the model's next page without the dialog; the footer spinner runs
			// until handler stops it.
			download(model.nextPage(), false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row item is cast to FansUser, and its name goes back in the "userName" extra with
		// RESULT_OK before the picker closes.
		FansUser user = (FansUser) adapter.getItem(position);
		Intent data = new Intent();
		data.putExtra("userName", user.getName());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
	}
}
