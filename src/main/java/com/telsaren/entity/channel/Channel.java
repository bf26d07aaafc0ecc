/*
 * A tag entity parsed from JSON: id, name, hot photos, a hot-user title and hot users. setJson
 * sets only the keys that are present and not null, and builds each nested photo or user by
 * passing that element's JSON text to its own setJson. JSON and null-pointer errors are printed
 * and swallowed, so fields read before a failure keep their new values and the rest keep their old
 * ones.
 */
package com.telsaren.entity.channel;

import com.telsaren.entity.PXEntity;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.userz.S_User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签
 * 
 */
public class Channel extends PXEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private ArrayList<SimPhoto> hotPhotos;
	private String hotUserTitle;
	private ArrayList<S_User> hotUsers;

	/**
	 * JSON key names read by setJson.
	 */
	final String ID = "id";
	final String NAME = "name";
	final String HOT_PHOTOS = "hotPhotos";
	final String HOT_USER_TITLE = "hotUserTitle";
	final String HOT_USERS = "hotUsers";

	@Override
	public void setJson(String _str) {
		try {
			JSONArray _jarr;
			JSONObject obj = new JSONObject(_str);
			if (!obj.isNull(ID))
				id = obj.getString(ID);
			if (!obj.isNull(NAME))
				name = obj.getString(NAME);
			if (!obj.isNull(HOT_PHOTOS)) {
				_jarr = obj.getJSONArray(HOT_PHOTOS);
				// A fresh list on each parse replaces any earlier one; when the key is absent, the
				// previous list, possibly null, is kept.
				hotPhotos = new ArrayList<SimPhoto>();
				for (int i = 0; i < _jarr.length(); i++) {
					SimPhoto photo = new SimPhoto();
					// getString(i) yields the element's JSON text, which the child parses again.
					photo.setJson(_jarr.getString(i));
					hotPhotos.add(photo);
				}
			}
			if (!obj.isNull(HOT_USER_TITLE))
				hotUserTitle = obj.getString(HOT_USER_TITLE);
			if (!obj.isNull(HOT_USERS)) {
				_jarr = obj.getJSONArray(HOT_USERS);
				hotUsers = new ArrayList<S_User>();
				for (int i = 0; i < _jarr.length(); i++) {
					S_User user = new S_User();
					user.setJson(_jarr.getString(i));
					hotUsers.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<SimPhoto> getHotPhotos() {
		return hotPhotos;
	}

	public void setHotPhotos(ArrayList<SimPhoto> hotPhotos) {
		this.hotPhotos = hotPhotos;
	}

	public String getHotUserTitle() {
		return hotUserTitle;
	}

	public void setHotUserTitle(String hotUserTitle) {
		this.hotUserTitle = hotUserTitle;
	}

	public ArrayList<S_User> getHotUsers() {
		return hotUsers;
	}

	public void setHotUsers(ArrayList<S_User> hotUsers) {
		this.hotUsers = hotUsers;
	}

}
