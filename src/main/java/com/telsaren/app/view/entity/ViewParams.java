/*
 * Static helpers build Android layout params: new LinearLayout params with a weight or four
 * margins, plain ViewGroup params, and two lazily made instances that all callers share.
 */
package com.telsaren.app.view.entity;

import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ViewParams {
	public static ViewGroup.LayoutParams mListItemParams;
	public static ViewGroup.LayoutParams mOHLayoutParams;
	public final static int FP=ViewGroup.LayoutParams.FILL_PARENT;
	public final static int WC=ViewGroup.LayoutParams.WRAP_CONTENT;
	public static  LinearLayout.LayoutParams getParams(int width,int height,int weight){
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,height);
		p.weight=weight;
		return p;
	}
	/**
	 * margins must hold at least four values, read as left, top, right, bottom.
	 */
	public static  LinearLayout.LayoutParams getParams(int width,int height,int[] margins){
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,height);
		p.setMargins(margins[0], margins[1], margins[2], margins[3]);
		return p;
	}
	public static ViewGroup.LayoutParams getParams(int width,int height){
		return new ViewGroup.LayoutParams(width, height);
	}
	public static ViewGroup.LayoutParams getContentParams() {
		return new ViewGroup.LayoutParams(FP, FP);
	}
	public static ViewGroup.LayoutParams getListItemParams() {
		if(mListItemParams==null)
			mListItemParams=new ViewGroup.LayoutParams(FP, WC);
		return mListItemParams;
	}
	/**
	 * Created once; later calls return the same shared object, so editing it affects every view
	 * that uses it.
	 */
	public static ViewGroup.LayoutParams getOHItemParams() {
		if(mOHLayoutParams==null)
			mOHLayoutParams=new ViewGroup.LayoutParams(WC,0);
		return mOHLayoutParams;
	}
	/**
	 * Makes a square of 75/320 of the screen width, truncated by integer division: a 480 px screen
	 * gives 36000/320 = 112 px.
	 */
	public static  ViewGroup.LayoutParams getItemParams(int screenWidth) {
		int w=(75*screenWidth)/320;
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(w,w);
		return params;
	}
}
