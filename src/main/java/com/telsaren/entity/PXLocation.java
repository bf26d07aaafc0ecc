/*
 * Holds a coordinate pair and the parts of a postal address. setJson fills the status code and
 * coordinates from JSON, setAddress fills the address parts from an Android Address, and the
 * getAddress variants join those parts into one string that starts at province, city or
 * sub-locality level. Coordinates start at 361, and isLocationUseable treats any value at or above
 * 360 as unset. A location is therefore usable only after both coordinates get real values and
 * isSuccess returns true.
 */
package com.telsaren.entity;

import android.location.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class PXLocation extends PXEntity {
	private static final long serialVersionUID = 1L;
	// values of 360 or more mark an unknown position
	private double latitude = 361, longitude = 361;
	private String countryName;
	private String administrativeAreaName;
	private String localityName;
	private String subLocalityName;
	/**
	 * This field and thoroughfareId are set only through their setters; neither setJson,
	 * setAddress nor the address strings use them.
	 */
	private String subLocalityId;
	private String thoroughfareName;
	private String thoroughfareId;
	private String feature;

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			super.setCode(json.getInt("code"));
			// Each coordinate is read on its own: if latitude parses but longitude is missing,
			// latitude changes while longitude stays 361, so isLocationUseable stays false.
			latitude = json.getDouble("latitude");
			longitude = json.getDouble("longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the countryName
	 */
	public String getCountryName() {
		// A null part reads back as an empty string here, while the address builders test the raw
		// fields for null.
		return countryName != null ? countryName : "";
	}

	/**
	 * @param countryName
	 *            the countryName to set
	 */
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	/**
	 * @return the administrativeAreaName
	 */
	public String getAdministrativeAreaName() {
		return administrativeAreaName != null ? administrativeAreaName : "";
	}

	/**
	 * @param administrativeAreaName
	 *            the administrativeAreaName to set
	 */
	public void setAdministrativeAreaName(String administrativeAreaName) {
		this.administrativeAreaName = administrativeAreaName;
	}

	/**
	 * @return the localityName
	 */
	public String getLocalityName() {
		return localityName != null ? localityName : "";
	}

	/**
	 * @param localityName
	 *            the localityName to set
	 */
	public void setLocalityName(String localityName) {
		this.localityName = localityName;
	}

	/**
	 * @return the subLocalityName
	 */
	public String getSubLocalityName() {
		return subLocalityName != null ? subLocalityName : "";
	}

	/**
	 * @param subLocalityName
	 *            the subLocalityName to set
	 */
	public void setSubLocalityName(String subLocalityName) {
		this.subLocalityName = subLocalityName;
	}

	/**
	 * @return the thoroughfareName
	 */
	public String getThoroughfareName() {
		return thoroughfareName != null ? thoroughfareName : "";
	}

	/**
	 * @param thoroughfareName
	 *            the thoroughfareName to set
	 */
	public void setThoroughfareName(String thoroughfareName) {
		this.thoroughfareName = thoroughfareName;
	}

	/**
	 * @return the feature
	 */
	public String getFeature() {
		return feature != null ? feature : "";
	}

	/**
	 * @param feature
	 *            the feature to set
	 */
	public void setFeature(String feature) {
		this.feature = feature;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAddress(Address address) {
		countryName = address.getCountryName();
		administrativeAreaName = address.getAdminArea();
		localityName = address.getLocality();
		thoroughfareName = address.getThoroughfare();
		feature = address.getFeatureName();
		if (address.getAddressLine(1) != null) {
			// strip the leading area and locality from the address line
			StringBuffer temp = new StringBuffer(address.getAddressLine(1));
			// Removes as many leading characters as the area and locality names have together. A
			// null name counts as the four characters of "null", and a count beyond the line's
			// length empties it. With area "AB", locality "CD" and line "ABCDEF", four characters
			// go and "EF" remains.
			temp
					.delete(
							0,
							new StringBuilder(String.valueOf(administrativeAreaName)).append(
									localityName).toString().length());
			subLocalityName = temp.toString();
		}
	}

	/**
	 * Each part after the area is appended only if it is not already a substring of the text built
	 * so far; with area "AB" and locality "B", the result is just "AB".
	 */
	public String getAddress() {
		StringBuffer sb = new StringBuffer();
		if (administrativeAreaName != null) {
			sb.append(administrativeAreaName);
		}
		if (localityName != null && sb.indexOf(localityName) == -1) {
			sb.append(localityName);
		}
		if (subLocalityName != null && sb.indexOf(subLocalityName) == -1) {
			sb.append(subLocalityName);
		}
		if (thoroughfareName != null && sb.indexOf(thoroughfareName) == -1) {
			sb.append(thoroughfareName);
		}
		if (feature != null && sb.indexOf(feature) == -1) {
			sb.append(feature);
		}
		return sb.toString();
	}
	
	/**
	 * Uses the same joining rule as getAddress, but starts from the locality and leaves out the
	 * administrative area.
	 */
	public String getAddressWithourProvince(){
		StringBuffer sb = new StringBuffer();
		if (localityName != null && sb.indexOf(localityName) == -1) {
			sb.append(localityName);
		}
		if (subLocalityName != null && sb.indexOf(subLocalityName) == -1) {
			sb.append(subLocalityName);
		}
		if (thoroughfareName != null && sb.indexOf(thoroughfareName) == -1) {
			sb.append(thoroughfareName);
		}
		if (feature != null && sb.indexOf(feature) == -1) {
			sb.append(feature);
		}
		return sb.toString();
	}
	
	/**
	 * Uses the same joining rule, but starts from the sub-locality and leaves out both area and
	 * locality.
	 */
	public String getAddressWithourCity(){
		StringBuffer sb = new StringBuffer();
		if (subLocalityName != null && sb.indexOf(subLocalityName) == -1) {
			sb.append(subLocalityName);
		}
		if (thoroughfareName != null && sb.indexOf(thoroughfareName) == -1) {
			sb.append(thoroughfareName);
		}
		if (feature != null && sb.indexOf(feature) == -1) {
			sb.append(feature);
		}
		return sb.toString();
	}

	/**
	 * @return the subLocalityId
	 */
	public String getSubLocalityId() {
		return subLocalityId;
	}

	/**
	 * @param subLocalityId
	 *            the subLocalityId to set
	 */
	public void setSubLocalityId(String subLocalityId) {
		this.subLocalityId = subLocalityId;
	}

	/**
	 * @return the thoroughfareId
	 */
	public String getThoroughfareId() {
		return thoroughfareId;
	}

	/**
	 * @param thoroughfareId
	 *            the thoroughfareId to set
	 */
	public void setThoroughfareId(String thoroughfareId) {
		this.thoroughfareId = thoroughfareId;
	}
	
	/**
	 * 判断位置信息是否有效
	 */
	public boolean isLocationUseable(){
		// Only the upper bound is checked, so the 361 defaults fail while any value below 360,
		// negative ones included, passes.
		return isSuccess() && latitude < 360 && longitude < 360;
	}
}
