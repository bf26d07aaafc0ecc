/*
 * Runs a one-off background job that reports the logged-in user's device, phone and location
 * details to the server, stores the reply as the app's initial user info, and then notifies the
 * UI. onStart starts a worker thread that calls sendMobileInfo. The reply updates the shared
 * PXSystem application object (userInitInfo, sync states, unread counts), and the unread-count
 * broadcasts go out from that worker thread. The handler then runs on the thread that created the
 * service, broadcasts the two version-update intents and stops the service.
 */
package com.telsaren.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.userz.UserInitInfo;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import java.util.ArrayList;
import java.util.Iterator;

public class InitTaskService extends Service {
	/**
	 * The application object, cast once in onCreate; it holds all the state this service reads and
	 * writes.
	 */
	private PXSystem system;

	@Override
	public IBinder onBind(Intent intent) {
		// This is a start-only service, so binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		system = (PXSystem) getApplication();
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		// The network request blocks, so it runs on a new thread rather than on the main thread
		// that delivers onStart.
		new Thread() {
			public void run() {
				initTask(intent);
			}
		}.start();
	}

	private void initTask(Intent intent) {
		sendMobileInfo();
		// Sent even when sendMobileInfo returned early for lack of a user, so the version-update
		// broadcasts still go out.
		handler.sendEmptyMessage(0);
	}

	/**
	 * The handler is created when the service instance is constructed, so it is bound to the main
	 * thread's looper. handleMessage, with its broadcasts and stopSelf, therefore runs there and
	 * not on the worker thread.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Intent intent = new Intent("versionUpdate");
				system.sendBroadcast(intent);

				Intent intent1 = new Intent("tool.versionUpdate");
				system.sendBroadcast(intent1);
				stopSelf();
				break;
			}
		}
	};

	private void setNoReadCount() {
		system.unreadEventCount = system.userInitInfo.getEventCount();
		system.unreadMessageCount = system.userInitInfo.getPriMsgCount();
		// Example: 3 events and 2 private messages give a noReadCount of 5.
		system.noReadCount = system.unreadEventCount + system.unreadMessageCount;

		Intent intent = new Intent("eventCountState");
		sendBroadcast(intent);

		intent = new Intent("com.telsaren.ui.MainTool");
		sendBroadcast(intent);
	}

	private void sendMobileInfo() {
		// Without a user id there is nothing to report, so no request is made and userInitInfo
		// keeps its previous value.
		if (PXSystem.user == null || PXSystem.user.getUserId() == null) {
			return;
		}
		HttpParams params = new HttpParams();
		params.addParam("userId", PXSystem.user.getUserId());

		// Notification
		params.addParam("withoutBroadcast", true);
		params.addParam("withoutMentions", false);
		params.addParam("isNotNewFansEvent", false);
		// mobileType
		params.addParam("mobileType", 1);
		// osId
		params.addParam("osId", 1);
		// osVer
		params.addParam("osVer", android.os.Build.VERSION.SDK_INT);

		addPhoneInfoParams(params);
		params.addParam("brand", android.os.Build.BRAND);
		params.addParam("type", android.os.Build.MODEL);

		if (system.location != null) {
			PXLocation l = system.location;
			// 361.0 marks an unknown coordinate
			if (l.getLatitude() != 361.0 && l.getLongitude() != 361.0) {
				// Latitude and longitude are sent only as a pair, and only when both are known.
				params.addParam("p.latitude", l.getLatitude());
				params.addParam("p.longitude", l.getLongitude());
			}
			// Each address part is sent only when it has non-blank text, so the server never
			// receives an empty ea.* field.
			if (l.getCountryName() != null && l.getCountryName().trim().length() > 0) {
				params.addParam("ea.countryName", l.getCountryName());
			}
			if (l.getAdministrativeAreaName() != null
					&& l.getAdministrativeAreaName().trim().length() > 0) {
				params.addParam("ea.administrativeAreaName", l
						.getAdministrativeAreaName());
			}
			if (l.getLocalityName() != null && l.getLocalityName().trim().length() > 0) {
				params.addParam("ea.localityName", l.getLocalityName());
			}
			if (l.getSubLocalityName() != null
					&& l.getSubLocalityName().trim().length() > 0) {
				params.addParam("ea.subLocalityName", l
						.getSubLocalityName());
			}
			if (l.getThoroughfareName() != null
					&& l.getThoroughfareName().trim().length() > 0) {
				params.addParam("ea.thoroughfareName", l
						.getThoroughfareName());
			}
			if (l.getFeature() != null && l.getFeature().trim().length() > 0) {
				params.addParam("ea.feature", l.getFeature());
			}
		}

		String json = HttpConnectHelper.doPost("http://api.photoapp.example:80/m/some/info/login/view", params);
		// A fresh UserInitInfo replaces the old one. setSyncModel and setNoReadCount must run
		// after setJson because both read from it.
		system.userInitInfo = new UserInitInfo();
		system.userInitInfo.setJson(json);
		setSyncModel();
		setNoReadCount();
		stopSelf();
	}

	private void addPhoneInfoParams(HttpParams params) {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		String id = tm.getSimSerialNumber();

		// A null value is sent as an empty string, so both keys are present in every request.
		if (number != null) {
			params.addParam("number", number);
		} else {
			params.addParam("number", "");
		}
		if (id != null) {
			params.addParam("simPhoneId", id);
		} else {
			params.addParam("simPhoneId", "");
		}

		if (PXSystem.packageInfo != null) {
			params.addParam("ver", PXSystem.packageInfo.versionName);
		}
	}

	private void setSyncModel() {
		// Keys to drop are collected here and removed after the loop, because removing from the
		// map while iterating its keySet would throw ConcurrentModificationException.
		ArrayList<String> delete = new ArrayList<String>();
		// Nothing changes when there is no local sync model or the server reported no sync
		// entries.
		if (system.syncModel == null || system.syncModel.getSyncs() == null || system.userInitInfo.getSyncs().isEmpty()) {
		} else {
			Iterator<String> it = system.syncModel.getSyncs().keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// A local key the server no longer lists is dropped, and a listed key takes the
				// server's state through putSyncState. Server keys that are absent locally are not
				// added here.
				if (!system.userInitInfo.getSyncs().containsKey(key)) {
					delete.add(key);
					continue;
				}
				system.putSyncState(key, system.userInitInfo.getSyncs().get(key));
			}
			for (int i = 0; i < delete.size(); i++) {
				if (system.syncModel.getSyncs().containsKey(delete.get(i))) {
					system.syncModel.getSyncs().remove(delete.get(i));
				}
			}
		}
	}

}
