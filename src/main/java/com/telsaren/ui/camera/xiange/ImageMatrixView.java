/*
 * Shows one bitmap through an image matrix and lets the user drag it with one finger and
 * pinch-zoom it with two, using a parent StaticXiangeLayout for long-press selection and swapping.
 * setImageBitmap must run first: it builds srcPoints, whose corners, centre and crop size in
 * bitmap pixels are mapped into dstPoints after every matrix change. On finger release the bounds
 * checks read dstPoints to rescale and shift the image so it covers the view again. insertBitmap
 * fits the whole bitmap and centres it, while resetBitmap fills the view.
 */
package com.telsaren.ui.camera.xiange;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.telsaren.PXSystem;

public class ImageMatrixView extends ImageView {
	Rect border;
	Paint paint;
	boolean isBorder;
	/**
	 * Set on each touch-down while the parent is not exchanging; cleared on release, or once a
	 * drag outlasts 500 ms, so a late pause cannot start a long press.
	 */
	boolean willBorder;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	PointF start = new PointF();
	PointF longClickStart = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	Bitmap bm;
	/**
	 * Corner radius of the rounded clip, scaled with screen width.
	 */
	float rounder = PXSystem.screenWidth * 0.046875f;
	RectF rectF;
	/**
	 * Twelve values in bitmap pixels: corners top-left (0,1), top-right (2,3), bottom-left (4,5),
	 * bottom-right (6,7), the centre (8,9), and a width/height pair (10,11) that resetBitmap sets.
	 */
	float[] srcPoints;
	float[] dstPoints;
	long startTime = 0;
	private boolean needRounder = true;
	private boolean longClickAble = true;
	private boolean needFill = true;
	private int bkColor = Color.WHITE;


	public ImageMatrixView(Context context) {
		super(context);
		init();
	}

