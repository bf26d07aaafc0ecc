package com.telsaren.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表情：content 为插入的代码（图片表情为十六进制编码，也是图片名），也是显示的文字
 */
public class Smile extends PXEntity {
	private static final long serialVersionUID = 1L;
	private String content;

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if(!json.isNull("content"))
				content = json.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return content;
	}

	/**
	 * The smiley files (assets properties/txt_smiles, img_smiles) hold only "content", so it is
	 * also the display text.
	 */
	public CharSequence getContentSpan() {
		return content;
	}
}
