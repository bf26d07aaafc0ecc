/*
 * Abstract base activity that shows a paged list of photo entries in a ListView and fills each row
 * through the inner CitePhotoListAdapter from one shared PhotoPageModel. Subclasses give the
 * layout through initContentView and fetch pages through download(page, first), then report back
 * to the handler: message 0 applies a loaded page, 2 removes a deleted photo, 3 reloads from page
 * 0. Tapping the footer asks for model.nextPage(). Comment results with request code 1 come back
 * through onActivityResult or onParentActivityResult and are put at the top of that photo's shown
 * comments.
 */
package com.telsaren.bigphoto.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.Comment;
import com.telsaren.entity.PhotoListClickListener;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.photo.PhotoPageModel;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.AsyncImageFromHttpLoader.ImageCallback;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXCommentsList;
import com.telsaren.ui.PublishComment;
import com.telsaren.ui.SupportUsers;
import com.telsaren.ui.WatchImage;
import com.telsaren.view.OnPhotoScrollListener;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

/**
 * * 大图列表框架 * 
 */
public abstract class MZBigPhotosActivity  extends MZActivity implements OnClickListener {
	protected CitePhotoListAdapter adapter;
	/**
	 * Set to true just before a double tap opens the full-size image viewer.
	 */
	protected boolean stopReflesh = false;

	/**
	 * Shared by the handler, the adapter and footer paging; it is created in init, which runs
	 * after findViews has already built the adapter.
	 */
	public PhotoPageModel model;
	protected boolean reset = true;
	/**
	 * Load-more footer, shown only while the model reports pages after the current one.
	 */
	protected SetListViewFootView footView;
	public ListView list;
	/**
	 * Shared by every clickable row view; it reads the photoTag and userTag values that the bind
	 * methods set, and posts its results to handler.
	 */
	private PhotoListClickListener clickListener;
	/**
	 * One link helper shared by all rows; each use runs setText, then addSpan or addLabel, then
	 * reflesh, and that order must not be broken.
	 */
	private TextViewLinkUtil util;

	/*
	 * 处理页面中所有事件
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message m) {
			super.handleMessage(m);
			switch (m.what) {
			// Stops the refresh indicator and footer spinner, stores any raw "cache" string in the
			// "photo" preferences under "home:" plus the user id, then applies the model if one
			// exists.
			case 0:
				stopReflesh();
				if (m.getData().getString("cache") != null) {
					String result = m.getData().getString("cache");
					SharedPreferences data = getSharedPreferences("photo",
							Activity.MODE_PRIVATE);
					Editor edit = data.edit();
					edit.putString("home:" + PXSystem.user.getUserId(), result);
					edit.commit();
					edit.clear();
				}
				footView.stopLoading();

				if (model != null) {
					setPhotosModel();
				}
				break;
			// The message is always shown as a toast; the photo is removed from the model and the
			// list only when code is 200.
			case 2:
				Bundle data = m.getData();
				String message = data.getString("message");
				SystemWarn.toastWarn(getApplicationContext(), message);
				int code = data.getInt("code");
				String photoId = data.getString("photoId");
				if (code == 200) {
					model.deletePhoto(photoId);
					adapter.notifyDataSetChanged();
				}
				break;
			case 3:
				reflesh();
				break;

			}

		}
	};

	/**
	 * setContentView must come before findViews, which looks up R.id.list; init runs last, so the
	 * adapter exists before the model, and getCount allows for that.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(initContentView());
		findViews();
		init();
	}

	/**
	 * Returns the layout resource id; that layout must contain a ListView with id list.
	 */
	public abstract int initContentView();

	/**
	 * Hook for subclasses: a non-null view is added as the list header before setAdapter is
	 * called, which older platform versions require.
	 */
	public View listHead() {
		return null;
	}

	private void init() {
		model = new PhotoPageModel();
	}

	public void findViews() {

		list = (ListView) findViewById(R.id.list);
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		// Stays hidden until setPhotosModel finds more pages remaining.
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		View root = listHead();
		if (root != null)
			list.addHeaderView(root);
		util = new TextViewLinkUtil(this);
		adapter = new CitePhotoListAdapter();
		list.setAdapter(adapter);
		clickListener = new PhotoListClickListener(this);
		clickListener.setHandler(handler);
	}

