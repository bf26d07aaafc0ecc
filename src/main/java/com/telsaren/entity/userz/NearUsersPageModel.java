/*
 * Parses one page of nearby users. setJson reads the code, appends one NearUsers per entry in
 * users, and passes pageView to the inherited page handling. reset empties the list for reuse, and
 * clear also drops the list.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearUsersPageModel extends PageModel  {

	private static final long serialVersionUID = 1L;
	final String CHANNEL = "channel";
	final String USERS = "users";
	final String PHOTOS = "photos";
	final String TIME = "time";
	final String PAGE_VIEW = "pageView";
	
	private ArrayList<NearUsers> nUsers = new ArrayList<NearUsers>();

	@Override
	public void setJson(String jsonStr) {
		try{
			JSONObject obj = new JSONObject(jsonStr);
			if(!obj.isNull("code"))
				setCode(obj.getInt("code"));
			// Entries are appended, not replaced, so reset must run between loads or successive
			// pages pile up in one list.
			if(!obj.isNull(USERS)){
				JSONArray array = obj.getJSONArray(USERS);
				for(int i=0;i<array.length();i++){
					NearUsers nUser = new NearUsers();
					nUser.setJson(array.getString(i));
					nUsers.add(nUser);
				}
			}
			if(!obj.isNull(PAGE_VIEW)){
				JSONObject pageView = obj.getJSONObject(PAGE_VIEW);
				setPageView(pageView);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		super.reset();
		// The null check lets reset run after clear has dropped the list.
		if(nUsers!=null)
			nUsers.clear();
	}
	
	public ArrayList<NearUsers> getnUsers() {
		return nUsers;
	}

	public void setnUsers(ArrayList<NearUsers> nUsers) {
		this.nUsers = nUsers;
	}

	/**
	 * Order matters: reset runs before the list is set to null. After clear, getnUsers returns
	 * null until setnUsers supplies a new list.
	 */
	@Override
	public void clear() {
		super.clear();
		reset();
		nUsers = null;
	}
	
	
	
}
