/*
 * Adds sample photos to a recommended user. S_User.setJson reaches them through the otherParams
 * hook.
 */
package com.telsaren.entity.userz;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐用户，带几张示例图片
 */
public class RecommendUser extends S_User {

	private static final long serialVersionUID = 1L;

	private ArrayList<Photo> photos = new ArrayList<Photo>();

	/**
	 * Appends every entry of "photos"; each entry gives its image as "path".
	 */
	@Override
	protected void otherParams(JSONObject json) throws JSONException {
		// The base hook runs first, so any keys it reads are set before the photos.
		super.otherParams(json);
		if(!json.isNull("photos")){
			JSONArray array = json.getJSONArray("photos");
			// Photos are appended, not replaced, so parsing twice repeats them.
			for(int i=0;i<array.length();i++){
				JSONObject obj = array.getJSONObject(i);
				Photo photo = new Photo();
				// Entries without "path" are still added, with a null path. The outer class may
				// set the nested class's private field directly.
				if(!obj.isNull("path"))
					photo.path = obj.getString("path");
				photos.add(photo);
			}
		}
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	/**
	 * 示例图片
	 */
	public static class Photo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String path;

		public String getPath() {
			return path;
		}
	}
}
