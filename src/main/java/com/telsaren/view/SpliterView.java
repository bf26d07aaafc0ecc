/*
 * Shows a horizontal strip of spliter choices and, when built with PXSystem, a second strip of
 * frame icons whose position selects a pair of border drawables. The Context constructor fills a
 * single bar from PXSpliterTool entries through setViews. The PXSystem constructor fills the
 * effect bar from PXSpliterMaker entries and builds the border bar hidden, and setShowBar needs
 * that border bar. Redrawing creates new child views, so setListener must run again afterwards.
 * lastCurrent records which effect item setCurrent has highlighted.
 */
package com.telsaren.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.entity.PXSpliterTool;

import java.util.ArrayList;

public class SpliterView {
	private ArrayList<PXSpliterTool> tools;
	private LinearLayout effectContent;
	private LinearLayout borderContent;
	private LayoutInflater mInflater;
	/**
	 * Index 0 holds 0 for the none option, and the other entries line up with borderLogos, so a
	 * border item's position picks its entry here and in border2s.
	 */
	private int[] border1s = { 0, R.drawable.frame000_a, R.drawable.frame001_a,
			R.drawable.frame002_a, R.drawable.frame003_a, R.drawable.frame004_a,
			R.drawable.frame005_a, R.drawable.frame006_a, R.drawable.frame007_a,
			R.drawable.frame008_a, R.drawable.frame009_a, R.drawable.frame010_a,
			R.drawable.frame011_a, R.drawable.frame012_a };
	private int[] border2s = { 0, R.drawable.frame000_b, R.drawable.frame001_b,
			R.drawable.frame002_b, R.drawable.frame003_b, R.drawable.frame004_b,
			R.drawable.frame005_b, R.drawable.frame006_b, R.drawable.frame007_b,
			R.drawable.frame008_b, R.drawable.frame009_b, R.drawable.frame010_b,
			R.drawable.frame011_b, R.drawable.frame012_b };
	/**
	 * Fourteen icons, one per border item, the same length as border1s and border2s, so every
	 * position tag is a valid index for getBorder.
	 */
	private int[] borderLogos = { R.drawable.frame_none_icon,
			R.drawable.frame0_icon, R.drawable.frame1_icon,
			R.drawable.frame2_icon, R.drawable.frame3_icon,
			R.drawable.frame4_icon, R.drawable.frame5_icon,
			R.drawable.frame6_icon, R.drawable.frame7_icon,
			R.drawable.frame8_icon, R.drawable.frame9_icon,
			R.drawable.frame10_icon, R.drawable.frame11_icon,
			R.drawable.frame12_icon };
	private ArrayList<PXSpliterMaker> makers;

	private PXSystem system;

	/**
	 * -1 means no highlight, and getChildAt returns null for it, so nothing gets cleared.
	 */
	private int lastCurrent;

	public SpliterView(Context context, LinearLayout content) {
		this.lastCurrent = -1;
		effectContent = content;
		mInflater = LayoutInflater.from(context);
		tools = new ArrayList<PXSpliterTool>();
		setViews();
	}

	public SpliterView(PXSystem system, View effects, View borders) {
		this.lastCurrent = -1;
		this.system = system;
		effectContent = (LinearLayout) effects
				.findViewById(R.id.spliter_bar);
		borderContent = (LinearLayout) borders
				.findViewById(R.id.spliter_bar);
		// Both bars use the id spliter_bar, so these tags tell the two strips apart.
		effectContent.setTag("effect");
		borderContent.setTag("border");
		borderContent.setVisibility(View.GONE);
		mInflater = LayoutInflater.from(system.getApplicationContext());
		makers = new ArrayList<PXSpliterMaker>();

		drawMakers();
		drawBorderIcon();
	}

	private void setViews() {
		effectContent.removeAllViews();
		PXSpliterTool tool;
		for (int i = 0; i < tools.size(); i++) {
			tool = tools.get(i);
			if (tool == null)
				continue;
			View barItem = mInflater.inflate(R.layout.spliter_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) barItem.findViewById(R.id.image);
			holder.label = (TextView) barItem.findViewById(R.id.label);
			holder.image.setImageResource(tool.getShowId());
			holder.label.setText(tool.getName());
			effectContent.addView(barItem, ViewParams.getParams(-2, -2));
		}
		// The reset comes first so setCurrent(0) is not skipped as unchanged, and so the old index
		// is not cleared on the new children.
		lastCurrent = -1;
		setCurrent(0);
	}

