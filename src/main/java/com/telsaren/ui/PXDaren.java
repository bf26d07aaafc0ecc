/*
 * Shows a screen of ranked users: a search bar and a top-user card as list headers, then one row
 * per entry of the daren_titles array, each row holding up to eight user avatars. One Daren model
 * is filled by a DownloadTask, after which the handler fills the top card and redraws the rows.
 * The activity and its adapter share one AsyncImageFromHttpLoader, and images that arrive later
 * are placed by finding the ImageView whose tag equals the image URL. Tapping an avatar or the top
 * card opens PXUserDiary for that user, and a non-blank search key opens PXUserSearch.
 */
package com.telsaren.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.userz.Daren;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

public class PXDaren extends MZActivity implements View.OnClickListener {

	private AsyncImageFromHttpLoader imageLoader;
	private ListView list;
	private PXDarentAdapter adapter;
	private Daren daren;
	private HttpParams params;

	private View searchBar;
	private EditText searchKey;
	private Button searchBtn;

	private View userTop;
	private TextView top_user_name;
	private ImageView userHead;
	private TextView photo_count;
	private TextView loves_count;
	private TextView fans_count;
	private TextView cite_count;
	private String photoLabel;
	private String loveLabel;
	private String fansLabel;
	private String citeLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daren);
		setTitle(R.string.darenTitle);

		setRefleshAble(false);
		addBackBtn();
		addRefleshBtn();

		findView();
		init();
	}

	private void findView() {
		imageLoader = new AsyncImageFromHttpLoader();
		list = (ListView) findViewById(R.id.list);
		setListHead();

		adapter = new PXDarentAdapter(this);
		adapter.setImageLoader(imageLoader);
		list.setAdapter(adapter);
	}

	void setListHead() {
		searchBar = mInflater.inflate(R.layout.user_search_bar, null);
		list.addHeaderView(searchBar);
		searchBtn = (Button) searchBar.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		searchKey = (EditText) searchBar.findViewById(R.id.search_key);

		userTop = mInflater.inflate(R.layout.daren_user_top, null);
		userTop.setOnClickListener(this);
		// The top card is added as a selectable header, so it takes clicks through the listener
		// set above.
		list.addHeaderView(userTop, null, true);
		userHead = (ImageView) userTop.findViewById(R.id.top_user_image);

		top_user_name = (TextView) userTop.findViewById(R.id.top_user_name);
		photo_count = (TextView) userTop.findViewById(R.id.photo_count);
		loves_count = (TextView) userTop.findViewById(R.id.loves_count);
		fans_count = (TextView) userTop.findViewById(R.id.fans_count);
		cite_count = (TextView) userTop.findViewById(R.id.cite_count);
	}

	private void init() {
		photoLabel = getString(R.string.darenPhotos);
		loveLabel = getString(R.string.darenLoves);
		fansLabel = getString(R.string.darenFans);
		citeLabel = getString(R.string.darenCites);
		setParams();
		download();
	}

	/**
	 * The user id is sent only when someone is signed in, otherwise the request goes out with no
	 * parameters; these params are built once and reused by every reload.
	 */
	private void setParams() {
		params = new HttpParams();
		if (PXSystem.user != null)
			params.addParam("userId", this.getUser_2().getUserId());
	}

	/**
	 * A fresh model replaces the old one before each request, and the handler and the adapter both
	 * read whatever daren holds at that moment.
	 */
	private void download() {
		startReflesh();
		daren = new Daren();
		DownloadTask<Daren> task = new DownloadTask<Daren>(handler);
		task.setUrl("http://api.example:80/m/doyen/user/view");
		task.setModel(daren);
		HttpParams[] p = { params };
		task.execute(p);
	}

	/**
	 * The message itself is ignored; success or failure is judged entirely from the daren model's
	 * state.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			if (daren.isSuccess()) {
				refleshDaren();
			} else if (daren.isFailueLogin()) {
				PXUtil.askReLogin(daren.getMessage(), PXDaren.this);
			} else {
				SystemWarn.toastWarn(getApplicationContext(),
						R.string.network_error);
			}
		};
	};

	private void refleshDaren() {
		setDarenTopUser();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The loader may return a bitmap at once or deliver it later through the callback, and both
	 * paths set the head image. Each label is a format string filled with one count, so photoLabel
	 * is formatted with the top user's photo count.
	 */
	private void setDarenTopUser() {
		if (daren.getTop() != null) {
			userHead.setTag(daren.getTop().getImagePath());
			Bitmap drawable = imageLoader.loadDrawable(
					daren.getTop().getImagePath(),
					new AsyncImageFromHttpLoader.ImageCallback() {
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							if (imageDrawable != null)
								userHead.setImageBitmap(imageDrawable);
						}
					});
			if (drawable != null)
				userHead.setImageBitmap(drawable);
			top_user_name.setText(daren.getTop().getName());
			photo_count
					.setText(String.format(photoLabel, daren.getTop().getPhoto()));
			loves_count
					.setText(String.format(loveLabel, daren.getTop().getSupport()));
			fans_count.setText(String.format(fansLabel, daren.getTop().getFans()));
			cite_count.setText(String.format(citeLabel, daren.getTop().getCite()));
		}
	}

	public void clearBars(ViewStub stub) {
		stub.setVisibility(View.GONE);
	}

	/**
	 * Rows follow the daren_titles array, while the avatars in each row come from the activity's
	 * current daren model.
	 */
	public class PXDarentAdapter extends BaseAdapter implements View.OnClickListener {
		class ViewHolder {

			TextView title;
			ImageView image1;
			ImageView image2;
			ImageView image3;
			ImageView image4;
			ImageView image5;
			ImageView image6;
			ImageView image7;
			ImageView image8;
		}

		private Context context;
		private String[] labels;
		private AsyncImageFromHttpLoader imageLoader;

		public PXDarentAdapter(Context context) {
			this.context = context;
			this.labels = context.getResources().getStringArray(
					R.array.daren_titles);
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			return labels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every slot is first reset to the default head with its tags and listener cleared,
			// because a recycled convertView may still hold another row's users. Users are then
			// placed by index, so three users fill slots 0 to 2 and slots 3 to 7 stay blank.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.daren_user_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.image1 = (ImageView) convertView.findViewById(R.id.image1);
				holder.image2 = (ImageView) convertView.findViewById(R.id.image2);
				holder.image3 = (ImageView) convertView.findViewById(R.id.image3);
				holder.image4 = (ImageView) convertView.findViewById(R.id.image4);
				holder.image5 = (ImageView) convertView.findViewById(R.id.image5);
				holder.image6 = (ImageView) convertView.findViewById(R.id.image6);
				holder.image7 = (ImageView) convertView.findViewById(R.id.image7);
				holder.image8 = (ImageView) convertView.findViewById(R.id.image8);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(labels[position]);
			for (int i = 0; i < 8; i++)
				registerImageView(holder, i, null);
			if (daren != null) {
				S_User[] users = null;
				users = setUsers(position, users);

				if (users != null) {
					for (int i = 0; i < users.length; i++) {
						if (users.length > i && users[i] != null)
							registerImageView(holder, i, users[i]);
					}
				}
			}
			return convertView;
		}

		/**
		 * Slot index 0 to 7 selects image1 to image8. A user's id goes under R.id.userTag for
		 * onClick, and the image path becomes the plain tag that downloadImage's callback searches
		 * for.
		 */
		private void registerImageView(ViewHolder holder, int position,
				S_User user) {
			ImageView image = null;
			switch (position) {
			case 0:
				image = holder.image1;
				break;
			case 1:
				image = holder.image2;
				break;
			case 2:
				image = holder.image3;
				break;
			case 3:
				image = holder.image4;
				break;
			case 4:
				image = holder.image5;
				break;
			case 5:
				image = holder.image6;
				break;
			case 6:
				image = holder.image7;
				break;
			case 7:
				image = holder.image8;
				break;
			}
			image.setImageResource(R.drawable.head);

			if (user != null) {
				image.setTag(R.id.userTag, user.getId());
				if (image != null)
					image.setTag(user.getSimgpath());
				downloadImage(image, user.getSimgpath());
				image.setOnClickListener(this);
			} else {
				image.setTag(R.id.userTag, null);
				image.setTag(null);
				image.setOnClickListener(null);
			}
		}

		/**
		 * Positions 0 to 4 select the newer, photo, comment, follow and fans lists; any later
		 * position returns the users passed in, null from getView, leaving that row blank.
		 */
		private S_User[] setUsers(int position, S_User[] users) {
			switch (position) {
			case 0:
				users = daren.getNewer();
				break;
			case 1:
				users = daren.getPhoto();
				break;
			case 2:
				users = daren.getComment();
				break;
			case 3:
				users = daren.getFollow();
				break;
			case 4:
				users = daren.getFans();
				break;
			}
			return users;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PXUserDiary.class);
			intent.putExtra("userId", v.getTag(R.id.userTag).toString());
			context.startActivity(intent);
		}

		/**
		 * The callback looks the view up by URL tag instead of using the view passed in, since by
		 * then that view may have been recycled for another user; if no view still carries the
		 * URL, the bitmap is not shown.
		 */
		private void downloadImage(ImageView view, String pathUrl) {
			Bitmap drawable = imageLoader.loadDrawable(pathUrl,
					new AsyncImageFromHttpLoader.ImageCallback() {
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							if (list != null) {
								ImageView image = (ImageView) list
										.findViewWithTag(imageUrl);
								if (image != null) {
									image.setImageBitmap(imageDrawable);
								}
							}
						}
					});
			if (drawable != null)
				view.setImageBitmap(drawable);
		}

		public void clear() {
			imageLoader.clear();
			imageLoader.clear();
		}

		public void setImageLoader(AsyncImageFromHttpLoader imageLoader) {
			this.imageLoader = imageLoader;
		}
	}

	@Override
	public void onClick(View v) {
		// Search runs only when the key has non-blank text, though the untrimmed text is passed
		// on; the top card opens a diary only once a top user has loaded.
		if (v == searchBtn) {
			searchUser();
		} else if (v == userTop) {
			if (daren != null && daren.getTop() != null) {
				Intent intent = new Intent(this, PXUserDiary.class);
				intent.putExtra("userId", daren.getTop().getUserId());
				startActivity(intent);
			}
		}
	}

	private void searchUser() {
		if (searchKey.getText().toString().trim().length() > 0) {
			Intent intent = new Intent(this, PXUserSearch.class);
			intent.putExtra("key", searchKey.getText().toString());
			startActivity(intent);
		}
	}

	@Override
	public void reflesh() {
		super.reflesh();
		download();
	}

	/**
	 * The head bitmap is released, and the shared image loader is cleared through the adapter.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		userHead.setImageBitmap(null);
		adapter.clear();
	}
}
