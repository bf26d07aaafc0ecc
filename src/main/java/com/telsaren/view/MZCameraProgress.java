/*
 * A horizontal bar whose filled part is progress over max. Each setter stores its value without
 * clamping and invalidates, so the next frame redraws.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * GIF 拍摄的帧数进度条：每拍一帧前进一格，满格即拍完
 */
public class MZCameraProgress extends View {

	private int max;
	private int progress;
	private Paint paint = new Paint();

	public MZCameraProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * A translucent track with the done part filled from the left; nothing is filled while max is 0.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The single paint is recoloured on every draw, because the fill below leaves it white.
		paint.setColor(Color.argb(0x80, 0, 0, 0));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		if (max > 0) {
			paint.setColor(Color.WHITE);
			// Integer math multiplies before dividing: a 300 px wide view at progress 2 of max 8
			// fills 600 / 8 = 75 px. The max > 0 test above also keeps this from dividing by zero.
			canvas.drawRect(0, 0, getWidth() * progress / max, getHeight(), paint);
		}
	}
}
