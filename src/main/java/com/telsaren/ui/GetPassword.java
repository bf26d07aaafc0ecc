/*
 * Requests a password reset for an email address. Tapping submit shows a cancelable progress
 * dialog and runs a GetPasswordTask with the entered email. Whatever the outcome, the handler
 * closes the dialog and shows an alert with the text in msg.obj, or the generic failure string
 * when there is none.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.GetPasswordTask;
import com.telsaren.logic.http.HttpParams;

public class GetPassword extends MZActivity implements View.OnClickListener {

	private EditText email;
	private Button submit;
	private ProgressDialog dialog;
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			// msg.what is not checked, so success and failure share this one path.
			String message = msg.obj != null ? msg.obj.toString() : null;
			if (message != null) {
				showMessageDialog(message);
			} else {
				showMessageDialog(getString(R.string.getPasswordFailue));
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_password);
		setTitle(R.string.getPasswordTitle);
		this.setRefleshAble(false);
		addBackBtn();
		findView();
	}
	
	private void findView() {
		email = (EditText) findViewById(R.id.email);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}
	
	public void startReflesh() {
		super.startReflesh();
		dialog = new ProgressDialog(this); 
		dialog.setMessage(getString(R.string.requesting));
		// The user may dismiss the dialog with back; nothing here cancels the task when they do.
		dialog.setCancelable(true);
		dialog.show();
	}
	
	public void stopReflesh() {
		super.stopReflesh();
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
		}
	}
	
	private void subimtRequest() {
		GetPasswordTask task = new GetPasswordTask(handler);
		HttpParams params = new HttpParams();
		// The email is sent as typed, without trimming or an emptiness check.
		params.addParam("email", email.getText().toString());
		task.execute(params);
	}
	
	public void onClick(View v) {
		if (v == submit) {
			startReflesh();
			subimtRequest();
		}
	}

	private void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(R.string.system_dialog_title);
		builder.setPositiveButton(R.string.ok_label, null);
		builder.create();
		builder.show();
	}
	
}
