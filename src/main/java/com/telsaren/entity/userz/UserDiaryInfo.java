/*
 * Holds a user's diary header: identity, four counts and the relations to the current user.
 * setJson fills fields from matching keys, and toSUser narrows the result to an S_User for code
 * that takes one. The setters let a caller change cite, black and remark without parsing again.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PXEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户日记头部信息：计数和与当前用户的关系
 */
public class UserDiaryInfo extends PXEntity {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String name;
	private String simgpath;
	private String myDescribe;
	private int photo;    //图片数
	private int fans;     //粉丝数
	private int follow;   //关注数
	private int support;  //推的数
	private boolean cite; //我是否关注了他
	private boolean isFans; //他是否关注了我
	private boolean black; //是否在我的黑名单中
	private String remark; //黑名单备注

	/**
	 * Absent keys keep their values.
	 */
	@Override
	public void setJson(String jsonStr) {
		try {
			// Keys are read in this order. If one fails, the keys before it hold new values and
			// the rest keep their old ones.
			JSONObject obj = new JSONObject(jsonStr);
			if(!obj.isNull("userId"))
				userId = obj.getString("userId");
			if(!obj.isNull("name"))
				name = obj.getString("name");
			if(!obj.isNull("simgpath"))
				simgpath = obj.getString("simgpath");
			if(!obj.isNull("myDescribe"))
				myDescribe = obj.getString("myDescribe");
			// Absent counts stay 0, so a new object shows 0 photos until "photo" arrives.
			if(!obj.isNull("photo"))
				photo = obj.getInt("photo");
			if(!obj.isNull("fans"))
				fans = obj.getInt("fans");
			if(!obj.isNull("follow"))
				follow = obj.getInt("follow");
			if(!obj.isNull("support"))
				support = obj.getInt("support");
			// The JSON key "isCite" fills cite and "isBlack" fills black, while "isFans" fills
			// isFans under its own name.
			if(!obj.isNull("isCite"))
				cite = obj.getBoolean("isCite");
			if(!obj.isNull("isFans"))
				isFans = obj.getBoolean("isFans");
			if(!obj.isNull("isBlack"))
				black = obj.getBoolean("isBlack");
			if(!obj.isNull("remark"))
				remark = obj.getString("remark");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转为简单用户 (id, name, simgpath, cite)
	 */
	public S_User toSUser() {
		// Only id, name, image path and cite are copied. Counts, description, isFans, black and
		// remark are dropped, so the S_User's isBlack is false and its code is 0.
		S_User user = new S_User();
		user.setId(userId);
		user.setName(name);
		user.setSimgpath(simgpath);
		user.setCite(cite);
		return user;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getSimgpath() {
		return simgpath;
	}

	public String getMyDescribe() {
		return myDescribe;
	}

	public int getPhoto() {
		return photo;
	}

	public int getFans() {
		return fans;
	}

	public int getFollow() {
		return follow;
	}

	public int getSupport() {
		return support;
	}

	public boolean isCite() {
		return cite;
	}

	public void setCite(boolean cite) {
		this.cite = cite;
	}

	public boolean isFans() {
		return isFans;
	}

	public boolean isBlack() {
		return black;
	}

	public void setBlack(boolean black) {
		this.black = black;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
