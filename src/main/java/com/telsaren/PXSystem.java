/*
 * Application subclass that holds process-wide state shared by every screen, mostly as public
 * static or instance fields that other classes read and write directly. onCreate builds the
 * LocationMethod and installs a default uncaught exception handler. It also starts
 * UploadExceptionService and caches density, clipboard, the photo-save preference, the active
 * network and package info. Main fills in the screen size and calls createUUID and initSyncModel
 * at startup. authoLogin rebuilds the static user from shared preferences. The int arrays are
 * resource id tables for photo filters, overlays, frames and pendants, and the code using them
 * indexes into them.
 */
package com.telsaren;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.ClipboardManager;

import com.telsaren.entity.PXLocation;
import com.telsaren.entity.SyncPageModel;
import com.telsaren.entity.photoEdit.PhotoUploadTask;
import com.telsaren.entity.userz.User;
import com.telsaren.entity.userz.UserInitInfo;
import com.telsaren.logic.location.LocationMethod;
import com.telsaren.logic.location.MKLocationReceiver;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.xiange.PendantValuesEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class PXSystem extends Application {

	/**
	 * UTF-8
	 */
	public static final String UTF8 = "utf-8";
	/**
	 * 用户通讯录名称的标识,名称如contact_XXXXX
	 */
	public final static String ContactName = "contact_";
	/**
	 * 屏幕宽度
	 */
	public static int screenWidth;
	/**
	 * 屏幕高度
	 */
	public static int screenHeight;
	/**
	 * 屏幕面积
	 */
	public static int screenRect;
	/**
	 * 是否停止多线程.系统变量.多线程状态.
	 */
	public static boolean running = true;
	/**
	 * 是否是第一次读取用户的亲友圈-包括(普通用户与商家)
	 */
	public static boolean firstRead = false;
	/**
	 * 是否是第一次读取用户所有相册
	 */
	public static boolean photosListFirstRead = false;
	/**
	 * Started in testCaught; handler posts work to this background looper rather than the main
	 * thread.
	 */
	HandlerThread localHandlerThread;
	Handler handler;
	/**
	 * 配置文件SharePreferences名称
	 */
	public static final String SYSTEMCONFIG = "app_config";
	/**
	 * Filled by Main with the pid of the running process.
	 */
	public long processId;
	/**
	 * 是否已经显示了活动提醒
	 */
	public boolean followShowed;
	/**
	 * 是否显示过了软件更新提醒
	 */
	public boolean updateShowed;
	/**
	 * 是否从工具箱界面进入
	 */
	public static boolean fromTool = false;

	public static ClipboardManager clip;

	public static NetworkInfo networkInfo;

	public static String APP_UUID;

	public static PackageInfo packageInfo;
	/**
	 * 用户
	 */
	public static User user;
	public int hasSpliterRead = 0;

	public boolean unreadMessage = true;

	public boolean unreadEvent = true;
	/**
	 * 主页面相关
	 */
	public boolean mainTabInited;
	/**
	 * 通知中心最新事件的未读事件数量
	 */
	public int unreadEventCount;
	/**
	 * 通知中心最新消息的未读消息数量
	 */
	public int unreadMessageCount;
	/**
	 * 推送透传的未读消息数量
	 */
	public int noReadCount;
	/**
	 * 发生了超时错误，当进入消息页的时候会提示未读消息
	 */
	public boolean timeoutReadCount = false;
	/**
	 * 纬度
	 */
	public double latitude = 361;
	/**
	 * 经度
	 */
	public double longitude = 361;
	/**
	 * 象格图
	 */
	public Bitmap xiangeBm;
	/**
	 * Set in onCreate and true unless the stored savePhotoLv preference is exactly the string
	 * "false"; a missing value keeps it true.
	 */
	public boolean saveAble = true;
	/**
	 * 保存的基础参数
	 */
	public UserInitInfo userInitInfo;
	
	/**
	 * 相机尺寸，正方形貌似得150
	 */
	public static final int CAMERA_NORMAL = 640;
	public static final int CAMERA_HEAD = 150;
	public static final int CAMERA_NORMAL_HEIGHT = 853;
	public static boolean EXIT =false;
	/**
	 * 叠加效果图片
	 */
	public static int[] overlays = new int[] {
			R.drawable.effect_overlay0, R.drawable.effect_overlay1,
			R.drawable.effect_overlay2, R.drawable.effect_overlay3,
			R.drawable.effect_overlay4, R.drawable.effect_overlay5,
			R.drawable.effect_overlay6, R.drawable.effect_overlay7,
			R.drawable.effect_overlay8, R.drawable.effect_overlay9,
			R.drawable.effect_overlay10, R.drawable.effect_overlay11
	};
	/**
	 * 叠加效果的混合模式
	 */
	public static PorterDuff.Mode[] modes = new PorterDuff.Mode[] {
			PorterDuff.Mode.DARKEN, PorterDuff.Mode.LIGHTEN,
			PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SCREEN
	};
	/**
	 * 象格挂件集合
	 */
	public ArrayList<PendantValuesEntity> pendants = new ArrayList<PendantValuesEntity>();
	public int camera_forward;
	/**
	 * 同步状态已经内容			
	 */
	public SyncPageModel syncModel;
	public static String channelId;
	/**
	 * Starts as an empty array rather than null, so length checks work before anything assigns it.
	 */
	public int[] spliterPicRes = new int[0];
	/**
	 * logo集合
	 */
	public int[] spliterLogo = new int[] {
			R.drawable.filter_ico00, R.drawable.filter_ico01,
			R.drawable.filter_ico02, R.drawable.filter_ico03,
			R.drawable.filter_ico04, R.drawable.filter_ico05,
			R.drawable.filter_ico06, R.drawable.filter_ico07,
			R.drawable.filter_ico08, R.drawable.filter_ico09,
			R.drawable.filter_ico10, R.drawable.filter_ico11,
			R.drawable.filter_ico12, R.drawable.filter_ico13,
			R.drawable.filter_ico14, R.drawable.filter_ico21,
			R.drawable.effect_overlay_icon1, R.drawable.effect_overlay_icon2,
			R.drawable.effect_overlay_icon3, R.drawable.effect_overlay_icon4,
			R.drawable.effect_overlay_icon5, R.drawable.effect_overlay_icon6,R.drawable.effect_overlay_icon7, R.drawable.effect_overlay_icon8,R.drawable.effect_overlay_icon9, R.drawable.effect_overlay_icon10,R.drawable.effect_overlay_icon11,R.drawable.effect_overlay_icon12
	};

	/**
	 * 边框logo
	 */
	public int[] borderLogos = new int[] {R.drawable.frame_none_icon,R.drawable.frame0_icon, R.drawable.frame1_icon, R.drawable.frame4_icon,
			R.drawable.frame2_icon, R.drawable.frame3_icon,R.drawable.frame5_icon,R.drawable.frame6_icon,R.drawable.frame7_icon, R.drawable.frame8_icon,R.drawable.frame9_icon,R.drawable.frame10_icon
			,R.drawable.frame11_icon, R.drawable.frame12_icon};
	/**
	 * 象格边框中间的画片A
	 */
	public int[] border1s = new int[] {0,R.drawable.frame000_a, R.drawable.frame001_a, R.drawable.frame004_a,
			R.drawable.frame002_a, R.drawable.frame003_a,R.drawable.frame005_a,R.drawable.frame006_a,R.drawable.frame007_a, R.drawable.frame008_a,R.drawable.frame009_a,R.drawable.frame010_a
			,R.drawable.frame011_a, R.drawable.frame012_a
	};
	/**
	 * 象格平台B
	 */
	public int[]border2s = new int[]{0,R.drawable.frame000_b, R.drawable.frame001_b, R.drawable.frame004_b,
			R.drawable.frame002_b, R.drawable.frame003_b,R.drawable.frame005_b,R.drawable.frame006_b,R.drawable.frame007_b, R.drawable.frame008_b,R.drawable.frame009_b,R.drawable.frame010_b
			,R.drawable.frame011_b, R.drawable.frame012_b
		};
	/**
	 * 方形边框
	 */
	public int[]borders = new int[]{
			R.drawable.frame11, R.drawable.frame12, R.drawable.frame13
	};
	/**
	 * waterMarks
	 */
	public int[]waterMarks = new int[]{
			R.drawable.pendant1, R.drawable.pendant2, R.drawable.pendant3,
			R.drawable.pendant4
	};
	/**
	 * 主线程的位置信息
	 */
	public PXLocation location = new PXLocation();
	/**
	 * 所有的第三方ID
	 */
	public String[] syncIds = new String[] { PXSystem.sync_sina,
			PXSystem.sync_qq, PXSystem.sync_renren, PXSystem.sync_kx01 };

	/**
	 * 上传任务
	 */
	public PhotoUploadTask uploadTask;
	public static float density;
	/**
	 * Copies screenHeight once when the class is initialized; later assignments to screenHeight do
	 * not change it.
	 */
	public static int previewHeight = screenHeight;
	
	public static int borderHeight = 160;
	/**
	 * Main sets this to 1 just before starting location.
	 */
	public int locationStatus;
	public LocationMethod mLocationMethod;
	
	/**
	 * 象格背景图释放
	 */
	public void releaseXiangeBm() {
		// Guarded so a missing or already recycled bitmap is skipped; clearing the field lets
		// later code test for null.
		if(xiangeBm!=null&&!xiangeBm.isRecycled()) {
			xiangeBm.recycle();
			xiangeBm = null;
		}
	}
	
	public void EXIT(){
		// Addresses the target by action string and marks the request with the boolean extra exit.
		Intent intent = new Intent("com.telsaren.ui.MainTab");
		intent.putExtra("exit", true);
		startActivity(intent);
	}
	
	/**
	 * 创建一个应用专属的UUID
	 */
	public void createUUID() {
		final String sys_uuid = "uuid";
		// Stored in the app_config preferences file, so the id survives restarts and only clearing
		// app data regenerates it.
		SharedPreferences share = this.getSharedPreferences(SYSTEMCONFIG,
				Context.MODE_PRIVATE);
		APP_UUID = share.getString(sys_uuid, null);
		if (APP_UUID == null) {
			UUID uuid = UUID.randomUUID();
			// Upper-cased with hyphens removed, so the 36-character standard UUID text becomes 32
			// hex characters.
			APP_UUID = uuid.toString().toUpperCase().replace("-", "");
			// commit writes synchronously, so the id is on disk before later startup steps run.
			share.edit().putString(sys_uuid, APP_UUID).commit();
		}
	}

	/**
	 * 获取随机ID
	 * @return
	 */
	public static String createID() {
		// Unlike APP_UUID this is new on every call and keeps the lower-case hyphenated form.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * 微博同步
	 */
	public static final String sync_sina = "1";
	/**
	 * qq同步
	 */
	public static final String sync_qq = "2";
	/**
	 * 人人同步
	 */
	public static final String sync_renren = "3";
	/**
	 * 开心01同步
	 */
	public static final String sync_kx01 = "4";
	
	public void putSyncState(String syncId,boolean isSync){
		if(syncModel==null){
			syncModel = new SyncPageModel();
		}
		// Only ids already present in the model are updated; an unknown syncId is ignored and no
		// entry is added.
		if(syncModel.getSyncs().containsKey(syncId)){
			syncModel.getSyncs().get(syncId).setIsbind(isSync);
		}
	}
	/**
	 * 初始化同步页面
	 */
	public void initSyncModel(){
		// Replaces any existing model each time it is called, so earlier putSyncState changes are
		// lost.
		syncModel = new SyncPageModel();
		syncModel.setJson(readFromAsset());
	}
	private String readFromAsset(){
		String content = null; 
	     // On an IOException content stays null and that null is what setJson receives.
	     try
	     {
	         InputStream is = this.getAssets().open("properties/view");
	         // available() is used as the full asset length and a single read fills the buffer.
	         int size = is.available();
	         byte[] buffer = new byte[size];
	         is.read(buffer);
	         is.close();
	         content = new String(buffer,UTF8);
	     } catch (IOException e){
	         e.printStackTrace();
	     }
	     return content;
	}
	/**
	 * 网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any network reports CONNECTED; no service or no network list
		// gives false.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Called from onCreate, so each process start installs the handler and starts one upload of
	 * stored exception files.
	 */
	private void testCaught() {
		localHandlerThread = new HandlerThread("telsaren");
		localHandlerThread.start();
		handler = new Handler(localHandlerThread.getLooper());
		// Replaces the default handler for every thread without an own handler.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

		Intent uploadIntent = new Intent(this, UploadExceptionService.class);
		startService(uploadIntent);
	}
	
	/**
	 * 自动登录处理
	 * 登录成功
	 */
	public static void authoLogin(Context context){
		String SHARED_NAME = context.getResources().getString(R.string.share_user);
		// The preference file name comes from the share_user string resource, so it must match
		// where login data is saved.
		Map<String, ?> data = (Map<String, ?>) PXUtil.readShared(context
				.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE));
		// The user is rebuilt only when both userId and authorizedCode are present and non-null;
		// otherwise PXSystem.user keeps its previous value.
		if (data != null && data.containsKey("userId")
				&& data.containsKey("authorizedCode")
				&& data.get("userId") != null
				&& data.get("authorizedCode") != null) {
			User user  =  new  User();
			user.setUserId(data.get("userId").toString());
			user.setAuthorizedCode(data.get("authorizedCode").toString());
			// account, name and simpath are optional and copied only when stored.
			if (data.get("account") != null)
				user.setAccount(data.get("account").toString());
			if (data.get("name") != null)
				user.setName(data.get("name").toString());
			if (data.get("simpath") != null)
				user.setSimpath(data.get("simpath").toString());
			
			PXSystem.user = user;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any activity runs, so Main usually reuses this instance.
		mLocationMethod = new LocationMethod(getApplicationContext(), new MKLocationReceiver(this));
		//测试日志抓取
		testCaught();
		density = getResources().getDisplayMetrics().density;
		clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		saveAble = !"false".equals(getSharedPreferences(getString(R.string.secury_setting), 0).getString("savePhotoLv", null));
		ConnectivityManager connect = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A one-time snapshot taken at startup; nothing here refreshes it later.
		networkInfo = connect.getActiveNetworkInfo();
		PackageManager manager = getPackageManager();
		try {
			// On NameNotFoundException packageInfo stays null, so readers must allow for that.
			packageInfo = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
