/*
 * Turns a blacklist response into a paged list of users. setJson reads the status code and
 * message, builds one UserDiaryInfo per blacklist entry, and passes the pageView object to the
 * inherited page handling. The users it builds collect in one list that getUsers returns.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListModel extends PageModel{

	private static final long serialVersionUID = 1L;
	private ArrayList<UserDiaryInfo> users = new ArrayList<UserDiaryInfo>();
	
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			if(!jsonObj.isNull("code")){
				setCode(jsonObj.getInt("code"));
			}
			if(!jsonObj.isNull("message")){
				setMessage(jsonObj.getString("message"));
			}
			// Entries without a "user" value are skipped, so the list can be shorter than the
			// array. Users are appended, so a second setJson call keeps the first batch.
			if(!jsonObj.isNull("blacklists")){
				JSONArray jsonArray = jsonObj.getJSONArray("blacklists");
				for(int i=0;i<jsonArray.length();i++){
					 JSONObject subJsonObj= jsonArray.getJSONObject(i);
					 if(!subJsonObj.isNull("user")){
						UserDiaryInfo user=new UserDiaryInfo();
						 user.setJson(subJsonObj.getString("user"));
						 // The remark is applied after the user's own JSON has been parsed, so it
						 // is set on the finished object.
						 if(!subJsonObj.isNull("remark"))
							 user.setRemark(subJsonObj.getString("remark"));
						 users.add(user);
					 }
				}
			}
			if(!jsonObj.isNull("pageView")){
				setPageView(jsonObj.getJSONObject("pageView"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<UserDiaryInfo> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<UserDiaryInfo> users) {
		this.users = users;
	}

}
