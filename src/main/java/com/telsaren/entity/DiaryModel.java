/*
 * Parses a page of diaries: code, message and pageView go to the PageModel base, "user" becomes a
 * UserDiaryInfo, each "diaries" element a Diary and each "relationshipUsers" element an S_User.
 * reset and clear empty both lists so the instance can be refilled.
 */
package com.telsaren.entity;

import com.telsaren.entity.userz.S_User;
import com.telsaren.entity.userz.UserDiaryInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryModel extends PageModel {

	private static final long serialVersionUID = 1L;

	private UserDiaryInfo user;

	private final String tagDiaries = "diaries";
	private ArrayList<Diary> diaries;
	private ArrayList<S_User> relationshipUsers;
	private String time;

	public DiaryModel() {
		diaries = new ArrayList<Diary>();
		relationshipUsers = new ArrayList<S_User>();
	}

	@Override
	public void setJson(String json) {
		try {

			JSONObject jsonObj = new JSONObject(json);
			if (!jsonObj.isNull("code")) {
				setCode(jsonObj.getInt("code"));
			}
			if (!jsonObj.isNull("message")) {
				setMessage(jsonObj.getString("message"));
			}
			if (!jsonObj.isNull("user")) {
				user = new UserDiaryInfo();
				user.setJson(jsonObj.getString("user"));
			}
			// Diaries are appended to the list made in the constructor, so without reset a second
			// setJson adds to the earlier page.
			if (!jsonObj.isNull(tagDiaries)) {
				JSONArray jsonArr = jsonObj.getJSONArray(tagDiaries);
				for (int i = 0; i < jsonArr.length(); i++) {
					Diary diary = new Diary();
					diary.setJson(jsonArr.getString(i));
					diaries.add(diary);
				}
			}
			if (!jsonObj.isNull("relationshipUsers")) {
				JSONArray jsonArr = jsonObj.getJSONArray("relationshipUsers");
				// Unlike diaries, this list is replaced whenever the key is present, so earlier
				// relationship users are dropped.
				relationshipUsers = new ArrayList<S_User>();
				for (int i = 0; i < jsonArr.length(); i++) {
					S_User s_user = new S_User();
					s_user.setJson(jsonArr.getString(i));
					relationshipUsers.add(s_user);
				}
			}
			if (!jsonObj.isNull("time")) {
				time = jsonObj.getString("time");
			}
			// Read last, so a parse failure on any earlier field leaves the page info unset.
			if (!jsonObj.isNull("pageView")) {
				setPageView(jsonObj.getJSONObject("pageView"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public UserDiaryInfo getUser() {
		return user;
	}

	public void setUser(UserDiaryInfo user) {
		this.user = user;
	}

	public ArrayList<Diary> getDiaries() {
		return diaries;
	}

	public void setDiaries(ArrayList<Diary> diaries) {
		this.diaries = diaries;
	}

	public ArrayList<S_User> getRelationshipUsers() {
		return relationshipUsers;
	}

	public void setRelationshipUsers(ArrayList<S_User> relationshipUsers) {
		this.relationshipUsers = relationshipUsers;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public void reset() {
		super.reset();
		diaries.clear();
		relationshipUsers.clear();

	}

	@Override
	public void clear() {
		super.clear();
		// super.clear runs first. Then reset calls super.reset and empties both lists.
		reset();
	}
}
