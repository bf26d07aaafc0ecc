package com.telsaren.entity.event;

import com.telsaren.entity.PXEntity;

/**
 * 后台系统事件消息 (systemNotice)
 */
public class PXSystemEvent extends PXEntity {

	private static final long serialVersionUID = 1L;

	/** No screen shows the notice, so nothing of it is read. */
	@Override
	public void setJson(String jsonStr) {
	}
}
