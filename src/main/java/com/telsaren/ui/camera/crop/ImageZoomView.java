package com.telsaren.ui.camera.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telsaren.PXSystem;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws the bitmap panned and zoomed as its ZoomState says. The crop is the largest square centred
 * in the view; the view outside it is dimmed. The image is kept over the whole square whatever the
 * pan, so a crop never has empty corners.
 */
public class ImageZoomView extends View implements Observer {

	private Bitmap bitmap;
	private ZoomState zoomState;
	private int outputSize;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint maskPaint = new Paint();
	private final Matrix matrix = new Matrix();

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setColor(Color.argb(0x99, 0, 0, 0));
	}

	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState zoomState) {
		if (this.zoomState != null) {
			this.zoomState.deleteObserver(this);
		}
		this.zoomState = zoomState;
		zoomState.addObserver(this);
		invalidate();
	}

	/**
	 * 裁剪结果的边长
	 */
	public void setOutputSize(int outputSize) {
		this.outputSize = outputSize;
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	/**
	 * Bitmap to view: zoom 1 fits the shorter side to the square, and the bitmap's centre sits
	 * (0.5 - pan) * side * zoom from the view's centre, held back so no edge enters the square.
	 */
	private void computeMatrix(Matrix m) {
		float side = Math.min(getWidth(), getHeight());
		float zoom = zoomState.getZoom();
		float scale = zoom * side / Math.min(bitmap.getWidth(), bitmap.getHeight());
		float maxX = (bitmap.getWidth() * scale - side) / 2;
		float maxY = (bitmap.getHeight() * scale - side) / 2;
		float dx = Math.max(-maxX, Math.min((0.5f - zoomState.getPanX()) * side * zoom, maxX));
		float dy = Math.max(-maxY, Math.min((0.5f - zoomState.getPanY()) * side * zoom, maxY));
		m.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
		m.postScale(scale, scale);
		m.postTranslate(getWidth() / 2f + dx, getHeight() / 2f + dy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null && zoomState != null) {
			computeMatrix(matrix);
			canvas.drawBitmap(bitmap, matrix, paint);
			float side = Math.min(getWidth(), getHeight());
			float left = (getWidth() - side) / 2;
			float top = (getHeight() - side) / 2;
			canvas.drawRect(0, 0, getWidth(), top, maskPaint);
			canvas.drawRect(0, top + side, getWidth(), getHeight(), maskPaint);
			canvas.drawRect(0, top, left, top + side, maskPaint);
			canvas.drawRect(left + side, top, getWidth(), top + side, maskPaint);
		}
	}

	/**
	 * The square as shown, drawn into a new outputSize x outputSize bitmap.
	 */
	public Bitmap getCropImage() {
		Bitmap result = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
		float side = Math.min(getWidth(), getHeight());
		Matrix m = new Matrix();
		computeMatrix(m);
		m.postTranslate(-(getWidth() - side) / 2, -(getHeight() - side) / 2);
		m.postScale(outputSize / side, outputSize / side);
		new Canvas(result).drawBitmap(bitmap, m, paint);
		return result;
	}

	/**
	 * Leaves the crop in system.xiangeBm (象格图) for the screen that started the crop.
	 */
	public Bitmap getCropImage(PXSystem system) {
		system.xiangeBm = getCropImage();
		return system.xiangeBm;
	}
}
