/*
 * Shows a paged list of comments on one photo, chosen by the "photoId" extra, with a reload
 * header, a load-more footer and, unless "isBlack" is set, a title-bar button that either opens
 * the publish screen or leaves edit mode. Each download fills a CommentsPageModel through a
 * DownloadTask, and the shared handler then hides progress and passes the model's comments to the
 * adapter. Deletes picked in the adapter's dialog go through DeleteCommentTask on the same handler
 * and reload the list from page 0 on success. initData must run before findView, because the
 * adapter is set up from the flags it reads.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.CommentsPageModel;
import com.telsaren.entity.adapters.CommentsListAdapter;
import com.telsaren.logic.DeleteCommentTask;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.RefleshBtn;
import com.telsaren.view.SetListViewFootView;
import com.telsaren.view.SystemWarn;

public class PXCommentsList extends MZActivity implements View.OnClickListener {
	private ListView list;
	private RefleshBtn reflesh;
	private SetListViewFootView footView;
	private ProgressDialog progress;
	private CommentsPageModel model;
	private CommentsListAdapter adapter;
	private String photoId;

	private boolean modify;
	private boolean self;
	private boolean isBlack;
	private Button reply_top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_list);
		setTitle(R.string.commentsListTitle);

		addBackBtn();
		initData();
		findView();
		init();
	}

	/**
	 * Each flag defaults to false when the extra is absent, so a plain launch gives a list outside
	 * edit mode, not owned by the viewer, with the reply button shown.
	 */
	private void initData() {
		modify = getIntent().getBooleanExtra("modify", false);
		self = getIntent().getBooleanExtra("self", false);
		isBlack = getIntent().getBooleanExtra("isBlack", false);
	}

	private void findView() {
		photoId = getIntent().getStringExtra("photoId");
		list = (ListView) findViewById(R.id.list);

		reflesh = new RefleshBtn(this);
		reflesh.disableDivider();
		reflesh.setOnClickListener(this);
		list.addHeaderView(reflesh.getView());

		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);

		registerForContextMenu(list);

		adapter = new CommentsListAdapter(this);
		adapter.setDialogClickListener(dialogClickListener);
		adapter.setPhotoId(photoId);
		adapter.setModify(modify);
		adapter.setSelf(self);
		adapter.setBlack(isBlack);
		adapter.setList(list);
		list.setAdapter(adapter);

		// When isBlack is true reply_top stays null, so the reply branch in onClick never matches.
		if (!isBlack) {
			reply_top = (Button) mInflater.inflate(R.layout.title_right_btn,
					null);
			setReplyTopText();
			reply_top.setOnClickListener(this);
			addRightView(reply_top);
		}
	}

	/**
	 * Outside edit mode the button publishes a comment; in edit mode it switches edit mode off.
	 */
	private void setReplyTopText() {
		if (!modify) {
			reply_top.setText(R.string.commentListModifyFalse);
		} else {
			reply_top.setText(R.string.commentListModifyTrue);
		}
	}

	private void init() {
		model = new CommentsPageModel();
		download(0, true);
	}

	/**
	 * A reload discards the old model so results start empty, while a load-more call reuses the
	 * same model, whose nextPage supplied the page number. Each request asks for up to 20
	 * comments.
	 */
	private void download(int page, boolean isReflesh) {
		if (isReflesh) {
			startReflesh();
			list.setSelection(0);
			model = new CommentsPageModel();
		}
		DownloadTask<CommentsPageModel> task = new DownloadTask<CommentsPageModel>(
				this.handler);
		task.setUrl("http://api.example:80/m/photo/comment/view");
		task.setModel(model);

		HttpParams params = new HttpParams();
		params.addParam("photoId", photoId);
		params.addParam("pv.currentPage", page);
		params.addParam("pv.maxResults", 20);

		HttpParams[] p = { params };
		task.execute(p);
	}

	/**
	 * The footer stays visible only while fewer comments are held than the server's total; for
	 * example 20 held of 35 shows it, and 35 of 35 hides it.
	 */
	private void refleshComment() {
		adapter.setComments(model.getComments());
		if (model.getComments().size() < model.getTotalRecords())
			footView.setVisibility(View.VISIBLE);
		else
			footView.setVisibility(View.GONE);
	}

	private void setModelResult() {
		// The footer spinner stops whatever the outcome; a login failure asks to sign in again
		// with the server's message, and any other failure shows a network error.
		footView.stopLoading();
		if (model.isSuccess()) {
			refleshComment();
		} else if (model.isFailueLogin()) {
			PXUtil.askReLogin(model.getMessage(), this);
		} else {
			SystemWarn.toastWarn(this, R.string.network_error);
		}
	}

	@Override
	public void onClick(View v) {
		// A footer click loads the next page without resetting the model, so the current rows stay
		// until the new result arrives.
		if (footView.isContainView(v)) {
			footView.startLoading();
			download(model.nextPage(), false);
		} else if (v == reply_top) {
			if (!modify) {
				toPublishComment();
			} else {
				// Leaving edit mode updates the label and the adapter's flag together, then
				// redraws every row so they follow the new flag.
				modify = false;
				setReplyTopText();
				adapter.setModify(modify);
				adapter.notifyDataSetChanged();
			}
		} else if (v == reflesh.getView()) {
			reflesh();
		}
	}

	private void toPublishComment() {
		Intent intent = new Intent(this, PublishComment.class);
		intent.putExtra("photoId", photoId);
		// Request code 1 is what onActivityResult checks, so a publish that ends with RESULT_OK
		// reloads the list from page 0.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Item id 114 scrolls back to the top; item 112, added only when self is true, turns edit
		// mode on.
		menu.add(0, 114, 0,
				R.string.back_top);
		if (self) {
			menu.add(0, 112, 0,
					R.string.commentManager);
		}
		return suc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		if (item.getItemId() == 114) {
			list.setSelectionFromTop(0, 0);
		} else if (item.getItemId() == 112) {
			modify = true;
			setReplyTopText();
			adapter.setModify(modify);
			adapter.notifyDataSetChanged();
		}
		return suc;
	}

	@Override
	public void onBackEvent() {
		// The result is set before the back handling so the caller receives RESULT_OK when leaving
		// this way.
		setResult(RESULT_OK);
		super.onBackEvent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK) && (requestCode == 1)) {
			reflesh();
		}
	}

	@Override
	public void reflesh() {
		super.reflesh();
		download(0, true);
	}

	@Override
	public void startReflesh() {
		super.startReflesh();
		reflesh.startReflesh();
		// The dialog is created on first use and reused by later reloads.
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.downloading));
		}
		progress.show();
	}

	@Override
	public void stopReflesh() {
		super.stopReflesh();
		reflesh.stopReflesh();
		if (progress != null)
			progress.dismiss();
	}

	/**
	 * One handler serves both the list downloads and the delete task, and each branch stops the
	 * progress shown by startReflesh.
	 */
	private Handler handler  = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				stopReflesh();
				setModelResult();
				break;
			case 1: {
				stopReflesh();
				// An arg1 of 200 counts as a successful delete and reloads from page 0; otherwise
				// the text in obj is shown when present, else a generic failure message.
				if (msg.arg1 == 200) {
					SystemWarn.toastWarn(getApplicationContext(),
							R.string.deleteSuc);			
					reflesh();
				} else {
					if (msg.obj != null) {
						SystemWarn.toastWarn(getApplicationContext(), msg.obj.toString());
					} else {
						SystemWarn.toastWarn(getApplicationContext(),
								R.string.deleteFailue);
					}
				}

			}
				break;
			}
		};
	};

	/** 删除用户在图片下的评论 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		// The comment id comes from the adapter's current comment, and the user id and authorized
		// code from the signed-in user; progress stays up until the handler receives the result.
		public void onClick(DialogInterface dialog, int which) {
			startReflesh();
			String commentId = adapter.getCurrentComment();
			DeleteCommentTask task = new DeleteCommentTask(handler);
			HttpParams params = new HttpParams();
			params.addParam("userId", getUser_2().getUserId());
			params.addParam("upwd", PXSystem.user.getAuthorizedCode());
			params.setParam("commentId", commentId);
			task.execute(params);
		}
	};
}
