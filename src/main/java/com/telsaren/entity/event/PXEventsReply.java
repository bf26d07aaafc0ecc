/*
 * Reply event that reads its content, the replied-to user and an optional photo from a nested
 * "reply" object. Any field whose key is absent or null is left unset.
 */
package com.telsaren.entity.event;

import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.userz.S_User;

import org.json.JSONException;
import org.json.JSONObject;

public class PXEventsReply extends PXEvents{
	
	private static final long serialVersionUID = 1L;
	private String content;	//回复内容
	private S_User replyTo;	//被回复人
	private SimPhoto photo;	//回复的图片
	
	@Override
	protected void setChildJson(JSONObject jsonObject) throws JSONException {
		// Without a "reply" object, content, replyTo and photo all keep their earlier values,
		// which are null on a new instance.
		if(!jsonObject.isNull("reply")) {
			JSONObject subObject = jsonObject.getJSONObject("reply");
			if(!subObject.isNull("content")) {
				this.content = subObject.getString("content");
			}
			if(!subObject.isNull("replyTo")) {
				// Each nested user and photo is passed on as JSON text and parsed by that type's
				// own setJson.
				replyTo = new S_User();
				replyTo.setJson(subObject.getString("replyTo"));
			}
			if(!subObject.isNull("photo")) {
				photo = new SimPhoto();
				photo.setJson(subObject.getString("photo"));
			}
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public S_User getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(S_User replyTo) {
		this.replyTo = replyTo;
	}

	public SimPhoto getPhoto() {
		return photo;
	}

	public void setPhoto(SimPhoto photo) {
		this.photo = photo;
	}
	
}
