/*
 * A color-matrix edit step holding 20 matrix values, a sticker JSON string and two border resource
 * ids. It is written to and read back from a Parcel in one fixed order, with a presence flag
 * before each nullable field.
 */
package com.telsaren.entity.photoEdit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 颜色变化matrix 封装
 * 
 * 
 */
public class ColorMatrixEditItem extends PhotoEditItem {

    public static final Parcelable.Creator<ColorMatrixEditItem> CREATOR = new Parcelable.Creator<ColorMatrixEditItem>() {

        @Override
        public ColorMatrixEditItem[] newArray(int arg0) {
            return null;
        }

        @Override
        public ColorMatrixEditItem createFromParcel(Parcel in) {
            ColorMatrixEditItem item = new ColorMatrixEditItem();
            // The read order must mirror writeParcel: a flag, then the floats, then a flag and the
            // string, then the two border ints. Any mismatch shifts every later read. Because the
            // array is preallocated to 20, the written values must also have 20 entries.
            boolean havaValues = (in.readInt() == 1);
            if (havaValues) {
                item.values = new float[20];
                in.readFloatArray(item.values);
            }
            boolean hasMaker = (in.readInt() == 1);
            if (hasMaker) {
                item.makerJson = in.readString();
            }
            item.borderRes1 = in.readInt();
            item.borderRes2 = in.readInt();
            return item;
        }
    };
    /** matrix 数组 */
    public float[] values;
    /** 贴纸内容 */
    public String makerJson;
    /** 边框资源 */
    public int borderRes1;
    public int borderRes2;

    @Override
    public void clear() {
        // The border resource ids are left untouched.
        values = null;
        makerJson = null;
    }

    @Override
    public void writeParcel(Parcel dest) {
        dest.writeInt(values == null ? 0 : 1);
        if (values != null) {
            dest.writeFloatArray(values);
        }
        dest.writeInt(makerJson != null ? 1 : 0);
        if (makerJson != null) {
            dest.writeString(makerJson);
        }
        dest.writeInt(borderRes1);
        dest.writeInt(borderRes2);
    }

}
