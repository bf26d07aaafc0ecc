/*
 * Parses one page of fans. setJson reads the code, passes pageView to the inherited page handling,
 * and appends one FansUser per entry in users. reset empties the list so the same model can take
 * the next load.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansUserPageModel extends PageModel{

	private static final long serialVersionUID = 1L;
	private ArrayList<FansUser> users = new ArrayList<FansUser>();
	
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			if(!jsonObj.isNull("code")){
				setCode(jsonObj.getInt("code"));
			}
			if(!jsonObj.isNull("pageView")){
				setPageView(jsonObj.getJSONObject("pageView"));
			}
			if(!jsonObj.isNull("users")){				
				JSONArray jsonArray = jsonObj.getJSONArray("users");				
				for(int i=0;i<jsonArray.length();i++){
					FansUser fansUser = new FansUser();
					// Each entry is read back as a string and parsed separately by FansUser.
					fansUser.setJson(jsonArray.getString(i));
					users.add(fansUser);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<FansUser> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<FansUser> users) {
		this.users = users;
	}

	/**
	 * Only the user list is cleared here; super.reset is not called.
	 */
	@Override
	public void reset() {
		// The null check covers a list that was replaced with null through setUsers.
		if(users!=null){
			users.clear();
		}
	}
	
}
