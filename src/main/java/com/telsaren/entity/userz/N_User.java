/*
 * Adds the isCite flag to the fields the parent otherParams reads. It catches its own JSON
 * failure, so a bad flag is logged and does not reach the caller.
 */
package com.telsaren.entity.userz;

import org.json.JSONException;
import org.json.JSONObject;

public class N_User extends S_User {

	private static final long serialVersionUID = 1L;

	@Override
	protected void otherParams(JSONObject json) throws JSONException {
		super.otherParams(json);
		try{
			if(!json.isNull("isCite"))
				setCite(json.getBoolean("isCite"));
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
}
