package com.telsaren.ui.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.logic.utils.PXUtil;

public class MZEventTab extends MZTopTab{
	public static final String EVENT_COUNT = "MZEventTab_eventCountState";
	private TextView selfEventCount;
	private TextView priMsgCount;
	private PXSystem system;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(EVENT_COUNT)) {
				setEventCountState();
			}
		}
	};

	@Override
	public int getContentViewId() {
		return R.layout.main_event;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		system = (PXSystem)getApplication();
		selfEventCount = (TextView)findViewById(R.id.selfEventCount);
		priMsgCount = (TextView)findViewById(R.id.priMsgCount);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
		Intent i = new Intent("com.telsaren.ui.event.selfEvent");
		spec.setContent(i);
		spec.setIndicator("");
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("tab2");
		i = new Intent("com.telsaren.ui.event.othersEvent");
		spec.setContent(i);
		spec.setIndicator("");
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("tab3");
		i = new Intent("com.telsaren.ui.event.priMsg");
		spec.setContent(i);
		spec.setIndicator("");
		tabHost.addTab(spec);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EVENT_COUNT);
		PXUtil.registerOwnReceiver(this, receiver, intentFilter);
	}
	
	public void setEventCountState(){
		if(system.unreadEventCount > 0){
			selfEventCount.setVisibility(View.VISIBLE);
			selfEventCount.setText(String.valueOf(system.unreadEventCount));
		}else{
			selfEventCount.setVisibility(View.GONE);
		}
		if(system.unreadMessageCount > 0){
			priMsgCount.setVisibility(View.VISIBLE);
			priMsgCount.setText(String.valueOf(system.unreadMessageCount));
		}else{
			priMsgCount.setVisibility(View.GONE);
		}
		MZMainTab mainTab = (MZMainTab)getParent();
		mainTab.setEventCountState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setEventCountState();
	}
}
