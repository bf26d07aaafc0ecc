/*
 * Frame layout whose ImageFreeView children each carry an ImageItem under R.id.viewTag holding
 * source and mapped points and rects. Touch selects the topmost child under a finger, drags it
 * with one finger, and scales and rotates it about its midpoint with two. Each move rebuilds the
 * selected view's matrix and maps the ImageItem's source geometry into its dst fields, so hit
 * tests follow the drawn image. setFreeLayoutValues applies preset matrices scaled from a
 * 480-pixel width, and saveData and the getChildValues methods read child matrices back as rows of
 * 9 values. Selection changes go to an optional Handler.
 */
package com.telsaren.ui.camera.xiange;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.FreeLayoutParams;
import com.telsaren.ui.camera.ImageItem;
import com.telsaren.ui.camera.PhotoItem;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class FreeXiangeLayout extends FrameLayout {

	private ImageFreeView selectedView;
	/**
	 * NONE ignores moves, DRAG follows one pointer, and ZOOM follows two.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	/**
	 * start is the previous drag position, and point1 and point2 are the previous two pointer
	 * positions used for the angle.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();
	PointF point1 = new PointF();
	PointF point2 = new PointF();

	float oldDist = 1f;

	float[] src;
	float[] dst;

	int index;
	int bkRes;

	private boolean needBorder;

	private Handler handler;

	public FreeXiangeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackground(int res) {
		bkRes = res;
		setBackgroundResource(res);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Selection is redone on every down; if no child is hit, the previous selection stays
			// and still receives the drag.
			isInside(event, 1);
			if (selectedView != null) {
				start.set(event.getX(), event.getY());
				mode = DRAG;
			} 
			break;
		case MotionEvent.ACTION_POINTER_DOWN:// 多点触控
			isInside(event, event.getPointerCount());
			if (selectedView != null) {
				oldDist = spacing(event);
				point1.set(event.getX(0), event.getY(0));
				point2.set(event.getX(1), event.getY(1));
				// Pointers 10 pixels apart or closer leave the mode unchanged, so a near-zero
				// spacing is never used as the scale divisor.
				if (oldDist > 10f) {
					mode = ZOOM;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any pointer ends the gesture; the finger left down does nothing until a new
			// down event.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (selectedView != null && (mode != NONE)) {
				// Each move starts from the view's current matrix, so changes build up step by
				// step, not from the gesture's start.
				Matrix m = new Matrix();
				if (mode == DRAG) {
					m.set(selectedView.getImageMatrix());
					// 绘制偏移量
					m.postTranslate(event.getX() - start.x, event.getY()
							- start.y);

					ImageItem item = (ImageItem) selectedView
							.getTag(R.id.viewTag);

					// Keeps the ImageItem's dst geometry in step with the matrix, so isInside and
					// the green border match what is drawn.
					m.mapPoints(item.dstPoints, item.srcPoints);
					m.mapRect(item.dstRect, item.srcRect);
					selectedView.setSelectedBorder(item.dstRect);
					if(needBorder) {
						selectedView.setBorder(item.dstPoints);
					}
					// Resetting start makes each move apply only the change since the previous
					// event.
					start.set(event.getX(), event.getY());
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					m.set(selectedView.getImageMatrix());
					if (newDist > 10f) {
						ImageItem item = (ImageItem) selectedView
								.getTag(R.id.viewTag);
						PointF p = item.getMidPoint();
						// The scale is relative to the previous event, e.g. a spacing of 220 after
						// 200 gives 1.1; steps outside (0.4, 2.0] are dropped and oldDist is not
						// updated.
						float scale = newDist / oldDist;
						if (scale > 0.4f && scale <= 2.0f) {
							// 缩放，缩放的中心点为图片的中心点
							m.postScale(scale, scale, p.x, p.y);

							// 角度
							float degree = computeDegree(event);
							// A NaN angle from infinite or 0/0 slope arithmetic skips the
							// rotation, but the scale still applies.
							if (!Float.isNaN(degree)) {
								m.postRotate(degree, p.x, p.y);
							}
							m.mapPoints(item.dstPoints, item.srcPoints);
							m.mapRect(item.dstRect, item.srcRect);
							selectedView.setSelectedBorder(item.dstRect);
							if(needBorder) {
								selectedView.setBorder(item.dstPoints);
							}
							// Storing the current pointers makes the next computeDegree measure
							// only the turn since this event.
							point1.set(event.getX(0), event.getY(0));
							point2.set(event.getX(1), event.getY(1));
							oldDist = newDist;
						}
					}
				}
				selectedView.setImageMatrix(m);
			}
			break;
		}
		return true;
	}

	/**
	 * Walks from the last child, the one drawn on top, and selects the first whose ImageItem
	 * contains the pointer, or either pointer on a two-finger down. The reported index is the
	 * child's position before bringChildToFront moves it. Three or more pointers select nothing.
	 */
	private void isInside(MotionEvent event, int pointCount) {
		if (pointCount == 1) {
			for (int i = getChildCount() - 1; i >= 0; i--) {
				ImageItem tempItem = (ImageItem) getChildAt(i).getTag(R.id.viewTag);
				if (tempItem.isInside(event.getX(), event.getY())) {
					if (selectedView != null) {
						selectedView.clearBorder();
					}
					selectedView = (ImageFreeView) getChildAt(i);
					selectedView.setSelectedBorder(tempItem.dstRect);
					bringChildToFront(selectedView);
					sendSelectedViewChange(i);
					invalidate();
					return;
				}
			}
		} else if (pointCount == 2) {
			for (int i = getChildCount() - 1; i >= 0; i--) {
				ImageItem tempItem = (ImageItem) getChildAt(i).getTag(R.id.viewTag);
				if (tempItem.isInside(event.getX(0), event.getY(0))
						|| tempItem.isInside(event.getX(1), event.getY(1))) {
					if (selectedView != null) {
						selectedView.clearBorder();
					}
					selectedView = (ImageFreeView) getChildAt(i);
					selectedView.setSelectedBorder(tempItem.dstRect);
					bringChildToFront(selectedView);
					sendSelectedViewChange(i);
					invalidate();
					return;
				}
			}
		}

	}
	
	private void sendSelectedViewChange(int i) {
		if(handler != null) {
			// Sends what 1 with the child index in arg1.
			Message msg = handler.obtainMessage(1, i, 0);
			handler.sendMessage(msg);
		}
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Uses tan(a-b) = (tan a - tan b)/(1 + tan a tan b) on the slopes of the current and previous
	 * finger lines; slopes 1 and 0 give tanc 1 and 45 degrees. atan limits each step to between
	 * -90 and 90.
	 */
	public float computeDegree(MotionEvent event) {
		float tana = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
		float tanb = (point2.y - point1.y) / (point2.x - point1.x);
		float tanc = (tana - tanb) / (1 + tana * tanb);
		return ((float) Math.toDegrees(((float) Math.atan(tanc))));
	}
	
	/**
	 * Gives each child one preset matrix for this child count and index and scales it by
	 * screenWidth/480, e.g. 1.5 on a 720-pixel screen. It updates each ImageItem's geometry and
	 * selects the last child, the one drawn on top. Each preset row must hold 9 values for
	 * setValues.
	 */
	public void setFreeLayoutValues(int index) {
		this.index= index;
		float[][] values = FreeLayoutParams.getSelectedValues(getChildCount(), index);
		float wScale = PXSystem.screenWidth / 480.0f;
		for (int i = 0; i < getChildCount(); i++) {
			ImageFreeView view = (ImageFreeView)getChildAt(i);
			ImageItem item = (ImageItem)view.getTag(R.id.viewTag);
			Matrix m = new Matrix();
			m.setValues(values[i]);
			m.postScale(wScale, wScale);
			m.mapPoints(item.dstPoints, item.srcPoints);
			m.mapRect(item.dstRect, item.srcRect);
			view.setImageMatrix(m);
			view.setBorder(item.dstPoints);
			if(i == getChildCount() -1) {
				setSelectedView(view);
				view.setSelectedBorder(item.dstRect);
			}
		}
		invalidate();
	}
	
	/**
	 * Writes each child matrix as "{v0f,...,v8f,}", joined by commas, to a file in external
	 * storage named from the child count and the 1-based index.
	 */
	public void saveData() {
    	StringBuffer sb = new StringBuffer();
    	float[] values = new float[9];
    	for(int i = 0; i < getChildCount(); i ++) {
    		ImageView view = (ImageView) getChildAt(i);
    		Matrix m = view.getImageMatrix();
    		m.getValues(values);
    		sb.append("{");
    		for(int j = 0; j < values.length;j ++) {
    			sb.append(values[j]);
    			sb.append("f");
    			sb.append(",");
    		}
    		sb.append("}");
    		if(i < getChildCount() -1) {
    			sb.append(",");
    		}
    	}
    	StringBuilder filepath = new StringBuilder();
    	filepath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
    	filepath.append("/");
    	filepath.append(getChildCount());
    	filepath.append("-");
    	filepath.append(index + 1);
    	filepath.append(".txt");
    	PXUtil.writeFileToSDCard(filepath.toString(), sb.toString());
    }
	
	/**
	 * Clears the old selection's border but does not draw one on the new view; callers set that
	 * themselves.
	 */
	public void setSelectedView(ImageFreeView selectedView) {
		if(this.selectedView != null) {
			this.selectedView.clearBorder();
		}
		this.selectedView = selectedView;
	}
	
	public ImageFreeView getSelectedView(){
		return this.selectedView;
	}
	
	public void setNeedBorder(boolean needBorder) {
		this.needBorder = needBorder;
	}
	
	public int getIndex() {
		return index;
	}
	
	public int getBkRes(){
		return bkRes;
	}
	
	/**
	 * Rows follow the order of items, with each child found by a view tag equal to the item's
	 * path. Items past the child count are skipped, and rows with no item stay zero.
	 */
	public float[][] getChildValues(ArrayList<PhotoItem> items) {
		int count = getChildCount();
		// Allocates a zero-filled float[count][9].
		float[][] values = (float[][]) Array.newInstance(float.class, new int[] { count, 9 });
		for(int i = 0 ; i < items.size(); i ++) {
			if(count > i) {
				ImageFreeView view = (ImageFreeView) this.findViewWithTag(items.get(i).path);
				Matrix m = view.getImageMatrix();
				m.getValues(values[i]);
			}
		}
		return values;
	}
	
	/**
	 * Rows follow child order, which bringChildToFront changes whenever a child is selected.
	 */
	public float[][] getChildValuesByRes(){
		int count = getChildCount();
		float[][] values = (float[][]) Array.newInstance(float.class, new int[] { count, 9 });
		for(int i = 0 ; i < count; i ++) {
			if(count > i) {
				ImageFreeView view = (ImageFreeView) getChildAt(i);
				if(view != null) {
					Matrix m = view.getImageMatrix();
					m.getValues(values[i]);
				}
			}
		}
		return values;
	}

	/**
	 * @param handler the handler to set
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
}
