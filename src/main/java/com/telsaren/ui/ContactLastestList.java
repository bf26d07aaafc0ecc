/*
 * Shows the signed-in user's recent contacts. When external storage is available it first tries a
 * per-user cache file named contact_<userId>, and otherwise it asks the server. initCacheList
 * parses the cached JSON into the shared FansUserPageModel, and falls back to download when the
 * file is missing or does not parse as a success. download hands that same model to a
 * DownloadTask; the handler then reads the filled model, rewrites the cache and switches between
 * the list and the empty-state view. Tapping a contact broadcasts its name to the contact tab
 * screen.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.PriMsgFansAdapter;
import com.telsaren.entity.userz.FansUser;
import com.telsaren.entity.userz.FansUserPageModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.io.FileOutputStream;
import java.io.IOException;

public class ContactLastestList extends MZActivity implements AdapterView.OnItemClickListener {

	private PriMsgFansAdapter adapter;
	private ListView list; 
	private FansUserPageModel model;
	private View noContactView;
	private ProgressDialog dialog;
	
	/**
	 * Runs when the download task reports. The result is read from the shared model, not from the
	 * message, and the raw response arrives under the "cache" key of the message data.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismisses the progress dialog first, so it closes on every outcome.
			stopReflesh();
			if (model.isSuccess()) {
				saveCache(msg.getData().getString("cache"));
				adapter.setUsers(model.getUsers());
				// A successful but empty result shows the no-contacts view instead of a blank
				// list.
				if (model.getUsers().size() == 0) {
					showNoneToast(); 
				} else {
					showList();
				}
			} else {
				if (model.isFailueLogin()) {
					PXUtil.askReLogin(model.getMessage(), ContactLastestList.this);
					showNoneToast();
				} else {
					SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
					showNoneToast();
				}
			}
		}
		
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_contactor_list);
		// findView must run before init, because a cache hit in initCacheList already fills the
		// adapter and shows the list.
		findView();
		init();
	}
	
	private void init(){
		model = new FansUserPageModel();
		initCacheList();
	}
	private void initCacheList(){
		if (PXUtil.isSDEnable()) {
			String temp = PXUtil.readFromFile(this, "contact_" + this.getUser_2().getUserId());
			if (temp != null) {
				model.setJson(temp);
				if (model.isSuccess()) {
					adapter.setUsers(model.getUsers());
					showList();
				} else {
					download();
				}
			} else {
				download();
			}
		} else {
			download();
		}
		
	}
	
	private void findView() {
		list = (ListView) findViewById(R.id.list);
		adapter = new PriMsgFansAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		noContactView = findViewById(R.id.no_contactors_warn);
	}
	
	public void startReflesh() {
		super.startReflesh();
		dialog = new ProgressDialog(this); 
		dialog.setMessage(getResources().getString(R.string.downloading));
		dialog.show();
	}
	
	public void stopReflesh() {
		super.stopReflesh();
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}
	
	private void download() {
		startReflesh(); 
		// Clears data left from a cache load, so the handler only sees this response.
		model.reset();
		HttpParams params = new HttpParams();
		params.addParam("userId", this.getUser_2().getUserId());
		DownloadTask<FansUserPageModel> task =  new DownloadTask<FansUserPageModel>(handler);
		task.setUrl("http://api.photo-app.example:80/m/user/mention/view");
		task.setModel(model); 
		// Asks the task to pass the raw response back, so saveCache can store it.
		task.setNeedSaveCache(true);
		task.execute(params);
	}

	/**
	 * 最近联系人存入contact_<userId>，下次打开时先读它(发表评论、转发后删除)
	 */
	private void saveCache(String cache) {
		try {
			FileOutputStream fos = openFileOutput("contact_" + this.getUser_2().getUserId(), MODE_PRIVATE);
			try {
				fos.write(cache.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void showList() {
		list.setVisibility(View.VISIBLE);
		noContactView.setVisibility(View.GONE);
	}
	
	private void showNoneToast() {
		list.setVisibility(View.GONE);
		noContactView.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FansUser user = (FansUser)adapter.getItem(position);
		// The contact tab screen is expected to receive this broadcast action and use the user
		// name it carries.
		Intent intent = new Intent("com.telsaren.ui.ATContactTabMain.set");
		intent.putExtra("userName", user.getName());
		sendBroadcast(intent);
	}
}
