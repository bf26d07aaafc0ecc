/*
 * A nearby-user entry. otherParams first runs the parent's field reading, then adds an online
 * flag, a self-description and a position read from a nested point object. The key names are held
 * in constant fields.
 */
package com.telsaren.entity.userz;

import org.json.JSONException;
import org.json.JSONObject;

public class NearUsers extends S_User {

	private static final long serialVersionUID = 1L;
	
	private boolean online;
	private String myDescribe;
	private double longitude;
	private double latitude;
	
	final String ONLINE = "online";
	final String MY_DESCRIBE = "myDescribe";
	final String POINT = "point";
	final String LONGITUDE = "longitude";
	final String LATITUDE = "latitude";
	
	@Override
	protected void otherParams(JSONObject obj) throws JSONException {
		super.otherParams(obj);
		// This catch means a bad value here is logged, not thrown to the caller of otherParams;
		// fields set before it stay set.
		try{
			if(!obj.isNull(ONLINE))
				setOnline(obj.getBoolean(ONLINE));
			if(!obj.isNull(MY_DESCRIBE))
				setMyDescribe(obj.getString(MY_DESCRIBE));
			// If the point object or one of its keys is missing, longitude and latitude keep their
			// previous values, which are 0.0 on a new object.
			if(!obj.isNull(POINT)){
				JSONObject point = obj.getJSONObject(POINT);
				if(!point.isNull(LONGITUDE)){
					setLongitude(point.getDouble(LONGITUDE));
				}
				if(!point.isNull(LATITUDE)){
					setLatitude(point.getDouble(LATITUDE));
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getMyDescribe() {
		return myDescribe;
	}

	public void setMyDescribe(String myDescribe) {
		this.myDescribe = myDescribe;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	
	
}
