package com.telsaren.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐私设置：地点分享等级和转播等级 (-1,0,1分别为私密，不公开，公开)
 */
public class Privacy extends PXEntity {
	private static final long serialVersionUID = 1L;
	private int positionLv;
	private int repostLv;

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if(!json.isNull("code"))
				setCode(json.getInt("code"));
			if(!json.isNull("privacy")){
				JSONObject privacy = json.getJSONObject("privacy");
				if(!privacy.isNull("positionLv"))
					positionLv = privacy.getInt("positionLv");
				if(!privacy.isNull("repostLv"))
					repostLv = privacy.getInt("repostLv");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
