/*
 * Reverse-geocodes a PXLocation's latitude and longitude through an HTTP map service; when a reply
 * arrives, GoogleAdressSplit fills the location's address fields.
 */
package com.telsaren.logic;

import com.telsaren.entity.PXLocation;
import com.telsaren.logic.http.HttpConnectHelper;

public class GoogleGeo {

	/**
	 * Labels for administrative levels: the country name, then the province, city and district
	 * suffixes.
	 */
	public final static String COUNTRY = "中国";//国家
	public final static String PROVINCE = "省";// 省级区域
	public final static String CITY = "市";// 县级区域
	public final static String AREA = "区";// 第三级行政区域
	
	
	public int geocodeAddr(PXLocation pxlocation) {  
        String urlstr = "http://ditu.google.cn/maps/geo?output=json&key=YOUR_MAPS_API_KEY&q="  
                + pxlocation.getLatitude() + "," + pxlocation.getLongitude(); 
        // A blocking GET, so this must run off the UI thread, as it does from LocationWork's
        // worker threads.
        String info = HttpConnectHelper.doGet(urlstr);
        if(info!=null){
        	GoogleAdressSplit addressSplit = new GoogleAdressSplit(info);
        	addressSplit.setAddress(pxlocation);
        }
        // Returns 1 whatever happens, so callers cannot detect failure from the return value.
        return 1;  
    } 
	
	
}
