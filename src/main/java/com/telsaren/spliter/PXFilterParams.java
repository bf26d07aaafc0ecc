package com.telsaren.spliter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 滤镜参数的基类，name 是 FilterProgramRecord 与 BitmapUtil 区分种类的键
 *
 */
public abstract class PXFilterParams {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * {"name":...} plus the subclass's own keys; a JSON error gives the object built so far.
	 */
	public JSONObject getJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", this.name);
			getJson(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Reads "name" when present, then the subclass's keys.
	 */
	public void setJson(String jsonStr) throws JSONException {
		JSONObject obj = new JSONObject(jsonStr);
		if (obj.isNull("name") == false)
			this.name = obj.getString("name");
		setJson(obj);
	}

	public abstract void setJson(JSONObject obj) throws JSONException;

	public abstract void getJson(JSONObject obj) throws JSONException;
}
