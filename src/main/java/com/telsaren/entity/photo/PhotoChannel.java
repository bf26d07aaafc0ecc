/*
 * Photo variant that also reads "smpath": it parses the string once and passes the same JSONObject
 * to the parent's parser before reading its own key, so if the parent's parser throws, smpath is
 * left unread.
 */
package com.telsaren.entity.photo;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoChannel extends Photo{
	
	private static final long serialVersionUID = 1L;
	
	private String smpath;

	@Override
	public void setJson(String _jsonStr) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(_jsonStr);
			super.setJson(jsonObject);
			if(!jsonObject.isNull("smpath")){
				this.smpath = jsonObject.getString("smpath");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getSmpath() {
		return smpath;
	}

	public void setSmpath(String smpath) {
		this.smpath = smpath;
	}
	
}
