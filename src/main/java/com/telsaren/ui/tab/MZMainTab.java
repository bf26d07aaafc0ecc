package com.telsaren.ui.tab;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.UploadTask;
import com.telsaren.entity.userz.UserInitInfo;
import com.telsaren.logic.DownloadNewVersionTask;
import com.telsaren.logic.service.EventCountService;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.albumn.AlbumnDirList;
import com.telsaren.ui.gif.CameraGifCapture;
import com.telsaren.view.SystemWarn;

public class MZMainTab extends TabActivity implements View.OnClickListener,TabHost.OnTabChangeListener{
	
	public static final String EVENT_COUNT = "eventCountState";
	public static final String SYSTEM_VERSION_INFO = "versionUpdate";
	public static String tag;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SYSTEM_VERSION_INFO)) {
				createUpdateDialog(system.userInitInfo);
			}else if(intent.getAction().equals(EVENT_COUNT)){
				setEventCountState();
			}
		}
	};

	LayoutInflater mInflater;
	TextView eventCount;
	ImageView cameraBtn;
	
	private LinearLayout publishSelectBar;
	private TextView albumn, capture,gif;
	private View overlay;
	
	PXSystem system;
	private Vibrator vibrator;
	TabHost tabHost;
	TabWidget mWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mz_main_tab);
		try {
			boolean goCamera = getIntent().getBooleanExtra("goCamera", false); 
			if (goCamera == true) {
				Intent intent = new Intent("com.telsaren.ui.camera.capture");
				intent.putExtra("goCamera", goCamera);
				this.startActivity(intent);
			}
			init();
			findView();
			initTab();
			this.vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
			this.setEventCountState();
			this.createUpdateDialog(this.system.userInitInfo);
			//启动服务检测消息
			Intent eventServiceIntent = new Intent(this,EventCountService.class);
			this.startService(eventServiceIntent);
		} catch (Exception e) {
			//捕获异常，杀掉整个进程
			Process.killProcess(Process.myPid());
			finish();
		}
	}

	private void init() {
		this.system = (PXSystem) getApplication();
		this.system.mainTabInited = true;
		// 设置广播接受
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EVENT_COUNT);
		intentFilter.addAction(SYSTEM_VERSION_INFO);
		PXUtil.registerOwnReceiver(this, receiver, intentFilter);
	}

	private void findView() {
		this.mInflater = LayoutInflater.from(getApplicationContext());
		cameraBtn = (ImageView) findViewById(R.id.cameraBtn);
		cameraBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(cameraBtn);
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		mWidget = getTabWidget();
		overlay = findViewById(R.id.overlay);
		overlay.setOnClickListener(this);
		publishSelectBar = (LinearLayout) findViewById(R.id.publishSelectBar);
		albumn = (TextView)findViewById(R.id.albumn);
		albumn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(albumn);
		capture = (TextView)findViewById(R.id.capture);
		capture.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(capture);
		gif = (TextView)findViewById(R.id.gif);
		gif.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(gif);
	}

	private void initTab() {
		if (tag == null) {
			tag = "shiba";
		}
		TabHost.TabSpec spec = tabHost.newTabSpec("home");
		Intent i = new Intent("com.telsaren.ui.home");
		spec.setContent(i);
		this.initSpecItem(spec, R.string.homeTabItemTitle,
				R.drawable.main_tab_item_home);
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("square");
		i = new Intent("com.telsaren.ui.home.squaretag");
		spec.setContent(i);
		this.initSpecItem(spec, R.string.squareTabItemTitle,
				R.drawable.main_tab_item_square);
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("camera");
		ImageView cameraIndicator = new ImageView(this);
		cameraIndicator.setImageResource(R.drawable.tab_p);
		spec.setIndicator(cameraIndicator);
		spec.setContent(i);
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("event");
		i = new Intent("com.telsaren.ui.event");
		spec.setContent(i);
		this.initSpecItem(spec, R.string.eventTabItemTitle,
				R.drawable.main_tab_item_event);
		tabHost.addTab(spec);
		this.eventCount = (TextView) mWidget.getChildAt(3).findViewById(
				R.id.eventCount);
		spec = tabHost.newTabSpec("mine");
		i = new Intent("com.telsaren.ui.home.Mine");
		spec.setContent(i);
		this.initSpecItem(spec, R.string.mineTabItemTitle,
				R.drawable.main_tab_item_mine);
		tabHost.addTab(spec);
	}

	private void initSpecItem(TabHost.TabSpec spec, int strRes, int drawableRes) {
		View item = this.mInflater.inflate(R.layout.main_tab_item, null);
		TextView label = (TextView) item.findViewById(R.id.label);
		ImageView image = (ImageView) item.findViewById(R.id.image);
		label.setText(strRes);
		image.setImageResource(drawableRes);
		spec.setIndicator(item);
	}
	
	private void downloadNewVersion(UserInitInfo userInitInfo){
		DownloadNewVersionTask task = new DownloadNewVersionTask(this);
		task.execute(userInitInfo.getVersion().getDownloadURL());
	}

	/**
	 * 升级对话框
	 * */
	private void createNewVersionDialog(final UserInitInfo userInitInfo) {
		try {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.get_new_apk);
			build.setMessage(userInitInfo.getVersion().getContent());
			build.setPositiveButton(R.string.update_now,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadNewVersion(userInitInfo);
						}
					});
			build.setNegativeButton(R.string.not_update, null);
			build.create().show();
		} catch (Exception e) {
		}
	}

	private void createUpdateDialog(UserInitInfo userInitInfo) {
		
		/**
		 * 打开新版本更新提示框，用于更新apk，当然只对android环境而言。
		 * */
		if (this.system.updateShowed == false) {
			PackageManager manager = this.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(this.getPackageName(),
						0);
				int currentVersion = info.versionCode;
				if (userInitInfo != null
						&& userInitInfo.getVersion() != null
						&& userInitInfo.getVersion().getVersionCode() > currentVersion) {
					createNewVersionDialog(userInitInfo);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (userInitInfo != null) {
				this.system.updateShowed = true;
			}
		}
	}
	
	public void setEventCountState(){
		if(this.system.noReadCount > 0){
			this.eventCount.setVisibility(View.VISIBLE);
			this.eventCount.setText(String.valueOf(this.system.noReadCount));
			if(this.system.timeoutReadCount){
				this.system.timeoutReadCount = false;
				this.vibrator.vibrate(200);
			}
		}else{
			this.eventCount.setVisibility(View.GONE);
		}
	}
	
	private void closePublishBar() {
		publishSelectBar.setVisibility(View.GONE);
		overlay.setVisibility(View.GONE);
	}

	public void openPublishBar() {
		publishSelectBar.setVisibility(View.VISIBLE);
		overlay.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			//跳转到拍摄界面
			case R.id.capture:{
				if(PXUtil.isSDEnable()){
					Intent i = new Intent("com.telsaren.ui.camera.capture");
					startActivity(i);
				}else{
					SystemWarn.dialogWarn(MZMainTab.this,
							R.string.camera_sd_disable);
				}
				break;
			}
			//跳转到本地相册界面
			case R.id.albumn:{
				if(PXUtil.isSDEnable()){
					Intent i = new Intent(this,AlbumnDirList.class);
					startActivity(i);
				}else{
					SystemWarn.dialogWarn(MZMainTab.this,
							R.string.albumn_sd_disable);
				}
				break;
			}
			
			case R.id.gif : {
				//SDK低于8的不支持gif，给提示
				if(Build.VERSION.SDK_INT >= 8){
					if(PXUtil.isSDEnable()){
						Intent i = new Intent(this,CameraGifCapture.class);
						startActivity(i);
					}else{
						SystemWarn.dialogWarn(MZMainTab.this,
								R.string.albumn_sd_disable);
					}					
				}
				else{
					SystemWarn.dialogWarn(MZMainTab.this,
							R.string.sdkNotForGif);
				}
				break;
			}
			//切换发图选择一栏
			case R.id.overlay:{
				if(publishSelectBar.getVisibility() == View.VISIBLE){
					closePublishBar();
				}else{
					openPublishBar();
				}
				break;
			}
			//切换发图选择一栏
			case R.id.cameraBtn:{
				if(publishSelectBar.getVisibility() == View.VISIBLE){
					closePublishBar();
				}else{
					openPublishBar();
				}
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (publishSelectBar.getVisibility() == View.VISIBLE) {
				this.closePublishBar();
			} else {
				PXUtil.ExitAppDialog(this);
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		tabHost.clearAllTabs();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MZTopTab direct = (MZTopTab)this.getCurrentActivity();
		direct.onParentActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean upload = intent.getBooleanExtra("upload", false);
		boolean exit = intent.getBooleanExtra("exit", false);
		if(upload){
			//跳转到Home
			this.tabHost.setCurrentTabByTag("home");
			UploadTask task = (UploadTask)intent.getSerializableExtra("task");
			MZHomeTab activitiy = (MZHomeTab) this.getCurrentActivity();
			activitiy.addUpload(task);	
		}	
		if(exit == true){
			PXUtil.exit(this, false);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		try{
			super.onRestoreInstanceState(state);
		}catch(Exception e){
			//抛异常，consume掉吧
		}
	}
	
	@Override 
	protected void onUserLeaveHint() { 
		super.onUserLeaveHint(); 
		PXSystem.running = false; 
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(intent != null){
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		}
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void startActivity(Intent intent) {
		if(intent != null){
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		}
		super.startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.closePublishBar();
	}
	
	@Override
	public void onTabChanged(String arg0) {
		this.closePublishBar();
	}
}
