package com.telsaren.entity.event;

import com.telsaren.entity.PXEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台系统事件消息 (systemNotice)
 */
public class PXSystemEvent extends PXEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String content;

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (!obj.isNull("id"))
				id = obj.getString("id");
			if (!obj.isNull("content"))
				content = obj.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
