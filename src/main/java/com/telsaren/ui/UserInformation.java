/*
 * Shows a user's profile and, when the viewed id matches the logged-in user, lets that user edit
 * it and save it. onCreate builds the form, then download() fetches the details through a
 * DownloadTask, and the shared handler fills the views when message 0 arrives. Saving validates
 * the nickname and mobile number, posts the form through ModifyUserInformationTask and gets the
 * reply as message 1. Sync-account state comes through message 200 and is stored in the
 * application's syncModel. Head-image changes chain activity requests 3 or 5, then 4, in
 * onActivityResult.
 */
package com.telsaren.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.SyncEntity;
import com.telsaren.entity.SyncPageModel;
import com.telsaren.entity.userz.UserDetailInfo;
import com.telsaren.logic.ChangeUserHeadTask;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.ModifyUserInformationTask;
import com.telsaren.logic.PXDataFormat;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.http.WebImageBuilder;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.camera.MZCameraCapture;
import com.telsaren.ui.camera.crop.ImageCropHead;
import com.telsaren.view.OnSyncCheckedChangeListener;
import com.telsaren.view.PXEditorView;
import com.telsaren.view.SystemWarn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class UserInformation extends MZActivity implements View.OnClickListener ,DatePickerDialog.OnDateSetListener{
	/**
	 * Public action string for sync refreshes; nothing in this class reads or sends it.
	 */
	public static final String UPLOAD_SYNC_REFLESH = "com.telsaren.ui.UserInformation.reflesh";
	private static final String CONTEXT_MENU_TAG_MOBILE = "mobile";
	private static final String CONTEXT_MENU_TAG_EMAIL = "email";
	private static final String CONTEXT_MENU_TAG_CAPTURE = "capture";
	private EditText nick,sex,qq,msn,tblog,mobile;
	private TextView account,birthday,email,modify_head,mobileOpen,emailOpen;
	private CheckBox sync2sina,sync2qq,sync2renren,sync2kx01;
	private Map<String, SyncEntity> syncs;
	private RadioGroup sexSelector;
	private PXEditorView describe;
	private UserDetailInfo user;
	private PXSystem system;
	private ProgressDialog dialog;
	private String userId;
	private String[] openLvLabels;
	private Button submit;
	/**
	 * Open levels as sent to the server (0, 1 or 10, from getOpenLvByLabel), not indexes into
	 * openLvLabels.
	 */
	private int mobileOpenLv,emailOpenLv;
	private ImageView image;
	private Bitmap headBm;
	/**
	 * Path of the newest captured, picked or cropped head image, passed from one activity request
	 * to the next.
	 */
	private String headCameraPath;
	private TextViewLinkUtil util;
	/**
	 * Holds the birthday shown in the form, so the date picker opens on it and onDateSet edits it.
	 */
	private Calendar calendar;
	/**
	 * The same instance is reused by every refleshSync, and the handler reads its result on
	 * message 200.
	 */
	private SyncPageModel syncPageModel = new SyncPageModel();
	private DatePickerDialog pickDialog;
	/**
	 * Set just before openContextMenu so onContextItemSelected knows which menu is open: open
	 * level for mobile, open level for email, or head capture.
	 */
	private String contextMenuTag;
	// Bar holding the sync checkboxes.
	private LinearLayout syncBar;
	private SharedPreferences shared;
	private String securyLabel;
	private View accountBar;
	private View accountDivider;
	// These flags are used to decide the user's apply state of synchronize.
	private boolean isSync2sina,isSync2qq,isSync2renren,isSync2kx01;
	private PXDataFormat dataFormat;
	private OnSyncCheckedChangeListener syncListener;
	private SimpleDateFormat format;
	/**
	 * Results from the background tasks arrive here: 0 is the profile detail, 1 is the save reply,
	 * 200 is the sync state.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 0:
				stopReflesh();
				refleshUser();
				break;
			case 1:
				stopReflesh();
				// arg1 200 means success; the toast is shown first because modifySuc finishes the
				// activity.
				if(msg.arg1 == 200) {
					SystemWarn.toastWarn(getApplicationContext(), R.string.modify_suc);
					modifySuc();
				}else {
					if(msg.obj != null) {
						SystemWarn.toastWarn(getApplicationContext(), msg.obj.toString());
					}else {
						SystemWarn.toastWarn(getApplicationContext(), R.string.network_err_submit);
					}
				}
				// Runs for both success and failure, so the cached user keeps the open levels
				// picked in the menus.
				if(user != null) {
					user.setMobileNoOpenLv(mobileOpenLv);
					user.setEmailOpenLv(emailOpenLv);;
				}
				break;
			case 200:
				if(syncPageModel != null && syncPageModel.isSuccess()) {
					// The sync model may not exist yet, so it is created before the server state
					// is copied into it.
					if(system.syncModel == null) {
						system.initSyncModel();
					}
					system.syncModel.changeSyncState(syncPageModel);
					// Recomputes the bound flags and checkbox states from the updated model.
					initSyncState();
				}else {
					if(syncPageModel.isFailueLogin()) {
						PXUtil.askReLogin(syncPageModel.getMessage(), UserInformation.this);
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		// The order matters: initData sets userId and the prefs that findView's isSelf and sync
		// setup read, and init starts the download that needs both.
		setRefleshAble(false);
		addBackBtn();
		initData();
		findView();
		init();
	}

	private void initData() {
		calendar = Calendar.getInstance();
		system = (PXSystem)getApplication();
		dataFormat = new PXDataFormat();
		// Null when the launching intent has no "userId"; isSelf is then false and the page is
		// read-only.
		userId = getIntent().getStringExtra("userId");
		format = new SimpleDateFormat("yyyy-MM-dd");
		Resources res = getResources();
		openLvLabels = new String[]{res.getString(R.string.lv1),res.getString(R.string.lv2),res.getString(R.string.lv3)};
		syncListener = new OnSyncCheckedChangeListener();
		securyLabel = getResources().getString(R.string.secury_setting);
		// Prefs file named by the security label formatted with the current user's id; initSync
		// reads the same name. A logged-in user is required here.
		shared = getSharedPreferences(String.format(securyLabel, PXSystem.user.getUserId()), MODE_PRIVATE);
	}

	private void findView() {
		util = new TextViewLinkUtil(this);
		initEdit();
	}

	private void init() {
		// Empty model that the DownloadTask fills; the handler then reads it in refleshUser.
		user = new UserDetailInfo();
		download();
	}

	private void initEdit() {
		accountBar = findViewById(R.id.account_bar);
		accountDivider = findViewById(R.id.account_divider);
		account = (TextView) findViewById(R.id.account);
		nick = (EditText)findViewById(R.id.nick);
		sex = (EditText)findViewById(R.id.sex);
		birthday = (TextView)findViewById(R.id.birthday);
		mobile = (EditText)findViewById(R.id.mobile);
		email = (TextView)findViewById(R.id.email);
		qq = (EditText)findViewById(R.id.qq);
		msn = (EditText)findViewById(R.id.msn);
		tblog = (EditText)findViewById(R.id.tblog);
		describe = (PXEditorView)findViewById(R.id.describe);
		ViewStub smileGrid = (ViewStub)findViewById(R.id.smileContaier_total);
		describe.setSmileStub(smileGrid);
		describe.setNeedSync(false);
		// Runs before the other views are found; it only acts for the owner and may start an async
		// sync-state fetch.
		initSyncState();
		modify_head = (TextView)findViewById(R.id.modify_head);
		image = (ImageView)findViewById(R.id.image);
		// Both head views get a context menu before the owner check, so the head menu is
		// registered for any viewer.
		registerForContextMenu(image);
		registerForContextMenu(modify_head);
		sexSelector = (RadioGroup)findViewById(R.id.sex_selector);
		mobileOpen = (TextView)findViewById(R.id.mobile_open);
		emailOpen = (TextView)findViewById(R.id.email_open);
		// Another user's profile: account and open-level controls are hidden, sex is shown as
		// text, and every field is made read-only.
		if(!isSelf()) {
			accountBar.setVisibility(View.GONE);
			accountDivider.setVisibility(View.GONE);
			account.setVisibility(View.GONE);
			sexSelector.setVisibility(View.GONE);
			sex.setVisibility(View.VISIBLE);
			
			mobileOpen.setVisibility(View.GONE);;
			emailOpen.setVisibility(View.GONE);;
			disableEdit(nick);
			disableEdit(sex);
			disableEdit(mobile);
			disableEdit(qq);
			disableEdit(msn);
			disableEdit(tblog);
			describe.setDisable();
			describe.setHint(null);
			modify_head.setVisibility(View.GONE);
		}else {
			// Owner view: a Save button goes in the title bar, and the open-level labels also get
			// context menus chosen by a tap in onClick.
			submit = (Button)mInflater.inflate(R.layout.title_right_btn, null);
			submit.setText(R.string.save);
			addRightView(submit);
			sex.setVisibility(View.GONE);
			sexSelector.setVisibility(View.VISIBLE);
			image.setOnClickListener(this);
			modify_head.setOnClickListener(this);
			birthday.setOnClickListener(this);
			mobileOpen.setOnClickListener(this);
			emailOpen.setOnClickListener(this);
			email.setOnClickListener(this);
			submit.setOnClickListener(this);
			registerForContextMenu(mobileOpen);
			registerForContextMenu(emailOpen);
		}		
	}
	
	private void initSync() {
		// The checkboxes and listener are set up once; after that syncBar is non-null and only the
		// flags and the sync map are pushed again.
		if(syncBar == null) {     
			syncListener.setActivity(UserInformation.this);
			syncListener.setShared(shared);
			setNeedSync(true);
		}
		syncListener.setSyncs(syncs);
		syncListener.setSync2sina(isSync2sina);
		syncListener.setSync2qq(isSync2qq);
		syncListener.setSync2renren(isSync2renren);
		syncListener.setSync2kx01(isSync2kx01);
		
		Map<String, ?> values = PXUtil.readShared(UserInformation.this, 
				String.format(securyLabel, PXSystem.user.getUserId()), MODE_PRIVATE);
		// If no stored sync prefs can be read, the checkboxes keep their current state.
		if(values == null) {
			return;
		}			
		String id = R.id.sync_sina + "";
		// A box is ticked only when its account is bound and a stored value exists, parsed from
		// its string form; for example, bound with stored "true" gives ticked, and bound with
		// nothing stored gives unticked.
		sync2sina.setChecked(isSync2sina&&values.get(id) != null ? new Boolean(values.get(id).toString()) : false);
		
		id = R.id.sync_qq + "";
		sync2qq.setChecked(isSync2qq&&values.get(id) != null ? new Boolean(values.get(id).toString()) : false);
		
		id = R.id.sync_renren + "";
		sync2renren.setChecked(isSync2renren&&values.get(id) != null ? new Boolean(values.get(id).toString()) : false);
		
		id = R.id.sync_kx01 + "";
		sync2kx01.setChecked(isSync2kx01&&values.get(id) != null ? new Boolean(values.get(id).toString()) : false);
	}

	private void initSyncState() {
		// Sync settings apply only to the logged-in user's own page.
		if(PXSystem.user == null || !PXSystem.user.getUserId().equals(userId)) {
			return;
		}		
		if(system.syncModel == null) {
			// The fetch is async, so the model is usually still null below and this returns;
			// message 200 calls back here when the data arrives.
			refleshSync();
		}
		if(system.syncModel == null) {
			return;
		}
		
		syncs = system.syncModel.getSyncs();
		// Reset first so an account that is no longer bound clears its flag.
		isSync2sina = false;
		isSync2qq = false;
		isSync2renren = false;
		isSync2kx01 = false;
		for(Map.Entry<String, SyncEntity> entry:syncs.entrySet()) {
			if(entry.getValue().isIsbind()) {
				// Keys "1" to "4" pick the four services; other keys and unbound entries are
				// ignored.
				if(entry.getKey().equals("1")) {
					isSync2sina = true;
				}else if(entry.getKey().equals("2")) {
					isSync2qq = true;
				}else if(entry.getKey().equals("3")) {
					isSync2renren = true;
				}else if(entry.getKey().equals("4")) {
					isSync2kx01 = true;
				}
			}
		}
		
		initSync();
	}
	
	private void setUserInfo() throws ParseException {
		if(user == null) {
			return;
		}
		if(user.getAccount() != null) {
			account.setText(user.getAccount());
		}
		if(user.getName() != null) {
			nick.setText(user.getName());
			setTitle(user.getName());
		}
		if(!isSelf()) {
			if(user.getGenderLabel() != null) {
				sex.setText(user.getGenderLabel());
			}
		}else {
			// Gender 1 selects male; any other value, including 0, selects female.
			if(user.getGender() != 1) {
				sexSelector.check(R.id.female);
			}else {
				sexSelector.check(R.id.male);
			}
		}
		if(user.getBirthday() != null) {
			birthday.setText(user.getBirthday());
			try {
				// Keeps the picker in step with the shown date; a badly formatted birthday is
				// logged, and the calendar stays unchanged.
				calendar.setTime(format.parse(user.getBirthday()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if(user.getMobileNo() != null) {
			mobile.setText(user.getMobileNo());
		}else if(!PXSystem.user.getUserId().equals(userId)) {
			mobile.setText(R.string.not_open);
		}
		
		if(user.getEmail() != null) {
			email.setText(user.getEmail());
		}else if(!PXSystem.user.getUserId().equals(userId)) {
			email.setText(R.string.not_open);
		}
		
		if(user.getQQ() != null) {
			qq.setText(user.getQQ());
		}
		if(user.getMsn() != null) {
			msn.setText(user.getMsn());
		}
		
		if(!isSelf()) {
			describe.setHint(R.string.he_no_describe);
		}
		if(user.getMyDescribe() != null) {
			// The description goes through the link helper bound to a hidden TextView, and the
			// editor takes the styled text it builds.
			TextView textView = new TextView(UserInformation.this);
			textView.setVisibility(View.GONE);
			util.setText(textView);
			util.addSpan(user.getMyDescribe());
			util.reflesh();
			describe.setText(util.getEditText());
		}
		if(user.getBlog() != null) {
			tblog.setText(user.getBlog());
		}
		
		mobileOpenLv = user.getMobileNoOpenLv();
		emailOpenLv = user.getEmailOpenLv();
		// Indexes come from the model, and each must be within 0 to 2 to match the three labels.
		mobileOpen.setText(openLvLabels[user.getMobileNoOpenLvIndex()]);
		emailOpen.setText(openLvLabels[user.getEmailOpenLvIndex()]);
		// The head image loads last, off the main thread, from its small-image path.
		DownloadImageTask task = new DownloadImageTask();
		task.execute(user.getSimgpath());
	}
	

	private boolean isSelf() {
		// False when no id was passed or nobody is logged in, so those cases get the read-only
		// view.
		return userId != null&&PXSystem.user != null&&PXSystem.user.getUserId().equals(userId);
	}

	private void disableEdit(EditText edit) {
		edit.setEnabled(false);
		edit.setFocusable(false);
		edit.setPressed(false);
		// Opaque grey text marks the field as read-only.
		edit.setTextColor(0xff999999);
	}

	private void download() {  
		startReflesh();
		DownloadTask<UserDetailInfo> task = new DownloadTask<UserDetailInfo>(this.handler);
		task.setModel(user);
		task.setUrl("http://app.example:80/m/user/detail");
		HttpParams params = new HttpParams();
		if(PXSystem.user != null) {
			// myId is sent only when logged in, and userId only when one was passed, so either may
			// be missing from the request.
			params.addParam("myId", getUser_2().getUserId());
		}
		if(userId != null) {
			params.addParam("userId", userId);
		}
		task.execute(params);
	}
	
	public void startReflesh() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.downloading));
		// The dialog can be cancelled, but that only closes it; the task keeps running and still
		// posts to the handler.
		dialog.setCancelable(true);
		dialog.show();
	}

	public void stopReflesh() {
		if(dialog != null) {
			// Clearing the field makes a second call do nothing.
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	public void onClick(View v) {
		if(v == birthday) {
			// Opens on the stored birthday, or on today if none was parsed.
			openDateDialog(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));		
		}else if(v == mobileOpen) {
			contextMenuTag = CONTEXT_MENU_TAG_MOBILE;
			openContextMenu(v);
		}else if(v == emailOpen) {
			contextMenuTag = CONTEXT_MENU_TAG_EMAIL;
			openContextMenu(v);
		}else if(v == submit) {
			submitChange();
		}else if(v == image || v == modify_head) {
			toTaskHead(v);
		}else if(v == email) {
			// Tapping the email field only focuses it; the address itself is not sent by
			// initUserParams.
			email.requestFocus();
		}
	}
	

	private void openDateDialog(int year, int month, int day) {
		// Years before 1900 are raised to 1900; for example 1850 opens at 1900.
		if(year < 1900) {
			year = 1900;
		}
		pickDialog = new DatePickerDialog(this, this, year, month, day);
		pickDialog.show();
	}

	private void modifySuc() {
		// Only the nickname is copied into the saved global user before the screen closes with
		// RESULT_OK.
		PXSystem.user.setName(nick.getText().toString());
		PXSystem.user.saveUser(getApplicationContext());
		setResult(RESULT_OK);
		finish();
	}

	private void refleshUser() {
		try {
			if(user != null) {
				// A failed reply asks for a new login only when the failure is a login one; other
				// failures stay silent.
				if(user.isSuccess()) {
					setUserInfo();
				}else {
					if(user.isFailueLogin()) {
						PXUtil.askReLogin(user.getMessage(), UserInformation.this);
					}
				}
			}else if(!isFinishing()) {
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	private int getOpenLvByLabel(String openLvTitle) {
		int openLv = 0;
		int index = 0;
		for(int i=0;i<openLvLabels.length;i++) {
			if(openLvLabels[i].equals(openLvTitle)) {
				index = i;
				break;
			}
		}
		// Maps label position to open level: 0 gives 0, 1 gives 1, 2 gives 10. A title that
		// matches no label keeps index 0 and gives level 0.
		if(index == 0) {
			openLv = 0;
		}else if(index == 1) {
			openLv = 1;
		}else if(index == 2) {
			openLv = 10;
		}
		return openLv;
	}

	private HttpParams initUserParams() {
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		params.addParam("name", nick.getText().toString().trim());
		params.addParam("mobileNo", mobile.getText().toString());
		params.addParam("mobileNoOpenLv", mobileOpenLv);
		// Gender is sent as 1 for male or -1 for female; with neither radio checked, no gender is
		// sent.
		int id = sexSelector.getCheckedRadioButtonId();
		if(id == R.id.male) {
			params.addParam("gender",1);
		}else if(id == R.id.female) {
			params.addParam("gender",-1);
		}	
		params.addParam("birthday", birthday.getText().toString());
		params.addParam("myDescribe", describe.getText().toString().trim());
		params.addParam("qq", qq.getText().toString().trim());
		params.addParam("msn", msn.getText().toString().trim());
		params.addParam("blog", tblog.getText().toString().trim());
		params.addParam("emailOpenLv", emailOpenLv);
		// A checkbox stays null when the sync bar was never set up, for example before sync state
		// loaded, and is then sent as false.
		params.addParam("sync2sinaTwitter", sync2sina == null?false:sync2sina.isChecked());
		params.addParam("sync2qqTwitter", sync2qq == null?false:sync2qq.isChecked());
		params.addParam("sync2renren", sync2renren == null?false:sync2renren.isChecked());
		params.addParam("sync2kaixin001", sync2kx01 == null?false:sync2kx01.isChecked());
		return params;
	}

	private void submitChange() {
		String mobileNo = mobile.getText().toString().trim();
		int nickLenght = nick.getText().toString().trim().length();
		// The trimmed nickname must be 1 to 19 characters; for example, 20 characters is rejected
		// with nick_error.
		if(nickLenght > 0&&nickLenght < 20) {
			if(!dataFormat.isIllegal(nick.getText().toString().trim())) {
				// The trimmed mobile number must pass the format check before the progress dialog
				// opens and the save is posted.
				if(dataFormat.isMobilePhone(mobileNo)) {
					startReflesh();
					ModifyUserInformationTask task = new ModifyUserInformationTask(handler);
					task.execute(initUserParams());		
				}else {
					Toast.makeText(this, R.string.mobile_format_error, Toast.LENGTH_SHORT).show();
					mobile.requestFocus();
				}
			}else {
				SystemWarn.toastWarn(UserInformation.this, R.string.nickname_illegal);
			}			
		}else {
			Toast.makeText(this, R.string.nick_error, Toast.LENGTH_SHORT).show();
			nick.requestFocus();
		}
	}

	private void toTaskHead(View v) {
		contextMenuTag = CONTEXT_MENU_TAG_CAPTURE;
		openContextMenu(v);
	}

	protected void onDestroy() {
		super.onDestroy();
		user = null;
		// The view drops the bitmap before it is recycled, so it is never asked to draw a recycled
		// one.
		image.setImageBitmap(null);
		if(headBm != null&&!headBm.isRecycled()) {
			headBm.recycle();
			headBm = null;
		}
	}
	
	/**
	 * The bitmap is passed through the headBm field, not the task's result: doInBackground returns
	 * null and onPostExecute reads the field.
	 */
	class DownloadImageTask extends AsyncTask<String, Integer, Bitmap>{
		protected Bitmap doInBackground(String... params) {
			// Tries the local cache first; on a miss the bytes come from the server path, are
			// cached, then decoded.
			headBm = PXUtil.getPictureFromCache(null, params[0]);
			if(headBm == null) {
				WebImageBuilder builder = new WebImageBuilder();
				byte[] data = builder.returnByte("http://app.example:80" + params[0]) ;
				if(data != null) {
					PXUtil.savePicture(null, params[0], data);
					try {
						headBm = BitmapFactory.decodeByteArray(data, 0, data.length);
					}catch (OutOfMemoryError e) {
						// When decoding runs out of memory, headBm stays null and the image is
						// left unchanged.
						System.gc();
					}
				}
			}
			return null;
		}
		
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(headBm != null) {
				image.setImageBitmap(headBm);
			}
		};
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Same 1900 floor as openDateDialog; the text is then written back in yyyy-MM-dd form.
		if(year < 1900) {
			year = 1900;
		}
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		birthday.setText(format.format(calendar.getTime()));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(contextMenuTag != null) {
			if(contextMenuTag.equals(CONTEXT_MENU_TAG_MOBILE)) {
				// The menu item's title is both the shown label and the key that getOpenLvByLabel
				// turns into a level.
				mobileOpen.setText(item.getTitle());
				mobileOpenLv = getOpenLvByLabel(item.getTitle().toString());
			}else if(contextMenuTag.equals(CONTEXT_MENU_TAG_EMAIL)) {
				emailOpen.setText(item.getTitle());
				emailOpenLv = getOpenLvByLabel(item.getTitle().toString());
			}else if(contextMenuTag.equals(CONTEXT_MENU_TAG_CAPTURE)) {
				if(item.getItemId() == R.id.camera) {
					Intent intent = new Intent(UserInformation.this, MZCameraCapture.class);
					intent.putExtra("comeFrom", 1);
					// Request 3 returns a captured file path that onActivityResult sends on to
					// cropping.
					startActivityForResult(intent, 3);
				}else if(item.getItemId() == R.id.albumn){
					Intent getImage = new Intent(Intent.ACTION_PICK, null);
					getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					// Request 5 returns a content Uri from the gallery, which onActivityResult
					// turns into a file path.
					startActivityForResult(getImage, 5);
				}
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// Any registered view other than the two head views gets the open-level menu.
		if (v != image&&v != modify_head) {
			inflater.inflate(R.menu.open_lv_menu, menu);
		} else {
			menu.setHeaderTitle(R.string.setHeadTitle);
			inflater.inflate(R.menu.head_capture, menu);
		}
	}

	@Override
	public void onBackEvent() {
		// Back first closes an open smiley bar; only a second back leaves, always with RESULT_OK.
		if(describe.isSmileUpper()) {
			describe.hideSmileBar();
		}else {
			setResult(RESULT_OK);
			super.onBackEvent();
		}
	}
	
	public void setNeedSync(boolean needSync) {
		if(needSync) {
			// Shows the sync bar, finds each checkbox and hooks it to the shared listener; with
			// false it does nothing.
			syncBar = (LinearLayout)findViewById(R.id.syncBar);
			syncBar.setVisibility(View.VISIBLE);
			sync2sina = (CheckBox)findViewById(R.id.sync_sina);
			sync2sina.setOnClickListener(syncListener);
			
			sync2qq = (CheckBox)findViewById(R.id.sync_qq);
			sync2qq.setOnClickListener(syncListener);
			
			sync2renren = (CheckBox)findViewById(R.id.sync_renren);
			sync2renren.setOnClickListener(syncListener);
			
			sync2kx01 = (CheckBox)findViewById(R.id.sync_kx01);
			sync2kx01.setOnClickListener(syncListener);
		}
	}
	
	private void refleshSync() {
		HttpParams params = new HttpParams();
		// Needs a logged-in user; the reply fills syncPageModel and comes to the handler as
		// message 200.
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		DownloadTask<SyncPageModel> task = new DownloadTask<SyncPageModel>(handler);
		task.setUrl("http://app.example:80/sync/state/view");
		task.setModel(syncPageModel);
		task.setWhat(200);
		task.execute(params);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed requests are ignored.
		if(resultCode == RESULT_OK) {
			if(requestCode == 1) {
				refleshSync();
			}else if(requestCode == 3) {
				// A capture (request 3) is sent to cropping as request 4.
				headCameraPath = data.getStringExtra("path");
				Intent intent = new Intent(UserInformation.this, ImageCropHead.class);
				intent.putExtra("path", headCameraPath);
				startActivityForResult(intent, 4);
			}else if(requestCode == 4) {
				headCameraPath = data.getStringExtra("path");
				// The old head bitmap is recycled before the cropped file replaces it in the view
				// and is uploaded by ChangeUserHeadTask.
				if(headBm != null&&!headBm.isRecycled()) {
					headBm.recycle();
				}
				headBm = BitmapFactory.decodeFile(headCameraPath);
				image.setImageBitmap(headBm);
				ChangeUserHeadTask task = new ChangeUserHeadTask(getApplicationContext());
				task.setName(headCameraPath);
				task.execute();
			}else if(requestCode == 5) {
				Uri originalUri = data.getData();
				// A pick with no Uri is dropped; otherwise the resolved path is sent to cropping,
				// just as after a capture.
				if(originalUri != null) {
					headCameraPath = PXUtil.getPathByUri(originalUri, UserInformation.this);
					Intent intent = new Intent(UserInformation.this, ImageCropHead.class);
					intent.putExtra("path", headCameraPath);
					startActivityForResult(intent, 4);
				}
			}else if(requestCode == 200) {
				refleshSync();
			}
		}
	}
}
