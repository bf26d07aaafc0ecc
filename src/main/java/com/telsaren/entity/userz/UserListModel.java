/*
 * Holds one page of user entries parsed from a JSON reply, together with the reply's code, message
 * and time, and the paging data kept by PageModel. setJson appends the parsed users to the current
 * list, so successive pages build up until reset or clear empties it.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头像列表
 * 封装以用户信息为信息单元的一页对象
 */
public class UserListModel extends PageModel {
	
	
	private static final long serialVersionUID = 1L;
	private ArrayList<UserDiaryInfo> users=new ArrayList<UserDiaryInfo>();
	private String time;
	
	public void setJson(String json) {
		// setUsers can leave the list null, so it is rebuilt before parsing appends to it.
		if(users==null){
			users=new ArrayList<UserDiaryInfo>();
		}
		try{
			JSONObject jobj=new JSONObject(json);
			if(!jobj.isNull("code"))
				super.setCode(jobj.getInt("code"));
			if(!jobj.isNull("message"))
				this.setMessage(jobj.getString("message"));
			if(!jobj.isNull("time"))
				this.time=jobj.getString("time");
			if(!jobj.isNull("users")){
				JSONArray jdiaries=jobj.getJSONArray("users");
				for(int i=0;i<jdiaries.length();i++){
					UserDiaryInfo info=new UserDiaryInfo();
					// Each array element is passed on as text so that UserDiaryInfo parses its own
					// fields.
					info.setJson(jdiaries.getString(i));
					users.add(info);
				}
			}
			if(!jobj.isNull("pageView")){
				this.setPageView(jobj.getJSONObject("pageView"));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	
	public ArrayList<UserDiaryInfo> getUsers() {
		return users;
	}


	public void setUsers(ArrayList<UserDiaryInfo> users) {
		this.users = users;
	}


	public String getTime() {
		return time;
	}


	public void setTime(String time) {
		this.time = time;
	}


	public void reset(){
		super.reset();
		users.clear();
		
	}
	
	public void clear(){
		super.clear();
		// reset runs after super.clear() so that the user list is emptied too; reset itself also
		// calls super.reset().
		reset();
	}
}
