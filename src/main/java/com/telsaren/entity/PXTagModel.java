/*
 * Parses a paged tag response: status code, then a tags array whose entries each go through
 * PXTag.setJson into tagList, then pagination through the inherited setPageView. No message is
 * read.
 */
package com.telsaren.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXTagModel extends PageModel {
	private static final long serialVersionUID = 1L;
	private ArrayList<PXTag> tagList = new ArrayList<PXTag>();

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			super.setCode(json.getInt("code"));
			if (!json.isNull("tags")) {
				JSONArray tags = json.getJSONArray("tags");
				// Appends to the current list, which may be one passed to setTagList.
				for (int i = 0; i < tags.length(); i++) {
					String temp = tags.getString(i);
					PXTag tag = new PXTag();
					tag.setJson(temp);
					tagList.add(tag);
				}
			}

			// Read after the tags, so a failing tag entry skips pagination.
			if (!json.isNull("pageView")) {
				setPageView(json.getJSONObject("pageView"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the tagList
	 */
	public ArrayList<PXTag> getTagList() {
		return tagList;
	}

	/**
	 * @param tagList
	 *            the tagList to set
	 */
	public void setTagList(ArrayList<PXTag> tagList) {
		this.tagList = tagList;
	}
}