	/**
	 * Applies the model after a download. On success with no photos it shows a toast, unless
	 * noPhotosWarn returns true, and returns early, so the footer keeps its old visibility. Page 0
	 * scrolls back to the top. The footer shows while currentPage < totalPage - 1; with totalPage
	 * 3, pages 0 and 1 show it and page 2 hides it. On failure it asks for a new login, shows the
	 * model's message, or falls back to the network error string, in that order.
	 */
	protected void setPhotosModel() {
		if (model.isSuccess()) {

			if (model.getPhotos() == null || model.getPhotos().isEmpty()) {
				if (!noPhotosWarn())
					SystemWarn.toastWarn(getApplicationContext(), "没有相关数据...");
				return;
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (model.getCurrentPage() == 0)
				list.setSelectionFromTop(0, 0);
			if (model.getCurrentPage() < model.getTotalPage() - 1) {
				footView.setVisibility(View.VISIBLE);
			} else {
				footView.setVisibility(View.GONE);
			}
			visibleEx();
		} else {

			if (model.isFailueLogin()) {
				PXUtil.askReLogin(model.getMessage(), this);
			} else if (model.getMessage() != null) {
				SystemWarn.toastWarn(getApplicationContext(), model.getMessage());
			} else {
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		}
	}

	/**
	 * Hook called only after a successful, non-empty page has been applied.
	 */
	protected void visibleEx() {

	}

	/**
	 * Subclasses return true to suppress the default "no data" toast.
	 */
	protected boolean noPhotosWarn() {
		return false;
	}

	/**
	 * Builds a Comment from the result extras (publishor, replyUser, content) with the "just now"
	 * string as its time, and inserts it first in the list of the photo at "position". Below five
	 * comments the list grows; at five or more the last one is dropped, so five stay five. The
	 * photo's comment count goes up by one. An index outside the list skips the insert, but the
	 * adapter is still notified.
	 */
	public void refleshComments(Bundle data, ArrayList<Photo> photos) {
		if (data != null) {
			Comment comment = new Comment();
			S_User user = (S_User) data.getSerializable("publishor");
			if (user != null)
				comment.setUser(user);
			S_User replyUser = (S_User) data.getSerializable("replyUser");
			if (replyUser != null)
				comment.setReplyUser(replyUser);
			String content = data.getString("content");
			if (content != null)
				comment.setContent(content);
			comment.setCreate(getResources()
					.getString(R.string.just_now));
			int index = data.getInt("position");
			if(photos.size() > index){
				Photo tempPhoto = photos.get(index);
				if (tempPhoto.getComments().size() < 5) {
					tempPhoto.getComments().add(0, comment);
				} else {
					tempPhoto.getComments().add(0, comment);
					tempPhoto.getComments().remove(tempPhoto.getComments().size() - 1);
				}
				tempPhoto.setComment(tempPhoto.getComment() + 1);
			}
			adapter.notifyDataSetChanged();
		}

	}

    /**
     * page is the zero-based page to fetch; first is true for a fresh load from page 0 (reflesh)
     * and false for footer paging.
     */
    public abstract void download(int page,boolean first);
    
	/**
	 * Runs the parent refresh, then reloads from page 0.
	 */
	public void reflesh() {
		super.reflesh();
		download(0,true);
	}

	/**
	 * Reacts only to footer clicks made while no load is running; startLoading comes before
	 * download so further taps are ignored until message 0 calls stopLoading.
	 */
	@Override
	public void onClick(View v) {
		if (footView.isContainView(v) && !footView.isLoading()) {
			footView.startLoading();
			download(model.nextPage(), false);
		}
	}

	/**
	 * The adapter is cleared first, which stops image loading, empties the photo list and closes
	 * the link helper, and only then the model is cleared.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
		adapter = null;
		model.clear();
		clickListener = null;
	}

	/**
	 * Request code 1 with RESULT_OK carries the extras that refleshComments reads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			refleshComments(data.getExtras(), model.getPhotos());
		}
	}

	/**
	 * Same handling for results that a parent activity forwards when this screen is hosted inside
	 * it.
	 */
	@Override
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
		super.onParentActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			refleshComments(data.getExtras(), model.getPhotos());
		}
	}

