/*
 * Holds a user summary for ranking heads and photo-list owners: id, name, image path and four
 * counts parsed from JSON.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PXEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户概要信息：达人榜首用户、图片列表所属用户，带计数
 */
public class UserInfo extends PXEntity {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String name;
	/**
	 * The image key here is "imagePath", not "simgpath" as in S_User.
	 */
	private String imagePath;
	private int photo;   //图片数
	private int support; //推的数
	private int fans;    //粉丝数
	/**
	 * Unlike in S_User and UserDiaryInfo, cite here is a count read with getInt from the "cite"
	 * key, not a follow flag.
	 */
	private int cite;    //关注数

	/**
	 * Parses into this instance; absent keys keep their values.
	 */
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			// A failing key stops parsing there, so earlier fields take new values and later ones
			// keep theirs. "code" is never read.
			if(!obj.isNull("userId"))
				userId = obj.getString("userId");
			if(!obj.isNull("name"))
				name = obj.getString("name");
			if(!obj.isNull("imagePath"))
				imagePath = obj.getString("imagePath");
			if(!obj.isNull("photo"))
				photo = obj.getInt("photo");
			if(!obj.isNull("support"))
				support = obj.getInt("support");
			if(!obj.isNull("fans"))
				fans = obj.getInt("fans");
			if(!obj.isNull("cite"))
				cite = obj.getInt("cite");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getImagePath() {
		return imagePath;
	}

	public int getPhoto() {
		return photo;
	}

	public int getSupport() {
		return support;
	}

	public int getFans() {
		return fans;
	}

	public int getCite() {
		return cite;
	}
}
