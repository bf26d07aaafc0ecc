/*
 * A fan entry: setJson reads code, id, name, image path and a self-description from one JSON
 * object. Each field is set only when its key is present and not null, so an absent key keeps the
 * earlier value.
 */
package com.telsaren.entity.userz;

import org.json.JSONException;
import org.json.JSONObject;

public class FansUser extends S_User {
	
	private static final long serialVersionUID = 1L;
	private String myDescribe;
	
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			if(!jsonObj.isNull("code")){
				setCode(jsonObj.getInt("code"));
			}
			if(!jsonObj.isNull("id")){
				setId(jsonObj.getString("id"));
			}
			if(!jsonObj.isNull("name")){
				setName(jsonObj.getString("name"));
			}
			if(!jsonObj.isNull("simgpath")){
				setSimgpath(jsonObj.getString("simgpath"));
			}
			if(!jsonObj.isNull("myDescribe")){
				setMyDescribe(jsonObj.getString("myDescribe"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getMyDescribe() {
		return myDescribe;
	}

	public void setMyDescribe(String myDescribe) {
		this.myDescribe = myDescribe;
	}
}
