package com.telsaren.logic.utils;

/**
 * 位置工具
 */
public class LocationUtil {
	/**
	 * 地球半径(米)
	 */
	private static final double EARTH_RADIUS = 6378137;

	/**
	 * 两点间的距离，如"350m"、"1.2km"
	 */
	public static String distance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		long meters = Math.round(s * EARTH_RADIUS);
		if (meters < 1000) {
			return meters + "m";
		}
		return Math.round(meters / 100.0) / 10.0 + "km";
	}
}
