/*
 * Wraps a single-photo response: the status code and message, plus a Photo parsed from the nested
 * "photo" value. this.setMessage resolves to the method defined here, so the text is stored in
 * this class's own message field. Errors are printed only and leave the object partly filled.
 */
package com.telsaren.entity.photo;

import com.telsaren.entity.PXEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDetail extends PXEntity{
	
	private static final long serialVersionUID = 1L;
	
	private Photo photo;
	private String message;
	
	@Override
	public void setJson(String _jsonStr) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(_jsonStr);
			if(!jsonObject.isNull("code")){
				this.setCode(jsonObject.getInt("code"));
			}
			if(!jsonObject.isNull("message")){
				this.setMessage(jsonObject.getString("message"));
			}
			if(!jsonObject.isNull("photo")){
				photo = new Photo();
				photo.setJson(jsonObject.getString("photo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public Photo getPhoto() {
		return photo;
	}
	
	/**
	 * True only when a photo was parsed and it holds a comments list, even an empty one.
	 */
	public boolean isPhotoCommentNotNull() {
		return photo != null && photo.getComments() != null;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
}
