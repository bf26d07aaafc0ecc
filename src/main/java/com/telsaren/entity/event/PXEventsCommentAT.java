/*
 * Builds the text "mentioned you while commenting": the actor's name linked to their PXUserDiary
 * page, a label, the photo owner's name linked the same way, then the comment content formatted
 * into LINK_LABEL.
 */
package com.telsaren.entity.event;

import android.content.Intent;

import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXUserDiary;

/**
 * 评论时提到你
 * 
 */
public class PXEventsCommentAT extends PXEventsComment {

	private static final long serialVersionUID = 1L;
	private static final String LINK_LABEL = " 的照片时提到你：%s";

	@Override
	public void setTextView(TextViewLinkUtil util) {
		Intent intent = new Intent(util.getActivity(), PXUserDiary.class);
		intent.putExtra("userId", getS_User().getId());
		util.addSpan(intent, getS_User().getName());
		util.addLabel(" 在评论 ");
		// A new Intent, so the owner's link carries the owner's id rather than the actor's.
		intent = new Intent(util.getActivity(), PXUserDiary.class);
		intent.putExtra("userId", getPhoto_owner().getId());
		util.addSpan(intent, getPhoto_owner().getName());
		// Null content becomes an empty string, so the label is still added.
		util.addSpan(String.format(LINK_LABEL, getContent() != null ? getContent() : ""));
	}

}
