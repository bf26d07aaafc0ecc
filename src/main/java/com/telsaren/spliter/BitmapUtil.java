/*
 * Builds the bitmaps for the photo editor's filter, crop, rotate and upload steps. Filter records
 * are folded into one ColorMatrix, which can be drawn through a Paint. createBitmap decodes a
 * file, rotates it into a tight bounding box and can scale it to a target width, while getScale
 * picks the sample size for that decode. createUploadBitmap and tempSaveBitmapHandle follow the
 * same order: draw the base image through the task's color filter, then add maker effects,
 * pendants and borders. One Paint is shared across those steps, so xfermode, shader and color
 * filter carry from one step to the next unless cleared or reset.
 */
package com.telsaren.spliter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.entity.photoEdit.ColorMatrixEditItem;
import com.telsaren.entity.photoEdit.CropEditItem;
import com.telsaren.entity.photoEdit.PendantEditItem;
import com.telsaren.entity.photoEdit.PhotoUploadTask;
import com.telsaren.entity.photoEdit.RotateEditItem;
import com.telsaren.entity.photoEdit.XiangeEditItem;
import com.telsaren.logic.PhotoManager;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.PhotoItem;
import com.telsaren.ui.camera.xiange.XiangeUtil;

import java.util.ArrayList;

public class BitmapUtil {

