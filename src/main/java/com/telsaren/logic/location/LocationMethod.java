/*
 * Runs one location fix per start call and forwards the result to the receiver on the main thread.
 * LocationWork posts its result to the handler, which drops it when stop was called after the last
 * start.
 */
package com.telsaren.logic.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsaren.entity.PXLocation;
import com.telsaren.logic.LocationWork;

/**
 * 定位：每次start用一个新的LocationWork定位一次，结果交给MKLocationReceiver
 */
public class LocationMethod {

	private Context context;

	private MKLocationReceiver receiver;
	/* 是否已停止，停止后不再处理定位结果 */
	private boolean stoped;

	/**
	 * Bound to the main looper, so onReceiveLocation runs on the UI thread whichever thread posts
	 * the message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only messages with this what value are forwarded; all others are ignored.
			if (msg.what == 1000111 && !stoped) {
				receiver.onReceiveLocation((PXLocation) msg.obj);
			}
		}
	};

	public LocationMethod(Context context, MKLocationReceiver receiver) {
		this.context = context;
		this.receiver = receiver;
	}

	/**
	 * 开始定位
	 */
	public void start() {
		// Reset before the new work starts. stop only mutes results and calls nothing on the
		// LocationWork.
		stoped = false;
		receiver.onStartLocation();
		LocationWork work = new LocationWork(context);
		work.setHandler(handler);
		work.startLocation();
	}

	/**
	 * 停止定位，之后到达的结果被忽略
	 */
	public void stop() {
		stoped = true;
	}
}
