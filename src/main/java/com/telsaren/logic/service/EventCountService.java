package com.telsaren.logic.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telsaren.PXSystem;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.tab.MZEventTab;
import com.telsaren.ui.tab.MZMainTab;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测未读消息的服务：定时获取未读数量，更新PXSystem中的计数并发送计数广播。
 * 每次startService都会立即检测一次
 */
public class EventCountService extends Service {
	/**
	 * 检测间隔
	 */
	private static final long PERIOD = 60 * 1000;

	private PXSystem system;

	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		system = (PXSystem) getApplication();
		timer = new Timer();
		timer.schedule(new CountTask(), PERIOD, PERIOD);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		timer.schedule(new CountTask(), 0);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	private class CountTask extends TimerTask {
		@Override
		public void run() {
			downloadCount();
		}
	}

	/**
	 * 获取未读数量，返回如{"code":200,"noReadCount":4,"count":{"unreadEventCount":3,"unreadMessageCount":1}}，count可省略
	 */
	private void downloadCount() {
		if (PXSystem.user == null || PXSystem.user.getUserId() == null) {
			return;
		}
		HttpParams params = new HttpParams();
		params.addParam("userId", PXSystem.user.getUserId());
		String result = HttpConnectHelper.doPost("http://g.server.example:80/m/user/event/aggregate/no/read/count/view", params);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("code") == 200) {
					if (!json.isNull("count")) {
						JSONObject count = json.getJSONObject("count");
						system.unreadEventCount = count.getInt("unreadEventCount");
						system.unreadMessageCount = count.getInt("unreadMessageCount");
					}
					system.noReadCount = json.getInt("noReadCount");
					sendBroadcast(new Intent(MZMainTab.EVENT_COUNT));
					sendBroadcast(new Intent(MZEventTab.EVENT_COUNT));
					sendBroadcast(new Intent(MainTool.EVENT_COUNT));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
