/*
 * Parses a paged event response: status code, optional message, pagination through the inherited
 * setPageView, and an events array whose entries each go through PXEvents.setJson into the list
 * getEvents returns.
 */
package com.telsaren.entity;

import com.telsaren.entity.event.PXEvents;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXEventPageModel extends PageModel {
	private static final long serialVersionUID = 1L;
	private ArrayList<PXEvents> events = new ArrayList<PXEvents>();

	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			// A missing code throws first, so nothing else is read.
			super.setCode(json.getInt("code"));
			if (!json.isNull("message")) {
				setMessage(json.getString("message"));
			}
			if (!json.isNull("pageView")) {
				super.setPageView(json.getJSONObject("pageView"));
			}
			if (!json.isNull("events")) {
				JSONArray array = json.getJSONArray("events");
				for (int i = 0; i < array.length(); i++) {
					PXEvents event = new PXEvents();
					event.setJson(array.getString(i));
					// Appends to the existing list, so repeated setJson calls accumulate events.
					events.add(event);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the events
	 */
	public ArrayList<PXEvents> getEvents() {
		return events;
	}

}
