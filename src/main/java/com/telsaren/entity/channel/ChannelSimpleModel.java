/*
 * A paged result for one channel: a response code, the Channel, lists of user diary entries and
 * photo channels, a time string, and page data handed to PageModel. Unlike Channel, the two lists
 * are created once and setJson appends to them. Callers therefore reset between loads, since reset
 * clears both lists after the base reset. deletePhoto and getIds work on the photo ids.
 */
package com.telsaren.entity.channel;

import com.telsaren.entity.PageModel;
import com.telsaren.entity.photo.PhotoChannel;
import com.telsaren.entity.userz.UserDiaryInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSimpleModel extends PageModel {

	private static final long serialVersionUID = 1L;

	private Channel channel;
	private ArrayList<UserDiaryInfo> users;
	private ArrayList<PhotoChannel> photos;
	private String time;
	private ArrayList<String> ids;

	final String CHANNEL = "channel";
	final String USERS = "users";
	final String PHOTOS = "photos";
	final String TIME = "time";
	final String PAGE_VIEW = "pageView";

	/**
	 * Both lists start empty and not null so that setJson can append without checks.
	 */
	public ChannelSimpleModel() {
		users = null;
		photos = null;
		users = new ArrayList<UserDiaryInfo>();
		photos = new ArrayList<PhotoChannel>();
	}

	@Override
	public void setJson(String _str) {
		try {
			JSONArray _jarr;
			JSONObject obj = new JSONObject(_str);
			// The response code uses a literal key, not one of the constants below.
			if (!obj.isNull("code"))
				setCode(obj.getInt("code"));
			if (!obj.isNull(CHANNEL)) {
				channel = new Channel();
				channel.setJson(obj.getString(CHANNEL));
			}
			if (!obj.isNull(USERS)) {
				_jarr = obj.getJSONArray(USERS);
				// This appends: two pages of 20 users give 40 entries unless reset runs in
				// between.
				for (int i = 0; i < _jarr.length(); i++) {
					UserDiaryInfo user = new UserDiaryInfo();
					user.setJson(_jarr.getString(i));
					users.add(user);
				}
			}
			if (!obj.isNull(PHOTOS)) {
				_jarr = obj.getJSONArray(PHOTOS);
				for (int i = 0; i < _jarr.length(); i++) {
					PhotoChannel photoChannel = new PhotoChannel();
					photoChannel.setJson(_jarr.getString(i));
					photos.add(photoChannel);
				}
			}
			if (!obj.isNull(TIME))
				time = obj.getString(TIME);
			// The nested page object is handed whole to the base class's setPageView.
			if (!obj.isNull(PAGE_VIEW)) {
				JSONObject pageView = obj.getJSONObject(PAGE_VIEW);
				setPageView(pageView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		super.reset();
		if (users != null ) users.clear();
		if (photos != null ) photos.clear();
	}
	
	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public ArrayList<UserDiaryInfo> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<UserDiaryInfo> users) {
		this.users = users;
	}

	public ArrayList<PhotoChannel> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<PhotoChannel> photos) {
		this.photos = photos;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Removes only the first photo whose id matches; a null _id throws.
	 */
	public void deletePhoto(String _id) {
		for (int i = 0; i < photos.size(); i++) {
			if (_id.equals(photos.get(i).getPhotoId())) {
				photos.remove(i);
				break;
			}
		}

	}

	/**
	 * Rebuilds a new id list in photo order on each call and keeps it until clearIds.
	 */
	public ArrayList<String> getIds() {
		ids = new ArrayList<String>();
		for (int i = 0; i < photos.size(); i++) 
			ids.add(photos.get(i).getPhotoId());
		return ids;
	}

	public void clearIds() {
		if (ids != null) {
			ids.clear();
			ids = null;
		}
	}

}
