/*
 * Lists the user's fans, optionally filtered by a search keyword, and returns the tapped fan to
 * the caller. download requests a page: a refresh, on first load or search, makes a new
 * FansUserPageModel and shows a progress dialog, while the footer's load-more reuses the model.
 * The handler reads that model after each task, hands its users to the adapter and shows the
 * footer only when pages remain. onItemClick puts the user at the tapped position into the result
 * under "user".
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
import com.telsaren.entity.userz.FansUserPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

import java.io.Serializable;

public class PriMsgFansList extends MZActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private FansUserPageModel model;
	private PriMsgFansAdapter adapter;
	private SetListViewFootView footView;
	private ProgressDialog progress;

	private ListView list;
	private EditText search;
	private Button searchBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pri_msg_fans);
		setTitle(R.string.priMsgFansListTitle);
		addBackBtn();
		findView();
		download(0, true);
	}

	private void findView() {
		search = (EditText) findViewById(R.id.search_key);
		searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		list = (ListView) findViewById(R.id.list);
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		
		registerForContextMenu(list);
		adapter = new PriMsgFansAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	private void download(int page, boolean isReflesh) {
		if (isReflesh) {
			// A refresh replaces the model; later pages reuse it, so onCreate's first call must
			// come before any paging.
			model = new FansUserPageModel();
			startReflesh();
		}
		DownloadTask<FansUserPageModel> task = new DownloadTask<FansUserPageModel>(
				handler);
		task.setUrl("http://g.photoshare.example:80/m/user/search/my/fans/view");
		task.setModel(model);
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		// The keyword is sent whenever the box is non-empty, including on later pages, so paging
		// follows the current text.
		if (search.getText().length() > 0)
			params.addParam("kw", search.getText().toString());
		params.addParam("pv.currentPage", page);
		// Pages are zero-based, 20 fans each.
		params.addParam("pv.maxResults", 20);
		task.execute(new HttpParams[] { params });
	}

	public void startReflesh() {
		super.startReflesh();
		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.downloading));
		progress.show();
	}

	public void stopReflesh() {
		super.stopReflesh();
		if (progress != null) {
			progress.dismiss();
			progress.cancel();
			progress = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter is cleared before the superclass tears the activity down.
		adapter.clear();
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			footView.stopLoading();
			stopReflesh();
			if (model.isSuccess()) {
				adapter.setUsers(model.getUsers());
				// With totalPage 2 the footer shows after page 0 and hides after page 1.
				if (model.getCurrentPage() < model.getTotalPage() - 1)
					footView.setVisibility(View.VISIBLE);
				else
					footView.setVisibility(View.GONE);
			} else {
				if (model.isFailueLogin())
					PXUtil.askReLogin(model.getMessage(), PriMsgFansList.this);
				else
					SystemWarn.toastWarn(getApplicationContext(),
							R.string.network_error);
			}
		};
	};

	@Override
	public void onClick(View v) {
		if (footView.isContainView(v)) {
			footView.startLoading();
			download(model.nextPage(), false);
		} else if (v == searchBtn) {
			// An empty search box does nothing, so clearing it and pressing search does not reload
			// the unfiltered list.
			if (search.getText().length() > 0)
				download(0, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long itemId) {
		Intent intent = new Intent();
		// The tapped position indexes the model's user list directly, and the element is cast to
		// Serializable for the intent extra.
		intent.putExtra("user", (Serializable) model.getUsers().get(position));
		setResult(RESULT_OK, intent);
		finish();
	}
}
