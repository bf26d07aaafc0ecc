/*
 * Parses a list of recommended users. setJson reads a required code and an optional message, then
 * appends one RecommendUser per entry in users. reset empties the list, and clear also runs the
 * parent's clear.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendUserPageModel extends PageModel {

	private static final long serialVersionUID = 1L;
	private ArrayList<RecommendUser> users = new ArrayList<RecommendUser>();

	@Override
	public void setJson(String jsonStr) {
		try{
			JSONObject obj = new JSONObject(jsonStr);
			// The code is required: if it is absent, the JSONException skips the message and users
			// entirely.
			setCode(obj.getInt("code"));
			if(!obj.isNull("message"))
				setMessage(obj.getString("message"));
			if(!obj.isNull("users")){
				JSONArray array = obj.getJSONArray("users");
				for(int i=0;i<array.length();i++){
					RecommendUser user = new RecommendUser();
					user.setJson(array.getString(i));
					users.add(user);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public ArrayList<RecommendUser> getUsers(){
		return users;
	}
	
	public void setUsers(ArrayList<RecommendUser> users){
		this.users = users;
	}

	@Override
	public void reset() {
		super.reset();
		// The null check lets reset run on a list that was set to null through setUsers.
		if(users!=null)
			users.clear();
	}

	/**
	 * reset is called after super.clear, so super.reset also runs as part of clear.
	 */
	@Override
	public void clear() {
		super.clear();
		reset();
	}
	
	

}
