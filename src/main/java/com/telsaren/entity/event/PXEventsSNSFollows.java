/*
 * SNS follow event that reads the SNS id and name from a nested "sns" object, plus a list of
 * follower users from "snsFollowers".
 */
package com.telsaren.entity.event;

import com.telsaren.entity.userz.S_User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXEventsSNSFollows extends PXEvents {

	private static final long serialVersionUID = 1L;

	private String snsId;
    private String snsName;
    private ArrayList<S_User> users;
	
	@Override
	protected void setChildJson(JSONObject jsonObject) throws JSONException {
		// Runs the parent's child parser first, so whatever fields it reads are filled before the
		// SNS-specific ones.
		super.setChildJson(jsonObject);
		if(!jsonObject.isNull("sns")) {
			JSONObject sns = jsonObject.getJSONObject("sns");
			// Once "sns" is present, both keys are read with getString, so a missing one throws
			// JSONException out of this method.
			snsId = sns.getString("snsId");
			snsName = sns.getString("snsName");
		}
		if (!jsonObject.isNull("snsFollowers")) {
			JSONArray ja = jsonObject.getJSONArray("snsFollowers");
			// The list is created only once and then appended to, so parsing twice into the same
			// object keeps the followers from both passes.
			if (users == null) {
				users = new ArrayList<S_User>();
			}
			for (int i = 0; i < ja.length(); i++) {
				S_User u = new S_User();
				u.setJson(ja.getString(i));
				users.add(u);
			}
		}
	}
	
	public String getSnsId() {
		return snsId;
	}

	public void setSnsId(String snsId) {
		this.snsId = snsId;
	}

	public String getSnsName() {
		return snsName;
	}

	public void setSnsName(String snsName) {
		this.snsName = snsName;
	}

	public ArrayList<S_User> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<S_User> users) {
		this.users = users;
	}

}
