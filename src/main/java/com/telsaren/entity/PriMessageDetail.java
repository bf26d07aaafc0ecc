package com.telsaren.entity;

import com.telsaren.entity.userz.S_User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信对话中的一条
 */
public class PriMessageDetail extends PXEntity {
	private static final long serialVersionUID = 1L;
	private String message;
	private String content;
	private String create;
	/**
	 * 发送者; never null, "user" is parsed into it.
	 */
	private S_User user = new S_User();

	/**
	 * Reads user, content and create. The code is kept, as a reply object carries none.
	 */
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if(!json.isNull("user"))
				user.setJson(json.getString("user"));
			if(!json.isNull("content"))
				content = json.getString("content");
			if(!json.isNull("create"))
				create = json.getString("create");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return content;
	}

	/**
	 * The raw time; callers format it with PXUtil.createListTime.
	 */
	public String getCreate() {
		return create;
	}

	public S_User getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
