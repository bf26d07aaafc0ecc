/*
 * Shows one private message conversation page by page, with a reply button and a refresh button.
 * download builds the request for a page; a refresh replaces the model and shows a progress
 * dialog, while loading more reuses the model so the DownloadTask fills the same object. The
 * shared handler then reads that model, updates the adapter and decides whether the load-more head
 * view stays. A reply sent from PublishPriMsg comes back in onActivityResult and is appended to
 * the model's details locally.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.PriMessageDetail;
import com.telsaren.entity.PriMessageDetailModel;
import com.telsaren.entity.adapters.PriMsgDetailAdapter;
import com.telsaren.entity.message.PriMessagePageModel;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class PriMsgDetaiList extends MZActivity implements View.OnClickListener {
	private PriMessageDetailModel model;
	private PriMsgDetailAdapter adapter;	
	/**
	 * Configured with setHead, so the load-more control sits at the top of the list instead of the
	 * bottom.
	 */
	private SetListViewFootView footView;
	private ProgressDialog progress;

	private ListView list;
	private View search_btn;
	private ImageView refleshBtn;
	
	private String messageId;
	private S_User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pri_msg_detail);
		addBackBtn();
		findView();
		init();
		download(0, true);
	}

	private void findView() {
		search_btn = findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
		refleshBtn = new ImageView(this);
		refleshBtn.setImageResource(R.drawable.reflesh_btn);
		refleshBtn.setOnClickListener(this);
		addRightView(refleshBtn);
		
		list = (ListView) findViewById(R.id.list);
		footView = new SetListViewFootView(this, list);
		footView.setHead();
		footView.setBackgroundAlapha();
		footView.setLoadingColor(Color.WHITE);
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		
		registerForContextMenu(list);
		adapter = new PriMsgDetailAdapter(this);
		list.setAdapter(adapter);
	}

	private void init() {
		user = (S_User) getIntent().getSerializableExtra("user");
		messageId = getIntent().getStringExtra("messageId");
		// The "user" extra is required, since its name becomes the title.
		setTitle(user.getName());
	}
	
	private void download(int page, boolean isReflesh) {
		// Without a logged-in user no request is made and no dialog appears.
		if (PXSystem.user==null ||PXSystem.user.getUserId() == null)
			return;
		if (isReflesh) {
			// A refresh starts a fresh model; paging calls reuse the previous one, which
			// onCreate's first download(0, true) creates.
			model = new PriMessageDetailModel();
			startReflesh();
		}
		DownloadTask<PriMessagePageModel> task = new DownloadTask<PriMessagePageModel>(
				handler);
		// The task fills this model in place, and the handler reads the field rather than the
		// message.
		task.setModel(model);
		task.setUrl("http://g.photoshare.example:80/m/message/detail");
		HttpParams params = new HttpParams();
		params.addParam("messageId", messageId);
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("pv.currentPage", page);
		// Pages are zero-based, 20 messages each.
		params.addParam("pv.maxResults", 20);
		if(model.getTime()!=null)
			params.addParam("time", model.getTime());
		task.execute(new HttpParams[] { params });
	}
	
	public void startReflesh() {
		super.startReflesh();
		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.downloading));
		progress.show();
	}

	public void stopReflesh() {
		super.stopReflesh();
		// The null check makes extra stopReflesh calls do nothing beyond the superclass call.
		if (progress != null) {
			progress.dismiss();
			progress.cancel();
			progress = null;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both loading indicators stop before the result is checked, on success and failure
			// alike.
			footView.stopLoading();
			stopReflesh();
			if (model.isSuccess()) {
				adapter.setDetails(model.getDetails());
				// After the first page the list jumps to its last item, e.g. position 19 of 20
				// details.
				if (model.getCurrentPage() == 0) {
					list.setSelection(adapter.getCount() - 1);
				}
				// With totalPage 3, pages 0 and 1 keep the head view visible and page 2 removes
				// it.
				if (model.getCurrentPage() < model.getTotalPage() - 1) {
					footView.setVisibility(View.VISIBLE);
					footView.setHeadView();
				} else {
					footView.setVisibility(View.GONE);
					footView.removeHeadView();
				}	
			} else {
				if (model.isFailueLogin())
					PXUtil.askReLogin(model.getMessage(), PriMsgDetaiList.this);
				else
					SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The footer is checked first because clicks on its views also arrive here.
		if (footView.isContainView(v)) {
			footView.startLoading();
			download(model.nextPage(), false);
		} else if (v == refleshBtn) {
			download(0, true);
		} else if (v == search_btn) {
			Intent intent = new Intent(this, PublishPriMsg.class);
			intent.putExtra("noRecevierBar", true);
			intent.putExtra("user", user);
			intent.putExtra("messageId", messageId);
			// The request code 100 is not checked in onActivityResult; any RESULT_OK result is
			// read for a "message" extra.
			startActivityForResult(intent, 100);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			PriMessageDetail msg = (PriMessageDetail) data.getSerializableExtra("message");
			// The reply is added to the local list without reloading, and the list scrolls to it.
			model.getDetails().add(msg);
			adapter.setDetails(model.getDetails());
			list.setSelection(adapter.getCount()-1);
		}
	}

}
