/*
 * Frame-layout edit data of two kinds. The static kind holds a rounded-corner flag and a list of
 * rects, and the free kind holds a background resource and a 9-value matrix per cell. writeParcel
 * and createFromParcel select the fields by kind. Any other kind value writes and reads only the
 * index and the kind.
 */
package com.telsaren.entity.photoEdit;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相格裁切的数据
 * 
 * 
 */
public class XiangeEditItem extends PhotoEditItem {

    /**
     * These kind values decide which block follows the index and kind in the Parcel.
     */
    public static final int XIANGE_KIND_STATIC = 0;
    public static final int XIANGE_KIND_FREE = 1;

    public static final Parcelable.Creator<PhotoEditItem> CREATOR = new Parcelable.Creator<PhotoEditItem>() {

        @Override
        public PhotoEditItem[] newArray(int arg0) {
            return null;
        }

        @Override
        public PhotoEditItem createFromParcel(Parcel in) {
            XiangeEditItem item = new XiangeEditItem();
            // The order mirrors writeParcel: the index, then the kind, then the kind-specific
            // block.
            item.xiangeIndex = in.readInt();
            item.kind = in.readInt();
            // 普通相格
            if (item.kind == XIANGE_KIND_STATIC) {
                item.rounder = (in.readInt() == 1);
                // writeParcel writes 0 when itemRects is null, so a null array comes back as an
                // empty one.
                int count = in.readInt();
                item.itemRects = new float[count][4];
                for (int i = 0; i < count; i++) {
                    // Rows are preallocated at 4 floats, so every written row must have exactly 4.
                    in.readFloatArray(item.itemRects[i]);
                }
            } else
            // 自由相格
            if (item.kind == XIANGE_KIND_FREE) {
                item.bkRes = in.readInt();
                int count = in.readInt();
                // Rows are preallocated at 9 floats, so every written matrix row must have exactly
                // 9 values.
                item.values = new float[count][9];
                for (int i = 0; i < item.values.length; i++) {
                    in.readFloatArray(item.values[i]);
                }
            }
            return item;
        }
    };

    /** 相格种类 */
    public int kind;

    /** xiangeIndex 相格index */
    public int xiangeIndex;

    /** 相格圆角 */
    public boolean rounder;

    /** 自由相册转换值 */
    public float[][] values;

    /** 自由相格背景资源 */
    public int bkRes;

    /** 相格区域: left, top, right, bottom */
    public float[][] itemRects;

    @Override
    public void clear() {
        itemRects = null;
        values = null;
    }

    @Override
    public void writeParcel(Parcel dest) {
        dest.writeInt(xiangeIndex);
        dest.writeInt(kind);
        if (kind == XIANGE_KIND_STATIC) {
            // 圆角
            dest.writeInt(rounder ? 1 : 0);
            // The count comes before the rows so the reader can size its array.
            dest.writeInt(itemRects == null ? 0 : itemRects.length);
            if (itemRects != null) {
                for (int i = 0; i < itemRects.length; i++) {
                    dest.writeFloatArray(itemRects[i]);
                }
            }
        } else if (kind == XIANGE_KIND_FREE) {
            dest.writeInt(bkRes);
            dest.writeInt(values == null ? 0 : values.length);
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    dest.writeFloatArray(values[i]);
                }
            }
        }
    }

    public void writeItemRects(float[][] rects) {
        // The given array is stored directly and later parceled as it is.
        itemRects = rects;
    }

    public void writeItemRects(RectF[] rects) {
        // Each rect is copied in the order left, top, right, bottom. For example, RectF(10, 20,
        // 110, 220) becomes {10, 20, 110, 220}.
        itemRects = new float[rects.length][4];
        for (int i = 0; i < rects.length; i++) {
            RectF rect = rects[i];
            itemRects[i][0] = rect.left;
            itemRects[i][1] = rect.top;
            itemRects[i][2] = rect.right;
            itemRects[i][3] = rect.bottom;
        }
    }

    public RectF[] getItemRects() {
        // This is the inverse of writeItemRects, and itemRects must be non-null and have 4 values
        // per row.
        RectF[] rects = new RectF[itemRects.length];
        for (int i = 0; i < rects.length; i++) {
            float[] temp = itemRects[i];
            rects[i] = new RectF(temp[0], temp[1], temp[2], temp[3]);
        }
        return rects;
    }
}
