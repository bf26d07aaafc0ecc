/*
 * Lets the user write a reason and report the photo whose id arrives in the "photoId" extra. The
 * title-bar submit button sends the photo id, the text and the user id through ReportPhotoTask
 * while a progress dialog shows. Its handler reads a status code from the message: on 200 it
 * closes the screen, and otherwise it shows a failure and restores the button.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.ReportPhotoTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

public class ReportPhoto extends MZActivity implements View.OnClickListener {

	private EditText content;
	private String photoId;
	private Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_photo);
		setTitle(R.string.reportTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}

	private void findView() {
		ok = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		ok.setText(R.string.submit);
		ok.setOnClickListener(this);
		addRightView(ok);
		content = (EditText) findViewById(R.id.content);
		// The reply label is hidden on this screen, and the keyboard opens straight away.
		findViewById(R.id.reply_label).setVisibility(View.GONE);
		PXUtil.openKeyBoard(this);
	}

	private void init() {
		photoId = getIntent().getStringExtra("photoId");
	}

	@Override
	public void onClick(View v) {
		if (v == ok) {
			startReflesh();
			// The button is hidden while the request runs, so it can't be sent twice; the handler
			// shows it again on failure.
			ok.setVisibility(View.GONE);
			HttpParams params = new HttpParams();
			params.addParam("photoId", photoId);
			params.addParam("describe", content.getText().toString());
			params.addParam("userId", getUser_2().getUserId());
			
			ReportPhotoTask task = new ReportPhotoTask(handler);
			task.execute(params);
		}
	}

	private ProgressDialog dialog;

	@Override
	public void startReflesh() {
		super.startReflesh();
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.requesting));
		dialog.show();
	}

	@Override
	public void stopReflesh() {
		super.stopReflesh();
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			// The status code is the text of msg.obj parsed as an int, and only 200 counts as
			// success.
			int code = Integer.parseInt(msg.obj.toString());
			if (code == 200) {
				SystemWarn.toastWarn(getApplicationContext(), R.string.report_suc);
				finish();
			} else {
				SystemWarn.toastWarn(getApplicationContext(), R.string.report_failue);
				ok.setVisibility(View.VISIBLE);
			}
		}
	};
}
