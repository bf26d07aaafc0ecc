/*
 * Event for a changed personal signature: after the base hook, it reads id and content from the
 * nested "describeRecord" object, each only when that key is not null.
 */
package com.telsaren.entity.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个性标签事件
 * 
 */
public class PXDescribeEvent extends PXEvents {

	private static final long serialVersionUID = 1L;
	public static String ChangeDescribeLabel = "修改了个性签名:";

	private String id;
	private String content;

	@Override
	protected void setChildJson(JSONObject obj) throws JSONException {
		// The base hook is empty, so this call only keeps the chain intact.
		super.setChildJson(obj);
		if (!obj.isNull("describeRecord")) {
			JSONObject jobj = obj.getJSONObject("describeRecord");
			if (!jobj.isNull("id"))
				id = jobj.getString("id");
			if (!jobj.isNull("content"))
				content = jobj.getString("content");
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
