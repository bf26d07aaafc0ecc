/*
 * Carries one photo's path, rotation and pixel size between screens as a Parcelable: writeToParcel
 * flattens the four fields and CREATOR rebuilds a PhotoItem from them.
 */
package com.telsaren.ui.camera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中或拍下的一张照片：文件路径、需要旋转的角度和原图尺寸
 */
public class PhotoItem implements Parcelable {
	public String path;
	/**
	 * Degrees to rotate when the photo is decoded.
	 */
	public float rotate;
	public int width;
	public int height;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in createFromParcel.
		dest.writeString(path);
		dest.writeFloat(rotate);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
		@Override
		public PhotoItem[] newArray(int size) {
			return new PhotoItem[size];
		}

		@Override
		public PhotoItem createFromParcel(Parcel source) {
			PhotoItem item = new PhotoItem();
			// The reads follow the write order exactly. Width and height are both ints, so
			// swapping their reads would raise no error and would only exchange the two values.
			item.path = source.readString();
			item.rotate = source.readFloat();
			item.width = source.readInt();
			item.height = source.readInt();
			return item;
		}
	};
}
