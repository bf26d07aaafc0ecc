package com.telsaren.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted and centred. In watcher mode one finger drags it and two fingers pinch it
 * about their midpoint; released smaller than the fit, it springs back to the fit.
 */
public class MyZoomView extends ImageView {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private int mode = NONE;
	private boolean watcher;
	private Matrix matrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	/**
	 * Scale of the fitted bitmap, the smallest the user may leave it at.
	 */
	private float fitScale = 1f;

	public MyZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * 只看图模式：可拖动、缩放
	 */
	public void setWatcher(boolean watcher) {
		this.watcher = watcher;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Fits the whole bitmap in the view and centres it; nothing to do before layout or without a
	 * bitmap.
	 */
	private void fitImage() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float bw = getDrawable().getIntrinsicWidth();
		float bh = getDrawable().getIntrinsicHeight();
		fitScale = Math.min(getWidth() / bw, getHeight() / bh);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - bw * fitScale) / 2, (getHeight() - bh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!watcher || getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers under 10 px apart give no usable ratio.
			if (oldDist > 10f) {
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				start.set(event.getX(), event.getY());
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
					oldDist = newDist;
				}
			}
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the gesture, as in ImageMatrixView.
			float[] values = new float[9];
			matrix.getValues(values);
			if (values[Matrix.MSCALE_X] < fitScale) {
				fitImage();
			}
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
