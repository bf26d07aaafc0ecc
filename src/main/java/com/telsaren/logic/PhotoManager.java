/*
 * Bitmap helpers that crop to a square, rotate and scale through an android.graphics.Matrix passed
 * to Bitmap.createBitmap, plus a decode sample-size calculator. clip, the two-argument
 * clipAndRoate and clipByRoate recycle their input once the copy succeeds, so callers must not use
 * it afterward. Several helpers catch OutOfMemoryError and return null instead of throwing.
 */
package com.telsaren.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.telsaren.PXSystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PhotoManager {
	
	/**
	 * Takes the centered square whose side is the shorter edge: 400x300 gives a=300, fx=50, fy=0
	 * and a 300x300 result. If the copy runs out of memory, temp is not recycled and null is
	 * returned.
	 */
	public static Bitmap clip(Bitmap temp){
		Bitmap result = null;
		try {
			int a = Math.min(temp.getWidth(),temp.getHeight());
			int b = Math.max(temp.getWidth(), temp.getHeight());
			int fx = (temp.getWidth()-a)/2;
			int fy = (temp.getHeight()-a)/2;
			result = Bitmap.createBitmap(temp, fx, fy, a, a);
			if(null != temp && !temp.isRecycled()){
				temp.recycle();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Crops a shorter-edge square starting fx pixels from the left, where fx is
	 * PXSystem.borderHeight scaled by longer edge over PXSystem.previewHeight, e.g. 60*1600/800 =
	 * 120, then rotates it by roate with filtering.
	 */
	public static Bitmap clipAndRoate(Bitmap temp,float roate){
		Bitmap result = null;
		try {
			int a = Math.min(temp.getWidth(),temp.getHeight());
			int b = Math.max(temp.getWidth(), temp.getHeight());
			int fx = PXSystem.borderHeight*b/PXSystem.previewHeight;
			int fy = 0;
			Matrix matrix = new Matrix();
			matrix.setRotate(roate);
			result = Bitmap.createBitmap(temp, fx, fy, a, a, matrix, true);
			if(null != temp && !temp.isRecycled()){
				temp.recycle();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns null, not the input, when bm is null, recycled or has a zero dimension.
	 */
	public static Bitmap rotate(Bitmap bm,float roate) {
		Bitmap bitmap = null;
		if(null != bm && !bm.isRecycled() && bm.getWidth() != 0 && bm.getHeight() != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(roate);
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		return bitmap;
	}
	
	/**
	 * Rotation is applied before scaling; a null or recycled src is returned as is.
	 */
	public static Bitmap changeBitmap(Bitmap src, float scale, float rotate) {
		Bitmap bitmap = src;
		if(null != src && !src.isRecycled()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
		return bitmap;
	}
	
	public static Bitmap changeBitmap(Bitmap src, int width, int height, float roate) {
		Bitmap bitmap = src;
		if(null != src && !src.isRecycled()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(roate);
			// Factors come from the unrotated size but act after rotation, so the output is
			// exactly width by height only at 0 or 180 degrees.
			float scaleWidth = (float)(width)/src.getWidth();
			float scaleHeight = (float)(height)/src.getHeight();
			matrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
		return bitmap;
	}
	
	/**
	 * Center-crops to the shorter edge, but the factors use the full source size: a 400x300 source
	 * asked for 200x150 gives a 150x150 square. src is not recycled here.
	 */
	public static Bitmap clipAndRoate(Bitmap src, int width, int height, float roate) {
		Matrix m = new Matrix();
		m.postRotate(roate);
		float scaleWidth = (float)(width)/src.getWidth();
		float scaleHeight = (float)(height)/src.getHeight();
		m.postScale(scaleWidth, scaleHeight);
		int w = src.getWidth();
		int h = src.getHeight();
		int sX = (w - Math.min(w, h))/2;
		int sY = (h - Math.min(w, h))/2;
		Bitmap bitmap = Bitmap.createBitmap(src, sX, sY, Math.min(w, h), Math.min(w, h),m, true);
		return bitmap;
	}

	
	public Bitmap clipByRoate(byte[] data,float roate){
		Bitmap result = null;
		Bitmap temp = null;
		try {
			InputStream np = new ByteArrayInputStream(data);
			temp = BitmapFactory.decodeStream(np);
			// The left offset is 80 scaled by bitmap width over PXSystem.screenWidth, e.g.
			// 1600*80/800 = 160.
			int fx = temp.getWidth()*80/PXSystem.screenWidth;
			int fy = 0;
			// side length of the square crop is the shorter edge
			int side;
			if(temp.getWidth() > temp.getHeight()){
				side = temp.getHeight();
			}
			else {
				side = temp.getWidth();
			}
			Matrix matrix = new Matrix();
			// Only a roate within 45 degrees either way triggers a fixed 90-degree turn; larger
			// values leave the crop unrotated, and filtering is off.
			if (Math.abs(roate) <= 45.0f) {
				matrix.setRotate(90);
	        }
			result = Bitmap.createBitmap(temp, fx, fy, side, side, matrix, false);
			if(null != temp && !temp.isRecycled()){
				temp.recycle();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public Bitmap roateImage(Bitmap src,float roate){
		Bitmap result = null;
		try {
			Matrix m = new Matrix();
			m.setRotate(roate);
			result = Bitmap.createBitmap(src, 0, 0,src.getWidth(), src.getHeight(), m, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Each axis is stretched independently to reach width by height; a null src is caught as
	 * NullPointerException and yields null.
	 */
	public static Bitmap getImageBySizde(Bitmap src,int width,int height){
		Bitmap result = null;
		try {
			float scaleWith = (float)width/(float)src.getWidth();
			float scaleHeight = (float)height/(float)src.getHeight();
			Matrix m = new Matrix();
			m.postScale(scaleWith, scaleHeight);
			result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static Bitmap getImageBySizde(Bitmap src,float scale){
		Bitmap result = null;
		try {
			Matrix m = new Matrix();
			m.postScale(scale, scale);
			result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Takes the larger integer ratio of the decoded bounds to target, then lowers it once for each
	 * axis that exceeds target yet would fall below it. For 1000x600 and target 300: 3, 1000/3=333
	 * keeps it, 600/3=200 drops it to 2. Bounds below target return 1.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int target) {
	    int w = options.outWidth;
	    int h = options.outHeight;
	    int candidateW = w / target;
	    int candidateH = h / target;
	    int candidate = Math.max(candidateW, candidateH);
	    if (candidate == 0) return 1;
	    if (candidate > 1) {
	        if ((w > target) && (w / candidate) < target) candidate -= 1;
	    }
	    if (candidate > 1) {
	        if ((h > target) && (h / candidate) < target) candidate -= 1;
	    }
	    return candidate;
	}
}
