/*
 * Static helpers that show either a short toast or a modal alert with the system title and an OK
 * button, each in a text version and a string-resource-id version.
 */
package com.telsaren.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.telsaren.R;

public class SystemWarn {

	public SystemWarn() {
	}

	public static void toastWarn(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastWarn(Context context, int msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void dialogWarn(Context context, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.system_dialog_title);
		dialog.setMessage(msg);
		// With a null listener, OK only dismisses the dialog.
		dialog.setPositiveButton(R.string.ok_label, null);
		dialog.create().show();
	}

	public static void dialogWarn(Context context, int msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.system_dialog_title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.ok_label, null);
		dialog.create().show();
	}

}
