/*
 * Draws a source bitmap and then adds effect layers on top of it, in this order: a colour-matrix
 * tint from the record, a split picture drawn through a bitmap shader, an overlay bitmap, a radial
 * colour gradient and a corner watermark. Each maker layer is drawn only when its index is above
 * -1, and the colour layer only when its colour is non-null. The setters store their state and
 * call invalidate, so onDraw repaints with it. One Paint is shared by every layer and reset at the
 * end of each draw, so a transfer mode set for one layer carries into later layers unless one
 * replaces it. The split picture and the watermark look up resource arrays through getSystem, so
 * setSystem must be called before a maker that uses them is drawn.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.spliter.FilterProgramRecord;

/**
 * 过滤器效果预览组件
 */
public class PXEffectPreview extends View {

	private Bitmap src;

	private Paint paint = new Paint();

	private FilterProgramRecord record;

	private PXSpliterMaker maker;

	private PXSystem system;

	public PXEffectPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (src != null && !src.isRecycled()) {
			// The offset centres the image on one axis, for example a 400x200 image in a 400x400
			// view gives (0, 100); every layer below is placed relative to it.
			int offset[] = setOffset();
			// draw src
			if (record != null) {
				// The record becomes a colour matrix that only the source draw uses; it is removed
				// right after, so the layers drawn later are not tinted by it.
				ColorMatrix cm = BitmapUtil.setRecord(record);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(filter);
			}

			canvas.drawBitmap(src, offset[0], offset[1], paint);
			paint.setColorFilter(null);
			if (maker != null) {
				if (maker.getSplitpic() > -1) {
					if (maker.getSplistMode() > -1) {// 导入分割模式效果
						// The maker's mode index selects an entry from PXSystem.modes, and that
						// transfer mode decides how the split picture blends with the image.
						paint.setXfermode(new PorterDuffXfermode(
								PXSystem.modes[maker.getSplistMode()]));
					}

					// The picture is decoded again on every draw and recycled once the rectangle
					// is drawn, so no decoded bitmap stays in memory between frames.
					Bitmap splrOverlay = BitmapFactory.decodeResource(
							getResources(),
							getSystem().spliterPicRes[maker.getSplitpic()]);
					// The shader is anchored at the canvas origin, not at the offset, and CLAMP
					// repeats the picture's edge pixels over any area beyond its size.
					BitmapShader shader = new BitmapShader(splrOverlay,
							Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					paint.setShader(shader);

					canvas.drawRect(offset[0], offset[1], offset[0]
							+ src.getWidth(), offset[1] + src.getHeight(),
							paint);
					if (splrOverlay != null && !splrOverlay.isRecycled()) {
						splrOverlay.recycle();
					}
				}
				if (maker.getOverlay() > -1) {

					if (maker.getOverlayMode() > -1) {// 导入覆盖模式效果
						paint.setXfermode(new PorterDuffXfermode(
								PXSystem.modes[maker.getOverlayMode()]));
					}

					// 导入贴图
					paint.setColorFilter(null);

					Bitmap overlay = BitmapFactory.decodeResource(
							getResources(),
							PXSystem.overlays[maker.getOverlay()]);
					canvas.drawBitmap(overlay, offset[0], offset[1], paint);

					if (overlay != null && !overlay.isRecycled()) {
						overlay.recycle();
					}
				}
				if (maker.getOverlayColor() != null) {// 覆盖色
					if (maker.getOverlayMode() > -1) {// 导入覆盖模式效果
						paint.setXfermode(new PorterDuffXfermode(
								PXSystem.modes[maker.getOverlayMode()]));
					}
					paint.setColorFilter(null);

					int width = src.getWidth();
					int height = src.getHeight();

					// The gradient is centred on the image and its radius is the longer side: a
					// 300x200 image at offset (0, 50) gives centre (150, 150) and radius 300, with
					// the colours spread evenly because positions are null.
					RadialGradient rg = new RadialGradient(offset[0] + width
							/ 2, offset[1] + height / 2, Math.max(width, height),
							maker.getOverlayColor(), null, Shader.TileMode.CLAMP);
					paint.setShader(rg);
					canvas.drawRect(offset[0], offset[1], offset[0] + width,
							offset[1] + height, paint);
				}

				if (maker.getWaterMark() > -1) {
					// The watermark uses the default source-over drawing, with no transfer mode
					// and no filter.
					paint.setXfermode(null);
					paint.setColorFilter(null);

					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 2 decodes the watermark at half width and half height.
					options.inSampleSize = 2;
					Bitmap waterBitmap = BitmapFactory.decodeResource(
							getResources(),
							getSystem().waterMarks[maker.getWaterMark()],
							options);
					int x = 0, y = 0;
					// Locations 0 to 3 are the top-left, top-right, bottom-left and bottom-right
					// corners of the image; any other value leaves (0, 0), the view's corner.
					// Example: a 400-wide image at x offset 0 with a 100-wide mark in case 1 gives
					// x = 300.
					switch (maker.getWaterLocation()) {
					case 0:
						x = offset[0];
						y = offset[1];
						break;
					case 1:
						x = offset[0] + src.getWidth() - waterBitmap.getWidth();
						y = offset[1];
						break;
					case 2:
						x = offset[0];
						y = offset[1] + src.getHeight()
								- waterBitmap.getHeight();
						break;
					case 3:
						x = offset[0] + src.getWidth() - waterBitmap.getWidth();
						y = offset[1] + src.getHeight()
								- waterBitmap.getHeight();
						break;

					default:
						break;
					}
					canvas.drawBitmap(waterBitmap, x, y, paint);
					if (waterBitmap != null && !waterBitmap.isRecycled()) {
						waterBitmap.recycle();
					}
				}
			}

		}
		// The reset clears the filter, mode and shader so the next frame starts from a plain
		// paint.
		paint.reset();
	}

	/**
	 * A landscape image is centred vertically and a portrait image horizontally; a square image
	 * gets no offset. For example 200x400 in a 400x600 view gives (100, 0). The offset goes
	 * negative when the image is larger than the view.
	 */
	private int[] setOffset() {
		int offset[] = { 0, 0 };
		if (src != null && !src.isRecycled()) {
			int width = src.getWidth();
			int height = src.getHeight();

			int flWidth = getWidth();
			int flHeight = getHeight();

			if (width > height) {// 横放
				offset[1] = (flHeight - height) / 2;
			} else if (width == height) {
			} else if (width < height) {// 竖放
				offset[0] = (flWidth - width) / 2;
			}

		}
		return offset;
	}

	/**
	 * Same as setBitmap, but it also drops the record and the maker, so the new image shows
	 * without effects.
	 */
	public void setBitmapByReset(Bitmap src) {
		this.src = src;
		reset();
	}
	public void setBitmap(Bitmap src) {
		this.src = src;

		invalidate();
	}

	public void reset() {
		this.record = null;
		this.maker = null;
		invalidate();
	}

	/**
	 * A null record means no tint and a null maker means no layers; both are kept until they are
	 * replaced or reset.
	 */
	public void setRecordeSpliterName(PXSpliterMaker maker,
			FilterProgramRecord record) {
		this.record = record;
		this.maker = maker;
		invalidate();
	}

	public PXSystem getSystem() {
		return system;
	}

	public void setSystem(PXSystem system) {
		this.system = system;
	}
}
