/*
 * Callback contract for touch-down and scroll gestures, with GestureDetector's onDown and onScroll
 * parameters.
 */
package com.telsaren.view;

import android.view.MotionEvent;

public interface OnPhotoScrollListener {
	boolean onDown(MotionEvent e);

	boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY);
}
