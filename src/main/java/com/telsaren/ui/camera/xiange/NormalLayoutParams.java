/*
 * Holds per-cell layout geometry as parallel arrays indexed by cell: width, height and top-left
 * point, all filled by a subclass's initParams. The constructor sizes the arrays and then calls
 * initParams, and getRect calls it again before converting one cell's values to pixels.
 * changeParams swaps two cells across all three arrays.
 */
package com.telsaren.ui.camera.xiange;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.telsaren.PXSystem;

abstract public class NormalLayoutParams {
	public int divider = 0;
	public int[] widths;
	public int[] heights;
	public Point[] points;

	/**
	 * initParams runs here, before the subclass constructor body and field initializers run, so an
	 * implementation cannot rely on subclass fields set there.
	 */
	public NormalLayoutParams(int count) {
		divider = px2dip(5);
		widths = new int[count];
		heights = new int[count];
		points = new Point[count];
		initParams();
	}

	abstract public void initParams();

	/**
	 * 根据列表位置,返回矩形
	 * 
	 * @param i
	 * @return
	 */
	public Rect getRect(int i, Context context) {
		// Re-running initParams on every call means any slot it reassigns overwrites an earlier
		// swap made by changeParams.
		initParams();
		Rect rectF = new Rect();
		Point point = points[i];
		if (point == null) {
			throw new NullPointerException("Point doesn't haved init");
		}
		// Each edge is converted separately, so rounding can change the size: x 10 and width 15 at
		// density 1.5 give left 15 and right 38, a width of 23 rather than 22.5.
		rectF.left = dip2px(context, point.x);
		rectF.top = dip2px(context, point.y);

		rectF.right = dip2px(context, point.x + widths[i]);
		rectF.bottom = dip2px(context, point.y + heights[i]);
		return rectF;
	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 * 
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative values to nearest: 10 dp at density
		// 1.5 gives 15.5, which truncates to 15.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 * 
	 * @param pxValue
	 * @return
	 */
	public int px2dip(float pxValue) {
		final float scale = PXSystem.density;
		// Worked number: 5 px at density 2 gives 5 / 2 + 0.5 = 3.0, truncated to 3.
		return (int) (pxValue / scale + 0.5f);
	}

	public void setDivider(int i) {
		divider = px2dip(i);
	}

	/**
	 * Point references are swapped, not copied, and equal indices leave every array unchanged.
	 */
	public void changeParams(int fromIndex, int toIndex) {
		int fromWidth = widths[fromIndex];
		int fromHeight = heights[fromIndex];
		Point point = points[fromIndex];

		widths[fromIndex] = widths[toIndex];
		heights[fromIndex] = heights[toIndex];
		points[fromIndex] = points[toIndex];

		widths[toIndex] = fromWidth;
		heights[toIndex] = fromHeight;
		points[toIndex] = point;
	}
}
