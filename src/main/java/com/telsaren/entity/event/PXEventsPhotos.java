/*
 * Photo event that adds the photos attached to it, read from a "photos" array into a SimPhoto
 * array.
 */
package com.telsaren.entity.event;

import com.telsaren.entity.photo.SimPhoto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXEventsPhotos extends PXEvents{

	private static final long serialVersionUID = 1L;
	
	private SimPhoto[] photos;

	@Override
	protected void setChildJson(JSONObject jsonObject) throws JSONException {
		if(!jsonObject.isNull("photos")){
			JSONArray ja = jsonObject.getJSONArray("photos");
			photos = new SimPhoto[ja.length()];
			// Fills the array from the last index down, but each SimPhoto still lands at its own
			// index, so the order matches the JSON. Without the key, photos stays null.
			for (int i=ja.length()-1;i>=0;i--) {
				SimPhoto simPhoto = new SimPhoto();
				simPhoto.setJson(ja.getString(i));
				photos[i] = simPhoto;
			}
		}
	}

	public SimPhoto[] getPhotos() {
		return photos;
	}

	public void setPhotos(SimPhoto[] photos) {
		this.photos = photos;
	}
	
}
