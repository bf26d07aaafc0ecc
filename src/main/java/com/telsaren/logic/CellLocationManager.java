/*
 * Estimates the device's position from the serving GSM cell. location reads the operator's country
 * and network codes and the cell and area ids, posts them as JSON to the lookup service at
 * googleUrl, and stores the returned latitude and longitude. Callers check its boolean result
 * before reading getLat and getLon, which otherwise keep their earlier or zero values.
 */
package com.telsaren.logic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CellLocationManager {
	private TelephonyManager manager;
	private double lat;
	private double lon;
	private String googleUrl="http://www.google.com/loc/json";
	
	public CellLocationManager(Context context) {
		manager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public boolean location() {
		boolean flag=false;
		DefaultHttpClient client=null;
		try {
			// The operator string is split into a three-digit country code, and the next two
			// digits become the network code. A string shorter than five characters throws, and
			// location returns false.
			String mcc = manager.getNetworkOperator().substring(0, 3);// 移动国家代码（中国的为460）
			String mnc = manager.getNetworkOperator().substring(3, 5);// 移动网络号码（如中国移动的为00)
			// The cast succeeds only when the cell location is a GsmCellLocation. Any other type
			// throws ClassCastException, which the catch below turns into false.
			GsmCellLocation localGsmCellLocation = (GsmCellLocation) manager.getCellLocation();
			int cell_id = localGsmCellLocation.getCid();// 基站id：用来定位基站的编码
			int loc_id = localGsmCellLocation.getLac();// 位置区域码：为了确定移动台的位置
			
			JSONObject data=new JSONObject();
			data.put("version", "1.1.0");
			data.put("host", "maps.google.com");
			data.put("carrier", "Vodafone");
			data.put("address_language", "zh_CN");
			JSONArray jarray=new JSONArray();
			JSONObject jobj=new JSONObject();
			jobj.put("cell_id", cell_id);
			jobj.put("location_area_code", loc_id);
			jobj.put("mobile_country_code", mcc);
			jobj.put("mobile_network_code", mnc);
			jarray.put(jobj);
			data.put("cell_towers", jarray);
			
			
			client =new DefaultHttpClient();
			// Both the connect and the read timeout are 60000 ms, so each stage of the call can
			// block this thread for up to a minute.
			client.getParams().setParameter("http.connection.timeout", 60000);
			client.getParams().setParameter("http.socket.timeout", 60000);
			HttpPost post=new HttpPost(this.googleUrl);
			StringEntity se=new StringEntity(data.toString());
			post.setEntity(se);
			HttpResponse response=client.execute(post);
			HttpEntity enty=response.getEntity();
			byte[] by=null;
			int statusCode = response.getStatusLine().getStatusCode();
			// Only a 2xx status reads the body. Otherwise by stays null, building the string below
			// throws, and the method returns false.
			if (statusCode/ 100 == 2) {
				by=EntityUtils.toByteArray(enty);
			}
			String json=new String(by,"utf-8");
			jobj=new JSONObject(json);
			if(!jobj.isNull("location")){
				JSONObject jobj_location=jobj.getJSONObject("location");
				this.lat=jobj_location.getDouble("latitude");
				this.lon=jobj_location.getDouble("longitude");
				// flag becomes true only when the reply has a location object with both
				// coordinates.
				flag=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				// Shutting the connection manager down in finally releases the connection whether
				// the lookup succeeded or threw.
				client.getConnectionManager().shutdown();
			}
		}
		return flag;
	}
	
	
	public double getLat() {
		return lat;
	}
	
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	
	public double getLon() {
		return lon;
	}
	
	
	public void setLon(double lon) {
		this.lon = lon;
	}
	
		
}
