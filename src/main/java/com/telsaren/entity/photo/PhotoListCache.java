/*
 * Plain holder pairing a photo id with its bitmap and drawable; it has public fields and no logic.
 */
package com.telsaren.entity.photo;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class PhotoListCache {

	public String photoId;			//photoId
	public Bitmap bm;				//bitmap
	public Drawable d;				//drawable
}
