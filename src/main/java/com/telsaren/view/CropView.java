/*
 * Lets the user pick a rectangular region of the displayed image. onDraw works out overlayRect,
 * the image's area in view coordinates, from the image matrix and seeds clipRect inside it. It
 * then shades everything outside clipRect, outlines it, and draws a corner icon at each corner
 * while storing each icon's bounds in point1 to point4. onTouchEvent tests those stored bounds and
 * clipRect on touch-down to pick a mode, and each move goes to a drag, a two-finger zoom, or a
 * corner resize that is either free or keeps the ratio set by resetScale. start, oldDst, clipWidth
 * and clipHeight carry state between move events, so corners respond only after at least one draw.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.telsaren.R;

/**
 * CropView是继承自ImageView的类，实现的是一个可选中图像中一个区域的view。
 * 
 */
public class CropView extends ImageView
{
	/**
	 * Fill colour of the shade drawn over the image outside the selection.
	 */
	private int colorOverlay = 0x55000000;

	/**
	 * Last touch position; move handlers measure their delta from here and then advance it to the
	 * current point, except when the fixed-ratio resize skips a move.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing at the previous two-finger event, used as the denominator of the next zoom
	 * step.
	 */
	private float oldDst;
	/**
	 * Corner grabbed on touch-down: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right,
	 * matching the positions drawn in onDraw.
	 */
	private int selectedPoint;

	private final int MODE_NONE = 0;
	private final int MODE_DRAG = 1;
	private final int MODE_ZOOM = 2;
	private final int MODE_POINT = 3;
	/**
	 * Current gesture, chosen on ACTION_DOWN or ACTION_POINTER_DOWN and set back to MODE_NONE when
	 * any finger lifts or the gesture is cancelled.
	 */
	private int mode;

	/**
	 * Smallest box a corner resize allows; in fixed-ratio mode minClipHeight is derived from
	 * minClipWidth, so minClipHeight / minClipWidth is also the ratio the box keeps.
	 */
	private float minClipWidth = 100f;
	private float minClipHeight = 100f;
	/**
	 * Box size used to inset a fresh clipRect in fixed-ratio mode and to keep the size when drag
	 * pins an edge; onTouchEvent refreshes it after each move.
	 */
	private float clipWidth = minClipWidth;
	private float clipHeight = minClipHeight;
	/**
	 * Width-to-height ratios indexed by resetScale's scaleId, parallel to the labels below.
	 */
	private final float[] widthAndHeightScales =
	{ 1f, 1.5f, 4f / 3f, 2f / 3f, 3f / 4f, 16f / 9f };
	private final String[] widthAndHeightScaleLabels =
	{ "1:1", "3:2", "4:3", "2:3", "3:4", "16:9" };

	private boolean isAnyScale = true;

	private Paint paint;
	private Path clipPath;
	/**
	 * Image area in view coordinates, computed in onDraw whenever it is empty; all clamping keeps
	 * clipRect inside it.
	 */
	private RectF overlayRect;
	private RectF clipRect;
	/**
	 * Hit areas of the four corner icons, rewritten on every draw and tested on touch-down.
	 */
	private RectF point1;
	private RectF point2;
	private RectF point3;
	private RectF point4;

	private Bitmap dragIcon;

