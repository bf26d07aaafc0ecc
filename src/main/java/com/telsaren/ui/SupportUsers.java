/*
 * Shows a paged list of users who liked a photo. download sends the user id, the photo id, the
 * page number and a page size of 20 through a DownloadTask that fills the shared model. The
 * handler then passes the model's users to the adapter and shows the footer's load-more view while
 * fewer users are loaded than the total. A refresh requests page 0, and a footer tap requests
 * model.nextPage(). The destroyed flag stops late responses from touching the adapter and model
 * that onDestroy clears.
 */
package com.telsaren.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.UserFansAdapter;
import com.telsaren.entity.userz.UserListModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

/**
 * 赞过该照片的用户列表
 */
public class SupportUsers extends MZActivity implements OnClickListener {
	private ListView list;
	private UserListModel model;
	private UserFansAdapter adapter;
	/**
	 * Stays hidden until a response reports more records than are loaded.
	 */
	private SetListViewFootView footView;

	private String photoId;
	/**
	 * Set before teardown, because a response may arrive after onDestroy has cleared the adapter
	 * and set model to null.
	 */
	private boolean destroyed;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (destroyed)
				return;
			// Both the title refresh and the footer spinner are stopped, whichever request
			// finished.
			stopReflesh();
			footView.stopLoading();
			// A null model shows the network-error toast, and a login failure asks the user to log
			// in again; other failures show nothing.
			if (model != null) {
				if (model.isSuccess()) {
					adapter.setUsers(model.getUsers());
					// For example, 20 users loaded of 45 keeps the footer visible, while 45 of 45
					// hides it.
					if (model.getUsers().size() < model.getTotalRecords())
						footView.setVisibility(View.VISIBLE);
					else
						footView.setVisibility(View.GONE);
				} else if (model.isFailueLogin()) {
					PXUtil.askReLogin(model.getMessage(), SupportUsers.this);
				}
			} else
				SystemWarn.toastWarn(getApplicationContext(),
						R.string.network_error);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_users);
		setTitle(R.string.userSupportedTitle);
		addBackBtn();
		addRefleshBtn();

		findView();
		init();
	}

	private void findView() {
		list = (ListView) findViewById(R.id.list);
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		adapter = new UserFansAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
	}

	private void init() {
		model = new UserListModel();
		photoId = getIntent().getStringExtra("photoId");
		// The first load asks for page 0 and shows the refresh indicator.
		download(0, true);
	}

	/**
	 * reflesh is true for a full reload, which starts the title indicator and marks the task as a
	 * refresh, and false for next-page loads, which use the footer spinner.
	 */
	private void download(int page, boolean reflesh) {
		if (reflesh)
			startReflesh();

		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("photoId", photoId);
		params.addParam("pv.currentPage", page);
		params.addParam("pv.maxResults", 20);

		DownloadTask<UserListModel> task = new DownloadTask<UserListModel>(
				handler);
		task.setReflesh(reflesh);
		// Every request writes into this same model instance, which the handler then reads.
		task.setModel(model);
		task.setUrl("http://g.photoshare.example:80/m/photo/support/user/view");
		task.execute(params);
	}

	@Override
	public void onClick(View v) {
		if (footView.isContainView(v)) {
			footView.startLoading();
			// The next page number comes from the model's own paging state.
			download(model.nextPage(), false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item 114 is the back-to-top entry, which onOptionsItemSelected handles by scrolling to
		// the first row.
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		if (item.getItemId() == 114) {
			list.setSelectionFromTop(0, 0);
		}
		return suc;
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
		adapter.setUsers(null);
		adapter.clear();
		// The model is cleared and then set to null, which is why the handler returns early once
		// destroyed is set.
		model.clear();
		model = null;
	}

	@Override
	public void reflesh() {
		super.reflesh();
		download(0, true);
	}
}
