/*
 * Parses one page of private messages: the status code and message, page view, time, and one
 * PriMessage for each element of the "messages" array. Unlike the event page model, the page count
 * is not capped and only JSONException is caught. Each setJson call appends to the same list, so
 * parsing twice into one instance accumulates messages.
 */
package com.telsaren.entity.message;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriMessagePageModel extends PageModel{
	
	private static final long serialVersionUID = 1L;
	private String time;
	private ArrayList<PriMessage> messages = new ArrayList<PriMessage>();
	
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
			}
			if(!jsonObject.isNull("time")){
				this.time = jsonObject.getString("time");
			}
			if(!jsonObject.isNull("messages")){
				JSONArray ja = jsonObject.getJSONArray("messages");
				for (int i=0;i<ja.length();i++) {
					PriMessage event = new PriMessage();
					event.setJson(ja.getString(i));
					this.messages.add(event);
				}
			}								
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public ArrayList<PriMessage> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<PriMessage> messages) {
		this.messages = messages;
	}

}
