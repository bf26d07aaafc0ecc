/*
 * Holds the short user data embedded in other entities. setJson fills the common keys, then calls
 * otherParams, which subclasses override to read their own keys from the same JSONObject. The
 * setters let code build an instance without JSON, as UserDiaryInfo.toSUser does.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PXEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单用户信息：嵌在图片、评论、事件、私信和用户列表中
 */
public class S_User extends PXEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String simgpath;
	private String account;
	//是否已关注
	private boolean cite;
	//是否在黑名单中
	private boolean black;

	/**
	 * Reads code, id, name, simgpath, account, isCite and isBlack, then lets otherParams read
	 * the keys of a subclass. Absent keys keep their values.
	 */
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if(!obj.isNull("code"))
				setCode(obj.getInt("code"));
			if(!obj.isNull("id"))
				id = obj.getString("id");
			if(!obj.isNull("name"))
				name = obj.getString("name");
			if(!obj.isNull("simgpath"))
				simgpath = obj.getString("simgpath");
			if(!obj.isNull("account"))
				account = obj.getString("account");
			// The JSON key "isCite" fills cite, and "isBlack" likewise fills black.
			if(!obj.isNull("isCite"))
				cite = obj.getBoolean("isCite");
			if(!obj.isNull("isBlack"))
				black = obj.getBoolean("isBlack");
			// Called last, so a subclass sees every common field already set. An exception thrown
			// here is printed like the others, and the common fields keep their new values.
			otherParams(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty hook; subclasses override it for their own keys.
	 */
	protected void otherParams(JSONObject json) throws JSONException {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSimgpath() {
		return simgpath;
	}

	public void setSimgpath(String simgpath) {
		this.simgpath = simgpath;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public boolean isCite() {
		return cite;
	}

	public void setCite(boolean cite) {
		this.cite = cite;
	}

	public boolean isBlack() {
		return black;
	}
}
