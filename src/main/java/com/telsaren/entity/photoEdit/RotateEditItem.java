/*
 * A rotation edit step that stores one angle, parceled as a single float; clear resets the angle
 * to 0.
 */
package com.telsaren.entity.photoEdit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 记录旋转的角度
 * 
 * 
 */
public class RotateEditItem extends PhotoEditItem {
    public static final Parcelable.Creator<PhotoEditItem> CREATOR = new Parcelable.Creator<PhotoEditItem>() {

        @Override
        public PhotoEditItem[] newArray(int arg0) {
            return null;
        }

        @Override
        public PhotoEditItem createFromParcel(Parcel in) {
            RotateEditItem item = new RotateEditItem();
            // Exactly the one float written by writeParcel is read back.
            item.rotate = in.readFloat();
            return item;
        }
    };

    public float rotate;

    @Override
    public void clear() {
        rotate = 0;
    }

    @Override
    public void writeParcel(Parcel dest) {
        dest.writeFloat(rotate);
    }

}
