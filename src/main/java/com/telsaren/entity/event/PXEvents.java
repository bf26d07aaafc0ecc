/*
 * The base event parses the shared user, create time, read flag and type, then calls setChildJson
 * with the same object so that each subclass reads its own keys. A JSONException from a subclass
 * reaches the catch here and is printed, which leaves the base fields already set. The constants
 * are the numeric type codes that the type field holds.
 */
package com.telsaren.entity.event;

import com.telsaren.entity.PXEntity;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.utils.PXUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件基类
 * 
 */
public class PXEvents extends PXEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Event type codes compared against type.
	 */
	public static final int EVENT_TYPE_FOLLOW = 1;
	public static final int EVENT_TYPE_COMMENT = 2;
	public static final int EVENT_TYPE_REPLY = 3;
	public static final int EVENT_TYPE_PHOTOS = 4;
	public static final int EVENT_TYPE_FANS = 15;
	public static final int EVENT_TYPE_DESCRIBE = 31;
	public static final int EVENT_TYPE_SNS = 20;
	public static final int EVENT_TYPE_SNS_1 = 22;
	public static final int EVENT_TYPE_MENTION_PIC = 35;
	public static final int EVENT_TYPE_MENTION_REPOST = 36;
	public static final int EVENT_TYPE_COMMENT_AT = 37;
	public static final int EVENT_TYPE_REPLY_AT = 38;

	private S_User s_User;
	private String create;
	private boolean read;
	private int type;

	@Override
	public void setJson(String _str) {
		try {
			JSONObject object = new JSONObject(_str);
			// Both names refer to the same object; object is what the subclasses receive.
			JSONObject obj = object;
			if (!obj.isNull("user")) {
				s_User = new S_User();
				s_User.setJson(obj.getString("user"));
			}
			if (!obj.isNull("create"))
				create = obj.getString("create");
			if (!obj.isNull("read"))
				read = obj.getBoolean("read");
			// Without a type key, type stays 0, which matches no constant.
			if (!obj.isNull("type"))
				type = obj.getInt("type");
			setChildJson(object);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hook for subclasses; the base version reads nothing.
	 */
	protected void setChildJson(JSONObject object) throws JSONException {
	}

	public S_User getS_User() {
		return s_User;
	}

	public void setS_User(S_User s_User) {
		this.s_User = s_User;
	}

	public String getCreate() {
		// Returns the raw create string after PXUtil.createListTime formats it, while setCreate
		// stores the value unformatted.
		return PXUtil.createListTime(create);
	}

	public void setCreate(String create) {
		this.create = create;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