	public ImageMatrixView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		setBackgroundColor(Color.BLACK);
	}


	/**
	 * When long-pressing is enabled, getParent() is cast to StaticXiangeLayout, so the view must
	 * sit inside one. Returning true keeps the whole gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (longClickAble) {
					StaticXiangeLayout parent = ((StaticXiangeLayout) getParent());
					if (!parent.isExchanging()) {
						isBorder = false;
						willBorder = true;
					} else {
						// A touch while the parent is already exchanging passes this view's index
						// to the parent instead of starting a selection.
						parent.exchange(parent.indexOfChild(this));
					}
				}
				invalidate();
				startTime = System.currentTimeMillis();
				start.set(event.getX(), event.getY());
				longClickStart.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Fingers closer than 10 px are ignored, so a later newDist / oldDist never
				// divides by a near-zero spacing.
				if (oldDist > 10f) {
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// With needFill off, the image may stay wherever it was left, gaps included.
				if (needFill) {
					if (mode == DRAG) {
						resetLocation();
					} else if (mode == ZOOM) {
						resestScale();
						resetLocation();
					}
				}
				willBorder = false;
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				// Each move starts from the current matrix and adds only the change since the
				// previous event.
				Matrix m = new Matrix();
				m.set(getImageMatrix());
				if (mode == DRAG) {
					boolean isLongClick = isLongClick(event.getX() - longClickStart.x, event.getY() - longClickStart.y);
					// Long press means the finger stayed within 10 px of the down point for over
					// 500 ms; the parent then gets this index and the green border is drawn.
					if (isLongClick && System.currentTimeMillis() - startTime > 500 && willBorder && longClickAble) {
						((StaticXiangeLayout) getParent()).setExchangeState(((StaticXiangeLayout) getParent()).indexOfChild(this));
						isBorder = true;
						this.invalidate();
					} else {
						if (System.currentTimeMillis() - startTime > 500) {
							willBorder = false;
						}
						// start is moved forward after each step, so the offset is incremental and
						// does not pile up.
						m.postTranslate(event.getX() - start.x, event.getY() - start.y);
						start.set(event.getX(), event.getY());
					}
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						float scale = newDist / oldDist;
						// Zoom is relative to the last spacing and pivots on the midpoint fixed at
						// the second finger's down.
						m.postScale(scale, scale, mid.x, mid.y);
						oldDist = newDist;
					}
				}
				// Keeps dstPoints in step with the matrix that is about to be set; the bounds
				// checks depend on it.
				m.mapPoints(dstPoints, srcPoints);
				setImageMatrix(m);
				break;
		}
		return true;
	}

	private boolean isLongClick(float distanceX, float distanceY) {
		if (Math.abs(distanceX) < 10 && Math.abs(distanceY) < 10) {
			return true;
		}
		return false;
	}

	public void closeSelected() {
		isBorder = willBorder = false;
		invalidate();
	}

	/**
	 * Scales up about the origin so the image covers the view; resetLocation must run next to move
	 * it back into place. Example: a 400×200 image in a 300×300 view has ratio 2 > 1, so both axes
	 * scale by 300/200 = 1.5, giving 600×300.
	 */
	private void resestScale() {
		if (isOutOfBounds()) {
			float w1 = (dstPoints[2] - dstPoints[0]);
			float h1 = (dstPoints[5] - dstPoints[1]);
			float b1 = w1 / h1;
			float b = (float) getWidth() / (float) getHeight();
			float scaleX = 1, scaleY = 1;
			if (b1 > b) {
				scaleY = getHeight() / h1;
				scaleX = scaleY;
			} else if (w1 < getWidth()) {
				scaleX = getWidth() / w1;
				scaleY = scaleX;
			} else if (h1 < getHeight()) {
				scaleY = getHeight() / h1;
				scaleX = scaleY;
			}
			if (scaleX != 1 || scaleY != 1) {
				Matrix m = new Matrix();
				m.set(getImageMatrix());
				m.postScale(scaleX, scaleY);
				m.mapPoints(dstPoints, srcPoints);
				setImageMatrix(m);
			}
		}
	}

	/**
	 * True when any edge of the mapped bitmap leaves a gap inside the view.
	 */
	private boolean isOutOfBounds() {
		if (dstPoints[0] > 0 || dstPoints[4] > 0)
			return true;
		if (dstPoints[2] < getWidth() || dstPoints[6] < getWidth())
			return true;
		if (dstPoints[1] > 0 || dstPoints[3] > 0)
			return true;
		if (dstPoints[5] < getHeight() || dstPoints[7] < getHeight())
			return true;
		return false;
	}

	/**
	 * Snaps a gapped edge to the view edge. A right or bottom gap is checked second, so it wins
	 * when both sides gap. Example: width 300 with x from 50 to 450 gives dx = -50.
	 */
	private void resetLocation() {
		float dx = 0, dy = 0;
		if (dstPoints[0] > 0 || dstPoints[4] > 0) {
			dx = 0 - dstPoints[0];
		}
		if (dstPoints[2] < getWidth() || dstPoints[6] < getWidth()) {
			dx = getWidth() - dstPoints[2];
		}

		if (dstPoints[1] > 0 || dstPoints[3] > 0) {
			dy = 0 - dstPoints[1];
		}
		if (dstPoints[5] < getHeight() || dstPoints[7] < getHeight()) {
			dy = getHeight() - dstPoints[5];
		}

		if (dx != 0 || dy != 0) {
			Matrix m = new Matrix();
			m.set(getImageMatrix());
			m.postTranslate(dx, dy);
			m.mapPoints(dstPoints, srcPoints);
			setImageMatrix(m);
		}
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public void resetBitmap() {
		if (bm != null) {
			int vw = getWidth();
			int vh = getHeight();
			// Before layout the size is 0, so a square of screen width is assumed.
			if (vw == 0 || vh == 0) {
				vw = PXSystem.screenWidth;
				vh = vw;
			}
			float bitmapRatio = (float) bm.getWidth() / (float) bm.getHeight();
			float viewRatio = (float) vw / (float) vh;
			Matrix matrix = new Matrix();
			float scale = (float) vw / (float) bm.getWidth();
			// Fills the view: the bitmap is scaled by height when it is relatively wider, and
			// srcPoints 10 and 11 receive the view-shaped area in bitmap pixels. Example: 400×200
			// in a 300×300 view gives scale 1.5 and a pair of 200, 200.
			if (bitmapRatio > viewRatio) {
				scale = (float) vh / (float) bm.getHeight();
				this.srcPoints[11] = bm.getHeight();
				this.srcPoints[10] = bm.getHeight() * viewRatio;
			} else {
				this.srcPoints[10] = bm.getWidth();
				this.srcPoints[11] = bm.getWidth() / viewRatio;
			}
			matrix.postScale(scale, scale);
			matrix.mapPoints(dstPoints, srcPoints);
			setImageMatrix(matrix);
		}
	}


	public void insertBitmap() {
		if (bm != null) {
			int vw = getWidth();
			int vh = getHeight();
			if (vw == 0 || vh == 0) {
				vw = PXSystem.screenWidth;
				vh = vw;
			}
			float trsX = 0, trsY = 0;
			float scale;
			// Fits the whole bitmap along its longer side and centres it on the other. Example:
			// 400×200 in 300×300 gives scale 0.75, a scaled height of 150 and trsY = 75.
			if (bm.getWidth() > bm.getHeight()) {
				scale = (float) vw / (float) bm.getWidth();
				float scaledHeight = scale * bm.getHeight();
				trsY = (vh - scaledHeight) / 2;
			} else {
				scale = (float) vh / (float) bm.getHeight();
				float scaledWidth = scale * bm.getWidth();
				trsX = (vw - scaledWidth) / 2;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postTranslate(trsX, trsY);
			matrix.mapPoints(dstPoints, srcPoints);
			setImageMatrix(matrix);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		this.bm = bm;
		// Builds the tracked points from the bitmap's size; bm must not be null, because its size
		// is read here.
		srcPoints = new float[]{0, 0, bm.getWidth(), 0, 0, bm.getHeight(), bm.getWidth(), bm.getHeight(), bm.getWidth() / 2, bm.getHeight() / 2, bm.getWidth(), bm.getHeight()};
		dstPoints = srcPoints.clone();
		super.setImageBitmap(bm);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		Path path1 = new Path();
		float d = 3.0f;
		if (rectF == null) {
			rectF = new RectF(0, 0, getWidth(), getHeight());
			rectF.inset(d, d);
		} else {
			rectF.set(0, 0, this.getWidth(), getHeight());
			rectF.inset(d, d);
		}
		// The background colour is painted first, then drawing is clipped to a rounded rectangle
		// inset by 3 px.
		if (needRounder && longClickAble) {
			canvas.save();
			path1.addRoundRect(rectF, rounder, rounder, Path.Direction.CCW);
			canvas.drawColor(bkColor);
			canvas.clipPath(path1, Region.Op.INTERSECT);
		}
		super.onDraw(canvas);
		path1.reset();
		path1.close();
		if (border == null) {
			border = new Rect(0, 0, getWidth(), getHeight());
		} else {
			border.set(0, 0, getWidth(), getHeight());
		}
		if (isBorder) {
			paint.setStrokeWidth(5);
			paint.setColor(Color.GREEN);
			// The green border follows needRounder alone, with a fixed radius of 30 rather than
			// rounder.
			if (needRounder) {
				canvas.drawRoundRect(rectF, 30, 30, paint);
			} else {
				canvas.drawRect(border, paint);
			}
		}
	}

	public void setNeedRounder(boolean needRounder) {
		this.needRounder = needRounder;
		invalidate();
	}

	public boolean isLongClickAble() {
		return longClickAble;
	}

	public void setLongClickAble(boolean longClickAble) {
		this.longClickAble = longClickAble;
	}

	public boolean isNeedFill() {
		return needFill;
	}

	public void setNeedFill(boolean needFill) {
		this.needFill = needFill;
	}

	public float[] getBitmapMid() {
		float[] p = new float[2];
		p[0] = this.dstPoints[8];
		p[1] = this.dstPoints[9];
		return p;
	}

	/**
	 * Returns the live array, so callers see later matrix changes.
	 */
	public float[] getDstPoints() {
		return dstPoints;
	}

	public float getStaticWidth() {
		return dstPoints[2] - dstPoints[0];
	}

	/**
	 * Measured from top-left y to bottom-right y.
	 */
	public float getStaticHeight() {
		return dstPoints[7] - dstPoints[1];
	}

	/**
	 * Bounding box of the four mapped corners as {minX, minY, maxX, maxY}; min/max keep it correct
	 * even if corners swap order.
	 */
	public float[] getLocationPoints() {
		float min_x = Math.min(Math.min(dstPoints[0], dstPoints[2]), Math.min(dstPoints[4], dstPoints[6]));
		float max_x = Math.max(Math.max(dstPoints[0], dstPoints[2]), Math.max(dstPoints[4], dstPoints[6]));
		float min_y = Math.min(Math.min(dstPoints[1], dstPoints[3]), Math.min(dstPoints[5], dstPoints[7]));
		float max_y = Math.max(Math.max(dstPoints[1], dstPoints[3]), Math.max(dstPoints[5], dstPoints[7]));
		float[] ps = {min_x, min_y, max_x, max_y};
		return ps;
	}

	public float[] getSrcPoints() {
		return srcPoints;
	}

	public PointF getStart() {
		return start;
	}

	public int getBkColor() {
		return bkColor;
	}

	public void setBkColor(int bkColor) {
		this.bkColor = bkColor;
		setBackgroundColor(bkColor);
		invalidate();
	}
}
