/*
 * Edits an existing diary entry whose id and text arrive as the "diaryId" and "content" intent
 * extras. The text is rendered with its spans into the editor, and the title-bar submit button
 * sends the edited text, with the editor's four sync flags, through an EditDiaryTask. The handler
 * treats message code 200 as success, which returns RESULT_OK and closes the screen; any other
 * code shows the server text or a generic failure toast. A back press first closes the smiley bar,
 * then leaves at once only when the editor is empty and asks for confirmation otherwise.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.EditDiaryTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.view.PXEditorView2011;
import com.telsaren.view.SystemWarn;

public class EditDiary extends MZActivity implements View.OnClickListener {
	
	private PXEditorView2011 content;
	private ProgressDialog dialog;

	private Button publish;
	
	private String diaryContent;
	private String id;
	
	private TextViewLinkUtil util;
	
	/**
	 * Receives the EditDiaryTask result on the UI thread; the progress dialog is dismissed before
	 * either branch.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			switch(msg.what) {
			case 200:
				publishSuc();
				break;
			default:
					// msg.obj, when present, is taken as the server's error text.
					String message = null;
					if (msg.obj != null) {
						message = msg.obj.toString();
					}
					if (message != null) {
						SystemWarn.toastWarn(getApplicationContext(), message);
					} else {
						SystemWarn.toastWarn(getApplicationContext(), R.string.publish_failue);
					}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_comment);
		setTitle(R.string.miniDiaryTitle);
		this.setRefleshAble(false);
		addBackBtn();
		findViewById(R.id.reply_label).setVisibility(View.GONE);
		initRight();
		// initData must come before findView, because findView reads diaryContent to prefill the
		// editor.
		initData();
		findView();
	}
	
	private void findView() {
		util = new TextViewLinkUtil(this);
		content = (PXEditorView2011)findViewById(R.id.content);
		content.setActivity(this);;
		content.setNeedSync(true);
		// The mention button is turned off in this editor.
		content.disableATBtn();
		if (diaryContent != null) {
			// render the existing diary text with its spans through a hidden TextView
			TextView textView = new TextView(this);
			textView.setVisibility(View.GONE);
			// The util is pointed at a view that is never shown, only so it can build the spanned
			// text whose editable form is copied into the editor.
			util.setText(textView);
			util.addSpan(diaryContent);
			util.reflesh();
			content.setText(util.getEditText());
		}
	}
	
	private void initRight() {
		publish = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		publish.setText(R.string.submit);
		publish.setOnClickListener(this);
		addRightView(publish);
	}

	private void initData() {
		id = getIntent().getStringExtra("diaryId");
		diaryContent = getIntent().getStringExtra("content");
	}

	private void publish() {
		startReflesh();
		HttpParams params = new HttpParams();
		params.addParam("userId", this.getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		params.addParam("diaryId", id);
		// Sends the current editor text, not the original diaryContent, under the original
		// diaryId.
		params.addParam("content", content.getText());
		params.addParam("sync2sinaTwitter", content.isSync2sina());
		params.addParam("sync2qqTwitter", content.isSync2qq());
		params.addParam("sync2renren", content.isSync2renren());
		params.addParam("sync2kaixin001", content.isSync2kx01());
		EditDiaryTask task = new EditDiaryTask(handler);
		task.execute(params);
	}

	public void startReflesh() {
		super.startReflesh();
		dialog = new ProgressDialog(this); 
		dialog.setMessage(getResources().getString(R.string.submiting));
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
	@Override
	public void onClick(View v) {
		if(v == publish){
			publish();
		}
	}
	
	private void publishSuc(){
		SystemWarn.toastWarn(this, R.string.publish_suc);
		// Lets the calling screen know that the entry changed.
		setResult(RESULT_OK);
		finish();
	}
	
	
	private void closeAsk() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(R.string.edit_exit_ask);
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
/**
 * when user click back button
 */
@Override
protected void onBackEvent() {
	if (content.isSmileUpper()) {
		content.hideSmileBar();
	} else {
		if (content.getText().length() == 0) {
			super.onBackEvent();
		} else {
			closeAsk();
		}
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// A RESULT_OK for request code 200 makes the editor reload its sync options.
	if (resultCode == RESULT_OK && requestCode == 200) {
		this.content.refleshSync();
	}
}
}