	/**
	 * Builds recycled rows for each photo and also handles gestures: touches on the main image and
	 * the repost bar go to a GestureDetector so a double tap can open the viewer, and long clicks
	 * on text copy it.
	 */
	public class CitePhotoListAdapter extends BaseAdapter implements OnGestureListener, OnDoubleTapListener, OnTouchListener, OnLongClickListener {
		private GestureDetector mGesture;
		/**
		 * Format strings that each take the matching count, for example commentCountLabel with
		 * photo.getComment().
		 */
		private String commentCountLabel, supportCountLabel, repostCountLabel, replyLabel;
		private Drawable isSupportedDrawable, notSupportedDrawable, disableSupportDrawable;
		/**
		 * normalW is the screen width minus 10dp for own photos; repostW is the screen width minus
		 * 30dp for reposted photos.
		 */
		private int normalW, repostW, didBorder;
		private Bitmap loadingImg;
		/**
		 * Turned off by clear so that binds after teardown start no new image loads.
		 */
		private boolean imageAble = true;
		private OnPhotoScrollListener scrollListener;
		/**
		 * Last view passed to onTouch; onDoubleTap reads the photo from its photoTag.
		 */
		private View touchView;
		private AsyncImageFromHttpLoader imageLoader = new AsyncImageFromHttpLoader();

		/**
		 * Labels and drawables are loaded once here rather than on each bind; the detector uses
		 * this adapter as both gesture and double-tap listener.
		 */
		public CitePhotoListAdapter() {
			Resources r = getResources();
			commentCountLabel = r.getString(R.string.commentCount);
			supportCountLabel = r.getString(R.string.supportCount);
			repostCountLabel = r.getString(R.string.repostCount);
			replyLabel = r.getString(R.string.listItemReplyLabel);
			didBorder = PXUtil.dp2px(10);
			normalW = PXSystem.screenWidth - didBorder;
			repostW = (PXSystem.screenWidth - PXUtil.dp2px(30));
			isSupportedDrawable = getResources().getDrawable(R.drawable.support_btn_icon_ed);
			notSupportedDrawable = getResources().getDrawable(R.drawable.support_btn_icon);
			disableSupportDrawable = getResources().getDrawable(R.drawable.btn_icon_off);
			mGesture = new GestureDetector(this);
			mGesture.setOnDoubleTapListener(this);
		}

		/**
		 * Returns 0 while the model or its photo list is null, which is the case during findViews,
		 * before init has run.
		 */
		@Override
		public int getCount() {
			return model != null && model.getPhotos() != null ? model.getPhotos().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return model != null && model.getPhotos() != null ? model.getPhotos().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates and caches a holder only when no view is recycled; otherwise it reuses the
		 * holder stored as the view's tag and rebinds all values.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = setViewHolder(holder, view);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Photo photo = model.getPhotos().get(position);
			if (photo != null) {
				setPhotoView(holder, photo);
			}
			return view;
		}

