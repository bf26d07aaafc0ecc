/*
 * Shows a user's photos in a grid, 48 per request, and pages through them partly from memory and
 * partly from the server. Each download appends to a shared UserPhotoModel through a DownloadTask
 * that reports back to the handler. The handler then redraws the grid with the slice for the local
 * page index, or, when a PAGE_TASK broadcast asked for the page, sends the model's photo ids back
 * to the requesting action. Paging buttons in the adapter move the local index and download only
 * when it passes the last page already fetched.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.UserPhotosAdapter;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.photo.UserPhotoModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

public class UserPhotosList extends MZActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String USER_PHOTOS_LIST_PAGEVIEW = "com.telsaren.ui.UserPhotosList.page";
	/**
	 * A PAGE_TASK broadcast carries a page number and an action name; the page is downloaded and
	 * its ids are broadcast to that action, not drawn in the grid.
	 */
	public static final String USER_PHOTOS_LIST_PAGE_TASK = "com.telsaren.ui.UserPhotosList.page.task";

	private UserPhotoModel model;
	private GridView list;
	private Button tagBtn;
	private UserPhotosAdapter adapter;
	/**
	 * Page shown in the grid, counted from 0; it can be lower than the model's current page, which
	 * is the last page downloaded, so earlier pages are cut from the photos already held.
	 */
	private int page;
	private String alreadyLastOne, alreadyFirst;
	private String userId;
	private ProgressDialog dialog;
	/**
	 * Non-null only while a PAGE_TASK download is pending; the handler checks it to choose between
	 * replying and redrawing, then clears it.
	 */
	private String pageTaskAction;
	/**
	 * Set in onDestroy so a download finishing after the activity is gone does not touch its views
	 * or dialog.
	 */
	private boolean destroyed;

	// receiver
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(USER_PHOTOS_LIST_PAGEVIEW)) {
				// page view broadcasts need no handling here
			} else if (intent.getAction().equals(USER_PHOTOS_LIST_PAGE_TASK)) {
				// With no page extra, the model's current page is downloaded again.
				int nextPage = intent.getIntExtra("page", model.getCurrentPage());
				model.setCurrentPage(nextPage);
				pageTaskAction = intent.getStringExtra("pageTaskAction");
				download(nextPage, false);
			}
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (destroyed)
				return;
			stopReflesh();
			if (pageTaskAction != null) {
				// Called before getIds so the ids sent reflect the model as it now stands.
				model.clearIds();
				// 任务页面
				Intent taskDoing = new Intent(pageTaskAction);
				taskDoing.setPackage(getPackageName());
				taskDoing.putExtra("photoIds", model.getIds());
				sendBroadcast(taskDoing);
				pageTaskAction = null;
			} else {
				// 普通照片页面
				adapter.clear(false);
				setModel();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_photos_list);
		addBackBtn();
		setTitle(R.string.userPhotosTitle);
		initView();
		findView();
		init();
	}

	private void initView() {
		userId = getIntent().getStringExtra("userId");
		alreadyLastOne = getString(R.string.alreadyLastest);
		alreadyFirst = getString(R.string.alreadyFirst);
	}

	private void findView() {
		list = (GridView) findViewById(R.id.list);
		registerForContextMenu(list);
		adapter = new UserPhotosAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		tagBtn = new Button(this);
		tagBtn.setText(R.string.myPhotoTags);
		tagBtn.setOnClickListener(this);
		addRightView(tagBtn);
	}

	private void init() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(USER_PHOTOS_LIST_PAGEVIEW);
		filter.addAction(USER_PHOTOS_LIST_PAGE_TASK);
		PXUtil.registerOwnReceiver(this, receiver, filter);
		model = new UserPhotoModel();
		// The first load resets the model and starts the local page at 0.
		download(model.getCurrentPage(), true);
	}

	private void download(int nextPage, boolean reflesh) {
		startReflesh();
		if (reflesh) {
			model.reset();
			page = 0;
		}
		DownloadTask<UserPhotoModel> task = new DownloadTask<UserPhotoModel>(handler);
		task.setModel(model);
		task.setReflesh(reflesh);
		task.setUrl("http://api.example:80/m/photo/user/support/view");
		HttpParams params = new HttpParams();
		params.addParam("userId", userId);
		params.addParam("myId", getUser_2().getUserId());
		params.addParam("pv.currentPage", nextPage);
		params.addParam("pv.maxResults", 48);
		// The time value is sent only after the model has one, so the first request goes without
		// it.
		if (model.getTime() != null)
			params.addParam("time", model.getTime());
		task.execute(params);
	}

	@Override
	public void startReflesh() {
		super.startReflesh();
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
			dialog = null;
		}
	}

	public void setModel() {
		if (model.isSuccess()) {
			ArrayList<SimPhoto> temp = subCurrentPhotos();
			// If every record fits in one page of 48, the paging buttons are turned off.
			if (model.getTotalRecords() <= model.getMaxResults()) {
				adapter.disablePage();
			} else {
				adapter.ablePage();
			}
			adapter.setPhotos(temp);
		} else {
			if (model.isFailueLogin())
				PXUtil.askReLogin(model.getMessage(), this);
			else if (model.getMessage() != null) {
				SystemWarn.toastWarn(getApplicationContext(), model.getMessage());
			}
		}
	}

	/**
	 * 获取需要显示的当前页面的照片列表
	 * 
	 * @return
	 */
	private ArrayList<SimPhoto> subCurrentPhotos() {
		// Example with 48 per page: page 1 while the model is on page 2 gives items 48 to 95; page
		// 2 on the last fetched page, with 110 photos held, gives items 96 to 109.
		int start = page * model.getMaxResults();
		int end;
		if (page < model.getCurrentPage())
			end = (page + 1) * model.getMaxResults();
		else
			end = model.getPhotos().size();
		ArrayList<SimPhoto> result = new ArrayList<SimPhoto>();
		int i;
		for (i = start; i < end; i++) {
			result.add(model.getPhotos().get(i));
		}
		return result;
	}

	private void nextPage() {
		// A page before the last downloaded one is already in memory, so no request is made.
		if (page < model.getCurrentPage()) {
			page++;
			adapter.setPhotos(null);
			setModel();
		} else {
			// Asks the server only while fewer photos are held than the total it reported; the
			// model moves to its next page number and the grid follows it.
			if (model.getPhotos().size() < model.getTotalRecords()) {
				page = model.nextPage();
				adapter.setPhotos(null);
				download(page, false);
			} else {
				Toast.makeText(this, alreadyLastOne, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void previousPage() {
		if (page > 0) {
			page--;
			adapter.setPhotos(null);
			setModel();
		} else {
			Toast.makeText(this, alreadyFirst, Toast.LENGTH_SHORT).show();
		}
	}

	private void goPhotoDetail(int position) {
		// Turns a grid position into an index in the whole list, e.g. page 2, position 5 and 48
		// per page give 101.
		int index = page * model.getMaxResults() + position;
		SimPhoto photo = model.getPhotos().get(index);
		if (photo != null) {
			Intent intent = new Intent(this, MZPhotoDetail.class);
			intent.putExtra("photoId", photo.getId());
			intent.putExtra("photoIds", model.getIds());
			intent.putExtra("currentPage", model.getCurrentPage());
			intent.putExtra("totalPage", model.getTotalPage());
			intent.putExtra("position", index);
			startActivity(intent);
		}
	}

	// 照片详情浏览
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter.isPageAble()) {
			// pageButton returns 0 for a photo, 1 for the next-page cell and -1 for the
			// previous-page cell.
			int state = adapter.pageButton(position);
			if (state == 0) {
				goPhotoDetail(position);
			} else if (state == 1) {
				nextPage();
			} else if (state == -1) {
				previousPage();
			}
		} else {
			goPhotoDetail(position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// The detail screen may return the page it ended on; otherwise the current page is
			// kept.
			page = data.getIntExtra("page", page);
		}
		setModel();
	}

	@Override
	public void onClick(View v) {
		if (v == tagBtn) {
			Intent intent = new Intent(this, MyPhotoTags.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Drops any download result still queued for the handler.
		handler.removeCallbacksAndMessages(null);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		unregisterReceiver(receiver);
		adapter.clear(true);
	}

}
