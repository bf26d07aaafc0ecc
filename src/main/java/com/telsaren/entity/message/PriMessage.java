/*
 * Holds one inbox conversation: its id, the other user, the last message's text and time, and
 * whether it has been read.
 */
package com.telsaren.entity.message;

import com.telsaren.entity.PXEntity;
import com.telsaren.entity.userz.S_User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收件箱中的一个私信会话
 */
public class PriMessage extends PXEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private S_User user;    //对方
	private String content; //最后一条内容
	private String last;    //最后一条的时间
	private boolean read;

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (!obj.isNull("id"))
				id = obj.getString("id");
			// A new S_User is made only when "user" is present, so getUser returns null for a
			// conversation without one.
			if (!obj.isNull("user")) {
				user = new S_User();
				user.setJson(obj.getString("user"));
			}
			if (!obj.isNull("content"))
				content = obj.getString("content");
			if (!obj.isNull("last"))
				last = obj.getString("last");
			// An absent "read" leaves false. "code" is not read, so getCode stays 0.
			if (!obj.isNull("read"))
				read = obj.getBoolean("read");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public S_User getUser() {
		return user;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The raw time; callers format it with PXUtil.createListTime.
	 */
	public String getLast() {
		return last;
	}

	public boolean isRead() {
		return read;
	}
}
