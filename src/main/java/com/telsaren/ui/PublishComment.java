/*
 * Lets the user write a comment on a photo, optionally as a reply to another user, and posts it in
 * the background. onClick checks the text and sends userId, photoId, content and replyUserId
 * through PublishCommentTask. The task reports back to handler with a message code. On success
 * finishComment returns the author, reply target, text, list position and photoId to the caller
 * and closes the screen. On failure the publish button comes back so the user can retry. Back
 * first closes the smiley bar, then asks before discarding typed text.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.Dialog;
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
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.PublishCommentTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXEditorEventHandler;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.PXEditorView2011;
import com.telsaren.view.SystemWarn;

public class PublishComment extends MZActivity implements View.OnClickListener {
	private Button publishBtn;
	private String photoId;
	private String replyUserId;
	/**
	 * Created anew on each startReflesh and dismissed in stopReflesh, which the handler calls
	 * before acting on any result.
	 */
	private ProgressDialog progress;
	private String userName;
	/**
	 * Set before the request starts and cleared on the re-login and generic failure branches. Together with
	 * hiding the publish button, it keeps at most one comment request in flight.
	 */
	private boolean alreadyPublish;//是否已发布标志，以防短时间多次提交

	private final String addATLabel = "@%s ";
	private String replyToLabel;
	private PXEditorView2011 content;
	private TextView reply_label;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_comment);
		setTitle(R.string.publishCommentTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}

	private void findView() {
		replyToLabel  = getString(R.string.replyTo);
		content = (PXEditorView2011) findViewById(R.id.content);
		content.setNeedSync(false);
		content.setActivity(this);
		content.setEventHandler(PXEditorEventHandler.createEventHandler(this));
		reply_label = (TextView) findViewById(R.id.reply_label);
		publishBtn = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		publishBtn.setText(R.string.publish_btn);
		publishBtn.setOnClickListener(this);
		addRightView(publishBtn);

		// The reply header shows only when the caller passes a userName; otherwise the label is
		// removed from the layout.
		userName = getIntent().getStringExtra("userName");
		if (userName != null) {
			reply_label.setText(String.format(replyToLabel, userName));
		} else {
			reply_label.setVisibility(View.GONE);
		}
	}

	private void init() {
		// Precondition: the launching intent carries extras, because bundle is dereferenced
		// directly.
		Bundle bundle = getIntent().getExtras();
		photoId = bundle.getString("photoId");
		replyUserId = bundle.getString("replyUserId");
	}

	/**
	 * Receives PublishCommentTask's result. what 200 means success. 230 asks the user to log in
	 * again, with msg.obj as the prompt text. Any other code is a failure, and msg.obj, if
	 * present, is shown as the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			if (msg.what == 200) {
				finishComment();
			} else if (msg.what == 230) {
				PXUtil.askReLogin(msg.obj.toString(), PublishComment.this);
				// Re-show the button and clear the flag so the user can try again after logging
				// in.
				publishBtn.setVisibility(View.VISIBLE);
				alreadyPublish = false;
			} else {
				if (msg.obj != null) {
					SystemWarn.toastWarn(getApplicationContext(), msg.obj
							.toString());
				} else {
					SystemWarn.toastWarn(getApplicationContext(), R.string.publish_failue);
				}
				publishBtn.setVisibility(View.VISIBLE);
				alreadyPublish = false;
			}
		}
	};

	@Override
	public void startReflesh() {
		super.startReflesh();
		progress = new ProgressDialog(PublishComment.this);
		progress.setMessage(getString(R.string.publishCommenting));
		progress.show();
	}

	@Override
	public void stopReflesh() {
		super.stopReflesh();
		if (progress != null) {
			progress.dismiss();
			progress.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == publishBtn) {
			String contentLabel = content.getText().toString().trim();
			// The text is trimmed first, so whitespace-only input counts as empty and shows the
			// empty warning.
			if (contentLabel.length() > 0) {
				// The editor limits how many @mentions one comment may hold; over that limit
				// nothing is sent.
				if(!content.isATCountEnable()){
					SystemWarn.toastWarn(this, R.string.at_than_five);
				}else{
					if (!alreadyPublish) {
						startReflesh();
						alreadyPublish = true;
						publishBtn.setVisibility(View.GONE);
						HttpParams params = new HttpParams();

						// userId is added only when a user is logged in; photoId and content are
						// always sent, and replyUserId only for replies.
						if (PXSystem.user != null) {
							params.addParam("userId", getUser_2().getUserId());
						}
						params.addParam("photoId", photoId);
						params.addParam("content", contentLabel);
						if (replyUserId != null) {
							params.addParam("replyUserId", replyUserId);
						}
						PublishCommentTask task = new PublishCommentTask(handler);
						task.execute(params);
					}
				}
			} else {
				SystemWarn.toastWarn(this, R.string.comment_empty);
			}
		}
	}

	/**
	 * Builds the caller's result from local data rather than from the server reply; requires
	 * PXSystem.user to be set.
	 */
	private void finishComment() {
		SystemWarn.toastWarn(getApplicationContext(), R.string.publish_suc);
		Bundle data = new Bundle();
		S_User publishor = new S_User();
		publishor.setId(getUser_2().getUserId());
		publishor.setAccount(PXSystem.user.getAccount());
		publishor.setName(PXSystem.user.getName());
		data.putSerializable("publishor", publishor);

		if (replyUserId != null) {
			S_User replyUser = new S_User();
			replyUser.setId(replyUserId);
			replyUser.setName(userName);
			data.putSerializable("replyUser", replyUser);
		}
		// This returns the editor's untrimmed text, while the request sent the trimmed text.
		data.putString("content", content.getText().toString());
		// The caller gets -1 back when it passed no position.
		data.putInt("position", getIntent().getIntExtra("position", -1));
		data.putString("photoId", photoId);
		Intent intent = new Intent();
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void closeAsk() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(R.string.edit_exit_ask);
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		builder.setNegativeButton(R.string.cancel_label, null);

		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the per-user file named "contact_" plus the user id. Any exception is printed
		// and swallowed so teardown still completes.
		try {
			deleteFile("contact_" + getUser_2().getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Only request code 0 is handled; the returned name is wrapped with addATLabel and
			// inserted into the editor.
			if (requestCode == 0) {
				String userName = data.getStringExtra("userName");
				content.addAT(String.format(addATLabel, userName));
			}
		}
	}

	@Override
	protected void onBackEvent() {
		// Back first closes an open smiley bar. Only when that bar is closed does back either ask
		// to discard non-empty text or leave.
		if (content.isSmileUpper()) {
			content.hideSmileBar();
		} else {
			if (content.getText().length() > 0) {
				closeAsk();
			} else {
				super.onBackEvent();
			}
		}
	}

}
