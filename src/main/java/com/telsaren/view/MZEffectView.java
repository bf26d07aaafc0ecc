/*
 * Draws the image as a normal ImageView, then paints template effect layers over the exact screen
 * area the scaled image covers, and finally draws two border bitmaps on top. onDraw first lets
 * initOverlay work out that area from the drawable bounds and image matrix. drawMaker then paints
 * the layers described by the PXSpliterMaker given to setColorEffect, in order: a split pattern, a
 * radial color wash, an overlay image and a corner watermark. All layers share one Paint whose
 * xfermode, shader and filter are reconfigured per layer. Border bitmaps come from setBorder and
 * stay in fields until recycleBorder or the next setBorder.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.logic.PhotoManager;

/**
 * 
 * 带有模板效果的ImageView
 */
public class MZEffectView extends ImageView {
	/**
	 * Effect description read on every draw; while null, only the image and borders are drawn.
	 */
	private PXSpliterMaker maker;
	private Paint paint = new Paint();
	/**
	 * border1 and border2 come from setBorder and are drawn over every frame; overlay holds the
	 * last decoded overlay image until the next draw or recycleOverlay frees it.
	 */
	private Bitmap border1, border2, overlay;
	/**
	 * Screen rectangle covered by the scaled image, filled once by initOverlay and used as the
	 * target of every effect layer.
	 */
	private RectF overlayRect = new RectF();

