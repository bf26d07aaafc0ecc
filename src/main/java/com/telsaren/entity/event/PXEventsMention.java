/*
 * Base for mention events: after the empty base hook, it parses the nested photo as a ParentPhoto
 * and keeps the eventId. setTextView adds the photo's name, formatted into the mention label, as a
 * span built from text alone; PXEventMentionRepost overrides only this method.
 */
package com.telsaren.entity.event;

import com.telsaren.entity.photo.ParentPhoto;
import com.telsaren.logic.utils.TextViewLinkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提到事件基类
 * 
 */
public class PXEventsMention extends PXEvents {

	private static final long serialVersionUID = 1L;
	private static final String METION_LABEL = "发了一张提到你的照片：%s ";

	private ParentPhoto photo;
	private String eventId;

	@Override
	protected void setChildJson(JSONObject object) throws JSONException {
		// PXEvents' hook is empty; this call keeps the chain for any later base parsing.
		super.setChildJson(object);
		if (!object.isNull("photo")) {
			photo = new ParentPhoto();
			photo.setJson(object.getString("photo"));
		}
		if (!object.isNull("eventId")) {
			eventId = object.getString("eventId");
		}
	}

	public ParentPhoto getPhoto() {
		return photo;
	}

	public void setPhoto(ParentPhoto photo) {
		this.photo = photo;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * Unlike the comment-mention text, this span is built from text alone, with no Intent.
	 */
	public void setTextView(TextViewLinkUtil util) {
		util.addSpan(String.format(METION_LABEL, getPhoto().getName()));
	}

}
