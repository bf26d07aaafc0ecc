/*
 * Parcelable carrier for a pendant's 3x3 transform values, resource id and per-axis scale factors.
 * getMatrix rebuilds the stored matrix as is, while getSrcMatrix also applies the scale factors.
 * writeToParcel and CREATOR move the fields in the same order: values, pendantRes, scaleX, scaleY.
 */
package com.telsaren.ui.camera.xiange;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

public class PendantValuesEntity implements Parcelable {
	/**
	 * Nine entries in Matrix.setValues order, so the translation terms sit at indices 2 and 5.
	 */
	public float[] values = new float[9];
	public int pendantRes;
	public float scaleX;
	public float scaleY;

	public Matrix getSrcMatrix() {
		Matrix result = new Matrix();
		Matrix matrix = new Matrix();
		matrix.setValues(values);
		Matrix flipMatrix = new Matrix();
		flipMatrix.postScale(scaleX, scaleY);
		// setConcat(matrix, flipMatrix) applies the scale to a point first, which leaves the
		// translation unscaled; the lines below scale it too, so scaleX -1 with x translation 40
		// yields -40.
		result.setConcat(matrix, flipMatrix);

		float[] temp = new float[9];
		result.getValues(temp);
		temp[2] = temp[2] * scaleX;
		temp[5] = temp[5] * scaleY;
		result.setValues(temp);
		return result;
	}

	public Matrix getMatrix() {
		Matrix result = new Matrix();
		result.setValues(values);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloatArray(values);
		dest.writeInt(pendantRes);
		dest.writeFloat(scaleX);
		dest.writeFloat(scaleY);
	}

	public static final Parcelable.Creator<PendantValuesEntity> CREATOR = new Parcelable.Creator<PendantValuesEntity>() {
		@Override
		public PendantValuesEntity[] newArray(int size) {
			return new PendantValuesEntity[size];
		}

		@Override
		public PendantValuesEntity createFromParcel(Parcel source) {
			PendantValuesEntity entity = new PendantValuesEntity();
			// Fills the existing nine-element array in place; the read order must stay identical
			// to writeToParcel.
			source.readFloatArray(entity.values);
			entity.pendantRes = source.readInt();
			entity.scaleX = source.readFloat();
			entity.scaleY = source.readFloat();
			return entity;
		}
	};

}
