/*
 * Holds the latest published version: its code, its release notes and the package download
 * address.
 */
package com.telsaren.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最新版本信息
 */
public class VersionInfo extends PXEntity {
	private static final long serialVersionUID = 1L;
	private int versionCode;
	private String content;     //更新说明
	private String downloadURL; //安装包地址

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			// An absent key leaves versionCode at 0. "code" is not read here, so getCode stays 0
			// after parsing.
			if(!json.isNull("versionCode"))
				versionCode = json.getInt("versionCode");
			if(!json.isNull("content"))
				content = json.getString("content");
			if(!json.isNull("downloadURL"))
				downloadURL = json.getString("downloadURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getContent() {
		return content;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
