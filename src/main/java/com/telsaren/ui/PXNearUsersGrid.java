/*
 * Shows nearby users as a paged grid of avatars, distances and online markers, fetched from a
 * remote service around the app's stored location. A DownloadTask fills the shared page model and
 * posts message 200 to the handler, which empties the adapter and calls setModel. setModel cuts
 * out the current page and hands it to UsersAdapter. When the result holds more records than one
 * response page, the adapter pads the grid to whole rows of four and adds a row whose cells act as
 * previous and next buttons. Item clicks go through pageButton, either to a page change or to a
 * user's diary screen.
 */
package com.telsaren.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.userz.NearUsers;
import com.telsaren.entity.userz.NearUsersPageModel;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.LocationUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

public class PXNearUsersGrid extends MZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Toast texts shown when the next or previous page is asked for at either end of the results.
	 */
	private String alreadyLastOne;
	private String alreadyFirst;
	/**
	 * Zero-based page shown in the grid; it indexes into the model's user list in steps of the
	 * model's maxResults.
	 */
	private int page;

	private HttpParams params;
	private PXSystem system;
	private GridView grid;
	private CheckBox online;
	private UsersAdapter adapter;
	private View noUserLabel;
	private View listViewBtn;

	/**
	 * Shared with every DownloadTask, which writes the response into it; setModel,
	 * subCurrentUsers, nextPage and goUser read it afterwards.
	 */
	private NearUsersPageModel model = new NearUsersPageModel();

	/**
	 * Message 200 matches the what value given to each DownloadTask in download, and nextPage and
	 * previousPage also post it to re-render a page the model already holds.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				adapter.clear(false);
				setModel();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		system = (PXSystem) getApplication();
		alreadyLastOne = getString(R.string.alreadyLastest);
		alreadyFirst = getString(R.string.alreadyFirst);
		setContentView(R.layout.near_users);
		addBackBtn();
		super.setTitle("附近的人");
		findView();
		super.addRefleshBtn();
		// findView and initParams must run before reflesh, since download reads the online box,
		// the grid and params.
		initParams();
		reflesh();
	}

	@Override
	public void reflesh() {
		download(0, true);
	}

	private void initParams() {
		params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("p.longitude", system.location.getLongitude());
		params.addParam("p.latitude", system.location.getLatitude());
		// download sets pv.maxResults to 32 before each request, replacing this value.
		params.addParam("pv.maxResults", "28");
	}

	private void findView() {
		listViewBtn = new ImageView(this);
		listViewBtn.setVisibility(View.VISIBLE);
		listViewBtn.setBackgroundResource(R.drawable.square_simple);
		listViewBtn.setPadding(20, 0, 20, 0);
		listViewBtn.setOnClickListener(this);
		super.addRightView(listViewBtn);

		online = (CheckBox) findViewById(R.id.online);
		online.setOnClickListener(this);
		online.setChecked(getIntent().getBooleanExtra("online", false));

		grid = (GridView) findViewById(R.id.near_users_grid);
		grid.setVisibility(View.VISIBLE);
		adapter = new UsersAdapter(getApplicationContext());
		adapter.setList(grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		noUserLabel = findViewById(R.id.noUserLabel);
	}

	/**
	 * With reflesh true the view returns to page 0 and scrolls to the top; otherwise page keeps
	 * the value nextPage chose. Only the paging values and the online filter change between
	 * requests, while user id and location stay as initParams set them.
	 */
	private void download(int page, boolean reflesh) {
		if (reflesh) {
			startReflesh();
			grid.setSelection(0);
			this.page = 0;
		}
		DownloadTask<NearUsersPageModel> task = new DownloadTask<NearUsersPageModel>(handler);
		params.setParam("pv.currentPage", page);
		params.setParam("pv.maxResults", 32);
		params.setParam("onlyOnline", online.isChecked());
		task.setModel(model);
		task.setReflesh(reflesh);
		task.setWhat(200);
		task.setUrl("http://g.service.example:80/m/user/point/online/simple/view");
		task.execute(params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item id 114 is matched in onOptionsItemSelected to scroll the grid back to its first
		// cell.
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 114:
			grid.setSelection(0);
			break;
		}
		return suc;
	}

	@Override
	public void onClick(View v) {
		if (v == online) {
			reflesh();
		} else if (v == listViewBtn) {
			// Switching to the list view carries the online filter over and finishes this screen.
			Intent intent = new Intent(this, PXNearUsersList.class);
			intent.putExtra("online", online.isChecked());
			startActivity(intent);
			finish();
		}
	}

	public void setModel() {
		stopReflesh();
		if (model.isSuccess()) {
			if (model.getnUsers() != null && model.getnUsers().size() > 0) {
				ArrayList<NearUsers> temp = subCurrentUsers();
				// When all records fit in one response page, paging is turned off and the adapter
				// shows only the users, with no button row.
				if (model.getTotalRecords() <= model.getMaxResults()) {
					adapter.disablePage();
				} else {
					adapter.ablePage();
				}
				adapter.setUsers(temp);
				noUserLabel.setVisibility(View.GONE);
			} else {
				noUserLabel.setVisibility(View.VISIBLE);
			}
		} else {
			if (model.isFailueLogin()) {
				PXUtil.askReLogin(model.getMessage(), this);
			} else {
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		}
	}

	/**
	 * Holds one page of users at a time; count is the number of real users and initCount the
	 * number of grid cells, which exceeds count by filler cells and the button row while paging is
	 * on.
	 */
	class UsersAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private AsyncImageFromHttpLoader imageLoader;
		private int count;
		private int initCount;
		private ArrayList<NearUsers> users;
		private boolean pageAble = true;
		private GridView list;

		public UsersAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			imageLoader = new AsyncImageFromHttpLoader();
			users = new ArrayList<NearUsers>();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean state = super.isEnabled(position);
			if (pageAble) {
				// Example with count 10 and initCount 16: cells 0 to 9 and the buttons at 13 and
				// 14 are enabled, while cells 10 to 12 and 15 are not.
				if ((position >= count && position != initCount - 2 && position != initCount - 3)) {
					state = false;
				} else {
					state = true;
				}
			}
			return state;
		}

		@Override
		public int getCount() {
			return initCount;
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.near_users_grid_item, null);
				holder = new ViewHolder();
				holder.head = (ImageView) convertView.findViewById(R.id.user_head);
				holder.distance = (TextView) convertView.findViewById(R.id.distance);
				holder.isOnline = (ImageView) convertView.findViewById(R.id.is_online);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Clearing the tag first keeps a recycled cell from being matched by an image callback
			// for the user it showed before.
			holder.head.setTag(null);
			holder.distance.setVisibility(View.GONE);
			holder.isOnline.setVisibility(View.GONE);
			if (position < count && count > 0) {
				NearUsers user = users.get(position);
				if (user != null) {
					// The image URL doubles as the view tag, so the async callback can find the
					// cell with findViewWithTag once the bitmap arrives, provided the cell still
					// carries that URL.
					holder.head.setTag(user.getSimgpath());
					holder.head.setImageResource(R.drawable.no_photo);
					Bitmap drawable = imageLoader.loadDrawable(user.getSimgpath(), new AsyncImageFromHttpLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
							if (list != null) {
								ImageView imageViewByTag = (ImageView) list.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageBitmap(imageDrawable);
								}
							}
						}
					});
					// A non-null return means the loader already had the bitmap, so it is shown at
					// once.
					if (drawable != null) {
						holder.head.setImageBitmap(drawable);
					}
					holder.distance.setText(LocationUtil.distance(system.location.getLatitude(), system.location.getLongitude(),
							user.getLatitude(), user.getLongitude()));
					holder.distance.setVisibility(View.VISIBLE);

					if (user.isOnline()) {
						holder.isOnline.setVisibility(View.VISIBLE);
					}
				}
			} else if (position == initCount - 2) {
				// Cells initCount-2 and initCount-3 are the next and previous buttons; pageButton
				// and isEnabled use the same offsets.
				holder.head.setImageResource(R.drawable.ic_next);
			} else if (position == initCount - 3) {
				holder.head.setImageResource(R.drawable.ic_previous);
			} else {
				// Remaining cells pad the last row of users and the button row.
				holder.head.setImageResource(R.drawable.alapha_btn);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView head;
			ImageView isOnline;
			TextView distance;
		}

		public void setUsers(ArrayList<NearUsers> users) {
			if (this.users == null) {
				this.users = new ArrayList<NearUsers>();
			}
			this.users.clear();
			if (users != null) {
				this.users.addAll(users);
			}
			count = this.users.size();
			if (pageAble) {
				setPage();
			} else {
				// Without paging the grid has exactly as many cells as users.
				initCount = count;
			}
			notifyDataSetChanged();
		}

		// Fills the last row of 4 and adds one more row holding the previous/next buttons
		private void setPage() {
			// For count 10, 10 % 4 is 2, so initCount is 10 - 2 + 8 = 16. Users end at cell 9,
			// cells 10 and 11 finish that row, and the button row spans 12 to 15 with previous at
			// 13 and next at 14. For count 8, initCount is 12.
			if (count == 0) {
				initCount = count;
			} else {
				if (count % 4 != 0) {
					initCount = count - count % 4 + 8;
				} else {
					initCount = count + 4;
				}
			}
		}

		public void disablePage() {
			pageAble = false;
		}

		public void ablePage() {
			pageAble = true;
		}

		public int pageButton(int position) {
			// Returns 1 for next, -1 for previous and 0 for a user or filler cell.
			return position == initCount - 2 ? 1 : (position == initCount - 3 ? -1 : 0);
		}

		public boolean isPageAble() {
			return pageAble;
		}

		/**
		 * With finish true the list and loader are dropped, so the adapter is not used again;
		 * otherwise the grid is told to redraw an empty set.
		 */
		public void clear(boolean finish) {
			if (imageLoader != null) {
				imageLoader.clear();
			}
			if (users != null) {
				users.clear();
				initCount = users.size();
			}
			if (finish) {
				users = null;
				imageLoader = null;
			} else {
				notifyDataSetChanged();
			}
		}

		public void setList(GridView list) {
			this.list = list;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While paging is on, isEnabled keeps filler cells from reaching this handler.
		if (adapter.isPageAble()) {
			int state = adapter.pageButton(position);
			if (state == 0) {
				goUser(position);
			} else if (state == 1) {
				nextPage();
			} else if (state == -1) {
				previousPage();
			}
		} else {
			goUser(position);
		}
	}

	private ArrayList<NearUsers> subCurrentUsers() {
		// The model keeps every user downloaded so far, and this takes the slice for page. Pages
		// before the model's current page are full, so page 1 with maxResults 32 takes users 32 to
		// 63, while the latest page runs to the end of the list.
		int start = page * model.getMaxResults();
		int end;
		if (page < model.getCurrentPage()) {
			end = (page + 1) * model.getMaxResults();
		} else {
			end = model.getnUsers().size();
		}
		ArrayList<NearUsers> result = new ArrayList<NearUsers>();
		for (int i = start; i < end; i++) {
			NearUsers users = model.getnUsers().get(i);
			result.add(users);
		}
		return result;
	}

	private void nextPage() {
		startReflesh();
		grid.setSelection(0);
		// A page the model already holds is shown again through the handler without a request.
		// Otherwise, if the server has more records, model.nextPage supplies the next page number
		// and download fetches it without resetting page.
		if (page < model.getCurrentPage()) {
			page++;
			adapter.setUsers(null);
			Message msg = handler.obtainMessage(200, null);
			handler.sendMessage(msg);
		} else if (model.getnUsers().size() < model.getTotalRecords()) {
			page = model.nextPage();
			adapter.setUsers(null);
			download(page, false);
		} else {
			Toast.makeText(this, alreadyLastOne, Toast.LENGTH_SHORT).show();
		}
	}

	private void previousPage() {
		grid.setSelection(0);
		// Stepping back only re-slices data already in the model by posting message 200; no
		// request is made.
		if (page > 0) {
			page--;
			adapter.setUsers(null);
			Message msg = handler.obtainMessage(200, null);
			handler.sendMessage(msg);
		} else {
			Toast.makeText(this, alreadyFirst, Toast.LENGTH_SHORT).show();
		}
	}

	private void goUser(int position) {
		// Grid positions map to the model list by the page offset, so position 5 on page 2 with
		// maxResults 32 is user 69.
		int index = page * model.getMaxResults() + position;
		NearUsers user = model.getnUsers().get(index);
		if (user != null) {
			Intent intent = new Intent(this, PXUserDiary.class);
			intent.putExtra("userId", user.getId());
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
		if (adapter != null) {
			// clear(true) releases the adapter's users and image loader, and model.clear empties
			// the shared page model.
			adapter.clear(true);
		}
		if (model != null) {
			model.clear();
		}
	}
}
