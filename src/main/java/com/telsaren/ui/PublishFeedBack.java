/*
 * Collects free-text feedback and submits it with device and app details through SendFeedBackTask.
 * onClick hides the submit button and shows a progress dialog, and addParams builds the request.
 * handler restores the button, then either toasts success and closes or toasts a failure so the
 * user can resend. Back asks before discarding typed text.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.SendFeedBackTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

public class PublishFeedBack extends MZActivity implements View.OnClickListener {
	private Button ok;
	private EditText content;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the report_photo layout; its reply label is hidden below because feedback has no
		// reply target.
		setContentView(R.layout.report_photo);
		setTitle(R.string.publishFeedBack);
		setRefleshAble(false);
		addBackBtn();
		findView();
	}

	private void findView() {
		ok = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		ok.setText(R.string.submit);
		ok.setOnClickListener(this);
		addRightView(ok);

		content = (EditText) findViewById(R.id.content);
		findViewById(R.id.reply_label).setVisibility(View.GONE);
		// Opens the soft keyboard right away so the user can type at once.
		PXUtil.openKeyBoard(this);
	}

	/**
	 * Only what 200 counts as success; any other code shows the generic failure text and ignores
	 * msg.obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			// The button is restored on every result, so a failed send can be retried.
			ok.setVisibility(View.VISIBLE);
			if (msg.what == 200) {
				SystemWarn.toastWarn(getApplicationContext(), R.string.publish_suc);
				finish();
			} else {
				SystemWarn.toastWarn(getApplicationContext(), R.string.publish_failue);
			}
		};
	};

	@Override
	public void startReflesh() {
		super.startReflesh();
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.submiting));
		dialog.show();
	}

	@Override
	public void stopReflesh() {
		super.stopReflesh();
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			// Nulled so that a second stopReflesh call does nothing.
			dialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == ok) {
			// Unlike comments, the text is not trimmed here, so whitespace alone passes the check.
			if (content.getText().length() > 0) {
				ok.setVisibility(View.GONE);
				startReflesh();
				sendFeedBack();
			} else {
				Toast.makeText(this, R.string.feed_back_empty,
						Toast.LENGTH_SHORT).show();
				content.requestFocus();
			}
		}
	}

	private void sendFeedBack() {
		SendFeedBackTask task = new SendFeedBackTask(handler);
		task.execute(addParams());
	}

	/**
	 * Fills the request with user credentials, platform details and the message. If the package
	 * lookup throws, the exception is printed and null is returned, and that null is what
	 * sendFeedBack hands to the task.
	 */
	private HttpParams addParams() {
		HttpParams params = null;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			params = new HttpParams();
			params.addParam("userId", getUser_2().getUserId());
			params.addParam("upwd", PXSystem.user.getAuthorizedCode());
			params.addParam("osId", "1");
			params.addParam("mobileOSVer", Build.VERSION.RELEASE);
			params.addParam("mobileType", Build.MODEL);
			params.addParam("mobileBrand", Build.BRAND);
			params.addParam("mobileAppVer", pi.versionName);
			// osVer gets the numeric API level, while mobileOSVer gets the release string.
			params.addParam("osVer", Build.VERSION.SDK_INT);
			params.addParam("content",content.getText().toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return params;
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
	protected void onBackEvent() {
		// Back asks for confirmation only when text was typed; otherwise it leaves directly.
		if(content.getText().length() > 0){
			closeAsk();
		}else{
			super.onBackEvent();
		}
	}

}
