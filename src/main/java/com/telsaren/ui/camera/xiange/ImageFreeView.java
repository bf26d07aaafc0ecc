/*
 * ImageView that draws a 2-pixel green anti-aliased outline over its image once a selection rect
 * is set. FreeXiangeLayout passes it the ImageItem rect mapped through the image matrix after each
 * gesture step, and empties it when another child is selected.
 */
package com.telsaren.ui.camera.xiange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

public class ImageFreeView extends ImageView {
	
	private Paint paint;
	private RectF selectedBorder;

	public ImageFreeView(Context context) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Copies into a field created on first use, so the caller can keep reusing its own RectF.
	 */
	public void setSelectedBorder(RectF rect) {
		if(this.selectedBorder == null) {
			this.selectedBorder= new RectF();
		}
		this.selectedBorder.set(rect);
		invalidate();
	}
	
	public void setBorder(float dst[]) {
	}
	
	public void clearBorder() {
		// Empties the rect in place, so setSelectedBorder can reuse the same object.
		selectedBorder.setEmpty();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(selectedBorder != null) {
			paint.setStrokeWidth(2);
			paint.setColor(Color.GREEN);
			canvas.drawRect(selectedBorder, paint);//画框
		}
	}

}
