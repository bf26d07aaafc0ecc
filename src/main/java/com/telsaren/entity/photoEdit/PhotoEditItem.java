/*
 * The abstract base for parcelable photo edit steps. writeToParcel ignores its flags and hands the
 * Parcel to the subclass's writeParcel, while clear lets each subclass release its data.
 */
package com.telsaren.entity.photoEdit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图片编辑数据结构
 * 
 * 
 */
public abstract class PhotoEditItem implements Parcelable {
    public abstract void clear();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeParcel(dest);
    }

    public abstract void writeParcel(Parcel dest);
}
