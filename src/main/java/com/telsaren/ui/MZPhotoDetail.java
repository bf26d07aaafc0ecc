/*
 * Shows the detail of one photo: author, time, location, the image or a reposted parent image,
 * caption, tags, counts, the latest comments and action buttons. The user can also step through
 * the list of photo IDs that the launching Intent passed in. init reads the Intent extras and
 * builds the helpers, and onResume fetches the current photo's detail and prefetches its
 * neighbours. When the current photo's detail arrives, handler message 0 runs setPhoto to fill the
 * views, and setPhoto starts threads that decode the avatar and image into shared fields before
 * posting message 1 to show them. Paging starts a new instance of this activity, hands it the
 * neighbours and finishes this one.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXAddressBigPhotoList;
import com.telsaren.bigphoto.ui.PXTagsBigPhotoList;
import com.telsaren.entity.Comment;
import com.telsaren.entity.PhotoListClickListener;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.photo.PhotoDetail;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.http.WebImageBuilder;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

/**
 * 大图页
 */
public class MZPhotoDetail extends MZActivity implements GestureDetector.OnGestureListener,
		 View.OnTouchListener, GestureDetector.OnDoubleTapListener,
		View.OnClickListener, View.OnLongClickListener {
	/**
	 * Action this page registers for in init; it is sent as "pageTaskAction" when asking the list
	 * page for another page, so the reply comes back to the receiver below.
	 */
	public static String PHOTO_DETAIL_PAGE_ASK = "com.telsaren.ui.PXPhotoDetail.page.ask";
	/**
	 * Detail models for the shown photo and its neighbours in photoIds; onResume fills the
	 * neighbours in the background, and nextPage or lastPage pass them to the new instance so it
	 * can render at once.
	 */
	private PhotoDetail currentPhoto;
	private PhotoDetail lastPhoto;
	private PhotoDetail nextPhoto;
	private ImageView head;
	private TextView name, create;
	private View locationBar;
	private TextView locationContent;
	private ImageView image;
	private View playBtn;
	private TextView content;
	private View repostBar;
	private TextView repostName;
	private ImageView repostImage;
	private TextView repostContent;
	private View tagBar;
	private TextView tagContents;
	private TextView supportCount, repostCount, commentCount;
	private View commentBar;
	private LinearLayout commentContainer;
	private Button supportButton, repostButton, commentButton, moreButton;
	private PhotoListClickListener clickListener;
	private TextViewLinkUtil util;// 用来显示带超链的文字
	private String commentCountLabel;
	private String supportCountLabel;
	private String repostCountLabel;
	private String replyLabel;
	private Drawable notSupportedDrawable;
	private Drawable isSupportedDrawable;
	private Drawable disableSupportDrawable;
	private WebImageBuilder builder;// 从网络获取图片的类
	private String photoId;// 大图ID
	private Bitmap headImg;
	private Bitmap contentImg;
	private ProgressDialog progress;
	private GestureDetector mDetector;
	private int currentIndex;// photo当前在photoid集合中的位置
	private int currentPage;// 当前的页号
	private int totalPage;// 总的页数
	private final String alreadyFirst = "已经是第一张图片了哦";
	private final String alreadyLastest = "已经是最后一张图片了哦";
	private String task; // 用来标识大图页是从哪个页面跳转过来的
	private ArrayList<String> photoIds;// 图片ID集合
	/*关于制作标题右边的按钮*/
	private ImageView next;
	private ImageView previous;
	/**如果显示为原帖，则图片的宽度设置*/
	private int normalW;
	/**如果显示为转帖，则图片的宽度设置*/
	private int repostW;
	private PointF point;// 滑动起点，用于判断左右翻页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("照片详情");
		addBackBtn();
		setContentView(R.layout.mz_photo_detail);
		// Must follow setContentView, and init must follow findViews, because init ends in
		// setPhoto, which writes into the found views.
		findViews();
		init();
	}

	protected void init() {
		Intent intent = getIntent();
		// Both default to 0 when the page is opened by photo ID alone, as onSingleTapUp does.
		totalPage = intent.getIntExtra("totalPage", 0);
		currentPage = intent.getIntExtra("currentPage", 0);
		photoId = intent.getStringExtra("photoId");
		currentPhoto = (PhotoDetail) intent.getSerializableExtra("photo");
		lastPhoto = (PhotoDetail) intent.getSerializableExtra("lastPhoto");
		nextPhoto = (PhotoDetail) intent.getSerializableExtra("nextPhoto");
		photoIds = intent.getStringArrayListExtra("photoIds");
		if (photoIds != null && photoId != null) {
			// indexOf gives -1 if the ID is not in the list; without a list currentIndex stays 0.
			currentIndex = photoIds.indexOf(photoId);
		}
		task = intent.getStringExtra("task");
		builder = new WebImageBuilder();
		util = new TextViewLinkUtil(this);
		clickListener = new PhotoListClickListener(this);
		// onTouch forwards events here; the double-tap listener has to be set separately for
		// onDoubleTap to be called.
		mDetector = new GestureDetector(this);
		mDetector.setOnDoubleTapListener(this);
		commentCountLabel = getString(R.string.commentCount);
		supportCountLabel = getString(R.string.supportCount);
		repostCountLabel = getString(R.string.repostCount);
		replyLabel = getString(R.string.listItemReplyLabel);
		isSupportedDrawable = getResources().getDrawable(
				R.drawable.support_btn_icon_ed);
		notSupportedDrawable = getResources().getDrawable(
				R.drawable.support_btn_icon);
		disableSupportDrawable = getResources().getDrawable(
				R.drawable.btn_icon_off);

		// normalW leaves 10 dp of screen width for borders and repostW leaves 30 dp, so a reposted
		// image is drawn narrower inside its bar.
		int didBorder = PXUtil.dp2px(10);
		normalW = PXSystem.screenWidth - didBorder;
		repostW = PXSystem.screenWidth - PXUtil.dp2px(30);

		IntentFilter filter = new IntentFilter();
		filter.addAction(PHOTO_DETAIL_PAGE_ASK);
		// Unregistered in onDestroy.
		PXUtil.registerOwnReceiver(this, receiver, filter);

		// The arrows are only added when there is a photo ID list to page through.
		pageView();

		// A model passed in is shown at once, and its ID replaces photoId so that onResume
		// refetches the same photo; currentIndex was already taken from the Intent's ID.
		try {
			if (currentPhoto != null && currentPhoto.getPhoto() != null) {
				photoId = currentPhoto.getPhoto().getPhotoId();
				setPhoto();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void findViews() {
		head = (ImageView) findViewById(R.id.head);
		name = (TextView) findViewById(R.id.name);
		create = (TextView) findViewById(R.id.create);
		locationBar = findViewById(R.id.location_bar);
		locationContent = (TextView) findViewById(R.id.location_content);
		image = (ImageView) findViewById(R.id.image);
		playBtn = findViewById(R.id.playBtn);
		content = (TextView) findViewById(R.id.content);
		content.setOnLongClickListener(this);
		repostBar = findViewById(R.id.repost_bar);
		repostName = (TextView) findViewById(R.id.repost_name);
		repostImage = (ImageView) findViewById(R.id.repost_image);
		repostContent = (TextView) findViewById(R.id.repost_content);
		tagBar = findViewById(R.id.tags_bar);
		tagContents = (TextView) findViewById(R.id.tags_content);
		supportCount = (TextView) findViewById(R.id.support_count);
		repostCount = (TextView) findViewById(R.id.repost_count);
		commentCount = (TextView) findViewById(R.id.comment_count);
		commentBar = findViewById(R.id.comment_bar);
		commentContainer = (LinearLayout) findViewById(R.id.comment_container);
		supportButton = (Button) findViewById(R.id.support_btn);
		repostButton = (Button) findViewById(R.id.repost_btn);
		commentButton = (Button) findViewById(R.id.comment_btn);
		moreButton = (Button) findViewById(R.id.more_btn);
	}

	private void pageView() {
		if (photoIds != null && photoIds.size() > 0) {
			next = new ImageView(this);
			previous = new ImageView(this);
			next.setBackgroundResource(R.drawable.next);
			ButtonEffectsUtil.setButtonFocusChanged(next);
			previous.setBackgroundResource(R.drawable.previous);
			ButtonEffectsUtil.setButtonFocusChanged(previous);
			next.setOnClickListener(this);
			previous.setOnClickListener(this);
			addRightView(previous);
			addRightView(next);
		}
	}

	/**
	 * Chooses the model to fill by comparing the ID with the shown photo and with currentIndex.
	 * With photoIds [a, b, c] and currentIndex 1, "a" fills lastPhoto and "c" fills nextPhoto.
	 * Only the current photo's task gets the handler and the progress dialog, so neighbour fetches
	 * fill their models silently.
	 */
	private void download(String photoId) {
		DownloadTask<PhotoDetail> task = new DownloadTask<PhotoDetail>(null);
		if (photoId.equals(this.photoId)) {
			startReflesh();
			if (currentPhoto == null) {
				currentPhoto = new PhotoDetail();
			}
			task.setModel(currentPhoto);
			task.setHandler(handler);
		} else if (photoIds.indexOf(photoId) < currentIndex) {
			if (lastPhoto == null) {
				lastPhoto = new PhotoDetail();
			}
			task.setModel(lastPhoto);
		} else if (photoIds.indexOf(photoId) > currentIndex) {
			if (nextPhoto == null) {
				nextPhoto = new PhotoDetail();
			}
			task.setModel(nextPhoto);
		}
		task.setUrl("http://api.picshare.example:80/m/photo/detail");
		HttpParams params = new HttpParams();
		params.addParam("photoId", photoId);
		// The user ID is only sent when someone is logged in.
		if (PXSystem.user != null) {
			params.addParam("userId", getUser_2().getUserId());
		}
		// Asks for 5 comments, the same size that refleshComments trims the local list to.
		params.addParam("commentCount", 5);
		params.addParam("v", PXSystem.packageInfo.versionName);
		task.execute(new HttpParams[] { params });
	}

	/**
	 * Keeps the photo's aspect ratio at the given width: an 800x600 photo at w = 1000 gives s =
	 * 1.25 and h = 750.
	 */
	private void setImageParams(ImageView view, Photo photo, int w) {
		float s = (float) w / photo.getWidth();
		int h = (int) (photo.getHeight() * s);
		// Existing layout params are updated in place; new LinearLayout params are only created
		// when the view has none.
		if (view.getLayoutParams() == null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,
					h);
			view.setLayoutParams(params);
		} else {
			view.getLayoutParams().width = w;
			view.getLayoutParams().height = h;
		}
	}

	/**
	 * Runs on every resume, so the detail and neighbours are refetched after returning from
	 * comment or other pages.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 刷新
		if (currentPhoto == null || photoId == null) {
			if (photoId == null) {
				photoId = getIntent().getStringExtra("photoId");
			}
		}
		if (photoId != null) {
			download(photoId);
		}
		// 是否需要批量刷新----------------------------------------------------
		if (photoIds != null && photoIds.size() > 1) {
			if (currentIndex > 0) {// 加载上一张图
				download(photoIds.get(currentIndex - 1));
			}
			if (currentIndex < photoIds.size() - 1) {// 加载下一张图
				download(photoIds.get(currentIndex + 1));
			} else if (currentIndex == photoIds.size() - 1) {
				// 已是当前页最后一张，还有下一页时请求下一页数据
				if (totalPage > currentPage + 1) {
					Intent intent = null;
					// The action depends on task: the square grid action for that task string, the
					// user photo list when task is null, and no broadcast for any other task.
					if (task != null) {
						if (task.equals("SQUARE_PHOTOS_GRID_PAGE_TASK")) {
							intent = new Intent(
									"SQUARE_PHOTOS_GRID_PAGE_TASK");
						}
					} else {
						intent = new Intent("com.telsaren.ui.UserPhotosList.page.task");
					}
					if (intent != null) {
						intent.putExtra("page", currentPage + 1);
						intent.putExtra("pageTaskAction", PHOTO_DETAIL_PAGE_ASK);
						sendBroadcast(intent);
					}
				}
			}
		}
	}
	/**
	 * 拼接回复对象的intent
	 */
	private Intent addReplyEvent(Photo photo, Comment comment) {
		// Builds the PublishComment Intent for replying to the comment's author on this photo.
		Intent intent = new Intent(this, PublishComment.class);
		intent.putExtra("photoId", photo.getPhotoId());
		intent.putExtra("replyUserId", comment.getUser().getId());
		intent.putExtra("userName", comment.getUser().getName());
		intent.putExtra("position", 0);
		intent.putExtra("needResult", true);
		return intent;
	}

	/**
	 * Fills the fixed TextView children of commentContainer, one per comment, and hides the rest:
	 * 3 rows and 2 comments show rows 0 and 1 and set row 2 to GONE. A reply link is added only
	 * when someone is logged in, the comment is not theirs and the photo is not blacked.
	 */
	private void setCommentList(Photo photo) {
		if (photo != null && photo.getComments() != null) {
			commentBar.setVisibility(View.VISIBLE);
			for (int i = 0; i < commentContainer.getChildCount(); i++) {
				TextView view = (TextView) commentContainer.getChildAt(i);
				view.setOnLongClickListener(this);
				if (photo.getComments().size() > i) {
					view.setVisibility(View.VISIBLE);
					Comment comment = photo.getComments().get(i);
					// util is aimed at a view with setText, filled with addSpan and addLabel, and
					// reflesh is called last; every linked text in setPhoto follows this sequence.
					util.setText(view);
					comment.setTextView(util);
					if (PXSystem.user != null
							&& !comment.getUser().getId()
									.equals(PXSystem.user.getUserId())
							&& !photo.isPhotoBlack()) {
						util.addLabel(" ");
						Intent intent = addReplyEvent(photo, comment);
						util.addSpan(intent, replyLabel, 0xFF7494A2, false);
					}
					util.addLabel(" ");
					util.reflesh();
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Skipped once the activity is finishing. The avatar and image are only reloaded when their
	 * bitmap is missing or recycled, so re-rendering after refleshComments keeps the images
	 * already shown. An unsuccessful result shows the server message, if any, and closes the page.
	 */
	private void setPhoto() {
		if (!isFinishing()) {
			if (currentPhoto != null && currentPhoto.isSuccess()) {
				Photo photo = currentPhoto.getPhoto();
				if (headImg == null || headImg.isRecycled()) {
					head.setImageResource(R.drawable.no_photo);
					loadImgThread(0, photo.getUser().getSimgpath());
				}
				util.setText(name);
				util.addSpan(photo.getUser().getName());
				util.reflesh();
				name.setTag(R.id.userTag, photo.getUser());
				head.setTag(photo.getUser().getSimgpath());
				head.setTag(R.id.userTag, photo.getUser());
				name.setOnClickListener(clickListener);
				head.setOnClickListener(clickListener);
				create.setText(PXUtil.createListTime(photo.getCreate()));
				// 位置
				if (photo.getLocation() != null
						&& photo.getLocation().getAddressWithourProvince() != null
						&& photo.getLocation().getAddressWithourProvince()
								.length() > 0) {
					locationBar.setVisibility(View.VISIBLE);
					Intent intent = new Intent(this, PXAddressBigPhotoList.class);
					intent.putExtra("location", photo.getLocation());
					util.setText(locationContent);
					util.addSpan(intent, photo.getLocation()
							.getAddressWithourProvince(), 0xFF7494A2, true);
					util.reflesh();
				} else {
					locationBar.setVisibility(View.GONE);
				}
				// An original post shows the main image, with a play button for GIFs. A repost
				// hides it and shows the parent's author, caption and image in the repost bar.
				// Both branches load into contentImg; the which value of 1 or 2 decides which view
				// receives it.
				if (!photo.isFromRepost()) {// 不是转帖
					repostBar.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
					if (photo.isGif()) {
						playBtn.setTag(R.id.photoTag, photo);
						playBtn.setVisibility(View.VISIBLE);
						playBtn.setOnClickListener(clickListener);
					} else {
						playBtn.setVisibility(View.GONE);
					}
					if (contentImg == null || contentImg.isRecycled()) {
						setImageParams(image, photo, normalW);
						image.setImageResource(R.drawable.loading_img);
						loadImgThread(1, photo.getNimgpath());
					}
					image.setOnTouchListener(this);
				} else {
					image.setVisibility(View.GONE);
					playBtn.setVisibility(View.GONE);
					repostBar.setVisibility(View.VISIBLE);
					repostImage.setOnTouchListener(this);
					if (contentImg == null || contentImg.isRecycled()) {
						setImageParams(repostImage, photo, repostW);
						repostImage.setImageResource(R.drawable.loading_img);
						loadImgThread(2, photo.getNimgpath());
					}
					repostName.setText(photo.getParentPhoto().getUser()
							.getName());
					repostContent.setText(photo.getParentPhoto().getName());
					repostImage.setTag(R.id.photoTag, photo.getParentPhoto());
					repostImage.setOnClickListener(clickListener);
					repostName.setTag(R.id.userTag, photo.getParentPhoto()
							.getUser());
					repostName.setOnClickListener(clickListener);
				}
				// 内容
				if (photo.getName() != null && photo.getName().length() > 0) {
					util.setText(content);
					util.addSpan(photo.getName());
					util.reflesh();
				} else {
					content.setVisibility(View.GONE);
				}
				// 标签
				if (photo.getTags() != null && photo.getTags().length > 0) {
					util.setText(tagContents);
					for (int i = 0; i < photo.getTags().length; i++) {
						Intent intent = new Intent(this,
								PXTagsBigPhotoList.class);
						intent.putExtra("tag", photo.getTags()[i]);
						util.addSpan(intent, photo.getTags()[i]);
						util.addLabel(" ");
					}
					util.reflesh();
				} else {
					tagBar.setVisibility(View.GONE);
				}

				// 计数
				if (photo.getComment() > 0) {
					util.setText(commentCount);
					Intent intent = new Intent(this, PXCommentsList.class);
					intent.putExtra("photoId", photo.getPhotoId());
					intent.putExtra("self", PXSystem.user != null
							&& photo.getUser().getId()
									.equals(PXSystem.user.getUserId()));
					intent.putExtra("isBlack", photo.isPhotoBlack());
					util.addSpan(intent,
							String.format(commentCountLabel,
									photo.getComment()), true);
					util.reflesh();
				} else {
					commentCount.setText(String.format(commentCountLabel,
							photo.getComment()));
				}
				if (photo.getSupport() > 0) {
					util.setText(supportCount);
					Intent intent = new Intent(this, SupportUsers.class);
					intent.putExtra("photoId", photo.getPhotoId());
					util.addSpan(intent,
							String.format(supportCountLabel,
									photo.getSupport()));
					util.reflesh();
				} else {
					supportCount.setText(String.format(supportCountLabel,
							photo.getSupport()));
				}
				repostCount.setText(String.format(repostCountLabel,
						photo.getRepost()));

				// 评论
				if (photo.getComment() == 0) {
					commentBar.setVisibility(View.GONE);
				} else {
					setCommentList(photo);
				}
				// 按钮
				// 喜欢
				if (!photo.isPhotoBlack()) {
					if (photo.isSupport()) {
						supportButton
								.setCompoundDrawablesWithIntrinsicBounds(
										isSupportedDrawable, null, null, null);
					} else {
						supportButton
								.setCompoundDrawablesWithIntrinsicBounds(
										notSupportedDrawable, null, null, null);
					}
				} else {
					supportButton.setCompoundDrawablesWithIntrinsicBounds(
							disableSupportDrawable, null, null, null);
				}
				// The tags give the shared clickListener the photo, and for support the count view
				// it should update.
				supportButton.setEnabled(!photo.isPhotoBlack());
				supportButton.setTag(R.id.photoTag, photo);
				supportButton.setTag(R.id.viewTag, supportCount);
				// 评论
				commentButton.setEnabled(!photo.isPhotoBlack());
				commentButton.setTag(R.id.photoTag, photo);
				commentButton.setTag(R.id.indexTag, 0);
				// 更多
				moreButton.setTag(R.id.photoTag, photo);
				// 转帖
				repostButton.setTag(R.id.photoTag, photo);
				// Enabled only when the photo can be reposted and is not blacked.
				repostButton.setEnabled(!photo.isCanRepost()
						|| photo.isPhotoBlack() ? false : true);
				supportButton.setOnClickListener(clickListener);
				commentButton.setOnClickListener(clickListener);
				moreButton.setOnClickListener(clickListener);
				repostButton.setOnClickListener(clickListener);
			} else {
				if (currentPhoto.getMessage() != null)
					SystemWarn.toastWarn(this, currentPhoto.getMessage());
				finish();
			}
		}
	}
	/**
	 * 加载图片<br>
	 * which==0 ---> 加载用户头像<br>
	 * which==1 ---> 加载内容<br>
	 * which==2 ---> 加载转帖图片<br>
	 * @param whitch
	 * @param path
	 */
	private void loadImgThread(final int whitch, final String path) {
		// Runs off the UI thread: a cached image is read from the cache, otherwise it is fetched
		// and saved. Message 1 with arg1 = which is posted either way, and the handler skips a
		// null or recycled bitmap.
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				if (PXUtil.isCacheExits(null, path)) {
					loadSDCard(whitch, path);
				} else {
					download(whitch, path);
				}
				// The view is only set on the UI thread, through the handler, after the bitmap
				// field has been written here.
				Message msg = handler.obtainMessage(1, whitch, 0);
				handler.sendMessage(msg);
			}

			private void loadSDCard(int whitch, String path) {
				switch (whitch) {
				case 0:
					headImg = PXUtil.getPictureFromCache(null, path);
					break;
				case 1:
				case 2:
					contentImg = PXUtil.getPictureFromCache(null, path);
					break;
				default:
					break;
				}
			}

			private void download(int witch, String path) {
				// The image path is appended to the API host to form the request.
				byte[] data = builder.returnByte("http://api.picshare.example:80" + path);
				if (data != null) {
					switch (witch) {
					case 0:
						headImg = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						PXUtil.savePicture(null, path, data);
						data = null;
						break;
					case 1:
					case 2:
						// An OutOfMemoryError while decoding a large image is caught, so
						// contentImg keeps its earlier value and the loading placeholder stays on
						// screen.
						try {
							// 内容图片较大，可能OOM
							contentImg = BitmapFactory.decodeByteArray(data, 0,
									data.length);
							PXUtil.savePicture(null, path, data);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							System.gc();
						}
						break;
					default:
						break;
					}
				}
			}

		};
		thread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request code 1 carries the comment just published, which is added locally
		// instead of refetching.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				refleshComments(data.getExtras());
			}
		}
	}
	/**
	 * 更新本地数据
	 * @param extras
	 */
	public void refleshComments(Bundle extras) {
		// Builds the new comment from the extras and puts it first, dated with the "just now"
		// string. With 5 comments the add gives 6 and the last is removed, leaving 5; with 3 it
		// ends at 4. The total count goes up by one and setPhoto re-renders without reloading the
		// images.
		if (extras != null) {
			if (currentPhoto != null && currentPhoto.getPhoto() != null) {
				Comment comment = new Comment();
				S_User publishUser = (S_User) extras.getSerializable("publishor");
				if (publishUser != null) {
					comment.setUser(publishUser);
				}
				S_User replyUser = (S_User) extras.getSerializable("replyUser");
				if (replyUser != null) {
					comment.setReplyUser(replyUser);
				}
				String text = extras.getString("content");
				if (text != null) {
					comment.setContent(text);
				}
				comment.setCreate(getResources().getString(R.string.just_now));
				ArrayList<Comment> comments = currentPhoto.getPhoto().getComments();
				if (comments != null) {
					comments.add(0, comment);
					if (comments.size() >= 5) {
						comments.remove(currentPhoto.getPhoto().getComments().size() - 1);
					}
					currentPhoto.getPhoto().setComments(comments);
				}
				currentPhoto.getPhoto().setComment(
						currentPhoto.getPhoto().getComment() + 1);
				setPhoto();
			}
		}
	}

	/**
	 * 下一页
	 */
	private void nextPage() {
		// Starts a new instance on the next ID with the prefetched nextPhoto, passing the current
		// photo as its lastPhoto. The new instance has no nextPhoto, so its onResume fetches one.
		// The slide animation is set after finish.
		if (currentIndex < photoIds.size() - 1) {
			Intent intent = new Intent(this, MZPhotoDetail.class);
			intent.putExtra("photo", nextPhoto);
			intent.putExtra("photoIds", photoIds);
			intent.putExtra("photoId", photoIds.get(currentIndex + 1));
			intent.putExtra("currentPage", currentPage);
			intent.putExtra("totalPage", totalPage);
			intent.putExtra("task", task);
			intent.putExtra("lastPhoto", currentPhoto);// 当前图作为上一张传入
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			SystemWarn.toastWarn(this, alreadyLastest);
		}
	}

	/**
	 * 上一页
	 */
	private void lastPage() {
		// Mirror of nextPage: the prefetched lastPhoto becomes the shown photo, and the current
		// one becomes its nextPhoto.
		if (currentIndex > 0) {
			Intent intent = new Intent(this, MZPhotoDetail.class);
			intent.putExtra("photo", lastPhoto);
			intent.putExtra("photoIds", photoIds);
			intent.putExtra("photoId", photoIds.get(currentIndex - 1));
			intent.putExtra("currentPage", currentPage);
			intent.putExtra("totalPage", totalPage);
			intent.putExtra("task", task);
			intent.putExtra("nextPhoto", currentPhoto);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		} else {
			SystemWarn.toastWarn(this, alreadyFirst);
		}
	}
	/**
	 * 第一次进入此Activity，给用户左右滑动翻页的引导
	 */
	private void toast() {
		// Shown once, from the handler, which then sets PXSystem.firstRead; the y offset puts it
		// about half a screen below the top.
		Toast toast = Toast.makeText(getApplicationContext(), "左右滑动可看上一张或下一张图片哦",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				toast.getXOffset(), PXSystem.screenHeight / 2);
		toast.show();
	}
	/**
	 * 广播接收，获取接收响应
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			currentPage++;
			photoIds = intent.getStringArrayListExtra("photoIds");
		}
	};

	/**
	 * Set in onDestroy so that messages arriving afterwards, such as those from late image
	 * threads, are ignored by the handler.
	 */
	private boolean finish;

	@Override
	protected void onDestroy() {
		// Set before the views and models are released below, so that handler messages already
		// queued find the flag set.
		finish = true;
		super.onDestroy();
		if (util != null) {
			util.close();
		}
		util = null;
		currentPhoto = null;
		lastPhoto = null;
		nextPhoto = null;
		if (headImg != null) {
			headImg.recycle();
			headImg = null;
		}
		if (contentImg != null) {
			contentImg.recycle();
			contentImg = null;
		}
		unregisterReceiver(receiver);
		clickListener = null;
		System.gc();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets the GestureDetector keep tracking the gesture, which it
		// needs to report taps and double taps.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A single tap on a repost opens the parent photo's page by ID only; that instance has no
		// ID list, so it shows no arrows and ignores swipes.
		if (currentPhoto.getPhoto().isFromRepost()) {
			Intent intent = new Intent(this, MZPhotoDetail.class);
			intent.putExtra("photoId", currentPhoto.getPhoto().getParentPhoto()
					.getId());
			startActivity(intent);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A horizontal drag of more than 120 px pages: down at x = 300 and a move to 430 gives
		// +130, which goes to the previous photo, and a drag to x = 170 goes to the next. Clearing
		// point makes one drag change the page only once. Every event still reaches mDetector.
		if (photoIds != null && photoIds.size() > 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				point = new PointF(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (point != null) {
					if (event.getX() - point.x > 120) {
						point = null;
						lastPage();
					} else if (event.getX() - point.x < -120) {
						point = null;
						nextPage();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				point = null;
				break;
			}
		}
		return mDetector.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Only original posts open WatchImage with the source image; saving there is allowed only
		// when the photo can be reposted. The catch covers a page whose photo has not loaded yet.
		try {
			if (!currentPhoto.getPhoto().isFromRepost()) {
				Intent intent = new Intent(this, WatchImage.class);
				intent.putExtra("path", currentPhoto.getPhoto().getSrcimgpath());
				boolean canSave = currentPhoto.getPhoto().isCanRepost();
				intent.putExtra("canSave", canSave);
				startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public void startReflesh() {
		super.startReflesh();
		// Shown only for the current photo's fetch; stopReflesh dismisses it when the handler
		// receives message 0.
		progress = new ProgressDialog(this);
		progress.setMessage("加载照片信息中...");
		progress.show();
	}

	@Override
	public void stopReflesh() {
		super.stopReflesh();
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress.cancel();
			progress = null;
		}
	}

	@Override
	public void reflesh() {
		super.reflesh();
		// Refetches the photo currently shown.
		download(photoId);
	}

	@Override
	public void onClick(View v) {
		// Only the title-bar arrows are handled here; the action buttons use clickListener.
		if (v == next) {
			nextPage();
		} else if (v == previous) {
			lastPage();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Copies the caption or comment text with the reply label removed and trimmed: "great shot
		// " followed by the label becomes "great shot". Returns false, so the long click is not
		// reported as consumed.
		if (PXSystem.clip != null) {
			TextView view = (TextView) v;
			String copyStr = view.getText().toString();
			copyStr = copyStr.replace(replyLabel, "");
			copyStr = copyStr.trim();
			PXSystem.clip.setText(copyStr);
			SystemWarn.toastWarn(getApplicationContext(), R.string.copyed);
		}
		return false;
	}

	/**
	 * Created on the main thread, so its messages run on the UI thread. Message 0 is handled as
	 * the arrival of the current photo's detail, and message 1 shows a loaded bitmap chosen by
	 * arg1.
	 */
	private Handler handler = new Handler() {// 消息处理句柄

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!finish) {
				switch (msg.what) {
				case 0:
					stopReflesh();
					setPhoto();
					// 在数据返回后再判断是否需要toast引导
					if (!PXSystem.firstRead) {
						if (photoIds != null) {
							toast();
							PXSystem.firstRead = true;
						}
					}
					break;
				case 1:// img load
					switch (msg.arg1) {
					case 0:// head
						if (headImg != null && !headImg.isRecycled()) {
							head.setImageBitmap(headImg);
						}
						break;
					case 1:
						if (contentImg != null && !contentImg.isRecycled()) {
							image.setImageBitmap(contentImg);
						}
						break;
					case 2:// 转帖图片
						if (contentImg != null && !contentImg.isRecycled()) {
							repostImage.setImageBitmap(contentImg);
						}
						break;
					default:
						break;
					}
					break;
				}
			}
		}
	};

}
