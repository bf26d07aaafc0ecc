/*
 * Shows the square screen: a channel list fetched from the server, with a search bar and a row of
 * shortcut buttons added as list headers. download hands the shared model to a DownloadTask, and
 * the handler's what-0 branch reads that model to fill the adapter or report errors. The two
 * nearby buttons depend on system.locationStatus. While a location is still pending, they record a
 * target in locationForward, start a location request and show a progress dialog. The what-1000111
 * message from the receiver then closes the dialog and opens the recorded screen.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXAddressBigPhotoList;
import com.telsaren.bigphoto.ui.PXGifList;
import com.telsaren.bigphoto.ui.PXHotCommentsList;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.adapters.SquareChannelAdapter;
import com.telsaren.entity.channel.ChannelModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.location.LocationMethod;
import com.telsaren.logic.location.MKLocationReceiver;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

public class PXSquareChannelTag extends MZActivity implements OnClickListener {

	private PXSystem system;
	/**
	 * Screen to open once the location arrives: 0 for nearby users, 1 for nearby shares.
	 */
	private int locationForward;
	private HttpParams params;
	private ProgressDialog locationProgress;
	/**
	 * Filled in place by the download task; the handler reads this field rather than msg.obj.
	 */
	private ChannelModel model = new ChannelModel();
	private EditText searchKey;
	private View searchBtn;
	private ImageView darenBtn;
	private ImageView nearUserBtn;
	private ImageView nearShareBtn;
	private ImageView dynamicBtn;
	private ImageView hotCommentBtn;
	private SquareChannelAdapter adapter;
	private ListView channelList;
	private View searchTop;
	private View btnTop;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// onDestroy sets adapter to null, so a result that arrives after the screen is
				// destroyed is dropped here.
				if (adapter == null) {
					break;
				}
				stopReflesh();
				if (model.isSuccess()) {
					if (model.getChannels().size() > 0) {
						adapter.setChannels(model.getChannels());
					} else {
						Toast.makeText(getApplicationContext(), "没有找到相关记录！",
								Toast.LENGTH_LONG).show();
					}
				} else {
					if (model.isFailueLogin()) {
						PXUtil.askReLogin(model.getMessage(),
								PXSquareChannelTag.this);
					} else {
						SystemWarn.toastWarn(getApplicationContext(),
								R.string.network_error);
					}
				}
				break;
			case 1000111:
				// location result from the location receiver
				stopLocationDialog();
				updateLocation(msg);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_main);
		findView();
		system = (PXSystem) getApplication();
		setTitle("广场");
		addRefleshBtn();
		initParams();
		reflesh();
	}

	private void initParams() {
		params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		// Both parameters are fixed when the screen is created and reused by every download.
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
	}

	private void findView() {
		// The title bar stub is inflated here, before its views are wired up.
		View titleBar = ((ViewStub)findViewById(R.id.titleBar)).inflate();
		findWindowView(titleBar);
		searchTop = mInflater.inflate(R.layout.user_search_bar, null);
		searchBtn = searchTop.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		searchKey = (EditText) searchTop.findViewById(R.id.search_key);
		btnTop = mInflater.inflate(R.layout.square_top_btn, null);
		darenBtn = (ImageView) btnTop.findViewById(R.id.darenBtn);
		darenBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(darenBtn);
		nearUserBtn = (ImageView) btnTop.findViewById(R.id.nearUserBtn);
		nearUserBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(nearUserBtn);
		nearShareBtn = (ImageView) btnTop.findViewById(R.id.nearShareBtn);
		nearShareBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(nearShareBtn);
		dynamicBtn = (ImageView) btnTop.findViewById(R.id.dynamicBtn);
		dynamicBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(dynamicBtn);
		hotCommentBtn = (ImageView) btnTop.findViewById(R.id.hotCommentBtn);
		hotCommentBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(hotCommentBtn);
		
		channelList = (ListView)findViewById(R.id.channelList);
		// Headers are added before setAdapter, which older ListView versions require, and they
		// scroll together with the channels.
		channelList.addHeaderView(searchTop);
		channelList.addHeaderView(btnTop);
		adapter = new SquareChannelAdapter(this);
		channelList.setAdapter(adapter);
	}

	public void reflesh() {
		super.reflesh();
		download(0, true);
	}

	private void download(int page, boolean reflesh) {
		startReflesh();
		// Only a refresh scrolls to the top and recreates a missing model; the indicator starts in
		// either case.
		if (reflesh) {
			if (model == null) {
				model = new ChannelModel();
			}
			channelList.setSelection(0);
		}
		DownloadTask<ChannelModel> task = new DownloadTask<ChannelModel>(
				handler);
		task.setModel(model);
		task.setReflesh(reflesh);
		task.setUrl("http://api.photoshare.example:80/m/channel/index");
		task.execute(params);
	}

	private void searchUser() {
		// Blank or whitespace-only input only shows a prompt. Otherwise the untrimmed text is
		// passed on, so "  cat " reaches the search screen with its spaces.
		if (searchKey.getText().toString().trim().length() > 0) {
			Intent intent = new Intent(PXSquareChannelTag.this,
					PXUserSearch.class);
			intent.putExtra("key", searchKey.getText().toString());
			startActivity(intent);
		} else {
			Toast.makeText(this, "请输入相关信息", Toast.LENGTH_SHORT).show();
		}
	}

	private void startLocationDialog() {
		// Stops any running location request before a new one replaces it in
		// system.mLocationMethod; the new receiver posts its result to this screen's handler.
		if (system.mLocationMethod != null)
			system.mLocationMethod.stop();
		MKLocationReceiver receiver = new MKLocationReceiver(system);
		receiver.setHandler(handler);
		system.mLocationMethod = new LocationMethod(system, receiver);
		system.mLocationMethod.start();
		// The dialog is built once and reused, and cancelling it stops the location request.
		if (locationProgress == null) {
			locationProgress = new ProgressDialog(this);
			locationProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					if (system.mLocationMethod != null)
						system.mLocationMethod.stop();
				}
			});
			locationProgress.setMessage("正在等待定位中，请稍候...");
		}
		locationProgress.show();
	}

	private void stopLocationDialog() {
		locationProgress.dismiss();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		if (item.getItemId() == 114) {
			channelList.setSelectionFromTop(0, 0);
		}
		return suc;
	}
	
	public void onClick(View v) {
		if (v == darenBtn) {
			Intent intent = new Intent(this, PXDaren.class);
			startActivity(intent);
		} else if (v == searchBtn) {
			searchUser();
		} else if (v == hotCommentBtn) {
			Intent intent = new Intent(this, PXHotCommentsList.class);
			startActivity(intent);
		} else if (v == nearUserBtn) {
			// 200: location available, 1: still locating
			if (system.locationStatus == 200) {
				// With status 200 but no usable location, the click does nothing.
				if (system.location != null && system.location.isLocationUseable()) {
					goToNearUsers();
				} 
			} else if (system.locationStatus == 1) {
				// Records which screen to open once the location result arrives.
				locationForward = 0;
				startLocationDialog();
			} else {
				SystemWarn.dialogWarn(PXSquareChannelTag.this, "定位失败，无法使用该功能");
			}
		} else if (v == nearShareBtn) {
			if (system.locationStatus == 200) {
				Intent intent = new Intent(PXSquareChannelTag.this,
						PXAddressBigPhotoList.class);
				intent.putExtra("location", system.location);
				startActivity(intent);
			} else if (system.locationStatus == 1) {
				locationForward = 1;
				startLocationDialog();
			} else {
				SystemWarn.dialogWarn(PXSquareChannelTag.this, "定位失败，无法使用该功能");
			}
		} else if (v == dynamicBtn) {
			Intent intent = new Intent(PXSquareChannelTag.this,
					PXGifList.class);
			startActivity(intent);
		}
	}

	private void goToNearUsers() {

		Intent intent = new Intent(PXSquareChannelTag.this,
				PXNearUsersGrid.class);
		intent.putExtra("online", false);
		startActivity(intent);
	}

	/**
	 * Opens the screen recorded in locationForward only for a usable location. The shares screen
	 * receives system.location rather than the object carried by the message.
	 */
	private void updateLocation(Message msg) {
		PXLocation location = (PXLocation) msg.obj;
		if (location != null && location.isLocationUseable()) {
			if (locationForward == 0) {
				goToNearUsers();
			} else if (locationForward == 1) {
				Intent intent = new Intent(PXSquareChannelTag.this,
						PXAddressBigPhotoList.class);
				intent.putExtra("location", system.location);
				startActivity(intent);
			}
		} else {
			SystemWarn.dialogWarn(PXSquareChannelTag.this, "定位失败，无法使用该功能");
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// The adapter is cleared and then released, so the handler's null check drops late
		// results.
		adapter.clear();
		adapter = null;
		
	}
}
