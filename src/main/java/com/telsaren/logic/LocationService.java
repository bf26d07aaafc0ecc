/*
 * Runs a one-shot location lookup without starting the main UI. On creation it starts LocationWork
 * with its own handler; the first message back stores the current location in the PXSystem
 * application and stops the service. Binding is not supported.
 */
package com.telsaren.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.telsaren.PXSystem;

/**
 * 位置服务 不启动主程序提供定位功能
 * */
public class LocationService extends Service {
	
	private LocationWork locationWork;
	
	private PXSystem system;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message, including the failure one, stores the location and stops the service,
			// so the stored location may not be usable.
			system.location = locationWork.getPxLocation();
			LocationService.this.stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}
	
	private void init(){
		// The cast requires the application class to be PXSystem.
		system = (PXSystem)getApplication();
		locationWork = new LocationWork(getApplicationContext());
		locationWork.setHandler(handler);
		locationWork.startLocation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
