/*
 * Draws a source bitmap darkened by a tiled splitter image decoded from a drawable resource,
 * painting only the source's width and height from the view's top-left corner.
 */
package com.telsaren.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.view.View;

public class PhotoView extends View {
	 private Shader mSrcShader,mSpliterShader, mComposeShader;
	 private Paint mPaint;
	 private Bitmap imageSrc,imageSpliter;
	 private int srcWidth,srcHeight;
	public PhotoView(Context context) {
		super(context);
	}
	/**
	 * The splitter is given as a resource id; it repeats horizontally and stretches its edge rows
	 * vertically, and DARKEN keeps the darker of the source and splitter colours.
	 */
	public void setImage(Bitmap src,int spliter) {
		imageSrc=src;
		imageSpliter= BitmapFactory.decodeResource(getResources(), spliter);
		
		srcWidth=imageSrc.getWidth();
		srcHeight=imageSrc.getHeight();
		
		
		mSrcShader = new BitmapShader(imageSrc, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		mSpliterShader = new BitmapShader(imageSpliter, Shader.TileMode.REPEAT,
				Shader.TileMode.CLAMP);
		mComposeShader = new ComposeShader(mSrcShader, mSpliterShader,
				PorterDuff.Mode.DARKEN);
		mPaint = new Paint();
	 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until setImage has built the shader and the paint.
		if (mComposeShader!=null) {
			mPaint.setShader(mComposeShader);
			canvas.drawRect(0, 0, srcWidth, srcHeight, mPaint);
		}
	}


}
