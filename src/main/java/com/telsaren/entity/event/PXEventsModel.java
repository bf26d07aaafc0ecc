/*
 * Parses one page of an event feed from JSON into status fields, a time string and a list of typed
 * events. Each array element is parsed twice: first as a plain PXEvents to read its type, then
 * again as the subclass matching that type, which is what goes into the list. Elements whose type
 * matches no branch are dropped. Parsing appends to the current list, so without reset a second
 * setJson call keeps the earlier page's events ahead of the new ones.
 */
package com.telsaren.entity.event;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXEventsModel extends PageModel{
	
	private static final long serialVersionUID = 1L;
	
	private String time;
	/**
	 * Created once per instance and only appended to by setJson; reset empties it in place.
	 */
	private ArrayList<PXEvents> events = new ArrayList<PXEvents>();
	
	@Override
	public void setJson(String _jsonStr) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(_jsonStr);
			if(!jsonObject.isNull("code")){
				this.setCode(jsonObject.getInt("code"));
			}
			if(!jsonObject.isNull("message")){
				this.setMessage(jsonObject.getString("message"));
			}
			if(!jsonObject.isNull("pageView")){
				this.setPageView(jsonObject.getJSONObject("pageView"));
				// Clamps the total page count once the page view has been applied: a total of 8
				// becomes 5, while 3 is left as it is.
				if(getTotalPage()>5) {
					setTotalPage(5);
				}
			}
			if(!jsonObject.isNull("time")){
				this.time = jsonObject.getString("time");
			}
			if(!jsonObject.isNull("events")){
				JSONArray ja = jsonObject.getJSONArray("events");
				for (int i=0;i<ja.length();i++) {
					// This probe object is used only to read the type and is then discarded; the
					// same string is parsed again by the chosen subclass.
					PXEvents events = new PXEvents();
					events.setJson(ja.getString(i));
					if(events.getType()==PXEvents.EVENT_TYPE_FOLLOW) {
						PXEventsFollow eventFollow = new PXEventsFollow();
						eventFollow.setJson(ja.getString(i));
						this.events.add(eventFollow);
					} else if(events.getType()==PXEvents.EVENT_TYPE_COMMENT) {
						PXEventsComment eventComment = new PXEventsComment();
						eventComment.setJson(ja.getString(i));
						this.events.add(eventComment);
					} else if(events.getType()==PXEvents.EVENT_TYPE_REPLY) {
						PXEventsReply eventReply = new PXEventsReply();
						eventReply.setJson(ja.getString(i));
						this.events.add(eventReply);
					} else if(events.getType()==PXEvents.EVENT_TYPE_PHOTOS) {
						PXEventsPhotos eventPhotos = new PXEventsPhotos();
						eventPhotos.setJson(ja.getString(i));
						this.events.add(eventPhotos);
					} else if(events.getType()==PXEvents.EVENT_TYPE_DESCRIBE) {
						PXDescribeEvent eventDescribe = new PXDescribeEvent();
						eventDescribe.setJson(ja.getString(i));
						this.events.add(eventDescribe);
					} else if(events.getType()==PXEvents.EVENT_TYPE_MENTION_PIC) {
						PXEventsMention m = new PXEventsMention();
						m.setJson(ja.getString(i));
						this.events.add(m);
					} else if(events.getType()==PXEvents.EVENT_TYPE_SNS || events.getType()==PXEvents.EVENT_TYPE_SNS_1) {
						PXEventsSNSFollows snsFollow = new PXEventsSNSFollows();
						snsFollow.setJson(ja.getString(i));
						this.events.add(snsFollow);
					} else if(events.getType()==PXEvents.EVENT_TYPE_MENTION_REPOST) {
						PXEventMentionRepost mr = new PXEventMentionRepost();
						mr.setJson(ja.getString(i));
						this.events.add(mr);
					} else if(events.getType() == PXEvents.EVENT_TYPE_COMMENT_AT) {
						PXEventsCommentAT eCommmentAt = new PXEventsCommentAT();
						eCommmentAt.setJson(ja.getString(i));
						this.events.add(eCommmentAt);
					} else if(events.getType() == PXEvents.EVENT_TYPE_REPLY_AT) {
						PXEventsReplyAT eReplyAt = new PXEventsReplyAT();
						eReplyAt.setJson(ja.getString(i));
						this.events.add(eReplyAt);
					} else if (events.getType() == PXEvents.EVENT_TYPE_FANS) {
						PXEventsFollow  eventFollow = new PXEventsFollow();
						eventFollow.setJson(ja.getString(i));
						this.events.add(eventFollow);
					}
				}
			}								
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public ArrayList<PXEvents> getEvents() {
		return events;
	}

	/**
	 * Replaces the list reference, so later setJson calls append to the list passed in here.
	 */
	public void setEvents(ArrayList<PXEvents> events) {
		this.events = events;
	}

	@Override
	public void reset() {
		events.clear();
		time = null;
	}
	
}
