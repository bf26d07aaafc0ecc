package com.telsaren.ui.camera;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Geometry of one movable image. Points are laid out as in ImageMatrixView: pairs 0-7 are the
 * corners top-left, top-right, bottom-left, bottom-right; 8-9 the centre. dstPoints and dstRect
 * are srcPoints and srcRect mapped through the image matrix by the caller.
 */
public class ImageItem {
	/**
	 * 图片在调用方 bitmap 列表中的位置
	 */
	public int index;
	/**
	 * 挂件资源
	 */
	public int resIndex;
	public float[] srcPoints;
	public float[] dstPoints;
	public RectF srcRect = new RectF();
	public RectF dstRect = new RectF();

	/**
	 * Untransformed: dst equals src until the caller maps it.
	 */
	public void initPoints(int width, int height) {
		srcPoints = new float[]{0, 0, width, 0, 0, height, width, height, width / 2, height / 2};
		dstPoints = srcPoints.clone();
		srcRect.set(0, 0, width, height);
		dstRect.set(srcRect);
	}

	/**
	 * 变换后图片的中心点
	 */
	public PointF getMidPoint() {
		return new PointF(dstPoints[8], dstPoints[9]);
	}

	/**
	 * True when the point lies in the transformed quad, edges included. The corners are walked
	 * around the outline (TL, TR, BR, BL); inside means the point is on the same side of every
	 * edge, whichever way a mirrored matrix turns the outline.
	 */
	public boolean isInside(float x, float y) {
		int[] order = {0, 2, 6, 4};
		boolean left = false;
		boolean right = false;
		for (int i = 0; i < 4; i++) {
			float x1 = dstPoints[order[i]];
			float y1 = dstPoints[order[i] + 1];
			float x2 = dstPoints[order[(i + 1) % 4]];
			float y2 = dstPoints[order[(i + 1) % 4] + 1];
			float cross = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
			if (cross > 0) {
				left = true;
			} else if (cross < 0) {
				right = true;
			}
		}
		return !(left && right);
	}
}
