/*
 * Pages through help screens held as children of a PXScrollView, showing "current/total" and
 * hiding the arrows at either end. onCreate sets the label and arrows for the first page, and the
 * left and right arrows ask the scroll view to move. The scroll view then reports the new page to
 * handler, which updates the label and the arrows.
 */
package com.telsaren.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.view.PXScrollView;

public class XiangeHelp extends MZActivity implements View.OnClickListener{
	
	private PXScrollView scroll;
	private View left;
	private View right;
	private View btmLeft;
	private View btmRight;
	private TextView pages;
	private final String pageLabel = "%d/%d"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiange_help);
		setTitle(R.string.xiangeHelpTitle);
		
		setRefleshAble(false);
		addBackBtn();
		scroll = (PXScrollView)findViewById(R.id.scroll);
		// The handler field initializer runs when the activity is constructed, before onCreate, so
		// it is non-null here.
		scroll.setHandler(handler);
		left = findViewById(R.id.left);
		right = findViewById(R.id.right);
		btmLeft = findViewById(R.id.btm_left);
		btmRight = findViewById(R.id.btm_right);
		pages = (TextView)findViewById(R.id.pages);
		pages.setText(String.format(pageLabel, 1, scroll.getChildCount()));
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		
		left.setVisibility(View.GONE);
		btmLeft.setVisibility(View.GONE);
		// With a single page the right arrows stay hidden too, matching the left ones hidden just
		// above.
		if(scroll.getChildCount() > 1){
			right.setVisibility(View.VISIBLE);
			btmRight.setVisibility(View.VISIBLE);
		}else{
			right.setVisibility(View.GONE);
			btmRight.setVisibility(View.GONE);
		}
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The index is zero-based: with 3 children, index 2 gives "3/3", hides both right
			// arrows and shows both left ones.
			int index = msg.getData().getInt("index");
			pages.setText(String.format(pageLabel, index+1, scroll.getChildCount()));
			if(index < scroll.getChildCount()-1){
				right.setVisibility(View.VISIBLE);
				btmRight.setVisibility(View.VISIBLE);
			}else{
				right.setVisibility(View.GONE);
				btmRight.setVisibility(View.GONE);
			}
			
			if(index > 0){
				left.setVisibility(View.VISIBLE);
				btmLeft.setVisibility(View.VISIBLE);
			}else{
				left.setVisibility(View.GONE);
				btmLeft.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v == left){
			scroll.scrollToPrevious();
		}else if(v == right){
			scroll.scrollToNext();
		}
	}

}
