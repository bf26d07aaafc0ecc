/*
 * Parses a paged comment response: code, message and pageView go to the PageModel base, and each
 * "comments" element becomes a Comment through its own setJson.
 */
package com.telsaren.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsPageModel extends PageModel{
	private static final long serialVersionUID = 1L;
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	@Override
	public void setJson(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Read without an isNull check, so a response lacking code throws here and no comments
			// are read.
			setCode(jsonObj.getInt("code"));
			if (!jsonObj.isNull("message")) {
				setMessage(jsonObj.getString("message"));
			}
			if (!jsonObj.isNull("pageView")) {
				setPageView(jsonObj.getJSONObject("pageView"));
			}
			if (!jsonObj.isNull("comments")) {
				JSONArray jsonArr = jsonObj.getJSONArray("comments");
				// Comments are appended, so a second setJson on one instance adds to the first
				// page.
				for (int i = 0; i < jsonArr.length(); i++) {
					Comment commentObj = new Comment();
					commentObj.setJson(jsonArr.getString(i));
					comments.add(commentObj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}
}
