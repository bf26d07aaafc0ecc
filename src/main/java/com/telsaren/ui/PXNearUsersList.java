/*
 * Shows a paged list of nearby users around the location held in PXSystem and lets the viewer
 * follow or unfollow them. download sends the shared params to the server through a DownloadTask.
 * The handler's what-200 branch swaps in the returned page model, toggles the footer and the empty
 * label, and redraws through ListAdapter, which reads that same model field. Follow clicks go
 * through onClick, an optional confirm dialog and submitCite. Their result comes back to the
 * handler's what-0 branch and is applied to the row stored in position. The loading flag keeps
 * download from starting a task while one is pending.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.userz.NearUsers;
import com.telsaren.entity.userz.NearUsersPageModel;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.SubmitCiteTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.LocationUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class PXNearUsersList extends MZActivity implements OnClickListener,
		OnScrollListener {

	/**
	 * Shared page model: the handler replaces it with each result, the adapter reads its user
	 * list, and download hands it to the next task.
	 */
	private NearUsersPageModel model = new NearUsersPageModel();
	private AsyncImageFromHttpLoader imageLoader = new AsyncImageFromHttpLoader();
	private ListAdapter adapter;
	private HeadOnClickListener headOnClickListener = new HeadOnClickListener(
			this);
	private TextViewLinkUtil util;
	private View gridViewBtn;
	private CheckBox online;
	private PXSystem system;
	private LayoutInflater mInflater;
	private View noUserLabel;
	private ListView list;
	private SetListViewFootView footView;
	/**
	 * Index, in the model's user list, of the row whose follow box was last clicked; the handler's
	 * what-0 branch updates that row.
	 */
	private int position = -1;
	/**
	 * Formatted with the target user's name in askToUnCite.
	 */
	private final String cancelCiteLabel = "您确定取消对%s的关注吗？";
	private HttpParams params;
	/**
	 * Set by download and cleared only when a what-200 result arrives, so clicks and refreshes
	 * made in between start no second request.
	 */
	private boolean loading = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message stops the refresh indicator first, whichever branch follows.
			stopReflesh();
			switch (msg.what) {
			case 200:
				footView.stopLoading();
				model = (NearUsersPageModel) msg.obj;
				if (model.isSuccess()) {
					// Page 0 means a fresh list, so the view scrolls back to the first row.
					if (model.getCurrentPage() == 0) {
						list.setSelection(0);
					}
					// Pages are counted from 0, so the footer stays only while more pages remain:
					// current 0 of total 3 shows it, and current 2 of 3 hides it.
					if (model.getCurrentPage() < model.getTotalPage() - 1) {
						footView.setVisibility(View.VISIBLE);
					} else {
						footView.setVisibility(View.GONE);
					}
					if (model != null && model.getnUsers() != null
							&& model.getnUsers().size() > 0) {
						noUserLabel.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					} else {
						noUserLabel.setVisibility(View.VISIBLE);
					}
					loading = false;
				} else {
					loading = false;
					if (model.isFailueLogin()) {
						PXUtil.askReLogin(model.getMessage(),
								PXNearUsersList.this);
					} else {
						SystemWarn.toastWarn(getApplicationContext(),
								R.string.network_error);
					}
				}
				break;
			case 0:
				// result of a cite add/cancel request
				if (model == null || model.getnUsers() == null) {
					break;
				}
				Bundle data = msg.getData();
				boolean suc = data.getBoolean("suc");
				int kind = data.getInt("kind");
				NearUsers user = model.getnUsers().get(position);
				// kind 0 is add and 1 is cancel. A successful add sets cite to true and a
				// successful cancel sets it to false. A failed add resets it to false, and a
				// failed cancel leaves it as it was.
				if (suc) {
					user.setCite(kind == 0);
				} else {
					if (kind == 0) {
						user.setCite(false);
					}
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		system = (PXSystem) getApplication();
		setContentView(R.layout.near_users);
		addBackBtn();
		setTitle("附近的人");
		findView();
		addRefleshBtn();
		initParams();
		reflesh();
	}

	private void initParams() {
		params = new HttpParams();
		// The location is read only once, here, so later position changes do not reach the query
		// while this activity lives; pv.maxResults sets the page size to 20.
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("p.longitude", system.location.getLongitude());
		params.addParam("p.latitude", system.location.getLatitude());
		params.addParam("pv.maxResults", "20");
	}

	private void findView() {
		mInflater = LayoutInflater.from(this);
		util = new TextViewLinkUtil(this);
		// Image button added to the title bar that switches to the grid layout of the same list.
		gridViewBtn = new ImageView(this);
		gridViewBtn.setVisibility(View.VISIBLE);
		gridViewBtn.setBackgroundResource(R.drawable.square_grid);
		gridViewBtn.setPadding(20, 0, 20, 0);
		gridViewBtn.setOnClickListener(this);
		addRightView(gridViewBtn);
		online = (CheckBox) findViewById(R.id.online);
		online.setOnClickListener(this);
		// The online filter starts from the intent extra, so switching between list and grid keeps
		// it.
		online.setChecked(getIntent().getBooleanExtra("online", false));
		list = (ListView) findViewById(R.id.near_users_list);
		list.setVisibility(View.VISIBLE);
		// Footer row that loads the next page when clicked; it stays hidden until a result shows
		// that more pages exist.
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		adapter = new ListAdapter();
		adapter.setOnClickListener(this);
		list.setAdapter(adapter);
		list.setOnScrollListener(this);
		noUserLabel = findViewById(R.id.noUserLabel);
	}

	public void reflesh() {
		download(0, true);
	}

	/**
	 * A refresh shows the indicator even while a request is running, but a task starts only when
	 * loading is false. Each request sets the page and reads the online box at that moment.
	 */
	private void download(int page, boolean reflesh) {
		if (reflesh) {
			startReflesh();
		}
		if (!loading) {
			loading = true;
			params.setParam("pv.currentPage", page);
			params.setParam("onlyOnline", online.isChecked());
			DownloadTask<NearUsersPageModel> task = new DownloadTask<NearUsersPageModel>(
					handler);
			task.setReflesh(reflesh);
			task.setModel(model);
			task.setUrl("http://api.photoshare.example:80/m/user/point/online/view");
			task.setWhat(200);
			task.execute(params);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		if (item.getItemId() == 114) {
			list.setSelectionFromTop(0, 0);
		}
		return suc;
	}

	/**
	 * A CheckBox toggles itself before this listener runs, and getView draws it checked for users
	 * not yet followed. A checked state here therefore means the user was followed before the
	 * click. That path asks to unfollow and unchecks the box again. The other path sends an add
	 * request at once and shows the cancel label.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.cite) {
			NearUsers user = (NearUsers) v.getTag();
			position = model.getnUsers().indexOf(user);
			CheckBox citeBtn = (CheckBox) v;
			if (citeBtn.isChecked()) {
				askToUnCite(user.getId(), user.getName());
				citeBtn.setChecked(false);
			} else {
				submitCite(0, user.getId());
				citeBtn.setText(R.string.cancelCite);
			}
		} else if (v == online) {
			// Toggling the online filter reloads from page 0.
			reflesh();
		} else if (v == gridViewBtn) {
			Intent intent = new Intent(this, PXNearUsersGrid.class);
			intent.putExtra("online", online.isChecked());
			startActivity(intent);
			// Finishing means the list and the grid replace each other rather than stacking up.
			finish();
		} else {
			// Any other click is checked against the footer, and a footer click while it is
			// already loading is ignored.
			if (footView.isContainView(v)) {
				if (!footView.isLoading()) {
					footView.startLoading();
					download(model.nextPage(), false);
				}
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// Copies the follow state reported back by the opened user screen into the matching row;
		// the loop stops at the first row whose state changed.
		case HeadOnClickListener.USER_DIARY_REQUEST_CODE:
			if (data != null) {
				String userId = data.getStringExtra("userId");
				boolean cite = data.getBooleanExtra("cite", false);
				for (int i = 0; i < model.getnUsers().size(); i++) {
					NearUsers user = model.getnUsers().get(i);
					if (user.getId().equals(userId)) {
						if (user.isCite() != cite) {
							user.setCite(cite);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
			break;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Confirmation before unfollowing; only the positive button sends the cancel request, and the
	 * negative button just closes the dialog.
	 */
	private void askToUnCite(final String userId, String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(String.format(cancelCiteLabel, name));
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						submitCite(1, userId);
					}
				});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}

	/**
	 * kind picks the endpoint, 0 for add and 1 for cancel, and is passed to the task so the
	 * handler's what-0 branch can tell the two apart.
	 */
	private void submitCite(int kind, String userId) {
		SubmitCiteTask task = new SubmitCiteTask();
		task.setKind(kind);
		HttpParams params = new HttpParams();
		params.addParam("myId", getUser_2().getUserId());
		params.addParam("targetId", userId);
		task.setParams(params);
		if (kind == 0) {
			task.setUrl("http://api.photoshare.example:80/m/user/cite/add/do");
		} else {
			task.setUrl("http://api.photoshare.example:80/m/user/cite/cancel/do");
		}
		task.setHandler(handler);
		task.start();
	}

	protected void onDestroy() {
		super.onDestroy();
		imageLoader.clear();
		model.clear();
	}

	/**
	 * Draws rows straight from the activity's model field, so calling notifyDataSetChanged after
	 * the handler swaps the model is enough to show new data.
	 */
	class ListAdapter extends BaseAdapter {

		private OnClickListener clickListener;

		public void setOnClickListener(OnClickListener listener) {
			clickListener = listener;
		}

		public int getCount() {
			return model.getnUsers().size();
		}

		public Object getItem(int position) {
			return model.getnUsers().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (model.getnUsers() == null) {
				return convertView;
			}
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.near_users_list_item,
						null);
				ViewHolder holder = new ViewHolder();
				holder.head = (ImageView) convertView
						.findViewById(R.id.user_head);
				holder.name = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.isOnline = (ImageView) convertView
						.findViewById(R.id.is_online);
				holder.distance = (TextView) convertView
						.findViewById(R.id.distance);
				holder.myDescribe = (TextView) convertView
						.findViewById(R.id.user_describe);
				holder.stateBtn = (CheckBox) convertView
						.findViewById(R.id.cite);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			NearUsers user = model.getnUsers().get(position);
			if (user == null) {
				return convertView;
			}
			// Reset to the placeholder first, because a recycled row may still show the previous
			// user's picture.
			holder.head.setImageResource(R.drawable.loading_img_s);
			holder.head.setTag(R.id.userTag, user.getId());
			// The unkeyed tag holds the image URL so the load callback can find this view with
			// findViewWithTag. Once the row is reused for another user, the tag changes and a late
			// callback for the old URL finds no view.
			holder.head.setTag(user.getSimgpath());
			holder.head.setOnClickListener(headOnClickListener);
			Bitmap drawable = imageLoader.loadDrawable(user.getSimgpath(),
					new AsyncImageFromHttpLoader.ImageCallback() {

						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) list
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(imageDrawable);
							}
						}
					});
			// A non-null return means the loader already had the picture, so it is shown at once
			// instead of waiting for the callback.
			if (drawable != null) {
				holder.head.setImageBitmap(drawable);
			}
			holder.name.setText(user.getName());
			holder.name.setTag(user.getId());
			holder.name.setOnClickListener(headOnClickListener);
			holder.distance.setText(LocationUtil.distance(
					system.location.getLatitude(),
					system.location.getLongitude(), user.getLatitude(),
					user.getLongitude()));
			util.setText(holder.myDescribe);
			util.addSpan(user.getMyDescribe());
			util.reflesh();
			if (user.isOnline()) {
				holder.isOnline.setVisibility(View.VISIBLE);
			} else {
				holder.isOnline.setVisibility(View.GONE);
			}
			// The viewer's own row gets no follow box.
			if (user.getId().equals(PXSystem.user.getUserId())) {
				holder.stateBtn.setVisibility(View.GONE);
			} else {
				holder.stateBtn.setVisibility(View.VISIBLE);
				// Drawn inverted: checked means not followed, which onClick relies on.
				holder.stateBtn.setChecked(!user.isCite());
				if (user.isCite()) {
					holder.stateBtn.setText(R.string.cancelCite);
				} else {
					holder.stateBtn.setText(R.string.addCite);
				}
				holder.stateBtn.setTag(user);
				holder.stateBtn.setOnClickListener(clickListener);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView head;
			TextView name;
			TextView myDescribe;
			TextView distance;
			ImageView isOnline;
			CheckBox stateBtn;
		}
	}
}
