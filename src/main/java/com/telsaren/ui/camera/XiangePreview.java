/*
 * Holds one preview bitmap: setBitmap recycles the previous one first, setPreviewBm swaps the
 * reference without recycling, and isEmpty treats a recycled bitmap as absent.
 */
package com.telsaren.ui.camera;

import android.graphics.Bitmap;

public class XiangePreview {
	private Bitmap previewBm;
	
	public void setBitmap(Bitmap bm){
		releaseSource();
		this.previewBm = bm;
	}
	public void releaseSource(){
		releasPreview();
	}
	private void releasPreview(){
		if(previewBm != null && !previewBm.isRecycled()){
			previewBm.recycle();
			previewBm = null;
		}
	}
	
	public boolean isEmpty(){
		return previewBm == null || previewBm.isRecycled();
	}

	public Bitmap getPreviewBm() {
		return previewBm;
	}

	public void setPreviewBm(Bitmap previewBm) {
		this.previewBm = previewBm;
	}

}