		/**
		 * Every clickable element shares clickListener, which relies on the tags set during
		 * binding. The number of comment TextViews comes from the inflated layout, and each one
		 * gets the long-click copy handler here once.
		 */
		private View setViewHolder(ViewHolder holder, View view) {
			view = getInflater().inflate(R.layout.big_photo_with_repost_item, null);
			holder.userBar = view.findViewById(R.id.user_bar);
			holder.head = (ImageView) view.findViewById(R.id.head);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.create = (TextView) view.findViewById(R.id.create);
			holder.image = (ImageView) view.findViewById(R.id.image);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.repostBar = view.findViewById(R.id.repost_bar);
			holder.repostName = (TextView) view.findViewById(R.id.repost_name);
			holder.repostImage = (ImageView) view.findViewById(R.id.repost_image);
			holder.repostContent = (TextView) view.findViewById(R.id.repost_content);
			holder.locationBar = view.findViewById(R.id.location_bar);
			holder.locationContent = (TextView) view.findViewById(R.id.location_content);
			holder.tagsBar = view.findViewById(R.id.tags_bar);
			holder.tagsContent = (TextView) view.findViewById(R.id.tags_content);
			holder.supportCount = (TextView) view.findViewById(R.id.support_count);
			holder.commentCount = (TextView) view.findViewById(R.id.comment_count);
			holder.repostCount = (TextView) view.findViewById(R.id.repost_count);
			holder.commentBar = view.findViewById(R.id.comment_bar);
			holder.commentContainer = (LinearLayout) view.findViewById(R.id.comment_container);
			holder.supportBtn = (Button) view.findViewById(R.id.support_btn);
			holder.supportCount.setLongClickable(true);
			holder.commentCount = (TextView) view.findViewById(R.id.comment_count);
			holder.commentCount.setLongClickable(true);
			holder.commentBtn = (Button) view.findViewById(R.id.comment_btn);
			holder.repostBtn = (Button) view.findViewById(R.id.repost_btn);
			holder.moreBtn = (Button) view.findViewById(R.id.more_btn);
			holder.playBtn = view.findViewById(R.id.playBtn);
			holder.name.setOnClickListener(clickListener);
			holder.head.setOnClickListener(clickListener);
			holder.playBtn.setOnClickListener(clickListener);
			holder.repostBar.setOnClickListener(clickListener);
			holder.repostImage.setOnClickListener(clickListener);
			holder.supportBtn.setOnClickListener(clickListener);
			holder.commentBtn.setOnClickListener(clickListener);
			holder.moreBtn.setOnClickListener(clickListener);
			holder.repostBtn.setOnClickListener(clickListener);
			holder.repostName.setOnClickListener(clickListener);
			holder.image.setOnTouchListener(this);
			holder.repostBar.setOnTouchListener(this);
			holder.content.setOnLongClickListener(this);
			for (int i = 0; i < holder.commentContainer.getChildCount(); i++) {
				holder.commentContainer.getChildAt(i).setOnLongClickListener(this);
			}
			view.setTag(holder);
			return view;
		}

		/**
		 * Common fields first, then either the photo's own image or the repost section.
		 */
		private void setPhotoView(ViewHolder holder, Photo photo) {
			setBasicPhotoValue(holder, photo);
			if (!photo.isFromRepost()) {
				setNormalPhotoValue(holder, photo);
			} else {
				setRepostPhotValue(holder, photo);
			}
		}

		/**
		 * Hides the repost section and shows a placeholder bitmap, which is decoded once and
		 * reused. The view is tagged with the image path so that loadImage's callback can find it;
		 * a recycled row has a new path, so late callbacks for the old path don't reach it.
		 */
		private void setNormalPhotoValue(ViewHolder holder, Photo photo) {
			holder.repostBar.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.repostImage.setImageBitmap(null);
			if (loadingImg == null)
				loadingImg = BitmapFactory.decodeResource(getResources(), R.drawable.loading_img);
			setImageParams(holder.image, holder, photo, normalW);
			holder.playBtn.setVisibility(View.GONE);
			holder.image.setTag(R.id.photoTag, photo);
			holder.image.setImageBitmap(loadingImg);
			holder.image.setTag(photo.getNimgpath());
			if (imageAble)
				loadImage(holder.image, photo.getNimgpath());
			if (photo.isGif()) {
				holder.playBtn.setTag(R.id.photoTag, photo);
				holder.playBtn.setVisibility(View.VISIBLE);
			} else {
				holder.playBtn.setVisibility(View.GONE);
			}
		}

		/**
		 * The loader either returns a cached bitmap at once or returns null and calls back later.
		 * The callback looks up the view by its URL tag inside the list instead of using the
		 * captured view, so a row that was recycled meanwhile is left alone; the captured view is
		 * used only when list is null.
		 */
		protected void loadImage(final ImageView image, final String path) {
			Bitmap cacheImage = imageLoader.loadDrawable(path, new ImageCallback() {
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					if (list != null) {
						ImageView imageView = (ImageView) list.findViewWithTag(imageUrl);
						if (imageView != null) {
							imageView.setImageBitmap(imageDrawable);
						}
					} else {
						image.setImageBitmap(imageDrawable);
					}
				}
			});
			if (cacheImage != null) {
				image.setImageBitmap(cacheImage);
			}
		}

