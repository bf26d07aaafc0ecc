/*
 * Hosts up to four activity windows as stacked children, one per tab of the PXTabWidget found in
 * the given activity, and shows only the child whose index matches the chosen tab. setManager must
 * run first, to link the widget's clicks to this host's handler and keep the LocalActivityManager.
 * The setFirstTab to setFourthTab methods then start each tab's activity and insert its decor view
 * at that tab's index. The setFirst to setFourth overloads later replace the child at an index
 * with a restarted activity or a plain view.
 */
package com.telsaren.app.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;

public class PXTabHost extends FrameLayout {
	private PXTabWidget mWidget;
	private LocalActivityManager manager;
	private String[] tags;
	/**
	 * Receives the APTAB_WIDGET messages the widget posts on a tab click and makes the child at
	 * the message's position the only visible one.
	 */
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
	        	case PXTabWidget.APTAB_WIDGET:
	        		int position=msg.getData().getInt("position");
	        		setCurrent(position);
	        		break;
			}
		}
	};
	
	public PXTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Activity ids for tabs 0 to 3, kept so that an Intent-based replacement restarts the
		// activity under the same id.
		tags=new String[4];
	}

	public void setManager(Activity application, LocalActivityManager manager){
		mWidget=(PXTabWidget) application.findViewById(R.id.widget);
		// If the activity has no view with id widget, the manager is not stored either and the
		// host stays unlinked.
		if (mWidget!=null) {
			this.manager=manager;
			setManager();
		}
	}
	private void setManager(){
		mWidget.setHostHandler(handler);
	}
	public View setFirstTab(Intent intent,String tag,int tabBg,int imgNo,String label){
		tags[0]=tag;
		mWidget.setFirstItem(tabBg,imgNo,label);
		return startTab(intent,tag,0);
	}
	public View setSecondTab(Intent intent,String tag,int tabBg,int imgNo,String label){
		tags[1]=tag;
		mWidget.setSecondItem(tabBg,imgNo,label);
		return startTab(intent,tag,1);
	}
	public View setThirdTab(Intent intent,String tag,int tabBg,int imgNo,String label){
		tags[2]=tag;
		mWidget.setThirdItem(tabBg,imgNo,label);
		return startTab(intent,tag,2);
	}
	public View setFourthTab(Intent intent,String tag,int tabBg,int imgNo,String label){
		tags[3]=tag;
		mWidget.setFourthItem(tabBg,imgNo,label);
		return startTab(intent,tag,3);
	}
	public View setFirst(Intent intent){
		removeViewAt(0);
		return startTab(intent,tags[0],0);
	}
	public View setSecond(Intent intent){
		removeViewAt(1);
		return startTab(intent,tags[1],1);
	}
	public View setThird(Intent intent){
		removeViewAt(2);
		return startTab(intent,tags[2],2);
	}
	public View setFourth(Intent intent){
		removeViewAt(3);
		return startTab(intent,tags[3],3);
	}
	public void setFirst(View view){
		removeViewAt(0);
		addView(view, 0, ViewParams.getContentParams());
	}
	public void setSecond(View view){
		removeViewAt(1);
		addView(view, 1, ViewParams.getContentParams());
	}
	public void setThird(View view){
		setView(view, 2);
	}
	public void setFourth(View view){
		setView(view, 3);
	}
	private void setView(View view,int position){
		removeViewAt(position);
		addView(view, position, ViewParams.getContentParams());
	}
	/**
	 * Child index equals tab position only when tabs are added in order from first to fourth,
	 * because each view is inserted at its position among the children already present.
	 */
	private View startTab(Intent intent,String tag,int position){
		Window w = manager.startActivity(tag, intent);
		View view=w.getDecorView();
		view.setFocusableInTouchMode(true);
		((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		addView(view,position, ViewParams.getContentParams());
		return view;
	}
	/**
	 * GONE rather than INVISIBLE keeps hidden tabs from taking layout space or being drawn.
	 */
	public void setCurrent(int position) {
		for(int i=0;i<getChildCount();i++){
			View view=getChildAt(i);
			if (i==position) {
				view.setVisibility(View.VISIBLE);
			}else {
				view.setVisibility(View.GONE);
			}
		}
	}
	public PXTabWidget getmWidget() {
		return mWidget;
	}

	
}
