/*
 * Parses the JSON reply received when a user session starts into a short-lived holder: a status
 * code, a message, two privacy levels, a map of account-binding flags, unread counts, a
 * follow-dialog flag, and optional version and system-notice objects. setJson fills everything
 * from one reply. The getters then answer simple questions, such as whether position sharing is
 * public or whether any binding is on. A key that is absent or null in the reply leaves its field
 * unchanged, so a fresh instance keeps Java defaults (0, false, null).
 */
package com.telsaren.entity.userz;

import com.telsaren.entity.PXEntity;
import com.telsaren.entity.VersionInfo;
import com.telsaren.entity.event.PXSystemEvent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *用户初始化信息类：
 *没有数据库操作，只是用来临时保存信息
 */
public class UserInitInfo extends PXEntity {	
	
	private static final long serialVersionUID = 1L;
	private String message;  //提示信息
	private int positionLv;  //个人信息中的分享地点等级(-1,0,1分别为私密，不公开，公开)
	private int repostLv;    //个人信息中的微博转播等级(-1,0,1分别为私密，不公开，公开)
	/**
	 * Keys are the strings "1" to "4", one per binding flag read in setJson. Entries are added but
	 * never removed, so calling setJson twice merges the two results.
	 */
	private HashMap<String, Boolean> syncs=new HashMap<String, Boolean>();  //绑定情况的列表
	private int eventCount;  //未读系统信息
	private int priMsgCount; //未读私信
	private boolean followDialog;  //是否弹出关注对话框
	private VersionInfo version;      //最新版本信息
	private PXSystemEvent systemEvent; //后台系统事件消息
	public void setJson(String json) {
		// Each field is assigned as soon as its key is read. A JSONException or
		// NullPointerException part way through only prints the trace and keeps whatever was
		// already parsed.
		try{
			JSONObject jobj=new JSONObject(json);
			if(!jobj.isNull("code"))
				super.setCode(jobj.getInt("code"));
			if(!jobj.isNull("message"))
				this.message=jobj.getString("message");
			if(!jobj.isNull("privacy")){
				JSONObject jobj_privacy=jobj.getJSONObject("privacy");
				if(!jobj_privacy.isNull("positionLv"))
					this.positionLv=jobj_privacy.getInt("positionLv");
				if(!jobj_privacy.isNull("repostLv"))
					this.repostLv=jobj_privacy.getInt("repostLv");
			}
			if(!jobj.isNull("syncSNS")){
				JSONObject jobj_syncs=jobj.getJSONObject("syncSNS");
				if(!jobj_syncs.isNull("sinaBind"))
					this.syncs.put("1", jobj_syncs.getBoolean("sinaBind"));
				if(!jobj_syncs.isNull("qqBind"))
					this.syncs.put("2", jobj_syncs.getBoolean("qqBind"));
				if(!jobj_syncs.isNull("renrenBind"))
					this.syncs.put("3", jobj_syncs.getBoolean("renrenBind"));
				if(!jobj_syncs.isNull("kaixin001Bind"))
					this.syncs.put("4", jobj_syncs.getBoolean("kaixin001Bind"));
			}
			if(!jobj.isNull("count")){
				JSONObject jobj_count=jobj.getJSONObject("count");
				if(!jobj_count.isNull("unreadEventCount"))
					this.eventCount=jobj_count.getInt("unreadEventCount");
				if(!jobj_count.isNull("unreadMessageCount"))
					this.priMsgCount=jobj_count.getInt("unreadMessageCount");
			}
			// The nested object is read back as text and handed to VersionInfo.setJson, which
			// parses it itself. The field stays null when the reply has no versionInfo.
			if(!jobj.isNull("versionInfo")){
				version=new VersionInfo();
				version.setJson(jobj.getString("versionInfo"));
			}
			if(!jobj.isNull("systemNotice")){
				systemEvent=new PXSystemEvent();
				systemEvent.setJson(jobj.getString("systemNotice"));
			};
			if(!jobj.isNull("followDialog")){
				JSONObject jobj_followDialog=jobj.getJSONObject("followDialog");
				// getBoolean throws if "show" is missing; the catch below then leaves followDialog
				// unchanged.
				if(jobj_followDialog!=null){
					this.followDialog=jobj_followDialog.getBoolean("show");
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch (NullPointerException e){
			e.printStackTrace();
		}
	}

	public int getPositionLv() {
		return positionLv;
	}
	
	public boolean isSharePosition() {
		// Only level 1 (public, per the field's comment) counts as sharing; 0 and -1 both give
		// false.
		return positionLv==1;
	}

	public void setPositionLv(int positionLv) {
		this.positionLv = positionLv;
	}
	

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public HashMap<String, Boolean> getSyncs() {
		return syncs;
	}

	public void setSyncs(HashMap<String, Boolean> syncs) {
		this.syncs = syncs;
	}
	
	/**
	 * Returns true as soon as one binding flag is true; an empty map gives false.
	 */
	public boolean isAnySync() {
		for (Iterator<Boolean> i = syncs.values().iterator(); i.hasNext();) {
			boolean state = i.next();
			if (state) {
				return true;
			}
		}
		return false;
	}

	public VersionInfo getVersion() {
		return version;
	}

	public void setVersion(VersionInfo version) {
		this.version = version;
	}

	public int getRepostLv() {
		return repostLv;
	}

	public void setRepostLv(int repostLv) {
		this.repostLv = repostLv;
	}
	
	/**
	 * 获取转播级别索引
	 */
	public int getRepostLvIndex() {
		// Maps level 1 to index 0, 0 to 1 and -1 to 2, reversing the order of the levels.
		return 1 - repostLv;
	}


	public int getEventCount() {
		return eventCount;
	}

	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}

	public int getPriMsgCount() {
		return priMsgCount;
	}

	public void setPriMsgCount(int priMsgCount) {
		this.priMsgCount = priMsgCount;
	}

	public boolean isFollowDialog() {
		return followDialog;
	}

	public void setFollowDialog(boolean followDialog) {
		this.followDialog = followDialog;
	}
	
	
}
