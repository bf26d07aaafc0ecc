package com.telsaren.logic.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.telsaren.ui.ATContactTabMain;

/**
 * 编辑框的事件处理：消息0(点击@按钮)打开联系人选择，结果以requestCode 0返回"userName"
 */
public class PXEditorEventHandler extends Handler {

	private Activity activity;

	private PXEditorEventHandler(Activity activity) {
		this.activity = activity;
	}

	public static PXEditorEventHandler createEventHandler(Activity activity) {
		return new PXEditorEventHandler(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 0) {
			Intent intent = new Intent(activity, ATContactTabMain.class);
			activity.startActivityForResult(intent, 0);
		}
	}
}
