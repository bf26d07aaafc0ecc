/*
 * Shows a channel as a scrolling list of photos under a header row of its users, and loads further
 * pages when the footer is tapped. Each request goes through a DownloadTask that fills the shared
 * model and posts message 200 to the handler. The handler rebuilds the header, tells the adapter
 * to redraw and decides whether the footer stays visible. The adapter reads the model's photo list
 * directly, so any change to the model shows up on the next notifyDataSetChanged. Images load
 * through one async loader and are matched back to their views by a URL tag. initParams must run
 * before the first download.
 */
package com.telsaren.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXChannelBigPhotoList;
import com.telsaren.entity.channel.ChannelSimpleModel;
import com.telsaren.entity.photo.PhotoChannel;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

public class PXSquareSimpleChannel extends MZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView list;
	private View channelHead;
	private LinearLayout usersLayout;
	private ChannelSimpleModel model = new ChannelSimpleModel();
	private ListAdapter adapter;
	private ImageView bigListBtn;
	private String channelName;
	private String channelId;
	private String userId;

	private HttpParams params;

	/**
	 * Format strings filled through String.format; each takes one integer count.
	 */
	private final String photoCountLabel = "照片:%d";
	private String support_count_label = "推:%d";
	private String comment_count_label = "评论:%d";
	private String repost_count_label = "转发:%d";

	final boolean noLongClick = false;

	/**
	 * Load-more footer, hidden until a load shows that more pages remain.
	 */
	private SetListViewFootView footView;

	private HeadOnClickListener headOnClickListener = new HeadOnClickListener(this);

	private AsyncImageFromHttpLoader imageLoader;

	private TextViewLinkUtil util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_simple_channel);

		channelName = getIntent().getStringExtra("channelName");
		channelId = getIntent().getStringExtra("channelId");
		userId = getIntent().getStringExtra("userId");

		addBackBtn();
		setTitle(channelName);

		imageLoader = new AsyncImageFromHttpLoader();

		findView();

		addRefleshBtn();

		initParams();
		reflesh();
	}

	@Override
	public void reflesh() {
		download(0, true);
	}

	/**
	 * Built once; download only replaces the page number and time. The page size here is 20,
	 * against 32 in the grid channel. With a userId extra, the request targets that user and sends
	 * the viewer's id as myId.
	 */
	private void initParams() {
		params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		params.addParam("pv.maxResults", 20);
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

		util = new TextViewLinkUtil(this);

		list = (ListView) findViewById(R.id.list);

		channelHead = mInflater.inflate(R.layout.square_channel_head, null);

		usersLayout = (LinearLayout) channelHead.findViewById(R.id.users);

		// On older Android versions a header must be added before setAdapter, which throws
		// otherwise.
		list.addHeaderView(channelHead);

		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		// Footer clicks arrive in onClick, where isContainView picks them out from other views.
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);

		registerForContextMenu(list);

		adapter = new ListAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		bigListBtn = new ImageView(this);
		bigListBtn.setVisibility(View.GONE);
		bigListBtn.setBackgroundResource(R.drawable.square_detail);
		bigListBtn.setPadding(20, 0, 20, 0);
		bigListBtn.setOnClickListener(this);
		addRightView(bigListBtn);

	}

	/**
	 * A refresh drops the saved time and scrolls to the top; later page loads send the model's
	 * time with the request. The reply arrives in the handler as message 200.
	 */
	private void download(int page, boolean reflesh) {

		if (reflesh) {
			params.removeParam("time");
			model.setTime(null);
			startReflesh();
			list.setSelection(0);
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

	/**
	 * Rebuilds the user row from scratch on each successful load, so users from an earlier
	 * response do not pile up. It does nothing once the activity is finishing.
	 */
	private void addToHead() {
		if (model != null && !PXSquareSimpleChannel.this.isFinishing()) {

			ArrayList<UserDiaryInfo> users = model.getUsers();

			usersLayout.removeAllViews();

			if (users != null) {
				LinearLayout layout;
				ImageView head;
				TextView name, count;
				UserDiaryInfo user;
				for (int i = 0, size = users.size(); i < size; i++) {

					user = users.get(i);
					layout = (LinearLayout) mInflater.inflate(R.layout.square_channel_head_item, null);

					head = (ImageView) layout.findViewById(R.id.head);
					name = (TextView) layout.findViewById(R.id.name);
					count = (TextView) layout.findViewById(R.id.photo_count);

					// The plain tag holds the image URL so downloadImage's callback can find this
					// view with findViewWithTag. The user id goes under a keyed tag so it does not
					// overwrite the URL.
					head.setTag(user.getSimgpath());

					downloadImage(head, user.getSimgpath());

					head.setTag(R.id.userTag, user.getUserId());
					head.setOnClickListener(headOnClickListener);

					name.setText(user.getName());
					count.setText(String.format(photoCountLabel, user.getPhoto()));
					usersLayout.addView(layout);
				}
			}
		}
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
			list.setSelectionFromTop(0, 0);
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

	@Override
	public void onClick(View v) {
		if (v == bigListBtn) {// 切换到大图
			Intent intent = new Intent(this, PXChannelBigPhotoList.class);
			intent.putExtra("userId", getUser_2().getUserId());
			intent.putExtra("channelId", channelId);
			intent.putExtra("channelName", channelName);
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.name) {
			if (v.getTag() != null) {
				String userId = (String) v.getTag();
				Intent intent = new Intent(this, PXUserDiary.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		} else if (footView.isContainView(v)) {
			// The isLoading check stops repeated taps from starting a second request for the same
			// next page.
			if (!footView.isLoading()) {
				footView.startLoading();
				download(model.nextPage(), false);
			}
		}
	}

	Dialog dialog;
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200: {
				stopReflesh();
				footView.stopLoading();
				if (model.isSuccess()) {
					if (model.getPhotos().size() > 0) {

						addToHead();

						adapter.notifyDataSetChanged();
						// Pages are zero-based, so the footer stays while a later page exists:
						// with 3 pages it shows after page 0 or 1 and hides after page 2.
						if (model.getCurrentPage() < model.getTotalPage() - 1) {
							footView.setVisibility(View.VISIBLE);
						} else {
							footView.setVisibility(View.GONE);
						}
					} else
						Toast.makeText(getApplicationContext(), "没有找到相关记录！", Toast.LENGTH_LONG).show();
				} else {
					if (model.isFailueLogin()) {
						PXUtil.askReLogin(model.getMessage(), PXSquareSimpleChannel.this);
					} else
						SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
				}

				break;
			}
			}
		}
	};

	/**
	 * A cached bitmap returned by the loader is used at once. Otherwise the callback later looks
	 * up the view by its URL tag in the list, so a row recycled for a different URL in the
	 * meantime is not given the wrong image.
	 */
	private void downloadImage(ImageView image, String url) {
		Bitmap bm = imageLoader.loadDrawable(url, new AsyncImageFromHttpLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				ImageView image = (ImageView) list.findViewWithTag(imageUrl);
				if (image != null) {
					image.setImageBitmap(imageDrawable);
				}
			}
		});
		if (bm != null)
			image.setImageBitmap(bm);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header views take the first list positions, so they are subtracted. A header or footer
		// tap falls outside the photo range and is ignored.
		int index = position - list.getHeaderViewsCount();
		// 点击表头或表尾时不对应任何照片
		if (index < 0 || index >= model.getPhotos().size()) {
			return;
		}
		PhotoChannel photo = model.getPhotos().get(index);
		Intent intent = new Intent(this, MZPhotoDetail.class);
		intent.putExtra("photoId", photo.getPhotoId());
		startActivity(intent);
	}

	/**
	 * Reads straight from the model, so its count and rows follow whatever the last download left
	 * there.
	 */
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return model.getPhotos().size();
		}

		@Override
		public Object getItem(int position) {
			return model != null && model.getPhotos() != null ? model.getPhotos().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (model.getPhotos() != null) {

				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.square_simple_channel_item, null);
					holder = new ViewHolder();
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.create = (TextView) convertView.findViewById(R.id.create);
					holder.photoName = (TextView) convertView.findViewById(R.id.photo_name);
					holder.supportCount = (TextView) convertView.findViewById(R.id.support_count);
					holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
					holder.repostCount = (TextView) convertView.findViewById(R.id.repost_count);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				PhotoChannel photo = model.getPhotos().get(position);

				if (photo != null) {
					// Reset to the placeholder first, so a recycled row does not keep the previous
					// photo while the new one loads.
					holder.image.setImageResource(R.drawable.loading_img);
					holder.image.setTag(R.id.photoTag, photo);

					// This unkeyed tag is the URL that downloadImage's callback searches for; the
					// photo itself sits under a keyed tag.
					holder.image.setTag(photo.getSmpath());
					downloadImage(holder.image, photo.getSmpath());

					holder.name.setText(photo.getUser().getName());
					holder.create.setText(PXUtil.createListTime(photo.getCreate()));

					// The shared util binds one TextView at a time, so the target is set before
					// the label is added and refreshed.
					util.setText(holder.photoName);
					util.addLabel(photo.getName());
					util.reflesh();

					holder.commentCount.setText(String.format(comment_count_label, photo.getComment()));
					holder.supportCount.setText(String.format(support_count_label, photo.getSupport()));
					holder.repostCount.setText(String.format(repost_count_label, photo.getRepost()));
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView image;
			TextView name;
			TextView create;
			TextView photoName;
			TextView supportCount;
			TextView commentCount;
			TextView repostCount;
		}
	}
}
