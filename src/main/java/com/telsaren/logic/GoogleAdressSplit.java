/*
 * Parses a geocoding JSON reply and copies address parts into a PXLocation. Only the first
 * Placemark is read, descending through AddressDetails, Country, AdministrativeArea, Locality,
 * DependentLocality and Thoroughfare. Each level is entered only when it is present, and each name
 * found is set on the location, so missing levels leave those fields unchanged.
 */
package com.telsaren.logic;

import com.telsaren.entity.PXLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAdressSplit {

	private String info;
	
	public GoogleAdressSplit(String info){
		this.info = info;
	}
	
	public void setAddress(PXLocation location){
		try {
			// Parse errors are caught and logged below; any fields set before the error keep their
			// new values.
			JSONObject json = new JSONObject(info);
			if(!json.isNull("Placemark")){
				JSONArray placeArray = json.getJSONArray("Placemark");
				if(placeArray.length() > 0){
					// AddressDetails is read without an isNull guard, so a placemark that lacks it
					// throws JSONException and parsing stops here.
					JSONObject addressDetail = placeArray.getJSONObject(0).getJSONObject("AddressDetails");
					if(!addressDetail.isNull("Country")){
						JSONObject countryJson = addressDetail.getJSONObject("Country");
						if(!countryJson.isNull("AdministrativeArea")){
							JSONObject adminareaJson = countryJson.getJSONObject("AdministrativeArea");
							if(!adminareaJson.isNull("AdministrativeAreaName")){
								location.setAdministrativeAreaName(adminareaJson.getString("AdministrativeAreaName"));
							}
							if(!adminareaJson.isNull("Locality")){
								JSONObject locality = adminareaJson.getJSONObject("Locality");
								if(!locality.isNull("DependentLocality")){
									JSONObject dependentLocality = locality.getJSONObject("DependentLocality");
									if(!dependentLocality.isNull("DependentLocalityName")){
										location.setSubLocalityName(dependentLocality.getString("DependentLocalityName"));
									}
									if(!dependentLocality.isNull("Thoroughfare")){
										JSONObject thoroughfare = dependentLocality.getJSONObject("Thoroughfare");
										if(!thoroughfare.isNull("ThoroughfareName")){
											location.setThoroughfareName(thoroughfare.getString("ThoroughfareName"));
										}
									}
								}
								// LocalityName is read whether or not DependentLocality exists.
								if(!locality.isNull("LocalityName")){
									location.setLocalityName(locality.getString("LocalityName"));
								}
							}
						}
						// CountryName is read after the AdministrativeArea branch, so it is still
						// set when that branch is missing.
						if(!countryJson.isNull("CountryName")){
							location.setCountryName(countryJson.getString("CountryName"));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	
}
