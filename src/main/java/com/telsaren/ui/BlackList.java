/*
 * Lists the signed-in user's blacklist in pages of 20 fetched from the server. download starts a
 * DownloadTask that fills the shared model and posts to the handler, and the handler calls
 * setModel. setModel updates the adapter, the empty-list hint and the load-more footer. The first
 * page loads at start with a progress dialog; later pages come from footer taps without one.
 */
package com.telsaren.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.BlackListAdapter;
import com.telsaren.entity.userz.BlackListModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.PXProgressDialog;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class BlackList extends MZActivity implements View.OnClickListener{
	private BlackListModel model;
	private ListView list;
	private BlackListAdapter adapter;
	private SetListViewFootView footView;
	private PXProgressDialog dialog;
	private View noBlackWarn;
	
	/**
	 * Message 0 is the download result; the dialog is stopped even when the request failed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				setModel();
				if(dialog!=null) dialog.stop();
				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);
		setTitle(R.string.blackListTitle);
		addBackBtn();
		findView();
		init();
	}
	
	private void init(){
		model = new BlackListModel();
		download(0,true);
	}
	
	private void findView(){
		list = (ListView) findViewById(R.id.list);
		footView = new SetListViewFootView(this,list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		adapter = new BlackListAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		noBlackWarn = findViewById(R.id.noBlackWarn);
	}
	
	private void setModel(){
		footView.stopLoading();
		if(model.isSuccess()){
			if(model.getUsers().size() <= 0)
				noBlackWarn.setVisibility(View.VISIBLE);
			else 
				noBlackWarn.setVisibility(View.GONE);
			adapter.setUsers(model.getUsers());
			// Pages are numbered from 0, so the footer shows while a later page exists: page 0 of
			// 3 shows it, and page 2 of 3 hides it.
			if(model.getCurrentPage()< model.getTotalPage() - 1){
				footView.setVisibility(View.VISIBLE);
			}else{
				footView.setVisibility(View.GONE);
			}
		}else if(model.isFailueLogin()){
			PXUtil.askReLogin(model.getMessage(), this);
		}else{
			SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
		}
	}
	
	private void download(int page ,boolean reflesh){
		// Without a signed-in user that has an id, no request is sent and no dialog is shown.
		if(PXSystem.user != null && PXSystem.user.getUserId() != null){
			if(reflesh){
				if(dialog == null)
					dialog = new PXProgressDialog(this);
				dialog.start();
			}
			DownloadTask<BlackListModel> task = new DownloadTask<BlackListModel>(handler);
			task.setUrl("http://api.snapshare.example:80/m/blacklist/me/view");
			task.setModel(model);
			HttpParams params = new HttpParams();
			params.addParam("userId", getUser_2().getUserId());
			params.addParam("pv.maxResults", 20);
			params.addParam("pv.currentPage",page);
			task.execute(params);
		}
		
	}
	
	public void onClick(View v) {
		if(footView.isContainView(v)){
			footView.startLoading();
			// The same model is reused, so nextPage is taken from the last loaded result.
			download(model.nextPage(), false);
		}
	}
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
	}
}
