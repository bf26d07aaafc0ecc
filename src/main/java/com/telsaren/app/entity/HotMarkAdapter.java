/*
 * Shows an array of mark strings as clickable white text cells and lets the user select up to five
 * of them. Selected marks are kept in a space-separated buffer that is copied into the external
 * markView after each change. getView paints a cell green and tags it with its text when the
 * buffer already holds that mark, and onClick flips the tag, colour and buffer together. setMarks
 * swaps in new data and clears the selection.
 */
package com.telsaren.app.entity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class HotMarkAdapter extends BaseAdapter implements OnClickListener {
	private Context context;
	private String marks[];
	private TextView markView;
	/**
	 * Number of marks held in sb; once it reaches 5, onClick ignores further selections.
	 */
	private int selectedNum;
	private StringBuffer sb;

	public HotMarkAdapter(Context context, TextView markView) {
		this.context = context;
		this.markView = markView;
		this.marks = new String[0];
		sb=new StringBuffer();
	}

	@Override
	public int getCount() {
		return marks.length;
	}

	@Override
	public Object getItem(int pos) {
		return marks.length>0?marks[pos]:null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		tv.setGravity(Gravity.CENTER);
		tv.setText(marks[pos]);
		if (indexOfMark(marks[pos]) >= 0) {
			tv.setBackgroundColor(Color.GREEN);
			tv.setTag(marks[pos]);
		}
		tv.setOnClickListener(this);
		return tv;
	}
	public void setMarks(String[] marks){
		this.marks=marks;
		sb.setLength(0);
		selectedNum = 0;
		markView.setText(sb.toString());
		notifyDataSetChanged();
	}

	/**
	 * Each entry in sb is a mark followed by a space, so prefixing one space makes every mark
	 * match only as a whole word; the hit index in the prefixed text equals the mark's start in
	 * sb, e.g. sb "cat dog " gives 4 for "dog".
	 */
	private int indexOfMark(String mark) {
		return (" " + sb).indexOf(" " + mark + " ");
	}

	@Override
	public void onClick(View v) {
		TextView tv = (TextView) v;
		Object mark = tv.getTag();
		if (mark == null) {
			if (selectedNum < 5) {
				tv.setBackgroundColor(Color.GREEN);
				tv.setTag(tv.getText().toString());
				
				sb.append(tv.getTag().toString() + " ");
				selectedNum++;
			}
		} else {
			String str = tv.getTag().toString() + " ";
			// green with zero alpha, so the highlight is no longer visible
			tv.setBackgroundColor(0x0000FF00);

			int start = indexOfMark(tv.getTag().toString());
			sb.delete(start, start+str.length());

			tv.setTag(null);
			selectedNum--;
		}
		markView.setText(sb.toString());
	}
}
