/*
 * Builds collage bitmaps from lists of PhotoItem. For a frame, the layout comes from the asset
 * xiange/xiange<count>.mzxg, a JSON object keyed "<count>-<layout index + 1>" whose array entries
 * become XiangeItem fractions. createPreviewXiange and createXiange scale those to rectangles and
 * pass them to drawPreviewXiange or drawXiange, while getXiangeItem hands the raw items to
 * StaticXiangeLayout. createFreeLayout instead places photos with caller-supplied matrices over a
 * stretched background. Each photo is decoded with a sample size and recycled after it is drawn.
 */
package com.telsaren.ui.camera.xiange;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telsaren.PXSystem;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.camera.PhotoItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiangeUtil {

	/**
	 * 相框
	 * @param context
	 * @param items  路径
	 * @param xiangeLayoutIndex   第几个相框
	 * @param width   图片的宽
	 * @param height  图片的高
	 * @return
	 */
	public static Bitmap createPreviewXiange(Context context,
			ArrayList<PhotoItem> items, int xiangeLayoutIndex, int width,
			int height) {
		// A missing asset or a JSON error returns this blank bitmap; the layout entry needs
		// exactly one element per item to fill rects.
		Bitmap bm = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		RectF[] rects = new RectF[items.size()];
		float divider = 0;
		// Three items with layout index 0 read asset "xiange/xiange3.mzxg" and key "3-1".
		String json = readFromAsset(context,
				String.format(xiangeFileName, items.size()));
		try {
			if (json != null) {
				JSONObject o = new JSONObject(json);
				String xiangeItem = String.format(xiangeItemName, items.size(),
						xiangeLayoutIndex + 1);
				if (!o.isNull(xiangeItem)) {
					JSONArray array = o.getJSONArray(xiangeItem);
					for (int i = 0; i < array.length(); i++) {
						XiangeItem item = new XiangeItem(array.getJSONObject(i));
						rects[i] = item.createRectF(width, height);
						// Every item uses the same divider fraction, so keeping the last value
						// equals width × 0.0125.
						divider = item.getDivider(width);
					}
				}
				// The full size is passed. It affects the white fill, the corner radii, the
				// stroke and the sample size; rects keep full-size coordinates.
				drawPreviewXiange(bm, width, height, divider, rects,
						items);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * 创建相框
	 * 
	 * @param context
	 * @param items
	 * @param xiangeLayoutIndex
	 * @param imageRects
	 * @return
	 */
	public static Bitmap createXiange(Context context,
			ArrayList<PhotoItem> items, int xiangeLayoutIndex, RectF[] imageRects, boolean rounder,int bkColor) {
		// The output size comes from PXSystem constants, not from the caller.
		int width = PXSystem.CAMERA_NORMAL;
		int height = PXSystem.CAMERA_NORMAL_HEIGHT;
		Bitmap bm = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		RectF[] rects = new RectF[items.size()];
		float divider = 0;
		String json = readFromAsset(context,
				String.format(xiangeFileName, items.size()));
		try {
			if (json != null) {
				JSONObject o = new JSONObject(json);
				String xiangeItem = String.format(xiangeItemName, items.size(),
						xiangeLayoutIndex + 1);
				if (!o.isNull(xiangeItem)) {
					JSONArray array = o.getJSONArray(xiangeItem);
					for (int i = 0; i < array.length(); i++) {
						XiangeItem item = new XiangeItem(array.getJSONObject(i));
						rects[i] = item.createRectF(width, height);
						divider = item.getDivider(width);
					}
				}
				Rect rect = new Rect(0, 0, width, height);
				// imageRects[i] is the fractional crop of photo i, which getImageRect scales by
				// the decoded bitmap's size.
				drawXiange(bm, divider, rects, items, imageRects, rect, rounder,bkColor);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * 创建自由拼图
	 * 
	 * @param items
	 * @param matrix
	 * @param width
	 *            最终大小
	 * @param height
	 * @param viewWidth
	 * @return
	 */
	public static Bitmap createFreeLayout(ArrayList<PhotoItem> items,
			float[][] matrix, int width, int height, int viewWidth, Bitmap bk) {
		// With null items the blank bitmap is returned and bk is not drawn; otherwise bk is
		// stretched over the whole output.
		Bitmap bm = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		if (items != null) {
			Canvas canvas = new Canvas(bm);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			Rect dst = new Rect(0, 0, width, height);
			Rect src = new Rect(0, 0, bk.getWidth(), bk.getHeight());
			canvas.drawBitmap(bk, src, dst, paint);

			for (int i = 0; i < items.size(); i++) {
				PhotoItem photoItem = items.get(i);
				int scale = BitmapUtil.getScale(photoItem.width,
						photoItem.height, 320, 320);
				Options opts = new Options();
				opts.inSampleSize = scale;
				Bitmap temp = BitmapUtil.createBitmap(photoItem.path, opts,
						photoItem.rotate, 244);
				// Converts view coordinates to a 640-wide space: a viewWidth of 320 gives s = 2,
				// so a 10 px translation becomes 20. matrix[i] needs nine values for each item.
				float s = 640f / viewWidth;
				Matrix m = new Matrix();
				m.setValues(matrix[i]);
				m.postScale(s, s);
				canvas.drawBitmap(temp, m, paint);
				temp.recycle();
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		return bm;
	}

	public static float percentRound = 0.09f;
	public static float percentStroke =  0.026458f;
	
	/**
	 * 画出相框(预览用)
	 * 
	 * @param bm
	 * @param width
	 * @param height
	 */
	private static void drawPreviewXiange(Bitmap bm, int width, int height,
			float divider, RectF[] rects, ArrayList<PhotoItem> items) {
		// Radii and stroke scale with the size: a width of 400 gives a stroke of about 10.58.
		float roundX = width * percentRound;
		float roundY = height * percentRound;
		float strokeWidth = width * percentStroke;
		Canvas canvas = new Canvas(bm);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		Rect rect = new Rect(0, 0, width, height);
		canvas.drawRect(rect, paint);
		Options opts = new Options();
		for (int i = 0; i < rects.length; i++) {
			PhotoItem photoItem = items.get(i);
			RectF roundRect = new RectF(rects[i]);
			// The sample size targets the full output size, not the cell size.
			opts.inSampleSize = BitmapUtil.getScale(photoItem.width,
					photoItem.height, width, height);
			Matrix matrix = new Matrix();
			matrix.postRotate(photoItem.rotate);
			Bitmap temp = BitmapUtil.createBitmap(photoItem.path, opts,
					photoItem.rotate);
			// dst is a crop of the photo and is passed as the source rectangle to drawBitmap
			// below.
			Rect dst = getPreviewImageRect(temp.getWidth(), temp.getHeight(),
					roundRect);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawBitmap(temp, dst, rects[i], paint);
			// A negative inset grows the rectangle, about 3.5 px sideways and 4.4 px vertically at
			// width 400, so the white stroke covers the photo's edges.
			roundRect.inset(-strokeWidth / 3, -strokeWidth * 5 / 12);
			paint.setStyle(Style.STROKE);
			paint.setColor(android.graphics.Color.WHITE);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawRect(roundRect, paint);
			canvas.drawRoundRect(roundRect, roundX, roundY, paint);
			temp.recycle();
		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		paint.reset();
	}

	/**
	 * 画出相框(最终输出)
	 * 
	 * @param bm
	 * @param divider
	 * @param rects
	 */
	private static void drawXiange(Bitmap bm, float divider, RectF[] rects,
			ArrayList<PhotoItem> items, RectF[] imageRects, Rect container, boolean rounder,int bkColor) {
		// Decoding targets 320x320 whatever the output size.
		int width = 320;
		int height = 320;
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		paint.setColor(bkColor);
		canvas.drawRect(container, paint);
		Options opts = new Options();
		// The path is shared across iterations and never reset, so the clip for cell i is the
		// union of the rounded rectangles of cells 0 to i.
		Path path = new Path();
		for (int i = 0; i < rects.length; i++) {
			// save and restore around each cell keep its clip from reaching the next cell's draw.
			canvas.save();
			PhotoItem photoItem = items.get(i);
			RectF roundRect = new RectF(rects[i]);
			opts.inSampleSize = BitmapUtil.getScale(photoItem.width,
					photoItem.height, width, height);
			Bitmap temp = BitmapUtil.createBitmap(photoItem.path, opts,
					photoItem.rotate);
			Rect dst = getImageRect(imageRects[i], temp.getWidth(),
					temp.getHeight());
			if (rounder) {
				// A 3 px inset and 30 px radii are fixed values that do not scale with the output.
				roundRect.inset(3, 3);
				path.addRoundRect(roundRect, 30, 30, Path.Direction.CCW);
				path.close();
				canvas.clipPath(path);
			}
			canvas.drawBitmap(temp, dst, rects[i], paint);
			canvas.restore();
			temp.recycle();
		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		paint.reset();
	}

	/**
	 * source holds fractions of the image, truncated after scaling: left 0.1 on a 500 px wide
	 * image gives 50.
	 */
	private static Rect getImageRect(RectF source, int width, int height) {
		Rect rect = new Rect();
		int left = getTargetResult(source.left, width);
		int top = getTargetResult(source.top, height);
		int right = getTargetResult(source.right, width);
		int bottom = getTargetResult(source.bottom, height);
		rect.set(left, top, right, bottom);
		return rect;
	}

	/**
	 * Returns the largest crop anchored at the top-left corner with the cell's aspect ratio: a
	 * 400x300 image in a square cell yields 0,0,300,300, and a 300x400 image yields the same.
	 */
	private static Rect getPreviewImageRect(int width, int height,
			RectF targetRect) {
		Rect rect = new Rect();
		float imageRatio = width / (float) height;
		float cellRatio = targetRect.width() / targetRect.height();
		if (imageRatio > cellRatio) {
			rect.set(0, 0, (int) (height * cellRatio), height);
		} else {
			rect.set(0, 0, width, (int) (width / cellRatio));
		}
		return rect;
	}

	private static int getTargetResult(float percent, float target) {
		return (int) (percent * target);
	}

	/**
	 * Returns null when the asset or key is missing or the JSON fails to parse; the parse error is
	 * swallowed.
	 */
	public static XiangeItem[] getXiangeItem(Context context, int count,
			int xiangeLayoutIndex, int width, int height) {
		XiangeItem[] items = null;
		String json = readFromAsset(context,
				String.format(xiangeFileName, count));
		try {
			if (json != null) {
				JSONObject o = new JSONObject(json);
				String xiangeItem = String.format(xiangeItemName, count,
						xiangeLayoutIndex + 1);
				if (!o.isNull(xiangeItem)) {
					JSONArray array = o.getJSONArray(xiangeItem);
					items = new XiangeItem[array.length()];
					for (int i = 0; i < items.length; i++) {
						items[i] = new XiangeItem(array.getJSONObject(i));
					}
				}
			}
		} catch (JSONException e) {
		}
		return items;
	}

	/**
	 * readFromAsset puts the name formatted from xiangeFileName into this path.
	 */
	private static String xiangeUrl = "xiange/%s.mzxg";
	private static String xiangeFileName = "xiange%d";
	private static String xiangeItemName = "%d-%d";

	/**
	 * The 14 px corner radius is fixed. SRC_IN keeps bitmap pixels only inside the black rounded
	 * shape, and on any exception the input bitmap is returned unchanged.
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		try {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(rectF, 14, 14, paint);

			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			canvas.drawBitmap(bitmap, src, rect, paint);

			return output;
		} catch (Exception e) {
			return bitmap;
		}
	}

	private static String readFromAsset(Context context, String filename) {
		String data = null;
		try {

			AssetManager assetManager = context.getAssets();
			InputStream stream = assetManager.open(String.format(xiangeUrl,
					filename));
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);

			stream.close();
			// Decoded as UTF-8; on IOException the error is logged and null is returned, which
			// callers treat as no layout.
			data = new String(buffer, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

}
