/*
 * Comment event: it reads the nested "comment" object's text, the photo owner and the photo, and
 * parses the owner and the photo through their own setJson. setTextView adds nothing here, and
 * subclasses such as PXEventsCommentAT override it to build their text.
 */
package com.telsaren.entity.event;

import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.utils.TextViewLinkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论事件
 * 
 */

public class PXEventsComment extends PXEvents {

	private String content;
	private S_User photo_owner;
	private SimPhoto photo;

	private static final long serialVersionUID = 1L;

	@Override
	protected void setChildJson(JSONObject object) throws JSONException {
		JSONObject obj;
		// Without a "comment" object, all three fields keep their earlier values.
		if (!object.isNull("comment")) {
			obj = object.getJSONObject("comment");
			if (!obj.isNull("content"))
				content = obj.getString("content");
			if (!obj.isNull("photo_owner")) {
				photo_owner = new S_User();
				photo_owner.setJson(obj.getString("photo_owner"));
			}
			if (!obj.isNull("photo")) {
				photo = new SimPhoto();
				photo.setJson(obj.getString("photo"));
			}
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public S_User getPhoto_owner() {
		return photo_owner;
	}

	public void setPhoto_owner(S_User photo_owner) {
		this.photo_owner = photo_owner;
	}

	public SimPhoto getPhoto() {
		return photo;
	}

	public void setPhoto(SimPhoto photo) {
		this.photo = photo;
	}

	/**
	 * Default produces no text.
	 */
	public void setTextView(TextViewLinkUtil util) {
	}

}
