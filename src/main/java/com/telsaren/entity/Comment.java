/*
 * Turns one comment's JSON into fields, with an author and an optional reply target both built
 * through S_User.setJson. setTextView then writes it into a TextViewLinkUtil as a tappable author
 * name followed by one plain span holding the reply target and the body.
 */
package com.telsaren.entity;

import android.content.Intent;

import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXUserDiary;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends PXEntity {
	private static final long serialVersionUID = 1L;
	private S_User user;
	private S_User replyUser;
	private String id;
	private String content;
	private String create;
	@Override
	public void setJson(String json) {
		// A key is read only when it is present and not JSON null, so absent keys leave fields as
		// they were. A parse error stops at the failing step, is only printed, and leaves the
		// fields set before it.
		try {
			JSONObject jsonObj = new JSONObject(json);
			if(!jsonObj.isNull("user")){
				user=new S_User();
				user.setJson(jsonObj.getString("user"));
			}
			if (!jsonObj.isNull("content")) {
				content = jsonObj.getString("content");
			}
			if (!jsonObj.isNull("create")) {
				create = jsonObj.getString("create");
			}
			if (!jsonObj.isNull("id")) {
				id = jsonObj.getString("id");
			}
			if(!jsonObj.isNull("replyUser")){
				replyUser=new S_User();
				replyUser.setJson(jsonObj.getString("replyUser"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public S_User getUser() {
		return user;
	}

	public void setUser(S_User user) {
		this.user = user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns the stored value passed through PXUtil.createListTime, while setCreate stores it
	 * unformatted.
	 */
	public String getCreate() {
		return PXUtil.createListTime(create);
	}

	public void setCreate(String create) {
		this.create = create;
	}

	public S_User getReplyUser() {
		return replyUser;
	}

	public void setReplyUser(S_User replyUser) {
		this.replyUser = replyUser;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public void setTextView(TextViewLinkUtil linkUtil){
		// The author span is added first, and only when a name exists. Its intent carries the
		// author id under "userId" for PXUserDiary.
		if(getUser()!=null && getUser().getName()!=null){
			Intent intent = new Intent(linkUtil.getActivity(), PXUserDiary.class);
			intent.putExtra("userId", getUser().getId());
			linkUtil.addSpan(intent,getUser().getName());
		}
		StringBuffer contentSb=new StringBuffer();
		if(getReplyUser()!=null && getReplyUser().getName()!=null){
			contentSb.append(" 回复@");
			contentSb.append(getReplyUser().getName());
		}
		// The reply target is plain text, not a link. The separator and body are always appended,
		// so a null content still yields " : ".
		contentSb.append(" : ");
		contentSb.append(content != null ? content : "");
		linkUtil.addSpan(contentSb.toString());
	}
}
