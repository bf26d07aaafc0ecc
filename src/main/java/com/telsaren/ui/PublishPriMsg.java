/*
 * Composes a private message to one user and sends it through SendPriMsgTask. The recipient comes
 * from the "user" intent extra or from the contact picker. When noRecevierBar is set, the
 * recipient row is hidden and the title shows the recipient's name. sendMsg checks the recipient
 * and the text, hides the send button and starts the task. handler passes the returned
 * PriMessageDetail to sendResult, which toasts the outcome and always finishes with RESULT_OK
 * carrying the result. An optional messageId is forwarded with the request.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.PriMessageDetail;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.SendPriMsgTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.view.PXEditorView;

public class PublishPriMsg extends MZActivity implements View.OnClickListener{
	private Button ok;
	private TextView reciever;
	private ImageView addContact;
	private S_User user;
	private PXEditorView content;
	private ProgressDialog progress;
	private View recieverBar;
	private boolean noRecevierBar;
	private String messageId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_pri_msg);
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}
	private void findView(){
		recieverBar = findViewById(R.id.reciver_bar);
		content = (PXEditorView) findViewById(R.id.content);
		content.setNeedSync(false);
		reciever = (TextView) findViewById(R.id.reciver);
		addContact = (ImageView) findViewById(R.id.add_contact);
		addContact.setOnClickListener(this);
		ok = (Button)mInflater.inflate(R.layout.title_right_btn, null);
		ok.setText(R.string.sendBtnLabel);
		ok.setOnClickListener(this);
		addRightView(ok);
	}
	
	private void init(){
		noRecevierBar = getIntent().getBooleanExtra("noRecevierBar", false);
		messageId = getIntent().getStringExtra("messageId");
		user = (S_User) getIntent().getSerializableExtra("user");
		// Precondition: the "user" extra is present whenever noRecevierBar is true, because its
		// name becomes the title.
		if(noRecevierBar){
			recieverBar.setVisibility(View.GONE);
			setTitle(user.getName());
		}else{
			setTitle(R.string.publishPriMsgTitle);
			setRecevier();
		}
	}
	
	private void setRecevier(){
		if(user != null){
			reciever.setText(user.getName());
		}
	}

	@Override
	public void onClick(View v) {
		if(v == ok){
			sendMsg();
		}else if(v == addContact){
			Intent intent = new Intent(this,PriMsgFansList.class);
			// The picked contact comes back in onActivityResult.
			startActivityForResult(intent, 100);
		}
	}
	
	
	private void sendMsg(){
		// A recipient needs both an object and an id; otherwise nothing is sent and a warning is
		// shown.
		if(user == null || user.getId() == null){
			Toast.makeText(this, R.string.reciever_empty, Toast.LENGTH_SHORT).show();
		}else{
			if(content.getText().length() > 0){
				// The button stays hidden afterwards because every handler result finishes the
				// screen.
				ok.setVisibility(View.GONE);
				HttpParams params = new HttpParams();
				params.addParam("userId", getUser_2().getUserId());
				params.addParam("upwd", PXSystem.user.getAuthorizedCode());
				if(user != null)
					params.addParam("toUserId", user.getId());
				params.addParam("content", content.getText().toString());
				if(messageId != null){
					params.addParam("messageId", messageId);
				}
				startReflesh();
				SendPriMsgTask task = new SendPriMsgTask(handler);
				task.execute(params);
			}else{
				Toast.makeText(this, R.string.pri_msg_empty,Toast.LENGTH_SHORT).show();
				content.requestFocus();
			}
		}
	}
	
	/**
	 * A null result counts as a send failure. A failed result shows the server message only if it
	 * has one; otherwise no toast appears. Either way the screen finishes with RESULT_OK, and the
	 * result, possibly null, goes under "message".
	 */
	private void sendResult(PriMessageDetail result){
		if(result != null){
			if(result.isSuccess())
				Toast.makeText(getApplicationContext(), R.string.send_suc, Toast.LENGTH_SHORT).show();
			else 
				if(result.getMessage() != null)
					Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getApplicationContext(), R.string.send_failue, Toast.LENGTH_SHORT).show();
		}
		Intent data = new Intent();
		data.putExtra("message", result);
		setResult(RESULT_OK,data);
		finish();
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			// msg.obj is cast directly, so the task must post a PriMessageDetail or null.
			sendResult((PriMessageDetail)msg.obj);
		};
	};
	
	@Override
	public void startReflesh() {
		super.startReflesh();
		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.downloading));
		progress.show();
	}
	
	@Override
	public void stopReflesh() {
		super.stopReflesh();
		if (progress != null) {
			progress.dismiss();
			progress.cancel();
			// Nulled so that repeated stopReflesh calls do nothing.
			progress = null;
		}
	}
	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 if(resultCode == RESULT_OK){
			 // Any OK result replaces the recipient, whatever its request code, and the shown name
			 // is refreshed.
			 user = (S_User) data.getSerializableExtra("user");
			 setRecevier();
		 }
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
		
		Dialog dialog = builder.create();
		dialog.show();
	}
	@Override
	protected void onBackEvent() {
		// Back asks before discarding typed text; otherwise it leaves directly.
		if(content.getText().length() > 0){
			closeAsk();
		}else{
			super.onBackEvent();
		}
	}
}
