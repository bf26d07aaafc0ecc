/*
 * Holds the logged-in account returned by the server. setJson reads a required code plus an
 * optional message, id, authorization code, account, name and head image path, and four binding
 * flags from a syncSNS object. saveUser writes these values as strings to a private
 * SharedPreferences file whose name comes from a string resource, and hands the write to PXUtil.
 * isSelf compares a given id with the stored one.
 */
package com.telsaren.entity.userz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telsaren.R;
import com.telsaren.entity.PXEntity;
import com.telsaren.logic.utils.PXUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends PXEntity {
	
	private static final long serialVersionUID = 1L;

	private String message;
	private String userId;
	private String account;
	private String authorizedCode;
	private String name;
	/**
	 * Filled from the JSON key "head" and saved under the key "simpath".
	 */
	private String simpath;
	
	//是否绑定微薄
	private boolean sina;
	//是否绑定qq
	private boolean qq;
	//是否绑定人人
	private boolean renren;
	//是否绑定开心网
	private boolean kx01;

	@Override
	public void setJson(String jsonStr) {
		try{
			JSONObject obj = new JSONObject(jsonStr);
			// The code is read without a null check. If it is missing, getInt throws and the catch
			// leaves every other field unset.
			setCode(obj.getInt("code"));
			if(!obj.isNull("message")){
				setMessage(obj.getString("message"));
			}
			if(!obj.isNull("userId")){
				setUserId(obj.getString("userId"));
			}
			if(!obj.isNull("authorizedCode")){
				setAuthorizedCode(obj.getString("authorizedCode"));
			}
			if(!obj.isNull("account")){
				setAccount(obj.getString("account"));
			}
			if(!obj.isNull("name")){
				setName(obj.getString("name"));
			}
			if(!obj.isNull("head")){
				setSimpath(obj.getString("head"));
			}
			// Each flag changes only when its key is present. A missing key keeps the current
			// value, which is false on a new object.
			if(!obj.isNull("syncSNS")){
				JSONObject sns = obj.getJSONObject("syncSNS");
				if(!sns.isNull("renrenBind"))renren = sns.getBoolean("renrenBind");
				if(!sns.isNull("kaixin001Bind"))kx01 = sns.getBoolean("kaixin001Bind");
				if(!sns.isNull("sinaBind"))sina = sns.getBoolean("sinaBind");
				if(!sns.isNull("qqBind"))qq = sns.getBoolean("qqBind");
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAuthorizedCode() {
		return authorizedCode;
	}

	public void setAuthorizedCode(String authorizedCode) {
		this.authorizedCode = authorizedCode;
	}
	
	/**
	 * Builds a Bundle of every field except message and code, and passes it with a preferences
	 * editor to PXUtil.writeShared. The context must be able to resolve R.string.share_user.
	 */
	public void saveUser(Context context){
		Bundle bundle = new Bundle();
		bundle.putString("userId", getUserId());
		bundle.putString("authorizedCode", getAuthorizedCode());
		bundle.putString("account", getAccount());
		bundle.putString("name", getName());
		bundle.putString("simpath", getSimpath());
		// The flags are stored as the text "true" or "false". The qq flag goes under the key
		// "qqBind", while the others use their field names.
		bundle.putString("sina", ""+sina);
		bundle.putString("qqBind", ""+qq);
		bundle.putString("renren", ""+renren);
		bundle.putString("kx01", ""+kx01);
		String shareFile = context.getResources().getString(R.string.share_user);
		SharedPreferences preferences = context.getSharedPreferences(shareFile, Context.MODE_PRIVATE);
		PXUtil.writeShared(preferences.edit(), bundle);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSimpath() {
		return simpath;
	}

	public void setSimpath(String simpath) {
		this.simpath = simpath;
	}
	
	/**
	 * Compares this object's userId with the argument, so setJson or setUserId must have set an id
	 * first.
	 */
	public boolean isSelf(String userId){
		return this.userId.equals(userId);
	}

	public boolean isSina() {
		return sina;
	}

	public void setSina(boolean sina) {
		this.sina = sina;
	}

	public boolean isQq() {
		return qq;
	}

	public void setQq(boolean qq) {
		this.qq = qq;
	}

	public boolean isRenren() {
		return renren;
	}

	public void setRenren(boolean renren) {
		this.renren = renren;
	}

	public boolean isKx01() {
		return kx01;
	}

	public void setKx01(boolean kx01) {
		this.kx01 = kx01;
	}
	
}
