package com.telsaren.ui.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.telsaren.R;
import com.telsaren.entity.UploadTask;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.home.MZCiteList;

public class MZHomeTab extends MZTopTab {
	private View albumnEnter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
		Intent i = new Intent("com.telsaren.ui.home.citelist");
		spec.setContent(i);
		spec.setIndicator("");
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("tab2");
		i = new Intent("com.telsaren.ui.home.newest");
		spec.setContent(i);
		spec.setIndicator("");
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("tab3");
		i = new Intent("com.telsaren.ui.home.HotList");
		spec.setContent(i);
		spec.setIndicator("");
		tabHost.addTab(spec);
		albumnEnter = findViewById(R.id.back);	
		albumnEnter.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(albumnEnter);
	}

	@Override
	public int getContentViewId() {
		return R.layout.main_home;
	}
	
	public void addUpload(UploadTask task){
		this.tabBar.check(R.id.tab1);
		MZCiteList activitiy = (MZCiteList) this.getCurrentActivity();
		activitiy.addUpload(task);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == albumnEnter){
			Intent i = new Intent(this,MainTool.class);
			startActivity(i);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		try{
			super.onRestoreInstanceState(state);
		}catch(Exception e){
			//抛异常，consume掉吧
		}
	}
}
