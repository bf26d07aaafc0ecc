/*
 * Holds one sync or binding target parsed from JSON, including its bind and login URLs and whether
 * it is bound. The logo field is an index into logos, and getLogo turns it into a drawable
 * resource ID.
 */
package com.telsaren.entity;

import com.telsaren.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncEntity extends PXEntity {
	public static final int SINA_ID=1;
	public static final int QQ_ID=2;
	public static final int RENREN_ID=3;
	public static final int KX01_ID=4;
	
	/**
	 * The order matches ids 1 to 4, so id minus 1 is the index of that service's logo.
	 */
	public static final int[] logos={
		R.drawable.tsina,R.drawable.tqq,R.drawable.renren,R.drawable.tkx01
	};
	
	private static final long serialVersionUID = 1L;
	private String syncId;
	private String name;
	private int logo;
	private boolean needBorwer;
	private String bindurl;
	private String loginurl;
	private boolean isbind;
	@Override
	public void setJson(String jsonStr) {
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);			
			// syncId, name, needBorwer, bindurl and isbind are required; a missing one throws, and
			// the catch below leaves the later fields at their defaults.
			this.syncId=json.getString("syncId");
			this.name=json.getString("name");
			this.needBorwer=json.getBoolean("needBorwer");
			this.bindurl=json.getString("bindurl");
			if(!json.isNull("loginurl")){
				this.loginurl=json.getString("loginurl");
			}
			this.isbind=json.getBoolean("isbind");
			try{
				this.logo=Integer.parseInt(json.getString("logoPath"));
			}catch(NumberFormatException e){
				// If logoPath is not numeric, the logo index comes from the id instead: syncId "3"
				// gives index 2, the renren drawable. A non-numeric syncId throws here uncaught.
				this.logo=Integer.parseInt(syncId)-1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String getSyncId() {
		return syncId;
	}
	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns a drawable resource ID, not the stored index; setLogoPath sets the index.
	 */
	public int getLogo() {
		return logos[logo];
	}
	public void setLogoPath(int logo) {
		this.logo = logo;
	}
	public boolean isNeedBorwer() {
		return needBorwer;
	}
	public void setNeedBorwer(boolean needBorwer) {
		this.needBorwer = needBorwer;
	}
	public String getBindurl() {
		return bindurl;
	}
	public void setBindurl(String bindurl) {
		this.bindurl = bindurl;
	}
	public boolean isIsbind() {
		return isbind;
	}
	public void setIsbind(boolean isbind) {
		this.isbind = isbind;
	}
	public String getLoginurl() {
		return loginurl;
	}
	public void setLoginurl(String loginurl) {
		this.loginurl = loginurl;
	}
	
	public String getBind(){
		// Display label: "bound" when isbind is set, otherwise "configure".
		return isbind?"已绑定":"配置";
	}
}
