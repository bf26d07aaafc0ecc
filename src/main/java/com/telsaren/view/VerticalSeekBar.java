package com.telsaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

/**
 * A seek bar standing upright, 0 at the top and max at the bottom. The framework draws it as a
 * horizontal bar whose width is this view's height, turned a quarter clockwise.
 */
public class VerticalSeekBar extends AbsSeekBar {

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.seekBarStyle);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Tells the listener every time, even when the value is unchanged, so that a first call places
	 * whatever the listener moves.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		changeProgress(progress, false);
	}

	private void changeProgress(int progress, boolean fromUser) {
		super.setProgress(progress);
		// The thumb is placed for the turned size, not the one the framework would use.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (listener != null) {
			listener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(90);
		canvas.translate(0, -getWidth());
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	/**
	 * The left and right paddings of the turned bar lie at the top and bottom of this view.
	 */
	private void trackTouch(MotionEvent event) {
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		float scale = (event.getY() - getPaddingLeft()) / available;
		scale = Math.max(0, Math.min(scale, 1));
		changeProgress(Math.round(scale * getMax()), true);
	}

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}
}
