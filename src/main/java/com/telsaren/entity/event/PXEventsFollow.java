/*
 * Follow or new-fans event. setChildJson fills follows from "follows" or, when that is absent,
 * from "fans". getFollowsStr builds the follow sentence as plain text, and addFollowsStr adds the
 * same sentence to a TextViewLinkUtil with each name linked; both name at most four users, joined
 * with 、 and 和. addFansStr instead links every user in the list and ends with the fans label.
 */
package com.telsaren.entity.event;

import android.content.Intent;

import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXUserDiary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注 事件
 * 
 */
public class PXEventsFollow extends PXEvents {

	private static final long serialVersionUID = 1L;
	private ArrayList<S_User> follows;

	@Override
	protected void setChildJson(JSONObject object) throws JSONException {
		JSONArray _jarr;
		if (!object.isNull("follows")) {
			follows = new ArrayList<S_User>();
			_jarr = object.getJSONArray("follows");
			// Reading backwards reverses the order: JSON [a, b, c] becomes [c, b, a].
			for (int i = _jarr.length() - 1; i >= 0; i--) {
				S_User sUser = new S_User();
				sUser.setJson(_jarr.getString(i));
				follows.add(sUser);
			}
		} else if (!object.isNull("fans")) {
			follows = new ArrayList<S_User>();
			_jarr = object.getJSONArray("fans");
			for (int i = _jarr.length() - 1; i >= 0; i--) {
				S_User sUser = new S_User();
				sUser.setJson(_jarr.getString(i));
				follows.add(sUser);
			}
		}
	}

	public ArrayList<S_User> getFollows() {
		return follows;
	}

	public void setFollows(ArrayList<S_User> follows) {
		this.follows = follows;
	}

	public String getFollowsStr() {
		int count;
		if (follows.size() > 4)
			count = 4;
		else
			count = follows.size();
		// count is the number of names shown plus one: 1 follow gives 2, 3 give 4, 6 give 5, and
		// an empty list gives 1, which falls through to the last branch and prints only the actor
		// and the label.
		count += 1;

		StringBuffer buffer = new StringBuffer();
		buffer.append(getS_User().getName());
		buffer.append(" 关注了");
		if (count == 2) {
			buffer.append(" ");
			buffer.append(follows.get(0).getName());
		} else if (count == 3) {
			buffer.append(" ");
			buffer.append(follows.get(0).getName());
			buffer.append(" 和  ");
			buffer.append(follows.get(1).getName());
		} else if (count == 4) {
			for (int i = 1; i < count; i++) {
				S_User sUser = follows.get(i - 1);
				buffer.append(" ");
				buffer.append(sUser.getName());
				if (i < count - 2) {
					buffer.append(" 、");
				} else if (i == count - 2) {
					buffer.append(" 和  ");
				}
			}
		} else {
			for (int i = 1; i < count; i++) {
				S_User sUser = follows.get(i - 1);
				buffer.append(" ");
				buffer.append(sUser.getName());
				if (i < count - 1)
					buffer.append(" 、");
			}
			if (follows.size() > 4) {
				buffer.append("和");
				buffer.append(follows.size() - 4);
				buffer.append("位其他用户");
			}
		}
		return buffer.toString();
	}

	public void addFollowsStr(TextViewLinkUtil util) {
		int count;
		if (follows.size() > 4)
			count = 4;
		else
			count = follows.size();
		count += 1;

		addIntent(util, getS_User());
		util.addLabel(" 关注了");
		if (count == 2) {
			util.addLabel(" ");
			addIntent(util, follows.get(0));
		} else if (count == 3) {
			util.addLabel(" ");
			addIntent(util, follows.get(0));
			util.addLabel(" 和   ");
			addIntent(util, follows.get(1));
		} else if (count == 4) {
			for (int i = 1; i < count; i++) {
				S_User sUser = follows.get(i - 1);
				util.addLabel(" ");
				addIntent(util, sUser);
				if (i < count - 2) {
					util.addLabel(" 、");
				} else if (i == count - 2) {
					util.addLabel(" 和  ");
				}
			}
		} else {
			for (int i = 1; i < count; i++) {
				S_User sUser = follows.get(i - 1);
				util.addLabel(" ");
				addIntent(util, sUser);
				if (i < count - 1)
					util.addLabel(" 、");
			}
			if (follows.size() > 4) {
				util.addLabel("和");
				util.addLabel(String.valueOf(follows.size() - 4));
				util.addLabel("位其他用户");
			}

		}
		// The follow text ends with util.reflesh; addFansStr makes no such call.
		util.reflesh();
	}

	/**
	 * Three fans give "A 、 B 和 C 成为您的粉丝。" and one gives just the linked name; the actor is not
	 * included.
	 */
	public void addFansStr(TextViewLinkUtil util) {
		if (follows.size() == 1)
			addIntent(util, follows.get(0));
		else
		for (int i = 0; i < follows.size(); i++)
			if (i == 0) {
				addIntent(util, follows.get(i));
			} else if (i == follows.size() - 1) {
				util.addLabel(" 和 ");
				addIntent(util, follows.get(i));
			} else {
				util.addLabel(" 、 ");
				addIntent(util, follows.get(i));
			}
		util.addLabel(" 成为您的粉丝。");
	}

	/**
	 * Each link opens PXUserDiary with the user's id under "userId".
	 */
	private void addIntent(TextViewLinkUtil util, S_User sUser) {
		Intent intent = new Intent(util.getActivity(), PXUserDiary.class);
		intent.putExtra("userId", sUser.getId());
		util.addSpan(intent, sUser.getName());
	}
}
