/*
 * Shows a channel's photos in a grid, one page at a time, and lets the user step between pages.
 * Requests go through a DownloadTask that fills the shared model and posts message 200 to the
 * handler. The handler then either slices the current page out of the downloaded photos into the
 * adapter, or, when the page request came by broadcast, sends the photo ids back to whoever asked.
 * The page field is the page on screen, while the model's current page is the last one fetched, so
 * earlier pages are redrawn from memory without a new request. initParams must run before any
 * download.
 */
package com.telsaren.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXChannelBigPhotoList;
import com.telsaren.entity.adapters.UserPhotosAdapter;
import com.telsaren.entity.channel.ChannelSimpleModel;
import com.telsaren.entity.photo.PhotoChannel;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

/**
 * 可以分页浏览大量照片的频道
 */
@SuppressWarnings("deprecation")
public class PXSquareGridChannel extends MZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Broadcast action this screen listens for to fetch another page. It is also handed to the
	 * photo detail screen as its "task" extra, so that screen can ask this one for more pages.
	 */
	public static final String SQUARE_PHOTOS_GRID_PAGE_TASK = "SQUARE_PHOTOS_GRID_PAGE_TASK";

	private ChannelSimpleModel model = new ChannelSimpleModel();
	private GridView list;
	private UserPhotosAdapter adapter;
	private ImageView bigListBtn;
	private String channelName;
	private String channelId;
	private String userId;
	private HttpParams params;
	/**
	 * Zero-based index of the grid page on screen. It can lag behind the model's current page when
	 * the user steps back through pages already downloaded.
	 */
	private int page;
	/**
	 * Reply action taken from the last page broadcast. While set, the next load is sent back as
	 * ids instead of being shown, and it is cleared afterwards.
	 */
	private String pageTaskAction;
	private String alreadyLastOne;
	private String alreadyFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_photos_list);

		channelName = getIntent().getStringExtra("channelName");
		channelId = getIntent().getStringExtra("channelId");
		userId = getIntent().getStringExtra("userId");

		alreadyLastOne = getString(R.string.alreadyLastest);
		alreadyFirst = getString(R.string.alreadyFirst);

		addBackBtn();
		setTitle(channelName);

		findView();

		IntentFilter filter = new IntentFilter();
		filter.addAction(SQUARE_PHOTOS_GRID_PAGE_TASK);
		// Paired with the unregisterReceiver call in onDestroy.
		PXUtil.registerOwnReceiver(this, receiver, filter);

		addRefleshBtn();

		initParams();
		// Needs the params built by initParams just above; calling it earlier would use a null
		// params.
		reflesh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);
		handler = null;

		adapter.clear(true);
	}

	@Override
	public void reflesh() {
		download(0, true);
	}

	/**
	 * Builds the request parameters once; download later only replaces the page number and time.
	 * With a userId extra, the request targets that user and also sends the viewer's id as myId.
	 */
	private void initParams() {
		params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		params.addParam("pv.maxResults", 32);
		params.addParam("commentCount", 5);
		params.addParam("v", PXSystem.packageInfo.versionName);

		if (userId != null) {
			params.addParam("targetId", userId);
			params.addParam("myId", getUser_2().getUserId());
		} else
			params.addParam("userId", getUser_2().getUserId());

		params.addParam("channelId", channelId);

	}

	private void findView() {
		list = (GridView) findViewById(R.id.list);
		adapter = new UserPhotosAdapter(getApplicationContext());
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		registerForContextMenu(list);

		bigListBtn = new ImageView(this);
		bigListBtn.setVisibility(View.GONE);
		bigListBtn.setBackgroundResource(R.drawable.square_detail);
		bigListBtn.setPadding(20, 0, 20, 0);
		bigListBtn.setOnClickListener(this);
		addRightView(bigListBtn);
	}

	/**
	 * A refresh drops the saved time and resets the shown page to 0, so the first page is fetched
	 * anew. A plain page load sends the time held by the model, so each later page request carries
	 * that same value. The result comes back to the handler as message 200, which must match the
	 * case there.
	 */
	private void download(int page, boolean reflesh) {

		if (reflesh) {
			params.removeParam("time");
			model.setTime(null);
			startReflesh();
			list.setSelection(0);
			this.page = 0;
		}

		params.setParam("pv.currentPage", page);

		if (model.getTime() != null) {
			params.setParam("time", model.getTime());
		}

		DownloadTask<ChannelSimpleModel> task = new DownloadTask<ChannelSimpleModel>(handler);
		task.setModel(model);
		task.setReflesh(reflesh);
		task.setUrl("http://g.photoshare.example:80/m/channel/photo/simple/view");
		task.setWhat(200);
		task.execute(params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		if (item.getItemId() == 114) {
			list.setSelection(0);
		}
		return suc;
	}

	@Override
	public void startReflesh() {
		super.startReflesh();
		bigListBtn.setVisibility(View.GONE);
	}

	@Override
	public void stopReflesh() {
		super.stopReflesh();
		bigListBtn.setVisibility(View.VISIBLE);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SQUARE_PHOTOS_GRID_PAGE_TASK)) {
				int page = intent.getIntExtra("page", model.getCurrentPage());
				model.setCurrentPage(page);
				pageTaskAction = intent.getStringExtra("pageTaskAction");
				download(page, false);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == bigListBtn) {// 切换到大图
			Intent intent = new Intent(this, PXChannelBigPhotoList.class);
			intent.putExtra("userId", getUser_2().getUserId());
			intent.putExtra("channelId", channelId);
			intent.putExtra("channelName", channelName);
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.name && v.getTag() != null) {

			String userId = (String) v.getTag();
			Intent intent = new Intent(this, PXUserDiary.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// pageButton maps the tapped cell to 0 for a photo, 1 for the next-page button and -1 for
		// the previous-page button; any other value does nothing.
		if (adapter.isPageAble()) {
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

	/**
	 * Runs after a successful load. Paging buttons appear only when the total exceeds one page:
	 * with 32 per page, 40 records enables them, while 32 or fewer disables them.
	 */
	public void setModel() {
		if (model.isSuccess()) {

			ArrayList<SimPhoto> temp = subCurrentPhotos();
			if (model.getTotalRecords() <= model.getMaxResults()) {// 不超过一页
				adapter.disablePage();
			} else {
				adapter.ablePage();
			}
			adapter.setPhotos(temp);

		} else if (model.isFailueLogin()) {
			PXUtil.askReLogin(model.getMessage(), this);
		} else if (model.getMessage() != null) {
			SystemWarn.toastWarn(getApplicationContext(), model.getMessage());
		}
	}

	// 从已下载的照片中截取当前页
	private ArrayList<SimPhoto> subCurrentPhotos() {
		// Treats the model's photos as all fetched pages in order. When the shown page is before
		// the last fetched one it takes a full page, otherwise everything left. With 32 per page,
		// last fetched page 2 and 80 photos, page 1 gives indices 32 to 63 and page 2 gives 64 to
		// 79.
		int start = page * model.getMaxResults();
		int end;
		if (page < model.getCurrentPage()) {
			end = (page + 1) * model.getMaxResults();
		} else {
			end = model.getPhotos().size();
		}
		ArrayList<SimPhoto> result = new ArrayList<SimPhoto>();
		for (int i = start; i < end; i++) {
			PhotoChannel photoChannel = model.getPhotos().get(i);
			SimPhoto photo = new SimPhoto();
			photo.setId(photoChannel.getPhotoId());
			photo.setSmpath(photoChannel.getSmpath());
			result.add(photo);
		}
		return result;
	}

	/**
	 * If the next page is already in memory, it re-posts message 200 so the handler redraws from
	 * the model without a request. Otherwise it fetches the model's next page while records
	 * remain, or shows the last-page notice.
	 */
	private void nextPage() {
		startReflesh();
		list.setSelection(0);
		if (page < model.getCurrentPage()) {
			++page;
			adapter.setPhotos(null);

			Message msg = handler.obtainMessage(200, null);
			handler.sendMessage(msg);
		} else if (model.getPhotos().size() < model.getTotalRecords()) { // 还有未下载的记录 继续下载
			page = model.nextPage();
			adapter.setPhotos(null);
			download(page, false);
		} else {
			Toast.makeText(this, alreadyLastOne, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Earlier pages are always in memory, so stepping back only re-posts message 200 to redraw
	 * from the model.
	 */
	private void previousPage() {
		list.setSelection(0);
		if (page > 0) {
			--page;
			adapter.setPhotos(null);
			Message msg = handler.obtainMessage(200, null);
			handler.sendMessage(msg);
		} else {
			Toast.makeText(this, alreadyFirst, Toast.LENGTH_SHORT).show();
		}
	}

	private void goPhotoDetail(int position) {
		// Grid positions are relative to the shown page, so the page offset turns them into an
		// index in the full list: page 2, position 5 with 32 per page gives 69.
		int index = page * model.getMaxResults() + position;
		PhotoChannel photo = model.getPhotos().get(index);
		if (photo != null) {
			Intent intent = new Intent(this, MZPhotoDetail.class);
			intent.putExtra("photoId", photo.getPhotoId());
			intent.putExtra("photoIds", model.getIds());
			intent.putExtra("currentPage", model.getCurrentPage());
			intent.putExtra("totalPage", model.getTotalPage());
			intent.putExtra("position", index);
			// Lets the detail screen request further pages through this screen's receiver.
			intent.putExtra("task", SQUARE_PHOTOS_GRID_PAGE_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Handles message 200 from both DownloadTask and the local page steps; in both cases the model
	 * already holds the data to show.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200: {
				stopReflesh();

				if (model.isSuccess()) {
					if (model.getPhotos().size() > 0) {

						// A broadcast page request is answered with the refreshed id list instead
						// of updating the grid. The action is then cleared so the next load draws
						// normally.
						if (pageTaskAction != null) {
							model.clearIds();
							Intent action = new Intent(pageTaskAction);
							action.putExtra("photoIds", model.getIds());
							sendBroadcast(action);
							pageTaskAction = null;
						} else {
							adapter.clear(false);
							setModel();
						}

					} else
						Toast.makeText(getApplicationContext(), "没有找到相关记录！", Toast.LENGTH_LONG).show();
				} else {
					if (model.isFailueLogin()) {
						PXUtil.askReLogin(model.getMessage(), PXSquareGridChannel.this);
					} else
						SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
				}

				break;
			}
			}
		}
	};

}
