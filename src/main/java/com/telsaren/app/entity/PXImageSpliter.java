/*
 * Blends a source bitmap with a splitter bitmap through a ComposeShader in a PorterDuff mode the
 * caller chooses, and renders the blend into a new bitmap the size of the source. setImageShader
 * must run before getResult, which paints with the shader it built.
 */
package com.telsaren.app.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;

public class PXImageSpliter {
	
	private Bitmap src,spliter;
	private PorterDuff.Mode splitMode;
	private Shader mComposeShader;
	public PXImageSpliter(Bitmap src, Bitmap spliter,PorterDuff.Mode splitMode) {
		this.src = src;
		this.spliter = spliter;
		this.splitMode=splitMode;
	}
	public void setImageShader(){
		Shader mBitmapShader = new BitmapShader(src, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		// The splitter tiles horizontally across the source and stretches its edge pixels
		// vertically.
		Shader mBitmapSpliter = new BitmapShader(spliter, Shader.TileMode.REPEAT,
				Shader.TileMode.CLAMP);
		
		mComposeShader = new ComposeShader(mBitmapShader, mBitmapSpliter,
				splitMode);
	}
	public Bitmap getResult(){
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(result);
		Paint mPaint = new Paint();
		mPaint.setShader(mComposeShader);
		canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), mPaint);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return result;
	}
	/**
	 * Only swaps the bitmap; the shader keeps the earlier one until setImageShader runs again.
	 */
	public void setSrc(Bitmap src) {
		this.src = src;
	}

	
}
