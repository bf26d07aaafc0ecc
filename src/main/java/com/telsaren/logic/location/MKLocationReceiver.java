package com.telsaren.logic.location;

import android.os.Handler;
import android.os.Message;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXLocation;

/**
 * 接收定位结果：保存到PXSystem.location，设置PXSystem.locationStatus
 * (200：定位成功，1：定位中，-1：定位失败)，并通知设置的Handler(what=1000111，obj为PXLocation，失败时为null)
 */
public class MKLocationReceiver {

	private PXSystem system;

	private Handler handler;

	public MKLocationReceiver(PXSystem system) {
		this.system = system;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 开始定位
	 */
	void onStartLocation() {
		system.locationStatus = 1;
	}

	/**
	 * 定位结果
	 * @param location 失败时为null
	 */
	void onReceiveLocation(PXLocation location) {
		if (location != null && location.isLocationUseable()) {
			system.location = location;
			system.locationStatus = 200;
		} else {
			system.locationStatus = -1;
		}
		if (handler != null) {
			Message msg = handler.obtainMessage(1000111, location);
			handler.sendMessage(msg);
		}
	}
}
