/*
 * Holds a user's profile details. setJson reads code and message at the top level and the profile
 * from a nested user object, setting each field only when its key is present. Extra getters turn
 * stored codes into display values: getGenderLabel maps gender to a label, and the two OpenLv
 * index methods map visibility levels to positions 0 to 2.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PXEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailInfo extends PXEntity {

	private static final long serialVersionUID = 1L;
	
	private String message;
	private String account;
	/**
	 * Stays 0 when the JSON has no gender; getGenderLabel then returns the middle label.
	 */
	private int gender;
	private String birthday;
	private String mobileNo;
	/**
	 * Holds the level exactly as the server sends it; getMobileNoOpenLvIndex turns it into a
	 * position.
	 */
	private int mobileNoOpenLv;
	private String email;
	private int emailOpenLv;
	private String myDescribe;
	private String name;
	private String qq;
	private String msn;
	private String blog;
	private String simgpath;
	
	/**
	 * Indexed by gender plus one, so gender -1, 0 and 1 select the first, second and third label.
	 */
	private static String[] genderLabels = {"女", "保密", "男"};
	
	@Override
	public void setJson(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if(!obj.isNull("code"))
				setCode(obj.getInt("code"));
			if(!obj.isNull("message")){
				setMessage(obj.getString("message"));
			}
			// Without a user object, only code and message are set; the profile fields keep their
			// previous values.
			if(!obj.isNull("user")){
				JSONObject temp = obj.getJSONObject("user");
				if(!temp.isNull("account"))	{
					setAccount(temp.getString("account"));
				}
				if(!temp.isNull("gender"))	{
					setGender(temp.getInt("gender"));
				}
				if(!temp.isNull("birthday"))
					setBirthday(temp.getString("birthday"));
				if(!temp.isNull("mobileNo"))
					setMobileNo(temp.getString("mobileNo"));
				if(!temp.isNull("mobileNoOpenLv"))
					setMobileNoOpenLv(temp.getInt("mobileNoOpenLv"));
				if(!temp.isNull("email"))
					setEmail(temp.getString("email"));
				if(!temp.isNull("emailOpenLv"))
					setEmailOpenLv(temp.getInt("emailOpenLv"));
				if(!temp.isNull("myDescribe"))
					setMyDescribe(temp.getString("myDescribe"));
				if(!temp.isNull("name"))
					setName(temp.getString("name"));
				if(!temp.isNull("qq"))
					setQQ(temp.getString("qq"));
				if(!temp.isNull("msn"))
					setMsn(temp.getString("msn"));
				if(!temp.isNull("blog"))
					setBlog(temp.getString("blog"));
				if(!temp.isNull("simgpath"))
					setSimgpath(temp.getString("simgpath"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getGender() {
		return gender;
	}

	/**
	 * Example: gender 1 reads genderLabels[2]. Gender must be -1, 0 or 1 for the index to fall
	 * inside the three labels.
	 */
	public String getGenderLabel(){
		return genderLabels[gender+1];
	}
	
	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public int getMobileNoOpenLv() {
		return mobileNoOpenLv;
	}
	
	/**
	 * Maps the stored level to a position: 0 gives 0, 1 gives 1 and 10 gives 2. Any other value,
	 * such as 5, also gives 0.
	 */
	public int getMobileNoOpenLvIndex(){
		int r = 0;
		if(mobileNoOpenLv==0){
			r = 0;
		}else if(mobileNoOpenLv==1){
			r = 1;
		}else if(mobileNoOpenLv==10){
			r = 2;
		}
		return r;
	}

	public void setMobileNoOpenLv(int mobileNoOpenLv) {
		this.mobileNoOpenLv = mobileNoOpenLv;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getEmailOpenLv() {
		return emailOpenLv;
	}

	/**
	 * Same mapping as for the mobile number: levels 0, 1 and 10 give 0, 1 and 2, and any other
	 * level gives 0.
	 */
	public int getEmailOpenLvIndex(){
		int r = 0;
		if(emailOpenLv==0){
			r = 0;
		}else if(emailOpenLv==1){
			r = 1;
		}else if(emailOpenLv==10){
			r = 2;
		}
		return r;
	}
	
	public void setEmailOpenLv(int emailOpenLv) {
		this.emailOpenLv = emailOpenLv;
	}

	public String getMyDescribe() {
		return myDescribe;
	}

	public void setMyDescribe(String myDescribe) {
		this.myDescribe = myDescribe;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQQ() {
		return qq;
	}

	public void setQQ(String qq) {
		this.qq = qq;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getBlog() {
		return blog;
	}

	public void setBlog(String blog) {
		this.blog = blog;
	}

	public String getSimgpath() {
		return simgpath;
	}

	public void setSimgpath(String simgpath) {
		this.simgpath = simgpath;
	}

	
}
