/*
 * Parses a paged user list: code, message and pageView go to the PageModel base, and each "users"
 * element becomes an N_User through its setJson.
 */
package com.telsaren.entity;

import com.telsaren.entity.userz.N_User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NUsersPageModel extends PageModel {

	private static final long serialVersionUID = 1L;
	private ArrayList<N_User> users = new ArrayList<N_User>();

	@Override
	public void setJson(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Read without an isNull check, so a response lacking code throws JSONException, which
			// is only printed, and no users are read.
			setCode(jsonObj.getInt("code"));
			if (!jsonObj.isNull("message")) {
				setMessage(jsonObj.getString("message"));
			}
			if (!jsonObj.isNull("pageView")) {
				setPageView(jsonObj.getJSONObject("pageView"));
			}
			if (!jsonObj.isNull("users")) {
				JSONArray jsonArr = jsonObj.getJSONArray("users");
				// Entries are appended to the current list, including one given earlier to
				// setUsers.
				for (int i = 0; i < jsonArr.length(); i++) {
					N_User nUser = new N_User();
					nUser.setJson(jsonArr.getString(i));
					users.add(nUser);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<N_User> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<N_User> users) {
		this.users = users;
	}
}
