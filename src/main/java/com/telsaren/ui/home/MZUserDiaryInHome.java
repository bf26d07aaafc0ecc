/*
 * Shows the signed-in user's profile header and a paged list of their diary entries on the home
 * screen, with links to their photos, fans, follows, liked photos and fans' own pages. onCreate
 * builds the header and list, then init calls download, which hands request parameters, the shared
 * DiaryModel and the handler to a DownloadUserDiary task. The handler's case 2 renders that model
 * through setModel. Follow and blacklist actions pass through confirmation dialogs to
 * SubmitCiteTask and AddBlackTask, and their results come back to the same handler as cases 0 and
 * 1.
 */
package com.telsaren.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.bigphoto.ui.PXUserBigPhotoList;
import com.telsaren.entity.DiaryModel;
import com.telsaren.entity.adapters.UserDiaryAdapter;
import com.telsaren.entity.userz.S_User;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.logic.AddBlackTask;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadUserDiary;
import com.telsaren.logic.SubmitCiteTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PublishPriMsg;
import com.telsaren.ui.UserCites;
import com.telsaren.ui.UserFans;
import com.telsaren.ui.UserInformation;
import com.telsaren.ui.UserPhotosList;
import com.telsaren.ui.UserSettings;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class MZUserDiaryInHome extends MZActivity implements View.OnClickListener {

	/**
	 * Single model shared with every download task: the task fills it, and setModel, the button
	 * bars and onClick read it.
	 */
	private DiaryModel model;
	private View head;
	private ImageView userImage;
	private TextView describe, photo_count, fans_count, cite_count, love_count;
	private ListView list;
	private SetListViewFootView footView;
	private ImageView no_diary;
	private UserDiaryAdapter adapter;
	private CheckBox citeBtn, blackBtn;
	private View my_photo, fans_btn, cites_btn, love_btn;
	private LinearLayout fansHeads;
	private View reflesh;
	private ImageView settings;
	private View no_contactor;
	private ViewStub contactor_bar;// 粉丝条
	private ViewStub citor_bar;// 关注管理条
	private View cite_bar;// 关注管理条
	private TextViewLinkUtil util;
	/**
	 * Side length in pixels of each fan head image; it is set in init and used by
	 * setHeadRelationBar.
	 */
	private int w;
	private ImageView editPriMsg;
	/**
	 * Guards addPriMsgEnter so the private message button is added to the title bar only once
	 * across reloads.
	 */
	private boolean firstLoad = true;
	private TextView net_error;
	/**
	 * Read from the launching intent; when true, download uses the name search endpoint instead of
	 * the plain user view.
	 */
	private boolean byNick;
	/**
	 * Shared with the adapter; onActivityResult swaps in a fresh loader before reloading.
	 */
	private AsyncImageFromHttpLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.px_user_diary);
		findView();
		init();
	}

	private void findView() {
		// The title bar stub is inflated first so findWindowView and later addRightView calls have
		// a bar to work on.
		View titleBar = ((ViewStub) findViewById(R.id.titleBar)).inflate();
		findWindowView(titleBar);
		model = new DiaryModel();
		imageLoader = new AsyncImageFromHttpLoader();
		byNick = getIntent().getBooleanExtra("byNick", false);
		no_diary = (ImageView) findViewById(R.id.no_diary);
		list = (ListView) findViewById(R.id.list);
		// The header is added to the list before setAdapter below, which older Android versions
		// require for header views.
		setUserHead();
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		// Hidden until setModel finds fewer loaded diaries than the total record count.
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		adapter = new UserDiaryAdapter(this);
		adapter.setSelf(isSelf());
		adapter.setImageLoader(imageLoader);
		util = new TextViewLinkUtil(this);
		adapter.setUtil(util);
		list.setAdapter(adapter);
		net_error = (TextView) findViewById(R.id.net_error);
		net_error.setVisibility(View.GONE);
	}

	// 主页中始终显示自己的日记
	private boolean isSelf() {
		return true;
	}

	private void init() {
		rightButton();
		// Two fifteenths of the screen width minus 2, using integer division: a 480 pixel wide
		// screen gives 960 / 15 = 64, so w = 62.
		w = PXSystem.screenWidth * 2 / 15 - 2;
		// First load asks for page 0 and shows the loading view.
		download(0, true);
	}

	private void rightButton() {
		// Loading view placed in the title bar; startReflesh and stopReflesh swap it with the
		// settings button.
		reflesh = mInflater.inflate(R.layout.reflesh_dialog, null);
		addRightView(reflesh);
		if (isSelf()) {
			settings = new ImageView(this);
			settings.setBackgroundResource(R.drawable.settings);
			settings.setOnClickListener(this);
			ButtonEffectsUtil.setButtonFocusChanged(settings);
			addRightView(settings);
		}
	}

	private void addPriMsgEnter() {
		if (firstLoad) {
			editPriMsg = new ImageView(this);
			editPriMsg.setBackgroundResource(R.drawable.edit_pri_msg);
			editPriMsg.setOnClickListener(this);
			ButtonEffectsUtil.setButtonFocusChanged(editPriMsg);
			addRightView(editPriMsg);
			firstLoad = false;
		}
	}

	/**
	 * Inflates the profile header once. Only one of the two stubs is inflated, so either fansHeads
	 * is set, or cite_bar, citeBtn and blackBtn are set, and later code checks which one exists.
	 */
	private void setUserHead() {
		head = mInflater.inflate(R.layout.user_diary_top, null);
		contactor_bar = (ViewStub) head.findViewById(R.id.contactor_bar);
		citor_bar = (ViewStub) head.findViewById(R.id.citor_bar);
		userImage = (ImageView) head.findViewById(R.id.image);
		describe = (TextView) head.findViewById(R.id.describe);
		my_photo = head.findViewById(R.id.my_photo);
		fans_btn = head.findViewById(R.id.fans_btn);
		cites_btn = head.findViewById(R.id.cites_btn);
		love_btn = head.findViewById(R.id.love_btn);
		no_contactor = head.findViewById(R.id.no_contactor);
		my_photo.setOnClickListener(this);
		fans_btn.setOnClickListener(this);
		cites_btn.setOnClickListener(this);
		love_btn.setOnClickListener(this);
		userImage.setOnClickListener(this);
		describe.setOnClickListener(this);
		photo_count = (TextView) head.findViewById(R.id.photo_count);
		fans_count = (TextView) head.findViewById(R.id.fans_count);
		cite_count = (TextView) head.findViewById(R.id.cite_count);
		love_count = (TextView) head.findViewById(R.id.love_count);
		if (isSelf()) {
			// A ViewStub can be inflated only once, so the fan head container is taken from it
			// here and kept in a field.
			fansHeads = (LinearLayout) contactor_bar.inflate().findViewById(
					R.id.fans_heads);
		} else {
			cite_bar = citor_bar.inflate();
			citeBtn = (CheckBox) cite_bar.findViewById(R.id.citeBtn);
			citeBtn.setOnClickListener(this);
			blackBtn = (CheckBox) cite_bar.findViewById(R.id.blackBtn);
			blackBtn.setOnClickListener(this);
		}
		list.addHeaderView(head);
	}

	/**
	 * Fills the header from a loaded user. A NullPointerException anywhere in the body ends the
	 * update and is ignored, so fields after the failing step keep their earlier values.
	 */
	private void setUserHeadValue(UserDiaryInfo user) {
		try {
			if (isSelf()) {
				if (fansHeads != null)
					setHeadRelationBar();
			} else {
				describe.setHint(R.string.he_no_describe);
				setCiteBtnBar();
			}
			userImage.setTag(user.getSimgpath());
			adapter.downloadImage(userImage, user.getSimgpath());
			// A null description leaves the view's hint or earlier text in place.
			if (user.getMyDescribe() != null) {
				util.setText(describe);
				util.addSpan(user.getMyDescribe());
				util.reflesh();
			}
			photo_count.setText(String.valueOf(user.getPhoto()));
			fans_count.setText(String.valueOf(user.getFans()));
			cite_count.setText(String.valueOf(user.getFollow()));
			love_count.setText(String.valueOf(user.getSupport()));
		} catch (NullPointerException e) {

		}
	}

	/**
	 * The follow button's checked state is the inverse of following: when isCite is true it is
	 * unchecked and labelled for cancelling. When the user is also a fan, the icon shows a mutual
	 * link if followed back and a one-way link otherwise.
	 */
	private void setCiteBtnBar() {
		if (cite_bar != null)
			cite_bar.setVisibility(View.VISIBLE);
		if (no_contactor != null)
			no_contactor.setVisibility(View.GONE);
		citeBtn.setVisibility(View.VISIBLE);
		citeBtn.setChecked(!model.getUser().isCite());
		if (model.getUser().isCite()) {
			citeBtn.setText(R.string.cancelCite);
		} else {
			citeBtn.setText(R.string.addCite);
		}
		if (model.getUser().isFans()) {
			Drawable leftD = null;
			if (model.getUser().isCite()) {
				leftD = getResources().getDrawable(R.drawable.cite_double);
			} else {
				leftD = getResources().getDrawable(R.drawable.cite_single);
			}
			citeBtn.setCompoundDrawablesWithIntrinsicBounds(leftD, null, null,
					null);
			if (leftD != null) {
				citeBtn.setCompoundDrawablePadding(5);
			}
		}
		setBlackBtn();
	}

	/**
	 * Same inverted scheme as the follow button: checked means the user is not blacklisted.
	 */
	private void setBlackBtn() {
		blackBtn.setChecked(!model.getUser().isBlack());
		if (!model.getUser().isBlack()) {
			blackBtn.setText(R.string.addBlack);
		} else {
			blackBtn.setText(R.string.cancelBlack);
		}
		// 该用户不显示黑名单按钮
		if (model.getUser().getUserId().equals("4d6941128e0fd32a568e37fc"))
			blackBtn.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the row of fan heads on each load; removeAllViews keeps a refresh from duplicating
	 * them. Each head gets a w by w placeholder, its image path as tag, and an Intent for that
	 * fan's diary, which onClick's last branch starts.
	 */
	private void setHeadRelationBar() {
		fansHeads.setVisibility(View.VISIBLE);
		fansHeads.removeAllViews();
		if (model.getRelationshipUsers().size() > 0) {
			no_contactor.setVisibility(View.GONE);
			for (int i = 0; i < model.getRelationshipUsers().size(); i++) {
				S_User sUser = model.getRelationshipUsers().get(i);
				ImageView image = new ImageView(this);
				image.setImageResource(R.drawable.head);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setPadding(2, 0, 0, 0);
				fansHeads.addView(image, ViewParams.getParams(w, w));
				image.setTag(sUser.getSimgpath());
				adapter.downloadImage(image, sUser.getSimgpath());

				Intent intent = new Intent(this, PXUserDiary.class);
				intent.putExtra("userId", sUser.getId());
				image.setTag(R.id.userTag, intent);
				image.setOnClickListener(this);
			}
		} else {
			// An empty relationship list shows the no-contact view instead of heads.
			no_contactor.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Overwritten on every download call.
	 */
	HttpParams params;

	/**
	 * Loads one page of diaries into the model. A null PXSystem.user leaves the screen through
	 * PXUtil.exit, so no request is sent. Only a refresh shows the title bar loading view; paging
	 * uses the footer's own loading state instead.
	 */
	private void download(int page, boolean isReflesh) {
		if (PXSystem.user != null) {
			if (isReflesh)
				startReflesh();
			params = new HttpParams();
			// Both ids are the signed-in user's id, since this screen shows only that user's
			// diary.
			params.addParam("userId", getUser_2().getUserId());
			params.addParam("myId", getUser_2().getUserId());
			// Seven diaries per page.
			params.addParam("pv.maxResults", Integer.valueOf(7));
			params.setParam("pv.currentPage", page);
			// Sent only when the model already holds a time value from an earlier response.
			if (model.getTime() != null)
				params.setParam("time", model.getTime());
			DownloadUserDiary task = new DownloadUserDiary();
			if (byNick)
				task.setUrl("http://g.diaryhost.example:80/m/photo/diary/user/name/search");
			else
				task.setUrl("http://g.diaryhost.example:80/m/photo/diary/user/view");
			task.setReflesh(isReflesh);
			task.setModel(model);
			task.setHandler(handler);
			task.execute(params);
		} else {
			PXUtil.exit(this, false);
		}
	}

	@Override
	public void startReflesh() {
		reflesh.setVisibility(View.VISIBLE);
		if (settings != null)
			settings.setVisibility(View.GONE);
	}

	@Override
	public void stopReflesh() {
		reflesh.setVisibility(View.GONE);
		if (settings != null)
			settings.setVisibility(View.VISIBLE);
	}

	/**
	 * The dialog is built on the outermost parent activity, which covers this screen being hosted
	 * inside another activity. Confirming sends a cancel-follow request, kind 1.
	 */
	private void askToUnCite() {
		Activity activity = this;
		while (activity.getParent() != null) {
			activity = activity.getParent();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(String.format(cancelCiteLabel, model.getUser()
				.getName()));
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitCite(1);
					}
				});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}

	/**
	 * Confirming sends an add-to-blacklist request, kind 0; the message is HTML so the name shows
	 * in red.
	 */
	private void askToBlack() {
		Activity activity = this;
		while (activity.getParent() != null) {
			activity = activity.getParent();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(Html.fromHtml(String.format(cancelBlackLabel, model
				.getUser().getName())));
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitBlack(0);
					}
				});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}

	/**
	 * Confirming sends a remove-from-blacklist request, kind 1.
	 */
	private void askToUnBlack() {
		Activity activity = this;
		while (activity.getParent() != null) {
			activity = activity.getParent();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(Html.fromHtml(String.format(unBindBlackLabel, model
				.getUser().getName())));
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitBlack(1);
					}
				});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}

	/**
	 * Kind 0 adds to the blacklist and kind 1 removes, matching how the handler's case 1 reads the
	 * kind back.
	 */
	private void submitBlack(int kind) {
		AddBlackTask task = new AddBlackTask();
		task.setKind(kind);
		task.setHandler(handler);
		HttpParams params = new HttpParams();
		params.addParam("myId", getUser_2().getUserId());
		params.addParam("targetId", getUser_2().getUserId());
		task.setParams(params);
		task.start();
	}

	/**
	 * Kind 0 posts to the add-follow endpoint, and any other kind to the cancel endpoint.
	 */
	private void submitCite(int kind) {
		SubmitCiteTask task = new SubmitCiteTask();
		task.setKind(kind);
		HttpParams params = new HttpParams();
		params.addParam("myId", getUser_2().getUserId());
		params.addParam("targetId", getUser_2().getUserId());
		task.setParams(params);
		if (kind == 0) {
			task.setUrl("http://g.diaryhost.example:80/m/user/cite/add/do");
		} else {
			task.setUrl("http://g.diaryhost.example:80/m/user/cite/cancel/do");
		}
		task.setHandler(handler);
		task.start();
	}

	/**
	 * Created with the no-argument constructor on the main thread, so the view updates below run
	 * on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				stopReflesh();
				setModel();
				break;
			// Follow result. On success, following becomes true for kind 0 and false for kind 1.
			// On failure only a failed add is reset to not following; a failed cancel leaves the
			// state unchanged.
			case 0:
				Bundle data = msg.getData();
				boolean suc = data.getBoolean("suc");
				String message = data.getString("message");
				int kind = data.getInt("kind");
				if (suc) {
					model.getUser().setCite(kind == 0 ? true : false);
					setCiteBtnBar();
				} else {
					if (kind == 0) {
						model.getUser().setCite(false);
						setCiteBtnBar();
					}
				}
				if (message != null) {
					SystemWarn.toastWarn(getApplicationContext(), message);
				}
				break;
			// Blacklist result. On failure the flag returns to its state before the request: a
			// failed add (kind 0) sets false and a failed remove (kind 1) sets true. Either way,
			// page 0 is reloaded afterwards.
			case 1:
				data = msg.getData();
				suc = data.getBoolean("suc");
				kind = data.getInt("kind");
				if (suc) {
					model.getUser().setBlack(kind == 0 ? true : false);
					setBlackBtn();
				} else {
					model.getUser().setBlack(kind == 1);
					setBlackBtn();
				}
				download(0, true);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Renders the latest download. The footer's loading state is stopped first so a paging tap
	 * never leaves it spinning.
	 */
	private void setModel() {
		footView.stopLoading();
		if (model.isSuccess()) {
			if (model.getUser().isFans())//此人是粉丝时显示私信入口
				addPriMsgEnter();
			setTitle(model.getUser().getName());
			setUserHeadValue(model.getUser());
			if (model.getDiaries().size() > 0) {
				list.setVisibility(View.VISIBLE);
				no_diary.setVisibility(View.GONE);
				net_error.setVisibility(View.GONE);
				list.removeHeaderView(no_diary);
				adapter.setDiaries(model.getDiaries());
				// For example, 7 of 20 records loaded shows the footer for more, while 20 of 20
				// hides it.
				if (model.getDiaries().size() < model
						.getTotalRecords()) {
					footView.setVisibility(View.VISIBLE);
				} else {
					footView.setVisibility(View.GONE);
				}
			} else {
				showError(0);
			}
		} else {
			// A login failure asks the user to sign in again; code 640 shows the server's message
			// and closes the screen; any other failure shows a network error with the error view.
			if (model.isFailueLogin()) {
				PXUtil.askReLogin(model.getMessage(), this);
			} else {
				if (model.getCode() == 640) {
					SystemWarn.toastWarn(this, model.getMessage());
					finish();
				} else {
					SystemWarn.toastWarn(getApplicationContext(),
							R.string.network_error);
					showError(1);
				}
			}
		}
	}

	/**
	 * Kind 0 means no diaries and kind 1 means a connection failure; the own-profile branch shows
	 * the empty image for both. Both branches clear the adapter.
	 */
	private void showError(int kind) {
		if (isSelf()) {
			no_diary.setVisibility(View.VISIBLE);
			net_error.setVisibility(View.GONE);
			adapter.setDiaries(null);
		} else {
			if (kind == 0) {
				net_error.setText(R.string.user_no_diary);
			} else if (kind == 1) {
				net_error.setText(R.string.connect_failue);
			}
			net_error.setVisibility(View.VISIBLE);
			no_diary.setVisibility(View.GONE);
			adapter.setDiaries(null);
		}
	}

	/**
	 * Dispatches by view identity. The photo, fans, liked and follows entries open only when the
	 * matching count is above zero.
	 */
	@Override
	public void onClick(View v) {
		if (v == settings) {
			Intent intent = new Intent(this, UserSettings.class);
			startActivityForResult(intent, 2);
		} else if (v == my_photo) {
			if (model != null && model.getUser() != null
					&& model.getUser().getUserId() != null
					&& model.getUser().getPhoto() > 0) {
				Intent intent = new Intent(this, PXUserBigPhotoList.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if (v == fans_btn) {
			if (model != null && model.getUser() != null
					&& model.getUser().getFans() > 0) {
				Intent intent = new Intent(this, UserFans.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if (v == love_btn) {
			if (model != null && model.getUser() != null
					&& model.getUser().getSupport() > 0) {
				Intent intent = new Intent(this, UserPhotosList.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if (v == cites_btn) {
			if (model != null && model.getUser() != null
					&& model.getUser().getFollow() > 0) {
				Intent intent = new Intent(this, UserCites.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if (v == citeBtn) {
			// The CheckBox toggles before onClick runs. If the user is followed it was unchecked
			// and is now checked, so the confirm dialog opens and the box is reset until the reply
			// arrives. If not followed, the add request goes out at once and the label changes
			// ahead of the reply.
			if (citeBtn.isChecked()) {
				askToUnCite();
				citeBtn.setChecked(false);
			} else {
				submitCite(0);
				citeBtn.setText(R.string.cancelCite);
			}
		} else if (v == blackBtn) {
			// Not blacklisted means it was checked and is now unchecked, so the add dialog opens.
			// Blacklisted means the reverse, so the remove dialog opens. Both then restore the
			// prior checked state until the handler updates it.
			if (!blackBtn.isChecked()) {
				askToBlack();
				blackBtn.setChecked(true);
			} else {
				askToUnBlack();
				blackBtn.setChecked(false);
			}
		}
		else if (footView.isContainView(v)) {
			// Footer tap appends the next page; isReflesh is false, so the title bar loading view
			// stays hidden.
			footView.startLoading();
			download(model.nextPage(), false);
		} else if (v == userImage || v == describe) {
			// Request code 1 makes a RESULT_OK return reload the page with a new image loader.
			Intent intent = new Intent(this, UserInformation.class);
			intent.putExtra("userId", getUser_2().getUserId());
			startActivityForResult(intent, 1);
		} else if (v == editPriMsg) {
			// editPriMsg exists only after a successful load where the user is a fan, so
			// model.getUser() is set here.
			Intent intent = new Intent(this, PublishPriMsg.class);
			intent.putExtra("user", model.getUser().toSUser());
			startActivityForResult(intent, 1);
		} else if (v.getTag() != null
				&& v.getTag(R.id.userTag) instanceof Intent) {
			// Fan heads carry a prebuilt Intent under R.id.userTag, set in setHeadRelationBar.
			Intent intent = (Intent) v.getTag(R.id.userTag);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item id 114 is matched in onOptionsItemSelected to scroll back to the top.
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

	/**
	 * Clears bitmaps from the header, fan heads and adapter so their images are released with the
	 * screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		userImage.setImageBitmap(null);
		list.removeHeaderView(head);
		if (fansHeads != null) {
			for (int i = 0; i < fansHeads.getChildCount(); i++) {
				ImageView view = (ImageView) fansHeads.getChildAt(i);
				view.setImageBitmap(null);
			}
			fansHeads.removeAllViews();
		}
		adapter.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 (profile or private message) reloads with a fresh image loader; code 2 (settings)
		// exits through PXUtil.exit with true.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				imageLoader = new AsyncImageFromHttpLoader();
				adapter.setImageLoader(imageLoader);
				download(0, true);
			} else if (requestCode == 2) {
				PXUtil.exit(this, true);
			}
		}
	}

	@Override
	public void reflesh() {
		super.reflesh();
		download(0, true);
	}

	/**
	 * Format strings whose single %s is replaced by the user's name; the two blacklist prompts
	 * carry HTML and are passed through Html.fromHtml.
	 */
	private final String cancelCiteLabel = "您确定取消对%s的关注吗？";
	private final String cancelBlackLabel = "确定将<font color='red'>%s</font>加入黑名单吗？你和他将自动解除关注关系，并且他不能再关注你，不能再给你发评论、私信、@通知、推你的照片、转发你的照片。";
	private final String unBindBlackLabel = "确定将<font color='red'>%s</font>移出黑名单吗？";

}
