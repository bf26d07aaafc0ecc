/*
 * Fills in the address of system.location, first through the platform Geocoder and then through
 * GoogleGeo when that yields nothing, and broadcasts the caller's action when done.
 * system.location must be set before execute, because both steps write into it on the background
 * thread.
 */
package com.telsaren.logic;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXLocation;

import java.io.IOException;
import java.util.List;

public class DownloadAddressTask extends AsyncTask<Double, Integer, String> {

	private PXSystem system;
	private String action;

	public DownloadAddressTask(PXSystem system) {
		super();
		this.system = system;
	}

	@Override
	protected String doInBackground(Double... params) {
		List<Address> address;
		try {
			double lat = params[0];
			double lon = params[1];
			// When either coordinate equals 361, the Geocoder is skipped and the fallback decides
			// the address.
			if(lat != 361 && lon != 361){
				Geocoder geocoder = new Geocoder(system.getApplicationContext());
				// Only the first match is requested; an IOException leaves the address as it was.
				address = geocoder.getFromLocation(lat, lon, 1);
				if(address != null && address.size() > 0){
					system.location.setAddress(address.get(0));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null or empty address, for example after a skipped or empty Geocoder lookup, triggers
		// the fallback.
		if(system.location.getAddress() == null || system.location.getAddress().length() == 0){
			getLocationFromHttp(system.location);
		}
		return system.location.getAddress();
	}

	private void getLocationFromHttp(PXLocation location) {
		GoogleGeo geo = new GoogleGeo();
		geo.geocodeAddr(location);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		//广播地址位置获取成功
		Intent intent = new Intent(action);
		system.getApplicationContext().sendBroadcast(intent);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
}
