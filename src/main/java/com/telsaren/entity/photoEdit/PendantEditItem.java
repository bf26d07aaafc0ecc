/*
 * Stores pendant resource names alongside matrices kept as comma-joined strings, matched by list
 * index, plus the source image size. getMatrix turns a stored string back into a Matrix and scales
 * it from the source size to a requested output size. Both lists are parceled with presence flags,
 * followed by the two size ints.
 */
package com.telsaren.entity.photoEdit;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 贴饰物的数据结构
 * 
 * 
 */
public class PendantEditItem extends PhotoEditItem {
    public static final Parcelable.Creator<PhotoEditItem> CREATOR = new Parcelable.Creator<PhotoEditItem>() {

        @Override
        public PhotoEditItem[] newArray(int arg0) {
            return null;
        }

        @Override
        public PhotoEditItem createFromParcel(Parcel in) {
            PendantEditItem item = new PendantEditItem();
            // Each flag read here matches the 0/1 written before that list in writeParcel. A 0
            // leaves the list null rather than empty.
            boolean havePendant = (in.readInt() == 1);
            if (havePendant) {
                item.pendants = new ArrayList<String>();
                in.readStringList(item.pendants);
            }

            boolean haveValue = (in.readInt() == 1);
            if (haveValue) {
                item.valueStrs = new ArrayList<String>();
                in.readStringList(item.valueStrs);
            }
            item.sourceWidth = in.readInt();
            item.sourceHeight = in.readInt();
            return item;
        }
    };

    /** 饰物资源名 */
    public ArrayList<String> pendants = new ArrayList<String>();
    /** matrix value */
    public ArrayList<String> valueStrs = new ArrayList<String>();
    /** 源图尺寸 */
    public int sourceWidth;
    public int sourceHeight;

    @Override
    public void clear() {
        if (pendants != null) {
            pendants.clear();
            pendants = null;
        }
        if (valueStrs != null) {
            valueStrs.clear();
            valueStrs = null;
        }
    }

    /** 删除 */
    public void remove(int index) {
        // Each list is trimmed independently, and only when the index is in range for it. An
        // out-of-range index leaves that list unchanged.
        if (pendants.size() > index) {
            pendants.remove(index);
        }
        if (valueStrs.size() > index) {
            valueStrs.remove(index);
        }
    }

    /** 删除 */
    public void remove(String pendant) {
        // Only the first matching name is removed; valueStrs is left as it is.
        pendants.remove(pendant);
    }

    public void addPendant(String pendant) {
        pendants.add(pendant);
    }

    /** 添加值 */
    public void addValue(float[] values) {
        // The floats are joined with commas, for example {1.0, 0.0, 2.5} becomes "1.0,0.0,2.5".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i < values.length - 1) {
                sb.append(",");
            }
        }
        valueStrs.add(sb.toString());
    }

    /** 获取指定的matrix */
    public Matrix getMatrix(int index, int destW, int destH) {
        if (valueStrs.size() > index) {
            // The stored string is split on commas and each piece is parsed back with
            // Float.valueOf.
            String[] temp = valueStrs.get(index).split(",");
            float[] values = new float[temp.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = Float.valueOf(temp[i]);
            }
            return getSrcMatrix(values, destW, destH);
        }
        // An index with no stored value yields an identity matrix.
        return new Matrix();
    }

    public Matrix getSrcMatrix(float[] values, int destW, int destH) {
        // For example, a source of 1000x500 and a destination of 500x500 give f0 = 0.5 and f1 =
        // 1.0. sourceWidth and sourceHeight must be set to non-zero values beforehand.
        float f0 = (float) destW / sourceWidth;
        float f1 = (float) destH / sourceHeight;
        Matrix srcMatrix = new Matrix();
        // setValues reads nine values. postScale then applies after the stored matrix, so its
        // translation is scaled as well.
        srcMatrix.setValues(values);
        srcMatrix.postScale(f0, f1);
        return srcMatrix;
    }

    @Override
    public void writeParcel(Parcel dest) {
        // 饰品
        dest.writeInt(pendants == null ? 0 : 1);
        if (pendants != null) {
            dest.writeStringList(pendants);
        }
        // value
        dest.writeInt(valueStrs != null ? 1 : 0);
        if (valueStrs != null) {
            dest.writeStringList(valueStrs);
        }
        dest.writeInt(sourceWidth);
        dest.writeInt(sourceHeight);
    }

}
