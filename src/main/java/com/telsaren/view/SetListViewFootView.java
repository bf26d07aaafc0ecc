/*
 * Wraps an inflated page_view in a white vertical LinearLayout and adds it to the ListView as a
 * footer or a header. Its "next" text switches between loading and click-to-load through
 * startLoading and stopLoading. An isLoading flag makes repeated calls to either one do nothing.
 * setFoot or setHead must come first, since the other methods use the layout, view and holder they
 * create. Calling them again builds a new wrapper, and the fields then point only to the newest
 * one.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;

public class SetListViewFootView {

	private LinearLayout loadingLayout;// 加载layout

	private ListView list;// 要设置加载更多的listview；

	private Context context;

	private LayoutInflater mInflater;

	private View view;// 加载前的布局；

	private final String footTag = "footer";

	private ViewHolder holder;

	private final String loading = "加载中...";// 加载中

	private final String toLoad = "点击加载更多";// 去加载

	private boolean isLoading;// 记录是否正在加载

	class ViewHolder {
		TextView next;
	}

	public SetListViewFootView(Context context, ListView list) {
		this.list = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setFoot() {
		// A footer gets 30 pixels of vertical padding and a header gets 12; the view is clickable
		// because isSelectable is true.
		initFootView(30);
		list.addFooterView(loadingLayout, null, true);
	}

	public void setHead() {
		initFootView(12);
		list.addHeaderView(loadingLayout, null, true);
	}

	private void initFootView(int padding) {
		view = mInflater.inflate(R.layout.page_view, null);
		view.setPadding(0, padding, 0, padding);
		holder = new ViewHolder();
		holder.next = (TextView) view.findViewById(R.id.next);
		view.setTag(holder);

		loadingLayout = new LinearLayout(context);
		loadingLayout.setOrientation(LinearLayout.VERTICAL);
		loadingLayout.setBackgroundColor(Color.WHITE);
		loadingLayout.addView(view, ViewParams.getParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The "footer" tag is set on the header wrapper too.
		loadingLayout.setTag(footTag);
	}

	public void startLoading() {
		if (!isLoading) {
			holder.next.setText(loading);
			isLoading = true;
		}
	}

	public void stopLoading() {
		if (isLoading) {
			holder.next.setText(toLoad);
			isLoading = false;
		}
	}

	/**
	 * The added view goes below the page view, because the wrapper is vertical.
	 */
	public void addFootView(View view) {
		loadingLayout.addView(view);
	}

	/**
	 * Only the footer is removed; a wrapper added by setHead stays in the list.
	 */
	public void removeFootView() {
		list.removeFooterView(loadingLayout);
		list.postInvalidate();
	}

	public void removeHeadView() {
		view.setPadding(0, 0, 0, 0);
	}

	public void setHeadView() {
		view.setPadding(0, 12, 0, 12);
	}
	
	public void setFootView() {
		view.setPadding(0, 12, 0, 12);
	}

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * Compares by identity, so only this exact wrapper matches.
	 */
	public boolean isContainView(View view) {
		return loadingLayout == view;
	}

	public View getPageView() {
		// The page view is child 0 because it is added first, before any addFootView call.
		return loadingLayout.getChildAt(0);
	}

	public void setVisibility(int visibility) {
		loadingLayout.setVisibility(visibility);
	}

	public void setPageViewVisibility(int visibility) {
		loadingLayout.getChildAt(0).setVisibility(visibility);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		loadingLayout.setOnClickListener(listener);
	}

	public void setBackgroundAlapha() {
		loadingLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	public int getFootViewCount() {
		return list.getFooterViewsCount();
	}

	public void setLoadingColor(int color) {
		holder.next.setTextColor(color);
	}
}