		/**
		 * Tags the repost bar and image with the parent photo so that taps and double taps act on
		 * the original, while the image path still comes from this photo. The caption is shown
		 * only when the parent's name is non-empty.
		 */
		private void setRepostPhotValue(ViewHolder holder, Photo photo) {
			holder.repostBar.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
			holder.image.setImageBitmap(null);
			holder.playBtn.setVisibility(View.GONE);
			holder.repostImage.setImageResource(R.drawable.loading_img);
			// 根据photo确实这张照片的宽度和高度
			setImageParams(holder.repostImage, holder, photo, repostW);
			holder.repostBar.setTag(R.id.photoTag, photo.getParentPhoto());
			holder.repostImage.setTag(R.id.photoTag, photo.getParentPhoto());
			holder.repostImage.setTag(photo.getNimgpath());
			if (imageAble)
				loadImage(holder.repostImage, photo.getNimgpath());
			holder.repostName.setText(photo.getParentPhoto().getUser().getName());
			holder.repostName.setTag(R.id.userTag, photo.getParentPhoto().getUser());
			if (photo.getParentPhoto().getName() != null && photo.getParentPhoto().getName().length() > 0) {
				holder.repostContent.setVisibility(View.VISIBLE);
				holder.repostContent.setText(photo.getParentPhoto().getName());
			} else {
				holder.repostContent.setVisibility(View.GONE);
			}
		}

