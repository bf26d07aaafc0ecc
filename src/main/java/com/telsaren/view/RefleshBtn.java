/*
 * Inflates the refresh button layout and switches its label between the downloading text and the
 * refresh text; callers add getView to their own layout.
 */
package com.telsaren.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telsaren.R;

public class RefleshBtn {

	private View view;

	private TextView label;

	public RefleshBtn(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.reflesh_btn, null);
		label = (TextView) view.findViewById(R.id.label);
	}

	public View getView() {
		return view;
	}

	public void setOnClickListener(View.OnClickListener l) {
		view.setOnClickListener(l);
	}

	public void startReflesh() {
		label.setText(R.string.downloading);
	}

	public void stopReflesh() {
		label.setText(R.string.reflesh_label);
	}

	/**
	 * Hides the divider and sets the label's bottom padding to 10 pixels, keeping its other
	 * padding.
	 */
	public void disableDivider() {
		view.findViewById(R.id.divider).setVisibility(View.GONE);
		label.setPadding(label.getPaddingLeft(), label.getPaddingTop(),
				label.getPaddingRight(), 10);
	}
}
