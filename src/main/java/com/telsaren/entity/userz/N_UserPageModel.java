/*
 * Parses one page of N_User entries. Apart from the optional message, every key is required: code,
 * pageView with its four counters, and users.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_UserPageModel extends PageModel {

	private static final long serialVersionUID = 1L;
	private ArrayList<N_User> nUsers = new ArrayList<N_User>();

	@Override
	public void setJson(String jsonStr) {
		try{
			JSONObject obj = new JSONObject(jsonStr);
			// A missing code, pageView, counter or users key throws here and is caught below.
			// Every step after the missing key is skipped, and values set by earlier setters stay.
			setCode(obj.getInt("code"));
			if(!obj.isNull("message"))
				setMessage(obj.getString("message"));
			JSONObject pageview = obj.getJSONObject("pageView");
			setCurrentPage(pageview.getInt("currentPage"));
			setTotalPage(pageview.getInt("totalPage"));
			setTotalRecords(pageview.getInt("totalRecords"));
			setMaxResults(pageview.getInt("maxResults"));
			JSONArray array = obj.getJSONArray("users");	
			// Entries are appended, so repeated setJson calls grow the same list.
			for(int i=0;i<array.length();i++){
				N_User nUser = new N_User();
				nUser.setJson(array.getString(i));
				nUsers.add(nUser);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	public ArrayList<N_User> getnUsers() {
		return nUsers;
	}

	public void setnUsers(ArrayList<N_User> nUsers) {
		this.nUsers = nUsers;
	}
	
	
	
}
