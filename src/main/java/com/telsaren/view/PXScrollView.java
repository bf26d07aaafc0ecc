package com.telsaren.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its direct children out side by side as pages of its own size. A horizontal swipe or
 * scrollToNext/scrollToPrevious moves to a page; the handler is then told the page in the data
 * Bundle's int "index".
 */
public class PXScrollView extends ViewGroup {

	private Scroller scroller;
	private Handler handler;
	private int currentPage;
	private int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;

	public PXScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void scrollToNext() {
		scrollToPage(currentPage + 1);
	}

	public void scrollToPrevious() {
		scrollToPage(currentPage - 1);
	}

	/**
	 * Pages beyond either end are clamped to the first or last page.
	 */
	private void scrollToPage(int page) {
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		currentPage = page;
		int dx = page * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();
		if (handler != null) {
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("index", page);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	/**
	 * Takes the gesture from a child once the finger has moved sideways past the touch slop.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		}
		return dragging;
	}

	/**
	 * The pages follow the finger; on release a swipe of more than a quarter page turns it,
	 * anything less springs back.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = lastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (lastX - event.getX()), 0);
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = event.getX() - downX;
			if (dx < -getWidth() / 4) {
				scrollToNext();
			} else if (dx > getWidth() / 4) {
				scrollToPrevious();
			} else {
				scrollToPage(currentPage);
			}
			dragging = false;
			break;
		}
		return true;
	}
}
