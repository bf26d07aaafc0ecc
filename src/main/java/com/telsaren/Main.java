/*
 * Splash screen that starts app-wide services and then hands over to MainTool. onCreate goes full
 * screen and shows the welcome bitmap. It also starts location through the LocationMethod kept on
 * the shared PXSystem application, stores the process id, UUID, sync model and screen size there,
 * checks login and starts InitTaskService. alarm then opens MainTool after three seconds.
 * onDestroy sets the finish flag so a late timer run does nothing, and it recycles the bitmap.
 */
package com.telsaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telsaren.app.InitTaskService;
import com.telsaren.logic.location.LocationMethod;
import com.telsaren.logic.location.MKLocationReceiver;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.MainTool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用程序主入口界面
 */
public class Main extends Activity {

	private Bitmap bm;
	
	private Timer timer;
	
	private PXSystem system;
	
	private boolean finish;
	
	private ImageView image;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The cast succeeds only when the running application object is a PXSystem; every later
        // step reads or writes fields on it.
        system = (PXSystem)getApplication();
        
        setContentView(R.layout.welcome);
        // Runs on its own thread so cache cleanup does not delay showing the splash layout.
        deleteCacheIfNeed();
        
        system.locationStatus = 1;
        // PXSystem.onCreate normally creates this already, so the branch only rebuilds it when the
        // field has been cleared since.
        if(system.mLocationMethod==null){
			MKLocationReceiver locationReceiver = new MKLocationReceiver(system);
			system.mLocationMethod = new LocationMethod(system, locationReceiver);
		}
		system.mLocationMethod.start();
        image = (ImageView)findViewById(R.id.image);
        bm = BitmapFactory.decodeResource(getResources(), R.drawable.welcome);
        image.setImageBitmap(bm);
        system.processId = android.os.Process.myPid();
        // Must run before code that reads PXSystem.APP_UUID, because the id is loaded or generated
        // here.
        system.createUUID();
        system.initSyncModel();
        init();
        login();
	}
	
	/**
	 * 是否删除过期的缓存，如果需要删除则执行删除操作
	 */
	private void deleteCacheIfNeed() {
		new Thread(){
			public void run() {
				PXUtil.deleteIfNeed();
			}
		}.start();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		initScreenSize();
	}
	
	/**
	 * 初始化屏幕尺寸信息
	 */
	private void initScreenSize() {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay(); //屏幕
        PXSystem.screenWidth = display.getWidth();
        PXSystem.screenHeight = display.getHeight();
        PXSystem.screenRect = PXSystem.screenWidth* PXSystem.screenWidth;
        // Math.abs keeps the value non-negative whichever size is larger; for example
        // previewHeight 853 and width 640 give (853 - 640) / 2 = 106 in integer division.
        PXSystem.borderHeight = Math.abs((PXSystem.previewHeight - PXSystem.screenWidth)/2);
	}
	
	/**
	 * 延时方法
	 */
	private void alarm() {
		timer = new Timer();
		// Fires first after 3000 ms with a 3000 ms period, but a run that opens MainTool also
		// cancels the timer, so navigation normally happens once.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// finish is set in onDestroy, so a splash that is already gone does not start
				// MainTool from the timer thread.
				if(!finish) {
					Intent intent = new Intent(Main.this,MainTool.class);
					startActivity(intent);
					Main.this.finish();
					timer.cancel();
				}
			}
		}, 3000,3000);
	}
	
	public TelephonyManager getTel() {
		return (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 系统初始化信息，启动服务
	 * @param onlyEventCount 是否仅仅获取事件数量 
	 */
	private void systemInit(boolean onlyEventCount) {
		Intent serviceIntent = new Intent(this, InitTaskService.class);
		serviceIntent.putExtra("onlyGetCount", onlyEventCount);
		startService(serviceIntent);
	}

	/**
	 * 登录
	 */
	private void login() {
		// The login check runs before the init service and the delay start, so they see whatever
		// user state it sets.
		PXUtil.checkLogin(getApplicationContext(), system);
		systemInit(false);
		alarm();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Set before cancelling so that a timer run starting after this point skips navigation.
		finish = true;
		if(timer!=null) {
			timer.cancel();
		}
		// The isRecycled check prevents recycling twice, and clearing the field drops the
		// reference to the freed pixels.
		if(bm!=null&&!bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back ends the whole process rather than only closing this screen.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}
}
