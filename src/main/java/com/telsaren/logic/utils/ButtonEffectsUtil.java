package com.telsaren.logic.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 按钮按下效果
 */
public class ButtonEffectsUtil {
	/**
	 * 按下时的变暗颜色
	 */
	private static final int PRESSED_COLOR = 0x55000000;

	/**
	 * 按下时变暗，松开后恢复；不消费触摸事件，点击监听照常执行
	 */
	public static void setButtonFocusChanged(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					setPressedEffect(v, true);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					setPressedEffect(v, false);
				}
				return false;
			}
		});
	}

	private static void setPressedEffect(View v, boolean pressed) {
		if (v instanceof ImageView) {
			if (pressed) {
				((ImageView) v).setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
			} else {
				((ImageView) v).clearColorFilter();
			}
		}
		Drawable background = v.getBackground();
		if (background != null) {
			if (pressed) {
				background.mutate().setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
			} else {
				background.clearColorFilter();
			}
		}
		v.invalidate();
	}
}
