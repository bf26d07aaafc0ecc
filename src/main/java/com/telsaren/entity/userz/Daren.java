/*
 * Holds a recommended-users response. setJson reads code and message, one top user, and five
 * fixed-size groups of S_User entries under the keys follow, comment, photo, fans and new. Each
 * group is an eight-slot array filled from index 0 in the order the JSON lists its entries. Slots
 * past the list length stay null, so callers must skip nulls. A JSON or null-pointer failure is
 * logged, and whatever was filled before it stays.
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PXEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐的达人
 *
 */
public class Daren extends PXEntity {

	private static final long serialVersionUID = 1L;

	private String message;
	
	/**
	 * Created up front so setJson can fill it in place; setTop replaces it.
	 */
	private UserInfo top = new UserInfo();
	
	/**
	 * Eight slots. For example, a follow array of three users fills indices 0 to 2 and leaves 3 to
	 * 7 null.
	 */
	private S_User[] follow = new S_User[8];
	
	private S_User[] photo = new S_User[8];
	
	private S_User[] comment = new S_User[8];
	
	private S_User[] fans = new S_User[8];
	
	private S_User[] newer = new S_User[8];
	
	@Override
	public void setJson(String jsonStr) {
		try{
			JSONObject obj = new JSONObject(jsonStr);
			if(!obj.isNull("code")){
				setCode(obj.getInt("code"));
			}
			if(!obj.isNull("message")){
				setMessage(obj.getString("message"));
			}
			// The nested object is passed on in its string form and parsed again by UserInfo.
			if(!obj.isNull("top")){
				top.setJson(obj.getString("top"));
			}
			if(!obj.isNull("follow")){
				JSONArray array = obj.getJSONArray("follow");
				for(int i=0;i<array.length();i++){
					S_User follow_ = new S_User();				
					// Each array element is read back as a string so that S_User.setJson can parse
					// it on its own; the array index is used directly as the slot index.
					follow_.setJson(array.getString(i));
					follow[i] = follow_;
				}
			}
			if(!obj.isNull("comment")){
				JSONArray array = obj.getJSONArray("comment");
				for(int i=0;i<array.length();i++){
					S_User c_ = new S_User();
					c_.setJson(array.getString(i));
					comment[i] = c_;
				}
			}
			if(!obj.isNull("photo")){
				JSONArray array = obj.getJSONArray("photo");
				for(int i=0;i<array.length();i++){
					S_User photo_ = new S_User();
					photo_.setJson(array.getString(i));
					photo[i] = photo_;					
				}
			}
			if(!obj.isNull("fans")){
				JSONArray array = obj.getJSONArray("fans");
				for(int i=0;i<array.length();i++){
					S_User fans_ = new S_User();
					fans_.setJson(array.getString(i));
					fans[i] = fans_;					
				}
			}
			// The JSON key is "new", but the values go into newer.
			if(!obj.isNull("new")){
				JSONArray array = obj.getJSONArray("new");
				for(int i=0;i<array.length();i++){
					S_User fans_ = new S_User();
					fans_.setJson(array.getString(i));
					newer[i] = fans_;					
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	public UserInfo getTop() {
		return top;
	}

	public void setTop(UserInfo top) {
		this.top = top;
	}

	public S_User[] getFollow() {
		return follow;
	}

	public void setFollow(S_User[] follow) {
		this.follow = follow;
	}

	public S_User[] getPhoto() {
		return photo;
	}

	public void setPhoto(S_User[] photo) {
		this.photo = photo;
	}

	public S_User[] getComment() {
		return comment;
	}

	public void setComment(S_User[] comment) {
		this.comment = comment;
	}

	public S_User[] getFans() {
		return fans;
	}

	public void setFans(S_User[] fans) {
		this.fans = fans;
	}

	public S_User[] getNewer() {
		return newer;
	}

	public void setNewer(S_User[] newer) {
		this.newer = newer;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
}