	public MZEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		initOverlay();
		drawMaker(canvas);
		if (border1 != null && border2 != null) {
			// Clears the xfermode and shader that drawMaker left on the shared paint, so the
			// borders draw with plain settings.
			paint.reset();
			// Takes the top part of border1 that has the overlay's aspect ratio and stretches it
			// over the whole rect, e.g. border1 400 wide over an 800x600 rect gives scale 0.5 and
			// source 400x300.
			float scale = border1.getWidth() / overlayRect.width();
			Rect src = new Rect(0, 0, border1.getWidth(),
					(int) (overlayRect.height() * scale));
			canvas.drawBitmap(border1, src, overlayRect, paint);
			// border2 keeps its own pixel height as a strip along the bottom edge and is stretched
			// to the rect's width.
			Rect rect2 = new Rect((int) overlayRect.left,
					(int) (overlayRect.bottom - border2.getHeight()),
					(int) overlayRect.right, (int) overlayRect.bottom);
			Rect scr2 = new Rect(0, 0, border2.getWidth(), border2.getHeight());
			canvas.drawBitmap(border2, scr2, rect2, paint);
		}
	}

	protected void initOverlay() {
		// Runs only while the rect is empty, so later changes to the drawable or image matrix do
		// not move the effect area.
		if (overlayRect.isEmpty() && getDrawable() != null) {
			Rect rect = getDrawable().getBounds();
			Matrix matrix = getImageMatrix();
			float[] values;
			if (matrix != null) {
				values = new float[9];
				matrix.getValues(values);
				// Only the translation entries and the two scale entries are used, e.g. a 200x100
				// drawable with scale 2 and translation (10,20) gives the rect (10,20,410,220).
				float left = values[2];
				float top = values[5];
				overlayRect.set(left, top, values[Matrix.MSCALE_X]
						* rect.width() + left, values[Matrix.MSCALE_Y]
						* rect.height() + top);
			} else {
				overlayRect.set(rect);
			}
		}
	}

	public void drawMaker(Canvas canvas) {
		float w = overlayRect.width();
		float h = overlayRect.height();

		if (maker != null) {
			// A value of -1 turns a layer off; the same convention holds for the overlay,
			// watermark and mode values below.
			if (maker.getSplitpic() > -1) {
				if (maker.getSplistMode() > -1) {
					paint.setXfermode(new PorterDuffXfermode(maker
							.getSplistModeRes()));
				} else {
					paint.setXfermode(null);
				}
				paint.setColorFilter(null);
				Bitmap splOv = BitmapFactory.decodeResource(getResources(),
						maker.getSplitpicRes());
				Bitmap targetSpl = PhotoManager.getImageBySizde(splOv,
						(int) w, (int) h);
				BitmapShader shader = new BitmapShader(targetSpl,
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				canvas.drawRect(overlayRect, paint);
				// Both bitmaps are decoded again on every draw, so they are recycled as soon as
				// the rect has been painted.
				if (splOv != null && !splOv.isRecycled()) {
					splOv.recycle();
				}
				if (targetSpl != null && !targetSpl.isRecycled()) {
					targetSpl.recycle();
				}
			}
			// When the overlay mode is -1 here or in the overlay image layer, the xfermode set by
			// the previous layer stays on the paint.
			if (maker.getOverlayColor() != null) {
				if (maker.getOverlayMode() > -1) {
					paint.setXfermode(new PorterDuffXfermode(maker
							.getOverlayModeRes()));
				}
				paint.setColorFilter(null);
				// Centered at (w/2, h/2) with radius max(w, h), e.g. an 800x600 rect gives center
				// (400,300) and radius 800.
				RadialGradient shader = new RadialGradient(w / 2, h / 2, Math.max(w, h), maker.getOverlayColor(), null, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				canvas.drawRect(overlayRect, paint);
			}
			if (maker.getOverlay() > -1) {
				if (maker.getOverlayMode() > -1) {
					paint.setXfermode(new PorterDuffXfermode(maker
							.getOverlayModeRes()));
				}
				paint.setColorFilter(null);
				// 绘制前先回收上一次的覆盖图
				recycleOverlay();
				// Kept in the overlay field instead of being recycled here; recycleOverlay frees
				// it before the next decode.
				overlay = BitmapFactory.decodeResource(getResources(),
						maker.getOverlayRes());
				Rect scr = new Rect(0, 0, overlay.getWidth(),
						overlay.getHeight());
				canvas.drawBitmap(overlay, scr, overlayRect, paint);
			}
			if (maker.getWaterMark() > -1) {
				paint.setXfermode(null);
				paint.setColorFilter(null);
				Bitmap water = BitmapFactory.decodeResource(getResources(),
						maker.getWaterRes());
				// A location outside 0 to 3 leaves x and y at 0, the top-left corner.
				int x = 0, y = 0;
				// 0: 左上, 1: 右上, 2: 左下, 3: 右下
				switch (maker.getWaterLocation()) {
				case 0:
					x = 0;
					y = 0;
					break;
				case 1:
					// Right-aligned inside the rect, e.g. w 800 and a 100-pixel-wide mark give x
					// 700.
					x = (int) w - water.getWidth();
					y = 0;
					break;
				case 2:
					x = 0;
					y = (int) h - water.getHeight();
					break;
				case 3:
					x = (int) w - water.getWidth();
					y = (int) h - water.getHeight();
					break;
				}
				// x and y are relative to the image area, so the rect's origin is added to place
				// the mark on the canvas.
				canvas.drawBitmap(water, x + overlayRect.left, y + overlayRect.top,
						paint);
				if (water != null && !water.isRecycled()) {
					water.recycle();
				}
			}
		}
	}

	public void recycleOverlay() {
		if (overlay != null && !overlay.isRecycled()) {
			overlay.recycle();
			overlay = null;
		}
	}

	public void recycleBorder() {
		if (border1 != null && !border1.isRecycled()) {
			border1.recycle();
			border1 = null;
		}
		if (border2 != null && !border2.isRecycled()) {
			border2.recycle();
			border2 = null;
		}
	}

	public void setBorder(int border1, int border2) {
		recycleBorder();
		// A zero for either resource leaves no borders; inSampleSize 2 decodes both at half width
		// and half height.
		if (border1 != 0 && border2 != 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			this.border1 = BitmapFactory.decodeResource(getResources(), border1,
					opts);
			this.border2 = BitmapFactory.decodeResource(getResources(), border2,
					opts);
		}
		invalidate();
	}

	/**
	 * The color matrix filters the ImageView's own drawable, while the maker drives the layers
	 * painted in drawMaker; a null matrix removes the filter.
	 */
	public void setColorEffect(ColorMatrix m, PXSpliterMaker headler) {
		this.maker = headler;
		if (m != null) {
			setColorFilter(new ColorMatrixColorFilter(m));
		} else {
			clearColorFilter();
		}
		invalidate();
	}
}
