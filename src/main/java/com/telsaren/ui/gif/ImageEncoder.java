/*
 * Converts one YUV 4:2:0 frame, a full-size Y plane followed by interleaved V/U bytes, into opaque
 * ARGB colors. One overload writes them row by row into an int array and the other writes them
 * pixel by pixel into a Bitmap. Both use the same fixed-point arithmetic, scaled by 1024, and
 * clamp each channel before packing it.
 */
package com.telsaren.ui.gif;

import android.graphics.Bitmap;

public class ImageEncoder {
	//将YUV420SP数据解码为ARGB像素
	static public void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
	    final int frameSize = width * height;
	    if (yuv420sp == null) {
	    	throw new NullPointerException("buffer 'yuv420sp' is null");
	    }

	    // A frame needs width*height luma bytes plus half as many chroma bytes, so a 4x2 frame
	    // needs 8+4=12 bytes. A shorter buffer returns silently and leaves the output untouched.
	    if (yuv420sp.length < frameSize * 3 / 2) {
	    	return;
	    }

	    int b=0, g=0, r=0;
	    for (int j = 0, yp = 0; j < height; j++) {
	        // Each chroma row serves two luma rows, so rows 0 and 1 both start reading at
	        // frameSize and rows 2 and 3 start at frameSize+width.
	        int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
	        for (int i = 0; i < width; i++, yp++) {
	            int y1 = (yuv420sp[yp]&0xff) - 16;
	            if (y1 < 0) y1 = 0;
	            // A V,U pair is read on each even column and reused for the odd column after it.
	            if ((i & 1) == 0) {
	                v = (yuv420sp[uvp++]&0xff) - 128;
	                u = (yuv420sp[uvp++]&0xff) - 128;
	            }
	            int y1192 = 1192 * y1;
	            r =  y1192 + 1634 * v;
	            g =  y1192 - 833 * v - (400 * u);
	            b =  y1192 + 2066 * u;

	            // 262143 is 2^18-1, the largest 18-bit value, and its top eight bits give 255.
	            if (r < 0) r = 0; else if (r > 262143) r = 262143;
	            if (g < 0) g = 0; else if (g > 262143) g = 262143;
	            if (b < 0) b = 0; else if (b > 262143) b = 262143;
	            // The shifts move bits 10..17 of each channel into the red, green and blue bytes.
	            // For example, r=262143 gives (r<<6)&0xff0000 = 0xff0000.
	            rgba[j*width + i] = (0xff000000) | 
	            	((r << 6) & 0xff0000) |
	            	((g >> 2) & 0xff00) |
	            	((b >> 10) & 0xff) ;
	        }
	    }
	    
	    
	}

	//将YUV420SP数据解码并写入Bitmap
		static public void decodeYUV420SP(Bitmap rgba, byte[] yuv420sp, int width, int height) {
		    // Does the same pass as the array overload, but each color goes through setPixel, so
		    // the Bitmap must be mutable and at least width by height.
		    final int frameSize = width * height;
		    if (yuv420sp == null) {
		    	throw new NullPointerException("buffer 'yuv420sp' is null");
		    }

		    if (yuv420sp.length < frameSize * 3 / 2) {
		    	return;
		    }

		    int b=0, g=0, r=0;
		    for (int j = 0, yp = 0; j < height; j++) {
		        int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
		        for (int i = 0; i < width; i++, yp++) {
		            int y1 = (yuv420sp[yp]&0xff) - 16;
		            if (y1 < 0) y1 = 0;
		            if ((i & 1) == 0) {
		                v = (yuv420sp[uvp++]&0xff) - 128;
		                u = (yuv420sp[uvp++]&0xff) - 128;
		            }
		            int y1192 = 1192 * y1;
		            r =  y1192 + 1634 * v;
		            g =  y1192 - 833 * v - (400 * u);
		            b =  y1192 + 2066 * u;

		            if (r < 0) r = 0; else if (r > 262143) r = 262143;
		            if (g < 0) g = 0; else if (g > 262143) g = 262143;
		            if (b < 0) b = 0; else if (b > 262143) b = 262143;
		            int color = (0xff000000) | 
			            	((r << 6) & 0xff0000) |
			            	((g >> 2) & 0xff00) |
			            	((b >> 10) & 0xff);
		            rgba.setPixel(i, j, color);
		        }
		    }
		    
		    
		}
	
}
