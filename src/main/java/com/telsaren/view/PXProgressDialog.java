/*
 * Wraps a cancelable ProgressDialog with a default loading message and reports cancellation to a
 * Handler as a message whose what is progress_handler.
 */
package com.telsaren.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class PXProgressDialog implements DialogInterface.OnCancelListener {
	private ProgressDialog dialog;
	public static final int progress_handler = 11011411;
	private final String message = "加载数据中，请稍候...";
	private Handler handler;

	public PXProgressDialog(Context context) {
		this(context, null);
	}

	public PXProgressDialog(Context context, String message) {
		dialog = new ProgressDialog(context);
		dialog.setCancelable(true);
		if (message == null) {
			dialog.setMessage(this.message);
		} else {
			dialog.setMessage(message);
		}
	}

	public void start() {
		dialog.show();
	}

	/**
	 * Dialog.cancel calls the registered cancel listener, so once a Handler is set, stop also
	 * delivers a progress_handler message.
	 */
	public void stop() {
		dialog.dismiss();
		dialog.cancel();
	}

	/**
	 * The dialog only calls onCancel after this has been called, which is what makes handler
	 * non-null there.
	 */
	public void setOnCancelListener(Handler handler) {
		this.handler = handler;
		dialog.setOnCancelListener(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Message msg = new Message();
		msg.what = progress_handler;
		handler.sendMessage(msg);
	}
}
