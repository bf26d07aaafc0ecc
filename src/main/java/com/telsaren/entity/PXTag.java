/*
 * Holds a hot tag's name and image path, parsed from one list entry.
 */
package com.telsaren.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门标签：名称和一张代表图片
 */
public class PXTag extends PXEntity {
	private static final long serialVersionUID = 1L;
	private String name;
	private String image;

	/**
	 * No "code" is read, so getCode stays 0 and isSuccess stays false for a tag.
	 */
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if(!json.isNull("name"))
				name = json.getString("name");
			if(!json.isNull("image"))
				image = json.getString("image");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}
}
