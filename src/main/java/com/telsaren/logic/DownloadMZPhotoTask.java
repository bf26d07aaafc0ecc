/*
 * Downloads an image from the server by its path and saves it to the device's photos. It then
 * closes the progress dialog and shows the result as a toast.
 */
package com.telsaren.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telsaren.R;
import com.telsaren.logic.http.WebImageBuilder;
import com.telsaren.logic.utils.PXUtil;

public class DownloadMZPhotoTask extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener{

	private ProgressDialog dialog;
	private String url;

	public DownloadMZPhotoTask(ProgressDialog dialog){
		this.dialog = dialog;
		// Backing out of the dialog cancels the task, so onPostExecute does not run and no toast
		// appears.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
	}
	
	public void fileScan(Context context){
	}
	@Override
	protected Boolean doInBackground(String... params) {
		boolean result = false;
		// params[0] is a server path appended to the base address; the same path is passed to
		// PXUtil.saveToPhotos with the bytes.
		url = params[0];
		WebImageBuilder wb = new WebImageBuilder();
		byte[] data = wb.returnByte("http://api.photo-host.example:80" + url);
		// A null download yields false without saving.
		if(data != null){
			result = PXUtil.saveToPhotos(url, data);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(dialog.isShowing()){
			dialog.dismiss();
			dialog.cancel();
		}
		// The toast uses the dialog's context, so it works even after the dialog is dismissed.
		if(result){
			Toast.makeText(dialog.getContext(), R.string.save_photo_suc_msg, 
					Toast.LENGTH_SHORT).show();
			fileScan(dialog.getContext());
		}else{
			Toast.makeText(dialog.getContext(), R.string.save_photo_failue_msg, 
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}
	
	

}
