/*
 * Contact picker with two tabs, recent contacts and a searchable cite list, switched by a radio
 * group. The search button passes the typed keyword to the cite tab in two ways: on the tab's
 * start intent and through onParentEvent on the running tab activity. A child tab ends the picker
 * by broadcasting CONTACT_SELECTED_USER, and the receiver returns that intent as the result and
 * finishes.
 */
package com.telsaren.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.utils.PXUtil;

public class ATContactTabMain extends TabActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
	/**
	 * Action of the selection broadcast; CitesList sends it with a userName extra.
	 */
	public static final String CONTACT_SELECTED_USER = "com.telsaren.ui.ATContactTabMain.set";
	private String tag_lastes;
	private TabHost tabHost;
	private String tag_cite;
	private Intent spec2Intent;
	private View citeBtn;
	private EditText searchKey;
	private View back;
	private Button searchBtn;
	private RadioGroup mainRadio;
	/**
	 * Set when a tap moves the checked button to the cite tab, so that the click that follows does
	 * not reload the list a second time.
	 */
	private boolean isTabChange;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atcontact_tab_main);
		initData();
		findView();
		init();
	}
	
	private void init(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONTACT_SELECTED_USER);
		PXUtil.registerOwnReceiver(this, receiver, filter);
	}
	
	private void initData(){
		tag_lastes = getResources().getString(R.string.contact_tag_lastes);
		tag_cite = getResources().getString(R.string.contact_tag_cite);
	}
	
	private void findView(){
		tabHost = getTabHost();
		TabHost.TabSpec spec1 = tabHost.newTabSpec(tag_lastes).setIndicator(tag_lastes);
		spec1.setContent(new Intent(this , ContactLastestList.class));
		tabHost.addTab(spec1);
		
		TabHost.TabSpec spec2 = tabHost.newTabSpec(tag_cite).setIndicator(tag_cite);
		spec2Intent = new Intent(this , CitesList.class);
		spec2.setContent(spec2Intent);
		tabHost.addTab(spec2);
		
		mainRadio =  (RadioGroup) findViewById(R.id.main_radio);
		mainRadio.setOnCheckedChangeListener(this);
		citeBtn = mainRadio.findViewById(R.id.radio_button2);
		citeBtn.setOnClickListener(this);
		searchKey = (EditText) findViewById(R.id.search_key);
		searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
		case R.id.radio_button1 :
			tabHost.setCurrentTabByTag(tag_lastes);
			break;
		case R.id.radio_button2 :
			isTabChange = true;
			tabHost.setCurrentTabByTag(tag_cite);
			break;
		}
	}

	public void onClick(View v) {
		if(v == searchBtn){
			if(searchKey.getText().toString().trim().length()>0){
			// Kept on the tab's start intent so that the cite activity, if it has not been created
			// yet, starts with this keyword.
			spec2Intent.putExtra("kw",searchKey.getText().toString());
			refleshCite();
			// A programmatic check fires onCheckedChanged but no click, so the flag it sets is
			// cleared here; otherwise the next real tap on the cite button would be ignored.
			mainRadio.check(R.id.radio_button2);
			isTabChange = false;
			}
		}else if(v == back){
			finish();
		}else if(v == citeBtn){
			// If the tap changed the selection, onCheckedChanged has already run and set the flag,
			// so the flag is only reset; a tap on the already-checked button reloads with the
			// current keyword.
			if(!isTabChange){
				tabHost.setCurrentTabByTag(tag_cite);
				refleshCite();
			}else{
				isTabChange = false;
			}
		}
	}
	private void refleshCite(){
		// Switching tabs first makes getCurrentActivity return the cite tab before the keyword is
		// forwarded to it.
		tabHost.setCurrentTabByTag(tag_cite);
		Intent intent = new Intent();
		intent.putExtra("kw",searchKey.getText().toString());
		((MZActivity)getCurrentActivity()).onParentEvent(intent);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(CONTACT_SELECTED_USER)){
				setRes(intent);
				finish();
			}
		}
	};
	
	private void setRes(Intent intent){
		// The broadcast intent, with its extras, becomes the result for the caller.
		setResult(RESULT_OK, intent);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
