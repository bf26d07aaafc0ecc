/*
 * Stores a crop rectangle as four floats and carries it through a Parcel. createFromParcel reads
 * the floats in the order writeParcel writes them, so the two must change together.
 */
package com.telsaren.entity.photoEdit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 记录裁剪区域，以图片宽高的比例 (0..1) 保存
 * 
 * 
 */
public class CropEditItem extends PhotoEditItem {
    public static final Parcelable.Creator<PhotoEditItem> CREATOR = new Parcelable.Creator<PhotoEditItem>() {

        @Override
        public PhotoEditItem[] newArray(int size) {
            return new PhotoEditItem[size];
        }

        @Override
        public PhotoEditItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four readFloat calls below land in x,
            // y, w and h in that order.
            CropEditItem item = new CropEditItem();
            // Same order as writeParcel: x, y, w, h.
            item.setLocation(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
            return item;
        }
    };

    private float x;
    private float y;
    private float w;
    private float h;

    /**
     * clear's 0, 0, 1, 1 stands for the whole image, so x=0.25 with w=0.5 spans the middle half of
     * the width.
     */
    public void setLocation(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getW() {
        return w;
    }

    public float getH() {
        return h;
    }

    @Override
    public void clear() {
        // The whole image, no crop.
        setLocation(0, 0, 1, 1);
    }

    @Override
    public void writeParcel(Parcel dest) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(w);
        dest.writeFloat(h);
    }

}
