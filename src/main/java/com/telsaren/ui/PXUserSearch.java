/*
 * Searches for users by keyword and shows the matches in a paged list. A search starts from the
 * button or from a "key" extra at launch. It replaces the shared UserListModel and calls download,
 * which sends the keyword, the page number and a page size of 20 through a DownloadTask. A click
 * on the load-more footer requests the model's next page into the same model. The task reports
 * back through handler, which closes the progress dialog and the footer spinner, then shows the
 * list, the no-result view, or a login or network warning, depending on the model's state.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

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

public class PXUserSearch extends MZActivity implements View.OnClickListener {
	private SetListViewFootView footView;
	private EditText search_key;
	private Button search_btn;
	private ListView list;
	private UserFansAdapter adapter;
	private UserListModel model;
	private View no_search_warn;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.px_user_search);
		setTitle(R.string.userSearchTitle);
		setRefleshAble(false);
		setEnableSearch(false);
		addBackBtn();
		findView();
		init();
	}

	private void findView() {
		search_key = (EditText) findViewById(R.id.search_key);
		search_btn = (Button) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
		list = (ListView) findViewById(R.id.list);
		// The footer is attached to the list and its page view starts hidden; handleMessage shows
		// it only while more records remain on the server.
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setPageViewVisibility(View.GONE);
		registerForContextMenu(list);

		adapter = new UserFansAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		no_search_warn = findViewById(R.id.no_search_warn);
	}

	private void init() {
		model = new UserListModel();
		// A non-null "key" extra starts the search at once with a full refresh; without it the
		// screen waits for the search button.
		if (getIntent().getStringExtra("key") != null) {
			String key = getIntent().getStringExtra("key");
			search_key.setText(key);
			download(0, true);
		}
	}

	public void onClick(View v) {
		if (v == search_btn) {
			// Blank or whitespace-only input is ignored, but download sends the untrimmed text.
			if (search_key.getText().toString().trim().length() > 0) {
				search();
			}
		} else {
			// Any other clicked view is acted on only if it belongs to the footer; the model
			// supplies the page number to fetch, so paging continues from what the last search
			// loaded.
			if (footView.isContainView(v)) {
				footView.startLoading();
				nextPage(model.nextPage());
			}
		}
	}

	/**
	 * 搜索
	 */
	private void search() {
		// A fresh model drops the results and paging state of the previous keyword before page 0
		// is requested.
		model = new UserListModel();
		download(0, true);
	}

	/**
	 * 搜索下一页
	 */
	private void nextPage(int page) {
		download(page, false);
	}

	@Override
	public void startReflesh() {
		super.startReflesh();
		// A refresh shows a blocking progress dialog, which stopReflesh closes when the reply
		// arrives.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.downloading));
		dialog.show();
	}

	@Override
	public void stopReflesh() {
		super.stopReflesh();
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
		}
	}

	/**
	 * reflesh true marks a new search: it shows the dialog and tells the task to treat the reply
	 * as a refresh, while paging passes false and relies on the footer spinner.
	 */
	private void download(int page, boolean reflesh) {
		if (reflesh)
			startReflesh();

		// Without a logged-in user id no task is created and no request is sent.
		if (PXSystem.user != null
				&& PXSystem.user.getUserId() != null) {
			HttpParams params = new HttpParams();
			params.addParam("userId", getUser_2().getUserId());
			params.addParam("kw", search_key.getText().toString());
			params.addParam("pv.currentPage", Integer.valueOf(page));
			params.addParam("pv.maxResults", Integer.valueOf(20));

			DownloadTask<UserListModel> task = new DownloadTask<UserListModel>(
					handler);
			task.setModel(model);
			task.setReflesh(reflesh);
			task.setUrl("http://app.example:80/m/user/search/view");
			task.execute(params);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			footView.stopLoading();
			if (model.isSuccess()) {// 请求成功
				if (model.getUsers().size() > 0) {
					no_search_warn.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					adapter.setUsers(model.getUsers());

					// The footer stays visible while the model holds fewer users than the server's
					// total, e.g. 20 of 45 shows it and 45 of 45 hides it.
					if (model.getUsers().size() < model.getTotalRecords())
						footView.setPageViewVisibility(View.VISIBLE);
					else
						footView.setPageViewVisibility(View.GONE);
				} else {
					no_search_warn.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
				}
			} else {// 请求失败
				// A login failure passes the server's message to the re-login prompt; any other
				// failure toasts a network error and swaps the list for the no-result view.
				if (model.isFailueLogin())
					PXUtil.askReLogin(model.getMessage(), PXUserSearch.this);
				else {
					SystemWarn
							.toastWarn(getApplicationContext(),
									R.string.network_error);
					no_search_warn.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item id 114 adds a back-to-top entry; onOptionsItemSelected matches the same id and
		// scrolls the list to its first row.
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 114:
			list.setSelectionFromTop(0, 0);
			break;
		}
		return suc;
	}
}
