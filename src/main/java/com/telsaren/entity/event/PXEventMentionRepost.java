/*
 * Mention event for a reposted photo: it parses the same way as PXEventsMention and differs only
 * in the label that the photo's name is formatted into.
 */
package com.telsaren.entity.event;

import com.telsaren.logic.utils.TextViewLinkUtil;

/**
 * 转发图片时提到你
 * 
 */
public class PXEventMentionRepost extends PXEventsMention {

	private static final long serialVersionUID = 1L;
	private static final String METION_LABEL_REPOST = "转发这张照片时提到你：%s ";

	@Override
	public void setTextView(TextViewLinkUtil util) {
		util.addSpan(String.format(METION_LABEL_REPOST, getPhoto().getName()));
	}

}
