package com.telsaren.ui.camera.crop;

import android.view.MotionEvent;
import android.view.View;

/**
 * One finger pans, two fingers pinch the zoom, never below 1. Lifting any finger ends the
 * gesture, so the remaining finger does not pan until a new ACTION_DOWN.
 */
public class SimpleZoomListener implements View.OnTouchListener {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private int mode = NONE;
	private ZoomState zoomState;
	private float startX;
	private float startY;
	private float oldDist;

	public void setZoomState(ZoomState zoomState) {
		this.zoomState = zoomState;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers under 10 px apart give no usable ratio.
			if (oldDist > 10f) {
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// The square side is the view's shorter side, as ImageZoomView draws it.
				float side = Math.min(v.getWidth(), v.getHeight()) * zoomState.getZoom();
				zoomState.setPanX(zoomState.getPanX() - (event.getX() - startX) / side);
				zoomState.setPanY(zoomState.getPanY() - (event.getY() - startY) / side);
				zoomState.notifyObservers();
				startX = event.getX();
				startY = event.getY();
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					zoomState.setZoom(Math.max(1f, zoomState.getZoom() * newDist / oldDist));
					zoomState.notifyObservers();
					oldDist = newDist;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
