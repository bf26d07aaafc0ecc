/*
 * Shows one user's profile page: a header with avatar, description and counters, then a paged list
 * of that user's diary entries below it. The header carries a row of related-user avatars on the
 * viewer's own profile, or follow and blacklist toggles on anyone else's. A background download
 * task fills the shared DiaryModel and reports to the handler, which redraws the header and list
 * from that model. Follow and blacklist changes run through their own tasks and report to the same
 * handler, and a blacklist result always triggers a full reload. Whether the viewer owns the
 * profile, decided from the intent extras and the logged-in user, picks which header bar and
 * controls exist.
 */
package com.telsaren.ui;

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
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

/**
 * 用户日记
 *
 */
public class PXUserDiary extends MZActivity implements View.OnClickListener {
	/**
	 * Each of these three format strings takes the user's name for %s; the two blacklist strings
	 * contain HTML and are rendered through Html.fromHtml.
	 */
	private final String cancelCiteLabel = "您确定取消对%s的关注吗？";
	private final String cancelBlackLabel = "确定将<font color='red'>%s</font>加入黑名单吗？你和他将自动解除关注关系，并且他不能再关注你，不能再给你发评论、私信、@通知、推你的照片、转发你的照片。";
	private final String unBindBlackLabel = "确定将<font color='red'>%s</font>移出黑名单吗？";
	private TextViewLinkUtil util;
	private ListView list;
	/** 占位图片 */
	private ImageView no_diary;
	private TextView net_error;
	
	
	/** 用户头部 */
	private View head;
	private ViewStub contactor_bar;
	private ViewStub citor_bar;
	private View cite_bar;
	private CheckBox citeBtn;
	private CheckBox blackBtn;
	/** 没有关系人时显示的view */
	private View no_contactor;
	private ImageView userImage;
	private TextView describe;
	private View my_photo;
	private View fans_btn;
	private View love_btn;
	private View cites_btn;
	private TextView photo_count;
	private TextView fans_count;
	private TextView cite_count;
	private TextView love_count;
	private LinearLayout fansHeads;
	
	
	private UserDiaryAdapter adapter;
	private SetListViewFootView footView;
	private View reflesh;
	private ImageView settings;
	private ImageView editPriMsg;
	private DiaryModel model;
	private String userId;
	private String nickName;
	/**
	 * True when the page was opened by nickname instead of user id; requests then send "un" and
	 * use the search endpoint.
	 */
	private boolean byNick;	/** 是否通过用户名查找 */
	/**
	 * Guards the private message icon so that repeated reloads add it to the title bar at most
	 * once.
	 */
	private boolean firstLoad = true;
	/**
	 * Side length in pixels of each related-user avatar, computed in init.
	 */
	private int headWidth;
	/**
	 * Replaced with a fresh instance on every download call.
	 */
	HttpParams params;
	private AsyncImageFromHttpLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mz_user_diary);
		findView();
		init();
		addBackBtn();
	}
	
	/**
	 * Reads the intent extras and wires the views. Header and footer are attached before
	 * list.setAdapter, because older ListView versions only accept addHeaderView before an adapter
	 * is set.
	 */
	private void findView() {
		util = new TextViewLinkUtil(this);
		model = new DiaryModel();
		imageLoader = new AsyncImageFromHttpLoader();
		userId = getIntent().getStringExtra("userId");
		byNick = getIntent().getBooleanExtra("byNick", false);
		if(byNick) nickName = getIntent().getStringExtra("nickName");
		no_diary = (ImageView) findViewById(R.id.no_diary);
		list = (ListView) findViewById(R.id.list);
		setUserHead();
		footView = new SetListViewFootView(getApplicationContext(), list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		
		adapter = new UserDiaryAdapter(this);
		// The adapter is told whether the viewer owns this profile.
		adapter.setSelf(isSelf());
		adapter.setImageLoader(imageLoader);
		adapter.setUtil(util);
		list.setAdapter(adapter);
		
		net_error = (TextView) findViewById(R.id.net_error);
		net_error.setVisibility(View.GONE);
	}
	
	private boolean isSelf() {
		// Either test is enough: the nickname comparison applies only when opened by nickname, and
		// the id comparison applies when an id extra was given. Both are false when no user is
		// logged in.
		return (byNick && nickName != null && PXSystem.user != null && nickName.equals(PXSystem.user.getName())) || (userId != null && PXSystem.user != null && userId.equals(PXSystem.user.getUserId()));
	}
	
	private void init() {
		rightButton();
		// For example, a screen width of 480 gives 480*2/15-2 = 62, so each head takes about two
		// fifteenths of the width once the 2px left padding from setHeadRelationBar is added.
		headWidth = PXSystem.screenWidth * 2 / 15 - 2;
		// The first load fetches page 0 as a refresh, so the spinner shows until the handler's
		// case 2 arrives.
		download(0, true);
	}
	
	private void rightButton() {
		// The refresh indicator and the settings icon swap visibility in startReflesh and
		// stopReflesh; settings only exists on the viewer's own profile, hence their null checks.
		reflesh = mInflater.inflate(R.layout.reflesh_dialog,null);
		addRightView(reflesh);
		if(isSelf()) {
			settings = new ImageView(this);
			settings.setImageResource(R.drawable.settings);
			settings.setOnClickListener(this); 
			addRightView(settings);
		}
	}
	
	private void addPriMsgEnter() {
			// Only reached when the model says the viewed user is a fan; firstLoad is cleared here
			// so later reloads skip this block.
			if(firstLoad) {
				editPriMsg = new ImageView(this);
				editPriMsg.setBackgroundResource(R.drawable.edit_pri_msg);
				editPriMsg.setOnClickListener(this);
				ButtonEffectsUtil.setButtonFocusChanged(editPriMsg);
				addRightView(editPriMsg);
				firstLoad = false;
			}
	}
	
	@Override
	public void startReflesh() {
		reflesh.setVisibility(View.VISIBLE);
		if(settings != null) settings.setVisibility(View.GONE);
	}
	
	@Override
	public void stopReflesh() {
		reflesh.setVisibility(View.GONE);
		if(settings != null) settings.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置用户头部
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
		
		// A ViewStub can be inflated only once, so just one bar is ever created. fansHeads stays
		// null on others' profiles, and citeBtn and blackBtn stay null on the viewer's own.
		if(isSelf()) {
			fansHeads = (LinearLayout) contactor_bar.inflate().findViewById(R.id.fans_heads);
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
	 * 设置用户头部内容
	 */
	private void setUserHeadValue(UserDiaryInfo user) {
		// The owner branch fills the relation bar; the other branch sets the empty-description
		// hint and syncs the follow and blacklist toggles from the model.
		if(isSelf()) {
			if(fansHeads != null) setHeadRelationBar();
		} else {
			describe.setHint(R.string.he_no_describe);
			setCiteBtnBar();
		}
		try{
			userImage.setTag(user.getSimgpath());
			adapter.downloadImage(userImage, user.getSimgpath());
			// The description is replaced only when the response has one; otherwise the layout's
			// text or the hint set above stays visible.
			if(user.getMyDescribe() != null) {
				util.setText(describe);
				util.addSpan(user.getMyDescribe());
				util.reflesh();
			}
			photo_count.setText(String.valueOf(user.getPhoto()));
			fans_count.setText(String.valueOf(user.getFans()));
			cite_count.setText(String.valueOf(user.getFollow()));
			love_count.setText(String.valueOf(user.getSupport()));
		}catch (NullPointerException e) {}
		
	}
	private void setCiteBtnBar() {
		if(cite_bar != null) cite_bar.setVisibility(View.VISIBLE);
		if(no_contactor != null) no_contactor.setVisibility(View.GONE);
		citeBtn.setVisibility(View.VISIBLE);
		// Checked is the inverse of following: checked means not yet following. onClick depends on
		// this convention.
		citeBtn.setChecked(!model.getUser().isCite());
		if(model.getUser().isCite()) citeBtn.setText(R.string.cancelCite);
		else citeBtn.setText(R.string.addCite);
		// When the viewed user follows the viewer, the icon shows the double mark if the follow is
		// mutual and the single mark otherwise.
		if(model.getUser().isFans()) {
			Drawable leftD;
			if(model.getUser().isCite()) {
				leftD = getResources().getDrawable(R.drawable.cite_double);
			}
			else leftD = getResources().getDrawable(R.drawable.cite_single);
			citeBtn.setCompoundDrawablesWithIntrinsicBounds(leftD,null,null,null);
			if(leftD != null) citeBtn.setCompoundDrawablePadding(5);
		}
		setBlackBtn();
	}
	
	private void setBlackBtn() {
		// Same inverted convention as the follow toggle: checked means not blacklisted.
		blackBtn.setChecked(!model.getUser().isBlack());
		if(!model.getUser().isBlack()) blackBtn.setText(R.string.addBlack);
		else blackBtn.setText(R.string.cancelBlack);
		// The blacklist toggle is hidden for one fixed user id.
		if(model.getUser().getUserId().equals("4d6941128e0fd32a568e37fc")) blackBtn.setVisibility(View.GONE);
		
	}
	
	private void setHeadRelationBar() {
			fansHeads.setVisibility(View.VISIBLE);
			// The row is cleared first so that a reload does not duplicate the heads.
			fansHeads.removeAllViews();
			if(model.getRelationshipUsers().size() > 0) {
				no_contactor.setVisibility(View.GONE);
				for(int i = 0; i < model.getRelationshipUsers().size(); i++) {
					S_User sUser = model.getRelationshipUsers().get(i);
					ImageView image = new ImageView(getApplicationContext());
					image.setImageResource(R.drawable.head);
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					image.setPadding(2, 0, 0, 0);
					fansHeads.addView(image, 
							ViewParams.getParams(headWidth, headWidth));
					image.setTag(sUser.getSimgpath());
					adapter.downloadImage(image, sUser.getSimgpath());
					// Each head carries an Intent that opens this same activity for that user,
					// stored under R.id.userTag; the last branch of onClick launches it.
					Intent intent = new Intent(getApplicationContext(), PXUserDiary.class);
					intent.putExtra("userId", sUser.getId());
					image.setTag(R.id.userTag,intent);
					image.setOnClickListener(this);
				}
			} else {
				no_contactor.setVisibility(View.VISIBLE);
			}
	}
	
	/**
	 * 下载用户发表的日记
	 */
	private void download(int page, boolean isReflesh) {
		// Without a logged-in user nothing is requested and the spinner is not started.
		if(PXSystem.user == null || PXSystem.user.getUserId() == null) return;
		if(isReflesh) startReflesh();
		params = new HttpParams();
		if(!byNick) params.addParam("userId", userId);
		else params.addParam("un", nickName);
		params.addParam("myId", getUser_2().getUserId());
		// Seven entries per page. The page number comes from the caller: 0 for refreshes and
		// model.nextPage() for the footer.
		params.addParam("pv.maxResults", 7);
		params.setParam("pv.currentPage", page);
		// The time parameter is sent only when the model already holds one.
		if(model.getTime() != null) params.setParam("time", model.getTime());
		DownloadUserDiary task = new DownloadUserDiary();
		if(byNick) task.setUrl("http://api.example:80/m/photo/diary/user/name/search");
		else task.setUrl("http://api.example:80/m/photo/diary/user/view");
		// The task fills the shared model, and the handler's case 2 then reads it in setModel.
		task.setReflesh(isReflesh);
		task.setModel(model);
		task.setHandler(handler);
		task.execute(params);
	}
	
	/**
	 * Unfollowing needs confirmation; OK sends submitCite(1), and Cancel leaves everything
	 * unchanged.
	 */
	private void askToUnCite() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PXUserDiary.this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(String.format(cancelCiteLabel, model.getUser().getName()));
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitCite(1);
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
	
	private void askToBlack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PXUserDiary.this);
		builder.setTitle(R.string.system_dialog_title);
		// The name is inserted into the HTML string and shown in red by Html.fromHtml.
		builder.setMessage(Html.fromHtml(String.format(cancelBlackLabel, model.getUser().getName())));
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitBlack(0);
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
	
	private void askToUnBlack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PXUserDiary.this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(Html.fromHtml(String.format(unBindBlackLabel, model.getUser().getName())));
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitBlack(1);
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
	/**
	 * kind == 0时，添加; 1为取消
	 * @param kind
	 */
	private void submitBlack(final int kind) {
		AddBlackTask task = new AddBlackTask();
		task.setKind(kind);
		task.setHandler(handler);
		HttpParams params = new HttpParams();
		params.addParam("myId", getUser_2().getUserId());
		params.addParam("targetId", userId);
		task.setParams(params);
		task.start();
	}
	
	/**
	 * 提交关注取消关注
	 * @param kind，0为关注，1为取消
	 */
	private void submitCite(int kind) {
		SubmitCiteTask task = new SubmitCiteTask();
		task.setKind(kind);
		HttpParams params = new HttpParams();
		params.addParam("myId", getUser_2().getUserId());
		params.addParam("targetId", userId);
		task.setParams(params);
		if(kind == 0) task.setUrl("http://api.example:80/m/user/cite/add/do");
		else task.setUrl("http://api.example:80/m/user/cite/cancel/do");
		task.setHandler(handler);
		task.start();
	}
	
	/**
	 * Called from the handler's case 2 after the spinner stops. On success it updates the title
	 * and header, stores the server's user id, then fills the list or shows the empty state.
	 */
	private void setModel() {
		try{
			footView.stopLoading();
			if(model.isSuccess()) {
				if(model.getUser().isFans()) addPriMsgEnter();
				setTitle(model.getUser().getName());
				setUserHeadValue(model.getUser());
				userId = model.getUser().getUserId();
				if(model.getDiaries().size() > 0) {
					list.setVisibility(View.VISIBLE);
					no_diary.setVisibility(View.GONE);
					net_error.setVisibility(View.GONE);
					list.removeHeaderView(no_diary);
					adapter.setDiaries(model.getDiaries());
					// The "load more" footer stays visible while fewer entries are loaded than the
					// total: 7 of 20 shows it, 20 of 20 hides it.
					if(model.getDiaries().size() < model.getTotalRecords()) footView.setVisibility(View.VISIBLE);
					else footView.setVisibility(View.GONE);
				} else {
					// A successful response with no diaries is shown as the "no diary" state.
					showError(0);
				}
			} else if(model.isFailueLogin()) {
				PXUtil.askReLogin(model.getMessage(), this);
			} else if(model.getCode() == 640) {
				SystemWarn.toastWarn(PXUserDiary.this, model.getMessage());
				finish();
			} else {
				// Any other failure shows the network error text.
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
				showError(1);
			}
		} catch (NullPointerException e) {}
	}

	/**
	 * 
	 * @param kind 0-没日记，1-网络错误
	 */
	private void showError(int kind) {
		// On the viewer's own profile the placeholder image is shown whatever kind is; on others'
		// profiles a text message matching kind is shown instead.
		if(isSelf()) {
			no_diary.setVisibility(View.VISIBLE);
			net_error.setVisibility(View.GONE);
			adapter.setDiaries(null);
		} else {
			if(kind == 0) {
				net_error.setText(R.string.user_no_diary);
			} else if(kind == 1){
				net_error.setText(R.string.connect_failue);
			}
			net_error.setVisibility(View.VISIBLE);
			no_diary.setVisibility(View.GONE);
			adapter.setDiaries(null);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == settings) {
			Intent intent = new Intent(this, UserSettings.class);
			startActivity(intent);
		} else if(v == my_photo) {
			if(model != null && model.getUser() != null && model.getUser().getPhoto() > 0) {
				Intent intent = new Intent(this, PXUserBigPhotoList.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if(v == fans_btn) {
			if(model != null && model.getUser() != null && model.getUser().getFans() > 0) {
				Intent intent = new Intent(this, UserFans.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if(v == love_btn) {
			if(model != null && model.getUser() != null && model.getUser().getSupport() > 0) {
				Intent intent = new Intent(this, UserPhotosList.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if(v == cites_btn) {
			if(model != null && model.getUser() != null && model.getUser().getFollow() > 0) {
				Intent intent = new Intent(this, UserCites.class);
				intent.putExtra("userId", model.getUser().getUserId());
				startActivity(intent);
			}
		} else if(v == citeBtn) {
			// A CheckBox toggles itself before onClick runs. When following (unchecked), the click
			// checks it, so the confirm dialog opens and the box is reset to unchecked until the
			// server answers. When not following (checked), the click unchecks it, and the follow
			// request is sent at once with the label switched ahead of the result; the handler
			// reverts it on failure.
			if(citeBtn.isChecked()) {
				askToUnCite();
				citeBtn.setChecked(false);
			} else {
				submitCite(0);
				citeBtn.setText(R.string.cancelCite);
			}
		} else if(v == blackBtn) {
			// Either way the box is flipped straight back; the confirmation dialog decides, and
			// the handler sets the final state from the result.
			if(!blackBtn.isChecked()) {
				askToBlack();
				blackBtn.setChecked(true);
			} else {
				askToUnBlack();
				blackBtn.setChecked(false);
			}
		} else if(footView.isContainView(v)) {
			footView.startLoading();
			download(model.nextPage(), false);
		} else if(v == userImage || v == describe) {
			// Request code 1; returning with RESULT_OK reloads the page through onActivityResult.
			Intent intent = new Intent(this, UserInformation.class);
			intent.putExtra("userId", userId);
			startActivityForResult(intent, 1);
		} else if(v == editPriMsg) {
			Intent intent = new Intent(this, PublishPriMsg.class);
			intent.putExtra("user", model.getUser().toSUser());
			startActivityForResult(intent, 1);
		} else {
			// Remaining clicks come from the related-user heads, whose tag holds the Intent to
			// open.
			if(v.getTag(R.id.userTag) != null) {
				Intent intent = (Intent) v.getTag(R.id.userTag);
				startActivity(intent);
			}
		}
	}
	
	
	/*=======Menu=========*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item id 114 ("back to top") is matched in onOptionsItemSelected, which scrolls the list
		// to position 0.
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case 114:
			list.setSelection(0);
			break;
		}
		return suc;
	}
	
	@Override
	protected void onDestroy() {
		// Drops the bitmaps, header, heads and adapter data so that they are not held after the
		// activity ends.
		userImage.setImageBitmap(null);
		list.removeHeaderView(head);
		if(fansHeads != null) fansHeads.removeAllViews();
		adapter.clear();
		adapter = null;
		util = null;
		if(model != null) model.reset();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code returning RESULT_OK reloads from page 0.
		if(resultCode == RESULT_OK) download(0, true);
	}
	
	@Override
	public void reflesh() {
		super.reflesh();
		download(0, true);
	}
	
	@Override
	protected void onBackEvent() {
		// Returns the user id and the current follow state to the caller so that it can update its
		// own view.
		if(model != null && model.getUser() != null) {
			Intent intent = new Intent();
			intent.putExtra("userId", userId);
			intent.putExtra("cite", model != null ? model.getUser().isCite(): false);
			setResult(RESULT_OK, intent);
		}
		super.onBackEvent();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Case 0 is the follow result, case 1 the blacklist result, and case 2 the diary
			// download finishing; the first two read suc and kind from the message data.
			switch (msg.what) {
			case 0:
				{
					Bundle data = msg.getData();
					boolean suc = data.getBoolean("suc");
					String message = data.getString("message");
					int kind = data.getInt("kind");
					if (suc) {
						// On success, following is set true for kind 0 (follow) and false for kind
						// 1 (unfollow), then the toggle is redrawn.
						model.getUser().setCite(kind == 0 ? true : false);
						setCiteBtnBar();
					} else {// 只有关注不成功才回退，取消用户关注后不允许回退
						if (kind == 0) {
							model.getUser().setCite(false);
							setCiteBtnBar();
						}
					}
					if (message != null) {
						SystemWarn.toastWarn(getApplicationContext(), message);
					}
				}
				break;
			case 1:
				{
					Bundle data = msg.getData();
					boolean suc = data.getBoolean("suc");
					int kind = data.getInt("kind");
					if (suc) {
						// On failure the earlier state is restored: a failed add (kind 0) leaves
						// the user off the blacklist, and a failed removal (kind 1) keeps them on
						// it.
						model.getUser().setBlack(kind == 0 ? true : false);
						setBlackBtn();
					} else {
						model.getUser().setBlack(kind == 1);
						setBlackBtn();
					}
					// The page reloads whatever the result, which refreshes the relation state and
					// the list.
					download(0, true);
				}
				break;
				case 2:
					// Download finished: stop the spinner first, then rebuild the page from the
					// filled model.
					stopReflesh();
					setModel();
					break;
			}
		}
	};
}