	public void drawMakers() {
		this.effectContent.removeAllViews();
		PXSpliterMaker tool;
		for (int i = 0; i < makers.size(); i++) {
			tool = makers.get(i);
			View barItem = mInflater.inflate(R.layout.spliter_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) barItem.findViewById(R.id.image);
			holder.label = (TextView) barItem.findViewById(R.id.label);
			// A logo of -1 leaves the image empty; any other value indexes system.spliterLogo.
			if (tool.getLogo() > -1)
				holder.image.setImageResource(system.spliterLogo[tool.getLogo()]);
			holder.label.setText(tool.getName());
			effectContent.addView(barItem, ViewParams.getParams(-2, -2));
		}
	}

	public void drawBorderIcon() {
		this.borderContent.removeAllViews();
		for (int i = 0; i < borderLogos.length; i++) {
			View barItem = mInflater.inflate(R.layout.spliter_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) barItem.findViewById(R.id.image);
			holder.label = (TextView) barItem.findViewById(R.id.label);
			if (borderLogos[i] > 0)
				holder.image.setImageResource(borderLogos[i]);
			// Border items show only their icon.
			holder.label.setVisibility(View.GONE);
			borderContent.addView(barItem, ViewParams.getParams(-2, -2));
		}
	}

	public void setShowBar(int which) {
		switch (which) {
		case 0:
			effectContent.setVisibility(View.VISIBLE);
			borderContent.setVisibility(View.GONE);
			break;
		case 1:
			effectContent.setVisibility(View.GONE);
			borderContent.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void setTools(ArrayList<PXSpliterTool> tools) {
		this.tools = tools;
		setViews();
	}

	public void setListener(View.OnClickListener listener) {
		View view;
		int i;
		for (i = 0; i < effectContent.getChildCount(); i++) {
			view = effectContent.getChildAt(i);
			// The position replaces any earlier tag and reaches the listener as an Integer.
			view.setTag(i);
			view.setOnClickListener(listener);
		}
		// The null check lets this run after the Context constructor, which creates no border bar.
		for (i = 0; borderContent != null && i < borderContent.getChildCount(); i++) {
			view = borderContent.getChildAt(i);
			view.setTag(i);
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Sets sp_current behind the first child of item current, which must be an ImageView, and
	 * clears the previous item. For example, after setCurrent(0), setCurrent(2) highlights child 2
	 * and clears child 0. If there is no child at current, nothing changes on screen but
	 * lastCurrent still moves.
	 */
	public void setCurrent(int current) {
		if (current != lastCurrent) {
			LinearLayout item = (LinearLayout) effectContent
					.getChildAt(current);
			if (item != null) {
				((ImageView) item.getChildAt(0))
						.setBackgroundResource(R.drawable.sp_current);
				item = (LinearLayout) effectContent.getChildAt(lastCurrent);
			}
			if (item != null) {
				((ImageView) item.getChildAt(0)).setBackgroundDrawable(null);
			}
			lastCurrent = current;
		}
	}

	/**
	 * cur is a border position from 0 to 13; a cur of 0 gives 0 for both drawables.
	 */
	public void getBorder(com.telsaren.logic.utils.PXSpliterTool.BorderRes border, int cur) {
		border.border1 = border1s[cur];
		border.border2 = border2s[cur];
	}

	class ViewHolder {
		ImageView image;
		TextView label;
	}

	public ArrayList<PXSpliterMaker> getMakers() {
		return makers;
	}

	public void setMakers(ArrayList<PXSpliterMaker> makers) {
		this.makers = makers;
		// The new makers get no highlight, and the reset keeps the next setCurrent from touching a
		// child by the old list's index.
		this.lastCurrent = -1;
		drawMakers();
	}

	public int getLastCurrent() {
		return lastCurrent;
	}
}