		/**
		 * When the user is null, the name and head tags are cleared so that a recycled row doesn't
		 * keep the previous user's click target.
		 */
		private void setBasicPhotoValue(ViewHolder holder, Photo photo) {
			S_User user = photo.getUser();
			if (user != null) {
				util.setText(holder.name);
				util.addSpan(user.getName());
				util.reflesh();
				holder.name.setTag(R.id.userTag, user);
				holder.head.setTag(user.getSimgpath());
				holder.head.setTag(R.id.userTag, user);
				holder.head.setImageResource(R.drawable.no_photo);
				if (imageAble)
					loadImage(holder.head, user.getSimgpath());
			} else {
				holder.name.setText("");
				holder.name.setTag(R.id.userTag, null);
				holder.head.setTag(null);
				holder.head.setTag(R.id.userTag, null);
				holder.head.setImageResource(R.drawable.no_photo);
			}
			holder.create.setText(PXUtil.createListTime(photo.getCreate()));
			// The location becomes a link, in color 0xFF7494A2, that opens PXAddressBigPhotoList
			// with the location, shown only for a non-empty address.
			if (photo.getLocation() != null && photo.getLocation().getAddressWithourProvince() != null && photo.getLocation().getAddressWithourProvince().length() > 0) {
				holder.locationBar.setVisibility(View.VISIBLE);
				Intent it = new Intent(getApplicationContext(), PXAddressBigPhotoList.class);
				it.putExtra("location", photo.getLocation());
				util.setText(holder.locationContent);
				util.addSpan(it, photo.getLocation().getAddressWithourProvince(), 0xFF7494A2, true);
				util.reflesh();
			} else {
				holder.locationBar.setVisibility(View.GONE);
			}
			if (photo.getName() != null && photo.getName().length() > 0) {
				holder.content.setVisibility(View.VISIBLE);
				util.setText(holder.content);
				util.addSpan(photo.getName());
				util.reflesh();
			} else {
				holder.content.setVisibility(View.GONE);
			}
			// Each tag becomes its own link to PXTagsBigPhotoList, with spaces between them.
			if (photo.getTags() != null && photo.getTags().length > 0) {
				holder.tagsBar.setVisibility(View.VISIBLE);
				util.setText(holder.tagsContent);
				for (int i = 0; i < photo.getTags().length; i++) {
					Intent it = new Intent(getApplicationContext(), PXTagsBigPhotoList.class);
					it.putExtra("tag", photo.getTags()[i]);
					util.addSpan(it, photo.getTags()[i]);
					util.addLabel(" ");
				}
				util.reflesh();
			} else {
				holder.tagsBar.setVisibility(View.GONE);
			}
			// A positive count is turned into a link to PXCommentsList. "self" is true when the
			// logged-in user owns the photo; a zero count is shown as plain text.
			if (photo.getComment() > 0) {
				util.setText(holder.commentCount);
				Intent it = new Intent(getApplicationContext(), PXCommentsList.class);
				it.putExtra("photoId", photo.getPhotoId());
				it.putExtra("self", PXSystem.user != null && photo.getUser().getId().equals(PXSystem.user.getUserId()));
				it.putExtra("isBlack", photo.isPhotoBlack());
				util.addSpan(it, String.format(commentCountLabel, photo.getComment()), true);
				util.reflesh();
			} else {
				holder.commentCount.setText(String.format(commentCountLabel, photo.getComment()));
			}
			if (photo.getSupport() > 0) {
				util.setText(holder.supportCount);
				Intent it = new Intent(getApplicationContext(), SupportUsers.class);
				it.putExtra("photoId", photo.getPhotoId());
				util.addSpan(it, String.format(supportCountLabel, photo.getSupport()));
				util.reflesh();
			} else {
				holder.supportCount.setText(String.format(supportCountLabel, photo.getSupport()));
			}
			holder.repostCount.setText(String.format(repostCountLabel, photo.getRepost()));
			// With zero comments the whole comment bar is hidden.
			if (photo.getComment() == 0) {
				holder.commentBar.setVisibility(View.GONE);
			} else {
				setCommentList(holder, photo);
			}
			// Three icon states: supported, not supported, and disabled for black-flagged photos.
			// Support and comment are disabled for such photos; repost also needs isCanRepost.
			if (!photo.isPhotoBlack()) {
				if (photo.isSupport()) {
					holder.supportBtn.setCompoundDrawablesWithIntrinsicBounds(isSupportedDrawable, null, null, null);
				} else {
					holder.supportBtn.setCompoundDrawablesWithIntrinsicBounds(notSupportedDrawable, null, null, null);
				}
			} else {
				holder.supportBtn.setCompoundDrawablesWithIntrinsicBounds(disableSupportDrawable, null, null, null);
			}
			holder.supportBtn.setEnabled(photo.isPhotoBlack() ? false : true);
			holder.supportBtn.setTag(R.id.photoTag, photo);
			// viewTag holds the support count view so the click listener can update it.
			holder.supportBtn.setTag(R.id.viewTag, holder.supportCount);
			holder.commentBtn.setEnabled(photo.isPhotoBlack() ? false : true);
			holder.commentBtn.setTag(R.id.photoTag, photo);
			// The photo's index in the model list, which later serves as the "position" that the
			// comment result reports back.
			holder.commentBtn.setTag(R.id.indexTag, model.getPhotos().indexOf(photo));
			holder.moreBtn.setTag(R.id.photoTag, photo);
			holder.repostBtn.setTag(R.id.photoTag, photo);
			holder.repostBtn.setEnabled(photo.isCanRepost() && !photo.isPhotoBlack());
		}