	public CropView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint = new Paint();
		clipPath = new Path();
		paint.setColor(colorOverlay);
		overlayRect = new RectF();
		clipRect = new RectF();
		point1 = new RectF();
		point2 = new RectF();
		point3 = new RectF();
		point4 = new RectF();
		dragIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.drag_icon);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// 保存画布
		canvas.save();
		// 首先调用ImageView的drawabel绘制图片
		super.onDraw(canvas);
		if (getDrawable() == null)
		{
			return;
		}
		/*
		 * 接下来要画的是蒙版，就是图片不选中的部分上面要加一个蒙版
		 */
		// 首先计算图片在view中的区域
		if (overlayRect.isEmpty())
		{
			Rect rect = getDrawable().getBounds();
			Matrix matrix = getImageMatrix();
			if (matrix != null)
			{
				// Only translation and scale are read, so rotation is ignored; for example,
				// 200x100 bounds with scale 2 and translation (10, 20) give (10, 20, 410, 220)
				// before padding is added.
				float[] fs = new float[9];
				matrix.getValues(fs);

				float left = fs[Matrix.MTRANS_X];
				float top = fs[Matrix.MTRANS_Y];
				overlayRect.set(left, top, left + fs[Matrix.MSCALE_X]
						* rect.width(), top + fs[Matrix.MSCALE_Y]
						* rect.height());
				// The image matrix works in the content area, so padding is added to reach view
				// coordinates.
				overlayRect.offset(getPaddingLeft(), getPaddingTop());
			}
			else
			{
				overlayRect.set(rect);
			}
		}
		// 接下来设置选中区域
		if (clipRect.isEmpty())
		{
			// Free mode starts with the whole image selected; fixed-ratio mode shrinks it evenly
			// on each side to a centred clipWidth x clipHeight box.
			clipRect.set(overlayRect);
			if (!isAnyScale)
			{
				clipRect.inset((overlayRect.width() - clipWidth) / 2,
						(overlayRect.height() - clipHeight) / 2);
			}
		}
		// 接下来取蒙版Region
		clipPath.addRect(clipRect, Path.Direction.CCW);
		// DIFFERENCE cuts the selected rectangle out of the clip, so the fill below shades only
		// the image outside it.
		canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
		paint.setColor(colorOverlay);
		paint.setStyle(Paint.Style.FILL);
		// 绘制
		canvas.drawRect(overlayRect, paint);
		// Undoes the clip so the border and icons can be drawn across the selection edge.
		canvas.restore();

		/*
		 * 绘制边框
		 */
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(clipRect, paint);
		/*
		 * 绘制四个点的图标
		 */

		float left;
		float top;

		// Each icon is centred on its corner by shifting it up and left by half its size.
		left = clipRect.left - dragIcon.getWidth() / 2;
		top = clipRect.top - dragIcon.getHeight() / 2;
		drawPoint(canvas, point1, left, top);

		left = clipRect.right - dragIcon.getWidth() / 2;
		top = clipRect.top - dragIcon.getHeight() / 2;
		drawPoint(canvas, point2, left, top);

		left = clipRect.left - dragIcon.getWidth() / 2;
		top = clipRect.bottom - dragIcon.getHeight() / 2;
		drawPoint(canvas, point3, left, top);

		left = clipRect.right - dragIcon.getWidth() / 2;
		top = clipRect.bottom - dragIcon.getHeight() / 2;
		drawPoint(canvas, point4, left, top);

		// The path is cleared so the next draw does not add a second rectangle to the old one.
		clipPath.reset();
	}

	protected void drawPoint(Canvas canvas, RectF point, float left, float top)
	{
		point.set(left, top, left + dragIcon.getWidth(),
				top + dragIcon.getHeight());
		canvas.drawBitmap(dragIcon, left, top, paint);
	}

	/**
	 * 清空图片区域，下次绘制时重新计算
	 */
	public void restore()
	{
		// Only the image area is cleared; clipRect keeps its value.
		overlayRect.setEmpty();
	}

	public void reset()
	{
		clipRect.setEmpty();

		// Fits the largest box of ratio minClipWidth / minClipHeight inside the image: for 400x300
		// at 16:9, scale 1.78 exceeds fitScale 1.33, so the box is 400 by 225, and onDraw insets
		// it 37.5 at top and bottom; this reads overlayRect, which a draw fills.
		final float scale = minClipWidth / minClipHeight;
		final float fitScale = overlayRect.width() / overlayRect.height();

		if (scale > fitScale)
		{
			clipWidth = overlayRect.width();
			clipHeight = clipWidth / scale;
		}
		else
		{
			clipHeight = overlayRect.height();
			clipWidth = clipHeight * scale;
		}

		invalidate(); // 立刻重绘view
	}

	/**
	 * 重置比例
	 * 
	 * @param scaleId 比例下标，-1表示任意比例
	 * @return the label of scale, such as "1:1", "3:2" and so on.
	 */
	public String resetScale(int scaleId)
	{
		// scaleId must be -1 or an index into widthAndHeightScales; any other value throws
		// ArrayIndexOutOfBoundsException.
		isAnyScale = (scaleId == -1);
		String scaleLabel;
		if (!isAnyScale)
		{

			// Minimum width stays at 100 and the minimum height follows the ratio, so 16:9 gives
			// 56.25.
			minClipHeight = minClipWidth / widthAndHeightScales[scaleId];

			reset();

			scaleLabel = widthAndHeightScaleLabels[scaleId];
		}
		else
		{

			minClipHeight = minClipWidth;

			reset();

			scaleLabel = "?:?";
		}
		return scaleLabel;
	}

	/** 两指操作 */
	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Masking strips the pointer index, so pointer down and up match for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			// Corners are tested before the box body, so a touch on an icon that overlaps the box
			// resizes instead of dragging; a touch outside all of them starts no gesture.
			if (point1.contains(event.getX(), event.getY()))
			{
				start.set(event.getX(), event.getY());
				selectedPoint = 1;
				mode = MODE_POINT;
			}
			else if (point2.contains(event.getX(), event.getY()))
			{
				start.set(event.getX(), event.getY());
				selectedPoint = 2;
				mode = MODE_POINT;
			}
			else if (point3.contains(event.getX(), event.getY()))
			{
				start.set(event.getX(), event.getY());
				selectedPoint = 3;
				mode = MODE_POINT;
			}
			else if (point4.contains(event.getX(), event.getY()))
			{
				start.set(event.getX(), event.getY());
				selectedPoint = 4;
				mode = MODE_POINT;
			}
			else if (clipRect.contains(event.getX(), event.getY()))
			{
				start.set(event.getX(), event.getY());
				mode = MODE_DRAG;
			}
			break;
		// 多点触屏
		case MotionEvent.ACTION_POINTER_DOWN:
			// Zoom starts only if one of the first two fingers lies inside the box; the spacing
			// recorded here is the base for the first scale step.
			if (clipRect.contains(event.getX(0), event.getY(0))
					|| clipRect.contains(event.getX(1), event.getY(1)))
			{
				midPoint(mid, event);
				oldDst = spacing(event);
				mode = MODE_ZOOM;
			}
			break;
		// Lifting any finger ends the gesture, so after a two-finger zoom the remaining finger
		// does nothing until a new touch-down.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = MODE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG)
			{
				drag(event);
			}
			else if (mode == MODE_ZOOM)
			{
				zoomByTwoFingers(event);
			}
			else if (mode == MODE_POINT)
			{
				if (isAnyScale)
				{
					zoomByPointFree(event);
				}
				else
				{
					zoomByPointStatic(event);
				}
			}
			invalidate(); // 重绘view
			// 记录调整后的宽高
			clipWidth = clipRect.width();
			clipHeight = clipRect.height();
			break;
		}
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Fixed-ratio corner resize that acts only along the grabbed corner's diagonal: deltas of the
	 * same sign for corners 1 and 4, and of opposite signs for corners 2 and 3. Other moves leave
	 * start unchanged, so the offset builds up until it points along the diagonal.
	 */
	protected void zoomByPointStatic(MotionEvent event)
	{
		RectF tmp = new RectF(clipRect);
		float dX = event.getX() - start.x;
		float dY = event.getY() - start.y;
		// A zero component has no sign and would divide by zero below, so the move is skipped.
		if (dX == 0 || dY == 0)
		{
			return;
		}
		float xSign = (dX) / Math.abs(dX);// 符号函数
		float ySign = (dY) / Math.abs(dY);
		switch (selectedPoint)
		{
		case 1:
			if (xSign * ySign > 0)
			{// by point1
				// The width changes by d and the height by d times minClipHeight / minClipWidth,
				// which keeps the ratio: at 16:9, dX -10 and dY -4 give d 4, so left moves 4 left
				// and top moves 2.25 up.
				float d = Math.abs(Math.max(dX, dY));
				clipRect.left += d * xSign;
				clipRect.top += minClipHeight * d / minClipWidth * ySign;
				// When the moved edge reaches the image border, it stops there. The other moved
				// edge is then set from the saved box, shifted by that distance scaled to the ratio.
				if (clipRect.left <= overlayRect.left)
				{
					clipRect.left = overlayRect.left;
					clipRect.top = tmp.top + (overlayRect.left - tmp.left)
							* minClipHeight / minClipWidth;
				}
				else if (clipRect.top <= overlayRect.top)
				{
					clipRect.top = overlayRect.top;
					clipRect.left = tmp.left + (overlayRect.top - tmp.top)
							* minClipWidth / minClipHeight;
				}
				else
				{
					// Below the minimum, the moved edge is pushed back from the opposite edge;
					// tmp.bottom equals the current bottom, since this corner does not move it.
					if (clipRect.width() < minClipWidth)
					{
						clipRect.left = clipRect.right - minClipWidth;
					}
					if (clipRect.height() < minClipHeight)
					{
						clipRect.top = tmp.bottom - minClipHeight;
					}
				}
				start.set(event.getX(), event.getY());
			}
			break;
		case 2:
			if (xSign * ySign < 0)
			{// by point2
				// With opposite signs, max picks the positive component: dX 6 and dY -3 give d 6,
				// so right grows by 6 and top rises by 6 times the ratio.
				float d = Math.abs(Math.max(dX, dY));
				clipRect.right += d * xSign;
				clipRect.top += minClipHeight * d / minClipWidth * ySign;
				if (clipRect.right >= overlayRect.right)
				{
					clipRect.right = overlayRect.right;
					// The room left on the right is subtracted because the top edge must rise as
					// the right edge grows.
					clipRect.top = tmp.top - (overlayRect.right - tmp.right)
							* minClipHeight / minClipWidth;
				}
				else if (clipRect.top <= overlayRect.top)
				{
					clipRect.top = overlayRect.top;
					clipRect.right = tmp.right - (overlayRect.top - tmp.top)
							* minClipWidth / minClipHeight;
				}
				else
				{
					if (clipRect.width() < minClipWidth)
					{
						clipRect.right = clipRect.left + minClipWidth;
					}
					if (clipRect.height() < minClipHeight)
					{
						clipRect.top = clipRect.bottom - minClipHeight;
					}
				}
				start.set(event.getX(), event.getY());
			}
			break;
		case 3:
			if (xSign * ySign < 0)
			{// by point3
				float d = Math.abs(Math.max(dX, dY));
				clipRect.left += d * xSign;
				clipRect.bottom += minClipHeight * d / minClipWidth * ySign;
				if (clipRect.left <= overlayRect.left)
				{
					clipRect.left = overlayRect.left;
					clipRect.bottom = tmp.bottom - (overlayRect.left - tmp.left)
							* minClipHeight / minClipWidth;
				}
				else if (clipRect.bottom >= overlayRect.bottom)
				{
					clipRect.bottom = overlayRect.bottom;
					clipRect.left = tmp.left - (overlayRect.bottom - tmp.bottom)
							* minClipWidth / minClipHeight;
				}
				else
				{
					if (clipRect.width() < minClipWidth)
					{
						clipRect.left = clipRect.right - minClipWidth;
					}
					if (clipRect.height() < minClipHeight)
					{
						clipRect.bottom = clipRect.top + minClipHeight;
					}
				}
				start.set(event.getX(), event.getY());
			}
			break;
		case 4:
			if (xSign * ySign > 0)
			{// by point4
				float d = Math.abs(Math.max(dX, dY));
				clipRect.right += d * xSign;
				clipRect.bottom += minClipHeight * d / minClipWidth * ySign;
				if (clipRect.right >= overlayRect.right)
				{
					clipRect.right = overlayRect.right;
					clipRect.bottom = tmp.bottom
							+ (overlayRect.right - tmp.right)
							* minClipHeight / minClipWidth;
				}
				else if (clipRect.bottom >= overlayRect.bottom)
				{
					clipRect.bottom = overlayRect.bottom;
					clipRect.right = tmp.right
							+ (overlayRect.bottom - tmp.bottom)
							* minClipWidth / minClipHeight;
				}
				else
				{
					if (clipRect.width() < minClipWidth)
					{
						clipRect.right = clipRect.left + minClipWidth;
					}
					if (clipRect.height() < minClipHeight)
					{
						clipRect.bottom = clipRect.top + minClipHeight;
					}
				}
				start.set(event.getX(), event.getY());
			}
			break;
		}

	}

	/**
	 * Free corner resize: both edges meeting at the grabbed corner follow the finger by the full
	 * delta, the minimum size is then restored by moving that edge back, and finally every edge is
	 * clamped to the image area.
	 */
	protected void zoomByPointFree(MotionEvent event)
	{
		float dX = event.getX() - start.x;
		float dY = event.getY() - start.y;
		switch (selectedPoint)
		{
		case 1:
			clipRect.left += dX;
			clipRect.top += dY;
			if (clipRect.width() < minClipWidth)
			{
				clipRect.left = clipRect.right - minClipWidth;
			}
			if (clipRect.height() < minClipHeight)
			{
				clipRect.top = clipRect.bottom - minClipHeight;
			}
			break;
		case 2:
			clipRect.right += dX;
			clipRect.top += dY;
			if (clipRect.width() < minClipWidth)
			{
				clipRect.right = clipRect.left + minClipWidth;
			}
			if (clipRect.height() < minClipHeight)
			{
				clipRect.top = clipRect.bottom - minClipHeight;
			}
			break;
		case 3:
			clipRect.left += dX;
			clipRect.bottom += dY;
			if (clipRect.width() < minClipWidth)
			{
				clipRect.left = clipRect.right - minClipWidth;
			}
			if (clipRect.height() < minClipHeight)
			{
				clipRect.bottom = clipRect.top + minClipHeight;
			}
			break;
		case 4:
			clipRect.right += dX;
			clipRect.bottom += dY;
			if (clipRect.width() < minClipWidth)
			{
				clipRect.right = clipRect.left + minClipWidth;
			}
			if (clipRect.height() < minClipHeight)
			{
				clipRect.bottom = clipRect.top + minClipHeight;
			}
			break;
		}

		start.set(event.getX(), event.getY());
		clipWidth = clipRect.width();
		clipHeight = clipRect.height();
		// Each edge is clamped on its own, so a corner pushed past the image stops at the border
		// without moving the opposite edges.
		if (clipRect.left <= overlayRect.left)
		{
			clipRect.left = overlayRect.left;
		}
		if (clipRect.right >= overlayRect.right)
		{
			clipRect.right = overlayRect.right;
		}
		if (clipRect.top <= overlayRect.top)
		{
			clipRect.top = overlayRect.top;
		}
		if (clipRect.bottom >= overlayRect.bottom)
		{
			clipRect.bottom = overlayRect.bottom;
		}
	}

	protected void drag(MotionEvent event)
	{
		float dX = event.getX() - start.x;
		float dY = event.getY() - start.y;

		clipRect.offset(dX, dY);

		// Each axis is corrected on its own: the crossed edge is pinned to the border and the
		// opposite edge is rebuilt from clipWidth or clipHeight, keeping the size; left 10, width
		// 200 and dX -30 give left 0 and right 200.
		if (!overlayRect.contains(clipRect))
		{
			if (clipRect.left < overlayRect.left)
			{
				clipRect.left = overlayRect.left;
				clipRect.right = clipRect.left + clipWidth;
			}
			else if (clipRect.right > overlayRect.right)
			{
				clipRect.right = overlayRect.right;
				clipRect.left = clipRect.right - clipWidth;
			}
			if (clipRect.top < overlayRect.top)
			{
				clipRect.top = overlayRect.top;
				clipRect.bottom = clipRect.top + clipHeight;
			}
			else if (clipRect.bottom > overlayRect.bottom)
			{
				clipRect.bottom = overlayRect.bottom;
				clipRect.top = clipRect.bottom - clipHeight;
			}
		}

		start.set(event.getX(), event.getY());
	}

	/**
	 * Scales the box about its own centre by the change in finger spacing.
	 */
	protected void zoomByTwoFingers(MotionEvent event)
	{
		RectF tmp = new RectF(clipRect);
		float newDst = spacing(event);

		float scale = newDst / oldDst;
		// oldDst is replaced at every step, so each move applies only the change since the last
		// one.
		oldDst = newDst;

		float midX = clipRect.centerX();
		float midY = clipRect.centerY();
		// With the lines below, left becomes midX - (midX - left) * scale: left 100, width 200 and
		// scale 1.1 give left 90 and width 220, with the centre still at 200.
		float offsetX = clipRect.left + (midX - clipRect.left) * scale;
		float offsetY = clipRect.top + (midY - clipRect.top) * scale;

		float width = clipRect.width() * scale;
		float height = clipRect.height() * scale;
		float left = clipRect.left + midX - offsetX;
		float top = clipRect.top + midY - offsetY;
		clipRect.set(left, top, left + width, top + height);

		// 记录调整后的宽高
		clipWidth = clipRect.width();
		clipHeight = clipRect.height();
		// 在界限外不让继续缩放或者拖动
		if (clipRect.left <= overlayRect.left)
		{
			clipRect.set(tmp);
		}
		else if (clipRect.right >= overlayRect.right)
		{
			clipRect.set(tmp);
		}
		else if (clipRect.top <= overlayRect.top)
		{
			clipRect.set(tmp);
		}
		else if (clipRect.bottom >= overlayRect.bottom)
		{
			clipRect.set(tmp);
		}
	}

	/**
	 * Returns the rectangle itself, in view coordinates, so a caller's changes alter what is drawn
	 * and tested.
	 */
	public RectF getClipRect()
	{
		return clipRect;
	}

	/**
	 * The live object; it is empty before the first draw and after restore() until the next draw.
	 */
	public RectF getOverlayRect()
	{
		return overlayRect;
	}
}
