/*
 * Builds a linked sentence for a reply event: the acting user's name and the replied-to user's
 * name each become a span that opens PXUserDiary with that user's id, followed by a fixed label
 * carrying the reply content.
 */
package com.telsaren.entity.event;

import android.content.Intent;

import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXUserDiary;

public class PXEventsReplyAT extends PXEventsReply {

	private static final String LINK_LABEL = " 的评论时提到你：%s";
	private static final long serialVersionUID = 1L;
	
	public void setTextView(TextViewLinkUtil util) {
		Intent intent = new Intent(util.getActivity(), PXUserDiary.class);
    	intent.putExtra("userId", getS_User().getId());
		util.addSpan(intent, getS_User().getName());
		util.addLabel(" 在回复 ");
		Intent intent2 = new Intent(util.getActivity(), PXUserDiary.class);
    	intent2.putExtra("userId", getReplyTo().getId());
		util.addSpan(intent2, getReplyTo().getName());
		// A null content is formatted as an empty string, so the label never shows the text
		// "null".
		util.addSpan(String.format(LINK_LABEL, getContent() != null ? getContent() : ""));
	}

}