		//评论
		private void setCommentList(ViewHolder holder, Photo photo) {
			if (photo == null || photo.getComments() == null) {
				holder.commentBar.setVisibility(View.GONE);
				return;
			}
			holder.commentBar.setVisibility(View.VISIBLE);
			for (int i = 0; i < holder.commentContainer.getChildCount(); i++) {
				TextView commentView = (TextView) holder.commentContainer.getChildAt(i);
				if (photo.getComments().size() > i) {
					commentView.setVisibility(View.VISIBLE);
					Comment comment = photo.getComments().get(i);
					util.setText(commentView);
					comment.setTextView(util);
					if (PXSystem.user != null && !comment.getUser().getId().equals(PXSystem.user.getUserId()) && !photo.isPhotoBlack()) {
						util.addLabel(" ");
						Intent intent = addReplyEvent(photo, comment);
						util.addSpan(intent, replyLabel, 0xFF7494A2, false);
					}
					util.addLabel(" ");
					util.reflesh();
				} else {
					commentView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Scales the view to the target width while keeping the aspect ratio: newR 700 on a
		 * 1400x1000 photo gives 0.5, so the height is 500. A zero width makes the float ratio
		 * infinite, and the int cast then yields Integer.MAX_VALUE for a positive height.
		 */
		private void setImageParams(ImageView view, ViewHolder holder, Photo photo, int newR) {
			float proportion = (float) newR / (float) photo.getWidth();
			int newH = (int) (photo.getHeight() * proportion);
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(newR, newH));
			} else {
				view.getLayoutParams().width = newR;
				view.getLayoutParams().height = newH;
			}
		}

		/**
		 * needResult and position let the comment screen return a result that refleshComments can
		 * match to this photo.
		 */
		private Intent addReplyEvent(Photo photo, Comment comment) {
			Intent intent = new Intent(getApplicationContext(), PublishComment.class);
			intent.putExtra("photoId", photo.getPhotoId());
			intent.putExtra("replyUserId", comment.getUser().getId());
			intent.putExtra("userName", comment.getUser().getName());
			intent.putExtra("position", model.getPhotos().indexOf(photo));
			intent.putExtra("needResult", true);
			return intent;
		}

		/**
		 * Only raises the comment count of the photo at index and redraws; refleshComments is what
		 * inserts comment objects.
		 */
		public void addComment(int index, Comment comment) {
			model.getPhotos().get(index).setComment(model.getPhotos().get(index).getComment() + 1);
			notifyDataSetChanged();
		}

		public void clearImageCache() {
			imageLoader.clear();
		}

		/**
		 * Tears down in order: stops new loads, drops the loader, empties the photos and closes
		 * the link helper. After this the adapter can't bind rows again.
		 */
		public void clear() {
			imageAble = false;
			imageLoader.clear();
			imageLoader = null;
			model.getPhotos().clear();
			util.close();
			util = null;
		}

		/**
		 * Returning true lets the GestureDetector keep following the gesture, which a double tap
		 * needs.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			if (scrollListener != null)
				scrollListener.onDown(e);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (scrollListener != null)
				scrollListener.onScroll(e1, e2, distanceX, distanceY);
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		/**
		 * Only photos that are not reposts open the viewer; isCanRepost also decides whether it
		 * may save. Any exception, for example from a view without a photoTag, is ignored, and the
		 * tap then does nothing.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			try {
				Photo photo = (Photo) touchView.getTag(R.id.photoTag);
				if (!photo.isFromRepost()) {
					stopReflesh = true;
					Intent it = new Intent(getApplicationContext(), WatchImage.class);
					it.putExtra("path", photo.getSrcimgpath());
					boolean canSave = photo.isCanRepost();
					it.putExtra("canSave", canSave);
					startActivity(it);
				}
			} catch (Exception err) {

			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		/**
		 * Consumes the event only when the detector handled it and the view is not clickable, so
		 * clickable views such as the repost bar still get their clicks.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			touchView = v;
			return mGesture.onTouchEvent(event) && !v.isClickable();
		}

		/**
		 * Copies the text without the reply label, trimmed, to the shared clipboard. Returning
		 * false leaves the long press unconsumed for other handlers.
		 */
		public boolean onLongClick(View v) {
			if (PXSystem.clip != null) {
				TextView tv = (TextView) v;
				String str = tv.getText().toString();
				str = str.replace(replyLabel, "");
				PXSystem.clip.setText(str.trim());
				SystemWarn.toastWarn(getApplicationContext(), R.string.copyed);
			}
			return false;
		}

		public void setScrollListener(OnPhotoScrollListener scrollListener) {
			this.scrollListener = scrollListener;
		}

		/**
		 * Caches a row's child views; it is stored as the row view's tag.
		 */
		class ViewHolder {
			View repostBar, commentBar, playBtn, userBar, locationBar, tagsBar;
			LinearLayout commentContainer;
			ImageView head, image, repostImage;
			TextView name, create, content, repostName, repostContent, locationContent, tagsContent, supportCount, commentCount, repostCount;
			Button supportBtn, commentBtn, repostBtn, moreBtn;
		}
	}
}
