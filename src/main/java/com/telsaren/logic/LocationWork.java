/*
 * Finds the device position by racing three worker threads: the last known network fix, the last
 * known GPS fix and a cell-tower lookup. The first thread with a fix inside the lock stores its
 * coordinates, has a server endpoint correct them and resolves an address, so the lock is held
 * across that network work. Each thread then calls callbackResult. A usable location is sent once,
 * with what 1000111; if all three calls find no usable location, a null obj is sent with the same
 * code. setHandler must be called before startLocation.
 */
package com.telsaren.logic;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.telsaren.entity.PXLocation;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import java.io.IOException;
import java.util.List;

/**
 * 获取坐标
 * */
public class LocationWork {

	private LocationManager manager;

	/**
	 * Replaced by the server-corrected object in correctLocationMethod, so getPxLocation returns
	 * whichever object is current at the time of the call.
	 */
	private PXLocation pxLocation;
	
	/*是否定位成功*/
	private boolean located;
	/*是否发送结果*/
	private boolean sended;
	/*获取地点失败次数*/
	private int failueTimes;
	
	
	private Context context;
	
	private Handler handler;
	
	public LocationWork(Context context) {
		this.context = context;
		manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		pxLocation = new PXLocation();
	}

	/**
	 * Each Thread object can be started only once, so a second call to startLocation throws
	 * IllegalThreadStateException.
	 */
	public void startLocation() {
		networkThread.start();
		gpsThread.start();
		cellThread.start();
	}

	private Thread networkThread = new Thread() {
		@Override
		public void run() {
			super.run();
			// The provider lookup runs outside the lock; only the state update and the callback
			// are serialized.
			Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// one thread at a time, so that no other sends the place before its address is in
			synchronized (LocationWork.this) {
				// Only the first thread with a non-null fix stores its coordinates; fixes that
				// arrive later are ignored.
				if (!located && location!=null) {
					located = true;
					pxLocation.setLatitude(location.getLatitude());
					pxLocation.setLongitude(location.getLongitude());
					correctLocationMethod();
				}
				// Runs at the end of every thread, with or without a fix, so callbackResult is
				// called three times in total.
				callbackResult();
			}
		}
	};

	private Thread gpsThread = new Thread() {
		@Override
		public void run() {
			super.run();
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			synchronized (LocationWork.this) {
				if (!located && location!=null) {
					located = true;
					pxLocation.setLatitude(location.getLatitude());
					pxLocation.setLongitude(location.getLongitude());
					correctLocationMethod();
				}
				callbackResult();
			}
		}
	};
	
	private Thread cellThread = new Thread() {
		@Override
		public void run() {
			super.run();
			CellLocationManager cellManager = new CellLocationManager(context);
			// The cell lookup runs before the lock is taken; here success is reported as a
			// boolean, not as a null check.
			boolean suc = cellManager.location();
			synchronized (LocationWork.this) {
				if (!located && suc) {
					located = true;
					pxLocation.setLatitude(cellManager.getLat());
					pxLocation.setLongitude(cellManager.getLon());
					correctLocationMethod();
				}
				callbackResult();
			}
		}
	};


	/**
	 * 坐標糾正
	 */
	private void correctLocationMethod() {
		// Skipped when either coordinate equals 361.00; the raw coordinates then stay and no
		// address is looked up.
		if (pxLocation.getLatitude() != 361.00 && pxLocation.getLongitude() != 361.00) {
			HttpParams params = new HttpParams();
			params.addParam("latitude", pxLocation.getLatitude());
			params.addParam("longitude", pxLocation.getLongitude());
			// A blocking post made while the LocationWork lock is held, so the other threads wait
			// until correction and address lookup finish.
			String info = HttpConnectHelper.doPost(
					"http://g.server.example:80/m/google/point/correct", params);
			if (info != null) {
				PXLocation pxlocation = new PXLocation();
				pxlocation.setJson(info);
				// Only a successful reply replaces pxLocation and leads to an address lookup; a
				// failed or missing reply keeps the raw coordinates with no address.
				if(pxlocation.isSuccess()){
					pxLocation = pxlocation;
					getAddress();
				}
			}
		}
	}

	/**
	 * 发送数据结果
	 * */
	private void callbackResult(){
		if(pxLocation==null || !pxLocation.isLocationUseable()){
			failueTimes ++;
			/*当尝试三次都不能获取地点，则需要提醒用户*/
			if(failueTimes==3){
				// The failure message uses the same what code as success but a null obj, so
				// receivers tell the two apart by obj.
				Message msg = handler.obtainMessage(1000111,null);
				handler.sendMessage(msg);
			}
		}else{
			if(handler!=null && !sended){//每个对象只允许发送一次数据
				// Set while the caller holds the lock, so two threads cannot both send.
				sended = true;
				Message msg = handler.obtainMessage(1000111,pxLocation);
				handler.sendMessage(msg);
			}
		}
	}

	private void getAddress() {
		try {
			if (pxLocation.getLatitude() != 361.00 && pxLocation.getLongitude() != 361.00) {
				Geocoder geocoder = new Geocoder(context);
				// Geocoder blocks on the network and can throw IOException; at most one result is
				// asked for.
				List<Address> addresses = geocoder.getFromLocation(pxLocation.getLatitude(),
						pxLocation.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					pxLocation.setAddress(addresses.get(0));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		/* 如果没有获取到地址，采用http位置分析 */
		if (pxLocation.getAddress() == null
				|| pxLocation.getAddress().length() == 0) {
			// Falls back to the HTTP geocoder when the platform Geocoder returned nothing or
			// threw.
			getLocationFromHttp();
		}
	}

	/**
	 * 地址解析
	 * */
	private void getLocationFromHttp(){
		GoogleGeo geo = new GoogleGeo();
		// Writes address fields straight into pxLocation; the return value is ignored.
		geo.geocodeAddr(pxLocation);
	}
	
	
	public PXLocation getPxLocation() {
		return pxLocation;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
}