	/**
	 * Folds the record's params in list order into one matrix, then draws src through it into a
	 * new bitmap of the same size. Params named "colorFilter" become a per-channel gain/offset
	 * matrix, "saturation" params use setSaturation, and null or other entries are skipped. A null
	 * record leaves the identity matrix, so the output is a plain copy of src.
	 */
	public static Bitmap setRecord(FilterProgramRecord record , Bitmap src) {		
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);	
		ColorMatrix matrixSrc = new ColorMatrix();
		if (record != null) {
			ArrayList<PXFilterParams> filterParams = record.getFilterParams();
			// getFilterParams must not return null; only its elements are null-checked.
			for (int i = 0 ; i < filterParams.size(); i++) {
				if (filterParams.get(i) != null) {
					if (filterParams.get(i).getName().equals("colorFilter")) {
						PXFilterBrightParams bright = (PXFilterBrightParams)filterParams.get(i);						
						float [] m = setMatrix(bright);
						ColorMatrix matrix = new ColorMatrix(m);											
						// At index 0 the new matrix replaces the identity. Later ones are
						// post-concatenated, so entry i is applied after entries 0..i-1. If entry
						// 0 is skipped, later entries postConcat onto the identity, which gives
						// the same result.
						if (i == 0) {
							matrixSrc = matrix;
						} else {
							matrixSrc.postConcat(matrix);
						}
						m = null;							
					} else if (filterParams.get(i).getName().equals("saturation")) {
						ColorMatrix matrix = new ColorMatrix();
						PXFilterSaturationParams saturation = (PXFilterSaturationParams)filterParams.get(i);
						matrix.setSaturation(saturation.getSaturation());						
						if (i == 0) {
							matrixSrc = matrix;
						} else {
							matrixSrc.postConcat(matrix);
						}
					}
				}
			}					
		}				
		result = drawImage(matrixSrc , src);	
		return result;
	}

	/**
	 * Same folding as the bitmap overload, but it returns the matrix instead of drawing it.
	 */
	public static ColorMatrix setRecord(FilterProgramRecord record) {		
		ColorMatrix matrixSrc = new ColorMatrix();
		if (record != null) {
			ArrayList<PXFilterParams> filterParams = record.getFilterParams();
			for (int i = 0 ; i < filterParams.size(); i++) {
				if (filterParams.get(i) != null) {
					if (filterParams.get(i).getName().equals("colorFilter")) {
						PXFilterBrightParams bright = (PXFilterBrightParams)filterParams.get(i);						
						float [] m = setMatrix(bright);
						ColorMatrix matrix = new ColorMatrix(m);											
						if (i == 0) {
							matrixSrc = matrix;
						} else {
							matrixSrc.postConcat(matrix);
						}
						m = null;							
					} else if (filterParams.get(i).getName().equals("saturation")) {
						ColorMatrix matrix = new ColorMatrix();
						PXFilterSaturationParams saturation = (PXFilterSaturationParams)filterParams.get(i);
						matrix.setSaturation(saturation.getSaturation());						
						if (i == 0) {
							matrixSrc = matrix;
						} else {
							matrixSrc.postConcat(matrix);
						}
					}
				}
			}		
		}				
		return matrixSrc;
	}	
	
	/**
	 * Row-major 4x5 color matrix with rows R, G, B, A of five entries each. Indices 0, 6, 12 and
	 * 18 form the diagonal, and 4, 9 and 14 are the R, G and B offset column, so this starts as
	 * the identity.
	 */
	private static float [] initMatrixData() {
		float[] m = new float[20];
		m[0] = 1;m[4] = 0;
		m[6] = 1;m[9] = 0;
		m[12] = 1;m[14] = 0;
		m[18] = 1;
		return m;
	}

	/**
	 * Writes each channel's contrast as its diagonal gain and its light as its offset. For
	 * example, red contrast 1.2 with light 10 maps R to 1.2*R + 10, and ColorMatrix clamps the
	 * result to 0..255.
	 */
	public static float [] setMatrix(PXFilterBrightParams bright) {
		float [] matrix = initMatrixData();			
		matrix[4] = bright.getRed().light; matrix[0] = bright.getRed().contrast;
		matrix[9] = bright.getGreen().light; matrix[6] = bright.getGreen().contrast;
		matrix[14] = bright.getBlue().light; matrix[12] = bright.getBlue().contrast;	
		return matrix;
	}
	
	/**
	 * Paints show onto a fresh ARGB_8888 bitmap of the same size with the matrix as a color
	 * filter. The input bitmap is left unchanged.
	 */
	public static Bitmap drawImage(ColorMatrix matrix , Bitmap show) {		
		Paint paint = new Paint();		
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		Bitmap temp = Bitmap.createBitmap(show.getWidth(), show.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(temp);		
		canvas.drawBitmap(show, 0, 0, paint);	
		canvas.save();
		canvas.restore();
		return temp;
	}

	/**
	 * Rewrites bm in place, pixel by pixel, using src as the base layer and bm's own pixel as the
	 * blend layer; bm must be at least src's size. Red is fully replaced by the multiply, green
	 * takes 20% of it and blue 50%, and alpha comes from src. For example, with g1=200 and g2=100
	 * the multiply gives 78, so g = 160 + 15.6, truncated to 175.
	 */
	public static void negative(Bitmap bm , Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		for (int i = 0 ; i < h; i++) {
			for (int j = 0 ; j < w; j++) {
				// Each pixel is read before it is overwritten, so updating bm in place never feeds
				// an already-blended value into a later one.
				int argb1 = src.getPixel(j, i);
				int argb2 = bm.getPixel(j, i);
				int a1 = Color.alpha(argb1);
				int r1 = Color.red(argb1);
				int r2 = Color.red(argb2);
				int g1 = Color.green(argb1);
				int g2 = Color.green(argb2);
				int b1 = Color.blue(argb1);
				int b2 = Color.blue(argb2);
				float opacityG = 0.2f;
				float opacityB = 0.5f;
				int r = overlayMultiply(r1 , r2);
				int g = (int)(g1 *  (1.0f - opacityG) + overlayMultiply(g1 , g2) * opacityG);
				int b = (int)(b1 *  (1.0f - opacityB) + overlayMultiply(b1 , b2) * opacityB);
				bm.setPixel(j, i, Color.argb(a1, r, g, b));
			}
		}
	}

	/**
	 * Multiply blend of two 0..255 channel values; the result stays in 0..255 and integer division
	 * truncates. 255 with 255 gives 255, any value with 0 gives 0, and 200 with 100 gives 78.
	 */
	private static int overlayMultiply(int a , int b) {
		return (a * b) / 255;
	}
	
	/**
	 * Maps the decoded image's bounds through matrix to size the output, so the transformed image
	 * fits exactly. If the path cannot be decoded, decodeFile returns null and the getWidth call
	 * below throws. opts may carry inSampleSize, in which case the bounds are those of the sampled
	 * bitmap.
	 */
	public static Bitmap createBitmap(String path , BitmapFactory.Options opts , Matrix matrix) {
		Bitmap temp = BitmapFactory.decodeFile(path, opts);
		
		Rect srcR = new Rect(0, 0, temp.getWidth(), temp.getHeight());
		RectF dstR = new RectF(0, 0, temp.getWidth(), temp.getHeight());

        RectF deviceR = new RectF();
        matrix.mapRect(deviceR, dstR);

        int neww = Math.round(deviceR.width());
        int newh = Math.round(deviceR.height());

        Bitmap result = Bitmap.createBitmap(neww, newh, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        // The canvas applies concat first and then this translate, which shifts the bounding box
        // to the origin. For example, a 100x50 image rotated 90 degrees maps to left -50, top 0,
        // width 50, height 100, so translate(50, 0) brings it into view.
        canvas.translate(-deviceR.left, -deviceR.top);
        canvas.concat(matrix);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(temp, srcR, dstR, paint  );

        canvas.save(Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.restore();
        
        // Only the decoded intermediate is recycled; result belongs to the caller.
        temp.recycle();
	        
		return result;		
	}

	/**
	 * Rotates about the origin, and the bounding-box translate in the matrix overload makes any
	 * angle fit. A 45-degree turn gives a larger box with transparent corners.
	 */
	public static Bitmap createBitmap(String path , BitmapFactory.Options opts , float degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return createBitmap(path , opts , matrix);
	}

	/**
	 * Returns the rotated image scaled uniformly so its width equals targetWidth, keeping the
	 * aspect ratio. For example, a rotated 480x640 result with targetWidth 640 gets scale 1.333
	 * and becomes 640x853.
	 */
	public static Bitmap createBitmap(String path , BitmapFactory.Options opts , float degree ,int targetWidth) {
		//创建原图
		Bitmap temp = BitmapFactory.decodeFile(path, opts);				
		//矩阵旋转
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap result = createBitmap(path , opts , matrix);		
		//缩放比例
		float scale = (float)targetWidth / (float)result.getWidth();
		// The rotation is already baked into result, so the matrix must be reset; otherwise the
		// scale step would rotate the image a second time.
		matrix.reset();
		matrix.postScale(scale, scale);	
		// filter=true asks for bilinear smoothing while scaling.
		result = Bitmap.createBitmap(result,0,0,	result.getWidth(),result.getHeight(),	matrix,	true);		
		temp.recycle();
		return result;
	}
	
	/**
	 * Decodes bounds only, so no pixels are allocated. Copying inSampleSize makes outWidth and
	 * outHeight report the sampled size. Returns {width, height}.
	 */
	public static int[] getScaleBitmapSize(String path, BitmapFactory.Options opts){
		int[] size = new int[2];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = opts.inSampleSize;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		size[0] = options.outWidth;
		size[1] = options.outHeight;
		return size;
	}
	
	/**
	 * Halves both sides while either half still exceeds its target, doubling scale each time, then
	 * adds 1 if the remainder is still too large. For example, 3000x2000 into 640x640 halves twice
	 * to 750x500 with scale 4, and 750 > 640 gives 5. A 500x400 source returns 1.
	 */
	public static int getScale(int sourceWidth,int sourceHeight,int targetWidth,int targetHeight){
		int scale = 1;
		int w = sourceWidth;
		int h = sourceHeight;
		while(true){
			if(w / 2 > targetWidth || h / 2 > targetHeight){
				w = w / 2;
				h = h / 2;
				scale *= 2;
			}else{
				break;
			}
		}
		if(w > targetWidth || h > targetHeight){
			scale += 1;
		}
		return scale;
	}
	
	/**
	 * The item's x, y, w and h are fractions of the target size; for example, x=0.25 with
	 * targetWidth 640 gives pixel 160. Returns null when either computed size is 0 or less.
	 * Bitmap.createBitmap throws if the rectangle runs past bm's edges.
	 */
	public static Bitmap getCropResult(CropEditItem item,Bitmap bm,int targetWidth,int targetHeight,boolean toSrc){
		int x = (int)(item.getX() * targetWidth);
		int y = (int)(item.getY() * targetHeight);
		int w = (int)(item.getW() * targetWidth);
		int h = (int)(item.getH() * targetHeight);
		Bitmap bitmap = null;
		if (w > 0 && h > 0) {
			bitmap = Bitmap.createBitmap(bm, x, y, w, h);
			// toSrc scales the crop back so its width matches targetWidth. For example, a 320-wide
			// crop of a 640-wide image gets a factor of 2.0.
			if (toSrc) {
				float scaleM = (float)targetWidth / (float)bitmap.getWidth();
				bitmap = PhotoManager.getImageBySizde(bitmap, scaleM);
			}
		}
		return bitmap;
	}
	
	/**
	 * A single photo is decoded with a sample size fitting 640x640. It is rotated by its own angle
	 * plus any task rotation, scaled to 640 wide and optionally cropped. Several photos are laid
	 * out by XiangeUtil, using the task's layout kind or the default preview layout. With an empty
	 * list, or a layout kind other than 0 or 1, temp is still null at the srcRect line and
	 * getWidth throws.
	 */
	public static Bitmap createUploadBitmap(Context context,PhotoUploadTask task,ArrayList<PhotoItem> items){
		if (task == null || items == null) {
			return null;
		}
		Bitmap temp = null;
		if (items.size() == 1) {
			PhotoItem item = items.get(0);
			int scale = BitmapUtil.getScale(item.width, item.height, 640, 640);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			float rotate = item.rotate;			
			if (task.containtRotateTask()) {
				RotateEditItem rotateItem = task.getRotateTask();				
				rotate += rotateItem.rotate;				
			}
			temp = createBitmap(item.path, opts, rotate ,640);
			if (task.containCropTask()) {
				CropEditItem cropItem = task.getCropTask();
				// Crop fractions apply to the rotated 640-wide image, and toSrc scales the crop
				// back up to that width.
				temp = getCropResult(cropItem, temp, temp.getWidth(), temp.getHeight(), true);		
			}
		} else if (items.size() > 1) {
			if (task.containXiangeTask()) {
				XiangeEditItem xiangeItem = task.getXiangeTask();
				if (xiangeItem.kind == 0) {
					temp = XiangeUtil.createXiange(context, items, xiangeItem.xiangeIndex, xiangeItem.getItemRects(), xiangeItem.rounder , -1);
				} else if (xiangeItem.kind == 1) {					
					Bitmap bk = BitmapFactory.decodeResource(context.getResources(), xiangeItem.bkRes);					
					// bk is decoded only for this layout call and is recycled right after it.
					temp = XiangeUtil.createFreeLayout(items, xiangeItem.values, 640, 640, PXSystem.screenWidth, bk);
					bk.recycle();
				}
			} else {
				temp = XiangeUtil.createPreviewXiange(context, items, 0, 640 , 640);
			}						
		}
		
		Bitmap result = null;
		Rect srcRect = new Rect(0, 0, temp.getWidth(), temp.getHeight());		
		Paint paint = new Paint();
		result = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		{
			// The same colorItem drives the color filter, the maker effects and the borders below.
			ColorMatrixEditItem colorItem = task.containColorTask() ? task.getColorTask() : null;
			if (colorItem != null) {
				ColorMatrix cMatrix = null;
				if(colorItem.values != null){
					cMatrix = new ColorMatrix(colorItem.values);
				}
				if(cMatrix != null){
					ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
					paint.setColorFilter(colorFilter);	
				}
			}
			// The base image is drawn through the color filter when one is set. drawMaker then
			// changes the paint's xfermode, shader and color filter.
			canvas.drawBitmap(temp, 0, 0, paint);		
			if(colorItem != null && colorItem.makerJson != null){
				PXSpliterMaker maker = new PXSpliterMaker();
				maker.setEffectJson(colorItem.makerJson);
				drawMaker(canvas, paint, maker, context, temp, srcRect);
			}
			
			if (task.containPendantTask()) {
				// Clears any xfermode left by drawMaker so pendants draw with the default mode.
				paint.setXfermode(null);
				PendantEditItem pendantItem = task.getPendantTask();
				ArrayList<String> pendants = pendantItem.pendants;
				if (pendants != null && pendants.size() > 0) {				
					for (int i = 0 ;i < pendants.size(); i++) {
						String path = pendants.get(i);
						Bitmap bm = null;
						// a pendant is either a resource id or a file path
						try {
							// A numeric string is used as a resource id. A parse failure drops to
							// the catch, which treats the string as a file path.
							int resId = Integer.parseInt(path);
							bm = BitmapFactory.decodeResource(context.getResources(), resId);
						} catch (Exception e) {
							bm = BitmapFactory.decodeFile(path);
						}
						// The pendant's matrix is computed against the current image size, so
						// placement follows the 640-wide or layout output.
						Matrix m = pendantItem.getMatrix(i, temp.getWidth(), temp.getHeight());
						canvas.drawBitmap(bm, m, paint);		
						bm.recycle();
					}
				}
			}
			
			// Borders are drawn only when both resources are set.
			if(colorItem != null && colorItem.borderRes1 != 0 && colorItem.borderRes2 != 0){
				Bitmap borderBm1 = BitmapFactory.decodeResource(context.getResources(), colorItem.borderRes1);
				if(borderBm1 != null){
					// reset drops the filter, xfermode and shader from the earlier steps, so the
					// border draws unmodified.
					paint.reset();
					// Takes the border's full width and a height matching the image's aspect, then
					// stretches that over the whole image. For example, an 800-wide border on
					// 640x480 gives scale 1.25, so the 800x600 source is drawn into 640x480.
					float scale = (float)borderBm1.getWidth() / (float)srcRect.width();
					Rect border1SrcRect = new Rect(0, 0, borderBm1.getWidth(), (int)((float)srcRect.height()*scale));
					canvas.drawBitmap(borderBm1, border1SrcRect, srcRect, paint);
					borderBm1.recycle();
				}
				Bitmap borderBm2 = BitmapFactory.decodeResource(context.getResources(), colorItem.borderRes2);
				if(borderBm2 != null){
					paint.reset();
					// The second border is pinned to the bottom edge at full image width and its
					// own native height.
					Rect border2Rect = new Rect(srcRect.left, 
							srcRect.bottom-borderBm2.getHeight(), srcRect.right, srcRect.bottom);
					Rect borderSrcRect = new Rect(0, 0, borderBm2.getWidth(), borderBm2.getHeight());
					canvas.drawBitmap(borderBm2, borderSrcRect, border2Rect, paint);
					borderBm2.recycle();
				}
			}
			
			canvas.save(Canvas.MATRIX_SAVE_FLAG |
	                Canvas.CLIP_SAVE_FLAG |
	                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
	                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
	                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.restore();
			// temp was created in this method and is recycled here; only result is returned.
			temp.recycle();		
		}
		return result;		
	}
	
	/**
	 * Draws up to four layers in this order: a split picture as a clamped shader, a radial color
	 * gradient, an overlay bitmap and a watermark. Each stage is skipped when its index is -1 or,
	 * for the gradient, when the color is null. Blend modes are indices into PXSystem.modes. A
	 * mode set in one stage stays on the paint for later stages whose own mode is -1.
	 */
	private static void drawMaker(Canvas canvas,Paint paint,PXSpliterMaker maker,Context context,Bitmap bitmap,Rect srcRect){
		Resources res = context.getResources();
		if (maker != null) {			
			if (maker.getSplitpic() > -1) {
				if (maker.getSplistMode() > -1) {
					paint.setXfermode(new PorterDuffXfermode(PXSystem.modes[maker.getSplistMode()]));
				}
				paint.setColorFilter(null);		
				Bitmap splOv = BitmapFactory.decodeResource(res, maker.getSplitpicRes());					
				// The split picture is scaled to the base bitmap's size, so the CLAMP shader
				// covers srcRect exactly.
				Bitmap targetSpl = 
					PhotoManager.getImageBySizde(splOv, bitmap.getWidth(), bitmap.getHeight());
				BitmapShader shader = new BitmapShader(targetSpl, 
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(shader);				
				canvas.drawRect(srcRect, paint);				
				if (splOv != null && !splOv.isRecycled()) {
					splOv.recycle();
				}	
				if (targetSpl != null && !targetSpl.isRecycled()) {
					targetSpl.recycle();
				}
			}
			
			if (maker.getOverlayColor() != null) {
				if (maker.getOverlayMode() > -1) {
					paint.setXfermode(new PorterDuffXfermode(PXSystem.modes[maker.getOverlayMode()]));
				}
				paint.setColorFilter(null);	
				int width = srcRect.width();
				int height = srcRect.height();					
				// The gradient is centred on the image with radius max(width, height), so it
				// reaches past every corner. For example, 640x480 gives centre (320, 240) and
				// radius 640. A null positions array spreads the colors evenly.
				RadialGradient gradient = new RadialGradient(width / 2, height / 2, Math.max(width, height),
						maker.getOverlayColor(), null, Shader.TileMode.CLAMP);
				paint.setShader(gradient);					
				canvas.drawRect(srcRect, paint);
			}	
			
			if (maker.getOverlay() > -1) {
				if (maker.getOverlayMode() > -1) {
					paint.setXfermode(new PorterDuffXfermode(PXSystem.modes[maker.getOverlayMode()]));									
				}
				// A contrast of 1 leaves the overlay unfiltered. Any other value scales R, G and B
				// by the contrast and keeps alpha, so with 0.8 a channel at 200 becomes 160.
				if (maker.getOverlayContrast() == 1) {
					paint.setColorFilter(null);
				} else {					
					paint.setColorFilter(new ColorMatrixColorFilter(new float[]
	                { 
						maker.getOverlayContrast(), 0, 0, 0, 0, 0,
						maker.getOverlayContrast(), 0, 0, 0, 0, 0,
						maker.getOverlayContrast(), 0, 0, 0, 0,  0, 1,0} ));		
				}									
				// The overlay bitmap is stretched over the whole srcRect regardless of its own
				// size.
				Bitmap overlay = BitmapFactory.decodeResource(res, PXSystem.overlays[maker.getOverlay()]);
				Rect overlayRect = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
				canvas.drawBitmap(overlay, overlayRect, srcRect, paint);						
				overlay.recycle();
			}
			
			if (maker.getWaterMark() > -1) {
				// The watermark is drawn with no xfermode or color filter.
				paint.setXfermode(null);
				paint.setColorFilter(null);
				// waterMarks is read from the application object, so the context's application
				// must be a PXSystem or the cast throws.
				Bitmap water  = BitmapFactory.decodeResource(res, ((PXSystem) context.getApplicationContext()).waterMarks[maker.getWaterMark()]);
				int x = 0 , y = 0;
				// Location 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right; any other
				// value falls back to top-left. For example, a 100-wide mark on a 640-wide image
				// at location 1 gets x = 540.
				switch (maker.getWaterLocation()) {
				case 0:
					x = 0;
					y = 0;
					break;
				case 1:
					x = bitmap.getWidth() - water.getWidth();
					y = 0;
					break;
				case 2:
					x = 0;
					y = bitmap.getHeight() - water.getHeight();
					break;
				case 3:
					x = bitmap.getWidth() - water.getWidth();
					y = bitmap.getHeight() - water.getHeight();
					break;
				default:
					break;
				}					
				canvas.drawBitmap(water, x, y, paint);
				if (water != null && !water.isRecycled()) {
					water.recycle();
				}	
			}
		}
	}
	
	/**
	 * Re-renders the saved file with the task's edits and writes it under "/Upload", returning the
	 * new path. A null task returns fileFullName unchanged and saves nothing. A scene needs both a
	 * resource and a matrix and takes precedence. Otherwise color edits take precedence over
	 * pendants, and with neither the image is copied as-is.
	 */
	public static String tempSaveBitmapHandle(Context context,PhotoUploadTask task,String fileFullName){
		Bitmap src = BitmapFactory.decodeFile(fileFullName);
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		if (task != null) {
			if (task.getSceneResources() != 0 && task.getSceneMatrix() != null) {
				if (task.getSceneResources() != 0) {
					Bitmap scene = BitmapFactory.decodeResource(context.getResources(), task.getSceneResources());
					result = Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(result);
					// The scene matrix is scaled by 640 divided by the screen width, so a
					// 1080-wide screen gives about 0.593. postScale applies this after the
					// matrix's own mapping.
					float scale = (float)640 / (float)PXSystem.screenWidth;
					Matrix matrix = new Matrix(task.getSceneMatrix());
					matrix.postScale(scale, scale);
					// The photo is drawn first and the scene on top, so only the scene's
					// transparent areas show the photo. The output takes the scene's size.
					canvas.drawBitmap(src, matrix, paint);
					canvas.drawBitmap(scene, 0, 0, paint);
					scene.recycle();
				}		
			} else {
				if(task.containColorTask()){
					Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
					ColorMatrixEditItem colorItem = task.getColorTask();
					if (colorItem != null) {
						ColorMatrix cMatrix = null;
						if(colorItem.values != null){
							cMatrix = new ColorMatrix(colorItem.values);
						}
						if(cMatrix != null){
							ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
							paint.setColorFilter(colorFilter);	
						}
					}
					canvas.drawBitmap(src, 0, 0, paint);		
					if(colorItem.makerJson != null){
						PXSpliterMaker maker = new PXSpliterMaker();
						maker.setEffectJson(colorItem.makerJson);
						drawMaker(canvas, paint, maker, context, src, srcRect);
					}
					
					// Border handling matches createUploadBitmap: the first border is stretched
					// over the image and the second is pinned to the bottom edge.
					if(colorItem.borderRes1 != 0 && colorItem.borderRes2 != 0){
						Bitmap borderBm1 = BitmapFactory.decodeResource(context.getResources(), colorItem.borderRes1);
						if(borderBm1 != null){
							paint.reset();
							float scale = (float)borderBm1.getWidth() / (float)srcRect.width();
							Rect border1SrcRect = new Rect(0, 0, borderBm1.getWidth(), (int)((float)srcRect.height()*scale));
							canvas.drawBitmap(borderBm1, border1SrcRect, srcRect, paint);
							borderBm1.recycle();
						}
						Bitmap borderBm2 = BitmapFactory.decodeResource(context.getResources(), colorItem.borderRes2);
						if(borderBm2 != null){
							paint.reset();
							Rect border2Rect = new Rect(srcRect.left, 
									srcRect.bottom-borderBm2.getHeight(), srcRect.right, srcRect.bottom);
							Rect borderSrcRect = new Rect(0, 0, borderBm2.getWidth(), borderBm2.getHeight());
							canvas.drawBitmap(borderBm2, borderSrcRect, border2Rect, paint);
							borderBm2.recycle();
						}
					}
				} else if (task.containPendantTask()) {
					canvas.drawBitmap(src, 0, 0, paint);		
					PendantEditItem pendantItem = task.getPendantTask();
					ArrayList<String> pendants = pendantItem.pendants;
					if (pendants != null && pendants.size() > 0) {				
						for (int i = 0 ;i < pendants.size(); i++) {
							String path = pendants.get(i);
							Bitmap bm = null;
							try {
								int resId = Integer.parseInt(path);
								bm = BitmapFactory.decodeResource(context.getResources(), resId);
							} catch (Exception e) {
								bm = BitmapFactory.decodeFile(path);
							}
							Matrix m = pendantItem.getMatrix(i, src.getWidth(), src.getHeight());
							canvas.drawBitmap(bm, m, paint);		
							bm.recycle();
						}
					}
				} else {
					canvas.drawBitmap(src, 0, 0, paint);
				}
			}
			
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
			canvas.save(Canvas.MATRIX_SAVE_FLAG |
	                Canvas.CLIP_SAVE_FLAG |
	                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
	                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
	                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.restore();
			
			String name = String.valueOf(System.currentTimeMillis());		
			String filePath = PXUtil.savePictureByBitmap(result, "/Upload", name);					
			// Both bitmaps are recycled only after savePictureByBitmap has returned, and the saved
			// path replaces the one passed in.
			src.recycle();
			result.recycle();						
			fileFullName = filePath;
		}
		return fileFullName;
	}
	
}
