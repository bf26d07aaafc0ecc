/*
 * An ImageView that paints its own bitmap and then adds, in order, a colour matrix, the maker's
 * effects, pendants placed by their own matrices, and two border pictures. setImageBitmap sets the
 * bitmap, both rectangles and layout params matching its size, so onDraw returns early until that
 * has happened. Setters store state and invalidate. Layer bitmaps decoded during a draw are
 * recycled at once, except the overlay, which stays in its field until the next draw replaces it
 * or recycleOverlay is called.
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
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.logic.PhotoManager;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.EditFrameLayout;
import com.telsaren.ui.camera.xiange.PendantValuesEntity;

import java.util.ArrayList;

public class PhotoEditPreview extends ImageView {

	private Bitmap bitmap;

	private Paint paint;

	private ColorMatrix cMatrix;

	private PXSpliterMaker maker;

	private Rect bmRect;

	private Rect srcRect;

	private Bitmap borderBm1;

	private Bitmap borderBm2;

	private Bitmap overlay;

	private ArrayList<PendantValuesEntity> pendants;

	public PhotoEditPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		if (paint == null) {
			paint = new Paint();
		}
		// Resetting at the start keeps the mode, shader and filter from the last frame out of the
		// base image draw.
		paint.reset();
		if (cMatrix != null) {
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cMatrix);
			paint.setColorFilter(filter);
		}

		// bmRect and srcRect both hold the bitmap's bounds, so the image is drawn at 1:1 from the
		// view's origin.
		canvas.drawBitmap(bitmap, bmRect, srcRect, paint);
		drawMaker(canvas);
		// Only the mode and shader are cleared here; the colour filter is still set for pendants
		// unless a maker layer has already cleared it.
		paint.setXfermode(null);
		paint.setShader(null);
		
		// 画挂件
		if (pendants != null && pendants.size() > 0) {
			for (int i = 0; i < pendants.size(); i++) {
				PendantValuesEntity pve = pendants.get(i);
				Bitmap templateBm = null;
				// downloaded pendants are stored as files, others are resources
				if (pve.pendantRes >= 10000 && pve.pendantRes < 110000) {
					// The pendant's number becomes the file name, with .png, under the pendant
					// folder.
					String path = PXUtil.getFileByPath("/pendant", String.valueOf(pve.pendantRes), ".png").getAbsolutePath();
					templateBm = BitmapFactory.decodeFile(path);
				} else {
					templateBm = BitmapFactory.decodeResource(getResources(), pve.pendantRes);
				}
				
				// A failed decode returns null and that pendant is skipped; each one is recycled
				// right after it is drawn.
				if (templateBm != null && !templateBm.isRecycled()) {
					// 画出来
					canvas.drawBitmap(templateBm, pve.getMatrix(), paint);
					templateBm.recycle();
				}
			}
		}
		
		if (borderBm1 != null && borderBm2 != null) {
			paint.reset();
			// The ratio crops borderBm1 to the image's aspect ratio. Example: a 360-wide border
			// over a 720x960 image gives ratio 0.5, so its top 360x480 area is stretched to fill
			// 720x960.
			float ratio = (float) borderBm1.getWidth() / bmRect.width();
			Rect src = new Rect(0, 0, borderBm1.getWidth(), (int) (bmRect.height() * ratio));
			canvas.drawBitmap(borderBm1, src, bmRect, paint);
			// The second border keeps its own height and is pinned to the bottom edge, stretched
			// across the width; a 50-high border with bottom 960 covers 910 to 960.
			Rect dst = new Rect(srcRect.left, srcRect.bottom - borderBm2.getHeight(), srcRect.right, srcRect.bottom);
			src = new Rect(0, 0, borderBm2.getWidth(), borderBm2.getHeight());
			canvas.drawBitmap(borderBm2, src, dst, paint);
		}
	}

	public void drawMaker(Canvas canvas) {
		if (maker != null) {
			if (maker.getSplitpic() > -1) {
				if (maker.getSplistMode() > -1) {// 导入分割模式效果
					paint.setXfermode(new PorterDuffXfermode(maker
							.getSplistModeRes()));
				}
				paint.setColorFilter(null);
				Bitmap splrOverlay = BitmapFactory.decodeResource(
						getResources(), maker.getSplitpicRes());
				// The split picture is passed the bitmap's width and height, and the result is
				// used as the clamped shader. The source and the result are both recycled after
				// the draw.
				Bitmap target = PhotoManager.getImageBySizde(splrOverlay,
						bitmap.getWidth(), bitmap.getHeight());
				BitmapShader shader = new BitmapShader(target, Shader.TileMode.CLAMP,
						Shader.TileMode.CLAMP);
				paint.setShader(shader);

				canvas.drawRect(srcRect, paint);

				if (splrOverlay != null && !splrOverlay.isRecycled()) {
					splrOverlay.recycle();
				}
				if (target != null && !target.isRecycled()) {
					target.recycle();
				}
			}

			if (maker.getOverlayColor() != null) {// 覆盖色
				if (maker.getOverlayMode() > -1) {// 导入覆盖模式效果
					paint.setXfermode(new PorterDuffXfermode(maker
							.getOverlayModeRes()));
				}
				paint.setColorFilter(null);
				int width = srcRect.width();
				int height = srcRect.height();
				// The gradient is centred on srcRect, which starts at (0, 0), and its radius is
				// the longer side; 600x800 gives centre (300, 400) and radius 800.
				RadialGradient rg = new RadialGradient(width / 2, height / 2,
						Math.max(width, height), maker.getOverlayColor(), null,
						Shader.TileMode.CLAMP);
				paint.setShader(rg);
				canvas.drawRect(srcRect, paint);
			}

			// Unlike PXEffectPreview, this view draws the overlay picture after the colour
			// gradient, so the picture sits on top of it.
			if (maker.getOverlay() > -1) {

				if (maker.getOverlayMode() > -1) {// 导入覆盖模式效果
					paint.setXfermode(new PorterDuffXfermode(maker
							.getOverlayModeRes()));
				}

				// 导入贴图
				paint.setColorFilter(null);

				// The previous frame's overlay is recycled before the new one is decoded, so only
				// one overlay bitmap is held at a time.
				recycleOverlay();
				overlay = BitmapFactory.decodeResource(getResources(),
						maker.getOverlayRes());

				Rect src = new Rect(0, 0, overlay.getWidth(), overlay
						.getHeight());

				canvas.drawBitmap(overlay, src, srcRect, paint);
			}

			if (maker.getWaterMark() > -1) {
				paint.setXfermode(null);
				paint.setColorFilter(null);

				Bitmap waterBitmap = BitmapFactory.decodeResource(
						getResources(), maker.getWaterRes());
				
				int x = 0, y = 0;
				// Corners are measured on the bitmap with the watermark at full decoded size; an
				// unknown location falls back to (0, 0), the same as top-left.
				switch (maker.getWaterLocation()) {
				case 0:
					x = 0;
					y = 0;
					break;
				case 1:
					x = bitmap.getWidth() - waterBitmap.getWidth();
					y = 0;
					break;
				case 2:
					x = 0;
					y = bitmap.getHeight() - waterBitmap.getHeight();
					break;
				case 3:
					x = bitmap.getWidth() - waterBitmap.getWidth();
					y = bitmap.getHeight() - waterBitmap.getHeight();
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

	@Override
	public void setImageBitmap(Bitmap src) {
		// src must be non-null, because its size is read right away.
		this.bitmap = src;

		if (bmRect == null) {
			bmRect = new Rect();
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bmRect.set(0, 0, width, height);

		// The type of layout params follows the parent, and an existing params object is cast to
		// that type; either way the view is sized to the bitmap and centred.
		if (getParent() instanceof EditFrameLayout) {
			FrameLayout.LayoutParams fl;

			fl = (FrameLayout.LayoutParams) getLayoutParams();
			if (fl == null) {
				fl = new FrameLayout.LayoutParams(width, height);

			} else {
				fl.width = width;
				fl.height = height;
			}

			fl.gravity = Gravity.CENTER;
			setLayoutParams(fl);
		} else {
			LinearLayout.LayoutParams layoutParams;

			layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(width, height);
			} else {
				layoutParams.width = width;
				layoutParams.height = height;
			}

			layoutParams.gravity = Gravity.CENTER;
			setLayoutParams(layoutParams);
		}

		if (srcRect == null) {
			srcRect = new Rect();
		}

		// srcRect starts equal to bmRect, so the border and layer maths assume an unscaled image.
		srcRect.set(0, 0, width, height);

		invalidate();
	}

	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void recycleBorder() {
		if (borderBm1 != null && !borderBm1.isRecycled()) {
			borderBm1.recycle();
			borderBm1 = null;
		}
		if (borderBm2 != null && !borderBm2.isRecycled()) {
			borderBm2.recycle();
			borderBm2 = null;
		}
	}

	public void recycleOverlay() {
		if (overlay != null && !overlay.isRecycled()) {
			overlay.recycle();
			overlay = null;
		}
	}

	/**
	 * Only the plain bitmap is saved, none of the drawn effects, under Upload with the current
	 * time in milliseconds as its name; the result is whatever path PXUtil returns.
	 */
	public String saveBitmapCache() {
		String savePath = String.valueOf(System.currentTimeMillis());
		String filePath = PXUtil.savePictureByBitmap(bitmap, "/Upload",
				savePath);

		return filePath;
	}

	/**
	 * A null matrix means no colour filter; the maker is read on every draw until it is replaced.
	 */
	public void setcMatrix(ColorMatrix cMatrix, PXSpliterMaker maker) {
		this.cMatrix = cMatrix;
		this.maker = maker;
		invalidate();
	}

	/**
	 * The old borders are recycled first, and both resources must be non-zero or the view ends up
	 * with no border. Both are decoded at half size.
	 */
	public void setBorder(int res1, int res2) {
		recycleBorder();
		if (res1 != 0 && res2 != 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			this.borderBm1 = BitmapFactory.decodeResource(getResources(), res1, opts);
			this.borderBm2 = BitmapFactory.decodeResource(getResources(), res2, opts);
		}
		invalidate();
	}
	
	/**
	 * The list is held by reference, so later changes to it show only after another invalidate.
	 */
	public void setPendants(ArrayList<PendantValuesEntity> pendants) {
		this.pendants = pendants;
		invalidate();
	}
}
