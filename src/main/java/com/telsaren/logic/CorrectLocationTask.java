/*
 * Asks the server to correct a latitude and longitude, then starts a DownloadAddressTask that
 * carries the same broadcast action.
 */
package com.telsaren.logic;

import android.os.AsyncTask;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXLocation;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

public class CorrectLocationTask extends AsyncTask<Double, Integer, String> {

	private PXSystem system;
	private String action;

	public CorrectLocationTask(PXSystem system) {
		this.system = system;
	}
	
	@Override
	protected String doInBackground(Double... params) {
		HttpParams parames = new HttpParams();
		// params[0] is the latitude and params[1] the longitude.
		parames.addParam("latitude", params[0]);
		parames.addParam("longitude",params[1]);
		String info = HttpConnectHelper.doPost("http://api.photo-host.example:80/m/google/point/correct", parames);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result!=null){
			PXLocation pxlocation = new PXLocation();
			pxlocation.setJson(result);
			// A failed or missing reply keeps the previous system.location, and the address lookup
			// still runs on that one.
			if(pxlocation.isSuccess()){
				system.location = pxlocation;
			}
		}
		getAddress();
	}
	
	private void getAddress() {
		// No address lookup runs until some location is known.
		if(system != null && system.location != null){
			DownloadAddressTask addresstask = new DownloadAddressTask(system);
			addresstask.setAction(action);
			addresstask.execute(system.location.getLatitude(), system.location.getLongitude());
		}
	}

	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;

	}
}
