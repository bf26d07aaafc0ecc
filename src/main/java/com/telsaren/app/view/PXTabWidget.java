/*
 * Builds a four-tab bar from the tab_bar layout, plus a camera button, and tracks which tab is
 * selected. Each tab keeps two image resources in view tags: its bar holds the image shown while
 * selected and its ImageView holds the normal one. setCurrent switches the new tab to its selected
 * image and background, while disSelected puts the previous tab back. A click selects the tapped
 * tab and posts its index as an APTAB_WIDGET message to the handler given by setHostHandler, which
 * PXTabHost uses to show the matching content.
 */
package com.telsaren.app.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;

public class PXTabWidget extends LinearLayout implements OnClickListener {

	private FrameLayout tabBar;
	private LinearLayout first_bar, second_bar, third_bar, fourth_bar;
	private ImageView camera_btn;
	private ImageView first_img, second_img, third_img, fourth_img;
	private TextView first_label, second_label, third_label, fourth_label;
	/**
	 * Index 0 to 3 of the highlighted tab; it starts at 0, so the first disSelected call acts on
	 * the first tab.
	 */
	private int selected;
	private Handler hostHandler;
	/**
	 * The message what code that PXTabHost's handler matches on.
	 */
	public static final int APTAB_WIDGET=10010;
	public PXTabWidget(Context context) {
		super(context);
		init();
	}

	public PXTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init(){
		tabBar = (FrameLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.tab_bar, null);
		addView(tabBar, ViewParams.getParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		first_bar = (LinearLayout) tabBar.findViewById(R.id.first_bar);
		second_bar = (LinearLayout) tabBar.findViewById(R.id.second_bar);
		third_bar = (LinearLayout) tabBar.findViewById(R.id.third_bar);
		fourth_bar = (LinearLayout) tabBar.findViewById(R.id.fourth_bar);
		first_bar.setOnClickListener(this);
		second_bar.setOnClickListener(this);
		third_bar.setOnClickListener(this);
		fourth_bar.setOnClickListener(this);
		first_img = (ImageView) tabBar.findViewById(R.id.first_img);
		second_img = (ImageView) tabBar.findViewById(R.id.second_img);
		third_img = (ImageView) tabBar.findViewById(R.id.third_img);
		fourth_img = (ImageView) tabBar.findViewById(R.id.fourth_img);
		first_label = (TextView) tabBar.findViewById(R.id.first_label);
		second_label = (TextView) tabBar.findViewById(R.id.second_label);
		third_label = (TextView) tabBar.findViewById(R.id.third_label);
		fourth_label = (TextView) tabBar.findViewById(R.id.fourth_label);
		camera_btn = (ImageView) tabBar.findViewById(R.id.camera_btn);
	}
	public void setFirstItem(int img,int imgNo,String label){
		setTabItem(first_bar,first_img, first_label,img,imgNo, label);
	}
	public void setSecondItem(int img,int imgNo,String label){
		setTabItem(second_bar,second_img, second_label,img, imgNo,label);
	}
	public void setThirdItem(int img,int imgNo,String label){
		setTabItem(third_bar,third_img, third_label,img,imgNo, label);
	}
	public void setFourthItem(int img,int imgNo,String label){
		setTabItem(fourth_bar,fourth_img, fourth_label,img,imgNo,label);
	}
	/**
	 * PXTabHost.setFirstTab(intent, tag, tabBg, imgNo, label) arrives here with tabBg as the
	 * selected image, stored on the bar, and imgNo as the normal image, which is shown now and
	 * stored on the ImageView.
	 */
	private void setTabItem(LinearLayout bar,ImageView imgView,TextView labelView,int img,int imgNo,String label){
		bar.setTag(img);
		
		imgView.setImageResource(imgNo);
		imgView.setTag(imgNo);
		
		labelView.setText(label);
		
		// Every item setup reselects tab 0, so the first item must be set before the others:
		// disSelected and setCurrent(0) unbox the first_img and first_bar tags, and unboxing a
		// null tag throws NullPointerException.
		setCurrent(0);
	}
	public void setCurrent(int position) {
		disSelected();
		switch (position) {
		case 0:
			first_img.setImageResource((Integer) first_bar
					.getTag());
			first_bar.setBackgroundResource(R.drawable.tab_selected);
			break;
		case 1:
			second_img.setImageResource((Integer) second_bar
					.getTag());
			second_bar.setBackgroundResource(R.drawable.tab_selected);
			break;
		case 2:
			third_img.setImageResource((Integer) third_bar.getTag());
			third_bar.setBackgroundResource(R.drawable.tab_selected);
			break;
		case 3:
			fourth_img.setImageResource((Integer) fourth_bar
					.getTag());
			fourth_bar.setBackgroundResource(R.drawable.tab_selected);
			break;
		default:
			break;
		}
		// Stored even for an index outside 0 to 3; in that case the next disSelected resets
		// nothing.
		selected=position;
	}
	/**
	 * Resets only the tab recorded in selected, restoring its normal image from the ImageView tag
	 * and clearing its background.
	 */
	private void disSelected(){
		switch (selected) {
		case 0:
			first_img.setImageResource((Integer) first_img
					.getTag());
			first_bar.setBackgroundDrawable(null);
			break;
		case 1:
			second_img.setImageResource((Integer) second_img
					.getTag());
			second_bar.setBackgroundDrawable(null);
			break;
		case 2:
			third_img.setImageResource((Integer) third_img
					.getTag());
			third_bar.setBackgroundDrawable(null);
			break;
		case 3:
			fourth_img.setImageResource((Integer) fourth_img
					.getTag());
			fourth_bar.setBackgroundDrawable(null);
			break;
		default:
			break;
		}
	}
	public int getCurrentIndex(){
		return selected;
	}
	public void setHostHandler(Handler hostHandler) {
		this.hostHandler = hostHandler;
	}
	@Override
	public void onClick(View v) {
		if (v == first_bar) {
			setCurrent(0);
		} else if (v == second_bar) {
			setCurrent(1);
		} else if (v == third_bar) {
			setCurrent(2);
		}else if (v==fourth_bar) {
			setCurrent(3);
		}
		// Sent after every click, even on the tab that is already selected, carrying the index
		// setCurrent just stored; hostHandler must have been set first, or sendMessage throws
		// NullPointerException.
		Message msg=new Message();
		msg.what=APTAB_WIDGET;
		Bundle data=new Bundle();
		data.putInt("position", selected);
		msg.setData(data);
		hostHandler.sendMessage(msg);
	}
	public ImageView getCamera_btn() {
		return camera_btn;
	}
	
}
