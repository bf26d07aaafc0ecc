/*
 * Extends SimPhoto with the forwarded picture's name and its original author.
 */
package com.telsaren.entity.photo;

import com.telsaren.entity.userz.S_User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转播的原图：id、小图路径、内容和原作者
 */
public class ParentPhoto extends SimPhoto {

	private static final long serialVersionUID = 1L;

	private String name;
	private S_User user;

	/**
	 * id and smpath are read by SimPhoto, then name and user.
	 */
	@Override
	public void setJson(String json) {
		super.setJson(json);
		try {
			// The string is parsed a second time here. If this part throws, the fields set by
			// super stay set.
			JSONObject obj = new JSONObject(json);
			if (!obj.isNull("name"))
				name = obj.getString("name");
			// user stays null when the key is absent.
			if (!obj.isNull("user")) {
				user = new S_User();
				user.setJson(obj.getString("user"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public S_User getUser() {
		return user;
	}
}
