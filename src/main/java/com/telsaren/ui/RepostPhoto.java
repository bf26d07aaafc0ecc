/*
 * Reposts the photo given in the "photoId" extra, with optional text, an optional added comment
 * and per-network sync flags read from the editor view. The title-bar button checks the editor's
 * @-mention limit, hides itself, shows a progress dialog and runs RepostPhotoTask. The handler
 * finishes on status 200 in arg1; otherwise it shows the server message and restores the button.
 * Back first closes the smiley bar, then asks before discarding typed text, and results from other
 * screens insert an @-mention or refresh the sync settings.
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
import android.widget.CheckBox;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.RepostPhotoTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXEditorEventHandler;
import com.telsaren.view.PXEditorView2011;
import com.telsaren.view.SystemWarn;

public class RepostPhoto extends MZActivity implements View.OnClickListener {

	private Button ok;
	private String photoId,repost_content_label;
	private PXEditorView2011 content;
	private CheckBox sendCommentSet;

	private final String addATLabel="@%s ";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repost_photo);
		setTitle(R.string.repostTitle);
		setRefleshAble(false);
		addBackBtn();
		initBar();
		findView();
	}

	private void initBar(){
		photoId = getIntent().getStringExtra("photoId");
		repost_content_label=getString(R.string.repost_content_label);
	}

	private void findView() {
		sendCommentSet = (CheckBox) findViewById(R.id.send_comment_set);
		content= (PXEditorView2011)findViewById(R.id.content);
		content.setActivity(this);
		content.setEventHandler(PXEditorEventHandler.createEventHandler(this));
		ok = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		ok.setText(R.string.repost_btn);
		ok.setOnClickListener(this);
		addRightView(ok);
	}
	
	private void repostPhoto() {
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("photoId", photoId);//照片ID
		// Empty text is replaced by the repost_content_label string, so the content parameter is
		// never sent empty.
		if(content.getText().toString().length()==0){
			params.addParam("content", repost_content_label);
		}else{
			params.addParam("content", content.getText().toString());
		}
		// The checkbox decides whether the repost also adds a comment.
		params.addParam("isAddComment",sendCommentSet.isChecked());
		
		params.addParam("sync2sinaTwitter", content.isSync2sina());//同步到新浪微博
		params.addParam("sync2qqTwitter", content.isSync2qq());//同步到腾讯微博
		params.addParam("sync2renren", content.isSync2renren());//同步到人人网
		params.addParam("sync2kaixin001", content.isSync2kx01());//同步到开心网
		
		// fromType is sent as the string "1".
		params.addParam("fromType","1");
		
		RepostPhotoTask task=new RepostPhotoTask(handler);
		task.execute(params);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			// Success is read from arg1, not obj; on failure, obj (when present) holds the message
			// to show.
			if (msg.arg1 == 200) {
				finish();
			} else {
				if (msg.obj != null) {
					String message = msg.obj.toString();
					SystemWarn.toastWarn(getApplicationContext(), message);
				}
				ok.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void startReflesh() {
		super.startReflesh();
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.repost_ing));
		dialog.show();
	}

	private ProgressDialog dialog;
	@Override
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
		if (v == ok) {
			// isATCountEnable decides whether sending is allowed; when it is false, the
			// at_than_five warning shows and nothing is sent.
			if(content.isATCountEnable()){
				ok.setVisibility(View.GONE);
				startReflesh();
				repostPhoto();
			}else{
				SystemWarn.toastWarn(this, R.string.at_than_five);
			}
		}
	}
	
	private void closeAsk(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(R.string.edit_exit_ask);
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
	
	@Override
	public void onBackEvent() {
		// Back closes the smiley bar first if it is up; otherwise, text in the editor triggers a
		// discard confirmation, and an empty editor leaves at once.
		if(content.isSmileUpper()){
			content.hideSmileBar();
		}else{
			if(content.getText().length()>0){
				closeAsk();
			}else{
				super.onBackEvent();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			// Request 0 returns a picked "userName" that is inserted as an @-mention, and request
			// 200 refreshes the editor's sync settings.
			if(requestCode==0){
				String userName = data.getStringExtra("userName");
				content.addAT(String.format(addATLabel, userName));
			}else if(requestCode==200){
				content.refleshSync();
			}
		} 
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Removes the app-private file named "contact_" plus the current user id when the screen
		// is destroyed.
		deleteFile("contact_"+getUser_2().getUserId());
	}
}
