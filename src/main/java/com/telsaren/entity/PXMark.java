/*
 * Parses the suggested annotations offered when uploading a picture, together with the result code
 * and message.
 */
package com.telsaren.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传图片时可选的常用标注
 */
public class PXMark extends PXEntity {
	private static final long serialVersionUID = 1L;
	private String message;
	private String[] marks;

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if(!json.isNull("code"))
				setCode(json.getInt("code"));
			if(!json.isNull("message"))
				message = json.getString("message");
			if(!json.isNull("marks")){
				JSONArray array = json.getJSONArray("marks");
				// The array is replaced only when "marks" is present, and its length matches the
				// JSON array: three entries fill marks[0] to marks[2].
				marks = new String[array.length()];
				for(int i=0;i<array.length();i++){
					marks[i] = array.getString(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * null when the response had no marks.
	 */
	public String[] getMarks() {
		return marks;
	}

	public String getMessage() {
		return message;
	}
}
