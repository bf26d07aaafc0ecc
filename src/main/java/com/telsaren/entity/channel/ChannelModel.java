/*
 * Parses a page of square channels: the code, the message, the channel list and the paging data
 * kept by PageModel.
 */
package com.telsaren.entity.channel;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广场频道列表
 */
public class ChannelModel extends PageModel {

	private static final long serialVersionUID = 1L;

	private ArrayList<Channel> channels = new ArrayList<Channel>();

	/**
	 * A "channels" array replaces the list, so a reload does not repeat channels.
	 */
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (!obj.isNull("code"))
				setCode(obj.getInt("code"));
			if (!obj.isNull("message"))
				setMessage(obj.getString("message"));
			if (!obj.isNull("channels")) {
				JSONArray array = obj.getJSONArray("channels");
				channels = new ArrayList<Channel>();
				// Each entry is handed to Channel.setJson as JSON text. If one throws, the list
				// holds the channels before it and "pageView" is not read.
				for (int i = 0; i < array.length(); i++) {
					Channel channel = new Channel();
					channel.setJson(array.getString(i));
					channels.add(channel);
				}
			}
			if (!obj.isNull("pageView"))
				setPageView(obj.getJSONObject("pageView"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never null.
	 */
	public ArrayList<Channel> getChannels() {
		return channels;
	}
}
