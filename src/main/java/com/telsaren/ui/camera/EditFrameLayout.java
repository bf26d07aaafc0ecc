/*
 * Records its own size on every layout and, on the first layout only, sends message 2 to the
 * handler given by setHandler, which must be set before then. setInited(false) rearms that
 * one-time message.
 */
package com.telsaren.ui.camera;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 
 * 设置 width 和 height 成员变量
 * 
 */
public class EditFrameLayout extends FrameLayout {

	private int showWidth;
	private int showHeight;

	private Handler handler;

	private boolean inited;

	public EditFrameLayout(Context context) {
		super(context);
	}

	public EditFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Refreshed on each layout, so the getters return the latest size, not the first one.
		showWidth = getWidth();
		showHeight = getHeight();

		if (!inited) {
			// 首次布局完成后通知
			handler.sendEmptyMessage(2);
			inited = true;
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getShowWidth() {
		return showWidth;
	}

	public int getShowHeight() {
		return showHeight;
	}

	public boolean isInited() {
		return inited;
	}

	public void setInited(boolean inited) {
		this.inited = inited;
	}
}
