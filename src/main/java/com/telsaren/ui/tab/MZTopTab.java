package com.telsaren.ui.tab;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.telsaren.R;
import com.telsaren.app.MZActivity;

public abstract class MZTopTab extends TabActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{

	RadioGroup tabBar;
	TabHost tabHost;
	
	//刷新按钮
	View reflesh;
	
	View refleshing;
	
	boolean currentClick = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(this.getContentViewId());
		reflesh = this.findViewById(R.id.reflesh);
		refleshing = this.findViewById(R.id.refleshing);
		reflesh.setOnClickListener(this);
		this.tabHost = this.getTabHost();
		this.tabBar = (RadioGroup) this.findViewById(R.id.tabBar);
		this.tabBar.setOnCheckedChangeListener(this);
		for(int i = 0;i<this.tabBar.getChildCount();i++){
			this.tabBar.getChildAt(i).setTag("tab"+(i+1));
			this.tabBar.getChildAt(i).setOnClickListener(this);
		}
	}
	
	public abstract int getContentViewId();

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		currentClick = false;
		switch(checkedId){
			case R.id.tab1:{
				this.tabHost.setCurrentTabByTag("tab1");
				break;
			}case R.id.tab2:{
				this.tabHost.setCurrentTabByTag("tab2");
				break;
			}case R.id.tab3:{
				this.tabHost.setCurrentTabByTag("tab3");
				break;
			}
		}
	}
	
	public void startReflesh(){
		this.reflesh.setVisibility(View.GONE);
		this.refleshing.setVisibility(View.VISIBLE);
	}
	
	public void stopReflesh(){
		this.reflesh.setVisibility(View.VISIBLE);
		this.refleshing.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v == reflesh){
			MZActivity direct = ((MZActivity)this.getCurrentActivity());
			direct.reflesh();
		}
		//这个click事件，当tab触发切换的时候也会被触发。double click需要在触发tabSwitch情况下丢弃，在不触发tabSwitch情况下要生效
		else if(v.getParent() == this.tabBar){
			String tag = v.getTag().toString();
			if(!currentClick || tag == null || !tag.equals(this.tabHost.getCurrentTabTag())){
				currentClick = true;
				return;
			}
			MZActivity direct = ((MZActivity)this.getCurrentActivity());
			direct.onParentTabItemClick();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键不处理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
		MZActivity direct = (MZActivity)this.getCurrentActivity();
		direct.onParentActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.stopReflesh();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(intent != null){
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		}
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void startActivity(Intent intent) {
		if(intent != null){
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		}
		super.startActivity(intent);
	}
	
}
