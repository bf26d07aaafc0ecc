/*
 * Downloads an update package from the URL passed to execute, with a horizontal progress dialog
 * that cannot be cancelled. onPreExecute shows the dialog on the UI thread, and doInBackground
 * streams the body to a local file and reports percentages. onProgressUpdate moves the bar.
 * onPostExecute dismisses the dialog, then either opens the package installer or shows a failure
 * toast.
 */
package com.telsaren.logic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.utils.PXUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本的apk到SD卡(/download/update.apk)，完成后打开安装界面
 */
public class DownloadNewVersionTask extends AsyncTask<String, Integer, File> {

	private Activity activity;

	private ProgressDialog dialog;

	public DownloadNewVersionTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage("正在下载新版本，请稍候...");
		dialog.setCancelable(false);
		dialog.setMax(100);
		dialog.show();
	}

	@Override
	protected File doInBackground(String... params) {
		File file = PXUtil.getFileByPath("/download", "update", ".apk");
		HttpURLConnection connection = null;
		try {
			// Only params[0] is used, and the connection gets HttpConnectHelper's timeouts.
			connection = HttpConnectHelper.getConnection(new URL(params[0]));
			connection.setRequestMethod("GET");
			// Any status other than 200 returns null, which onPostExecute reports as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// getContentLength returns -1 when the length is unknown. Then no progress is
			// published and the bar stays at 0.
			int length = connection.getContentLength();
			InputStream is = connection.getInputStream();
			try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					byte[] buf = new byte[1024];
					int len = -1;
					long count = 0;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						count += len;
						if (length > 0) {
							// count is a long, so count*100 cannot overflow. With a length of
							// 2048, the first 1024 bytes give 1024*100/2048 = 50.
							publishProgress((int) (count * 100 / length));
						}
					}
					fos.flush();
				} finally {
					fos.close();
				}
			} finally {
				is.close();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			// 打开安装界面
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
			// The flag lets the installer screen start in a task of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_LONG).show();
		}
	}
}
