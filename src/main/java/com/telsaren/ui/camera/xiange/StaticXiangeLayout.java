/*
 * Lays out ImageMatrixView children as cells of a photo frame. When its layout changes and
 * resizing is enabled, it narrows itself to a 3:4 width-to-height box centred in its parent and
 * sends what=2 to the handler. change places every child using the XiangeItem fractions for the
 * chosen layout index. A swap takes two calls: setExchangeState records the source cell, then
 * exchange records the target and posts both indices for the handler to act on.
 */
package com.telsaren.ui.camera.xiange;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telsaren.logic.utils.PXUtil;

public class StaticXiangeLayout extends LinearLayout {

	private boolean resetAble;
	private int fromIndex;
	private int toIndex;
	private int lastTimes;

	// 是否正在交换
	private boolean exchanging;
	// 当前组件的大小
	private int showWidth;
	private int showHeight;
	Handler handler;
	/**
	 * Counts the onLayout passes that reapplied change; only the first three do.
	 */
	private int initedTimes;

	public StaticXiangeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetAble = true;
	}

	public void setIsResetAble(boolean isReset) {
		resetAble = isReset;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			super.onLayout(changed, l, t, r, b);
			if (resetAble) {
				showHeight = getMeasuredHeight();
				// Integer division: a height of 1000 gives 750, and 1001 also gives 750.
				showWidth = (showHeight * 3) / 4;
				// 当parent为FrameLayout时，通过调用setLayoutParams可重新设置控件大小
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						showWidth, LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER;
				setLayoutParams(layoutParams);

				if (handler != null) {
					handler.sendEmptyMessage(2);
				}
			}
		}
		// Runs even when changed is false, so the children are repositioned once the size set
		// above has taken effect.
		if (initedTimes < 3) {
			PXUtil.PXLog("onLayout Change");
			change(lastTimes);
			initedTimes++;
		}
	}

	/**
	 * 改变相框的样式
	 * 
	 * @param i
	 */
	public void change(int i) {
		// Stored so that later onLayout passes reapply the same layout index.
		lastTimes = i;
		// The asset must hold an entry for this child count and index with at least one item per
		// child, and every child must be an ImageMatrixView.
		if (this.getChildCount() > 1) {
			// 获取相框的实际矩形
			XiangeItem[] items = XiangeUtil.getXiangeItem(getContext(), getChildCount(), i, showWidth, showHeight);
			for (int j = 0; j < getChildCount(); j++) {
				// 根据上面的矩形的比例转为实际的大小
				Rect rect = items[j].createRect(showWidth, showHeight);
				ImageMatrixView view = (ImageMatrixView) getChildAt(j);
				view.layout(rect.left, rect.top, rect.right, rect.bottom);
				view.resetBitmap();
			}
		}
	}

	/**
	 * exchange must follow; fromIndex keeps its value until the next call here.
	 */
	public void setExchangeState(int i) {
		exchanging = true;
		fromIndex = i;
	}

	/**
	 * The views are not moved here. The handler gets the two indices in the bundle, with what left
	 * at its default 0, which sets it apart from the what=2 sent by onLayout.
	 */
	public void exchange(int i) {
		toIndex = i;
		ImageMatrixView from = (ImageMatrixView) getChildAt(fromIndex);
		ImageMatrixView to = (ImageMatrixView) getChildAt(toIndex);
		Bundle bundle = new Bundle();
		bundle.putInt("fromIndex", fromIndex);
		bundle.putInt("toIndex", toIndex);
		Message message = new Message();
		message.setData(bundle);
		if (handler != null) {
			handler.sendMessage(message);
		}
		exchanging = false;

		from.closeSelected();
		to.closeSelected();
	}

	public boolean isExchanging() {
		return exchanging;
	}

	public void setRounder(boolean isRounder) {
		for (int i = 0; i < getChildCount(); i++) {
			ImageMatrixView view = (ImageMatrixView) getChildAt(i);
			view.setNeedRounder(isRounder);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void closeAllSelected() {
		for (int i = 0; i < getChildCount(); i++) {
			ImageMatrixView view = (ImageMatrixView) getChildAt(i);
			view.closeSelected();
		}
	}

	public void setLastTimes(int lastTimes) {
		this.lastTimes = lastTimes;
	}

	public int getCurrentTime() {
		return lastTimes;
	}

	public int getShowWidth() {
		return showWidth;
	}

	public void setShowWidth(int showWidth) {
		this.showWidth = showWidth;
	}

	public int getShowHeight() {
		return showHeight;
	}

	public void setShowHeight(int showHeight) {
		this.showHeight = showHeight;
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		for (int i = 0; i < getChildCount(); i++) {
			ImageMatrixView v = (ImageMatrixView) getChildAt(i);
			v.setBkColor(color);
		}
	}

	/**
	 * Lets exactly one more onLayout call reapply change, and asks for that layout pass.
	 */
	public void resetInitedTimes() {
		initedTimes = 2;
		requestLayout();
	}
}
