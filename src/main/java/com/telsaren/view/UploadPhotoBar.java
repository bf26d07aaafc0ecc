/*
 * Stacks one row per upload task in a vertical bar, and runs one AsyncTask per row that posts the
 * photo, or every GIF frame, to the server. Each row keeps its ViewHolder as its tag, and its
 * retry and delete buttons keep the row as theirs, so a click leads from button to row to holder
 * to task. On success the row shows its success text, and a second later the row is removed,
 * message 3 goes to the handler and the thumbnail in bms is recycled. The bar hides when its last
 * row goes.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.UploadTask;
import com.telsaren.logic.http.HttpClientConnect;
import com.telsaren.spliter.BitmapUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotoBar extends LinearLayout implements
		android.view.View.OnClickListener {

	private String url;
	private final String uploadFailue = "上传失败";
	private final String uploading = "正在上传中...";
	private Handler handler;

	private PXSystem system;
	private final String gifImgNameLabel = "il.image%d";
	/**
	 * Thumbnails are keyed by the task's file path, so a second task with the same path replaces
	 * the earlier entry.
	 */
	private HashMap<String, Bitmap> bms;

	public UploadPhotoBar(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.drawable.bar_bk);
		bms = new HashMap<String, Bitmap>();
	}

	public UploadPhotoBar(Context context, AttributeSet set) {
		super(context, set);
		setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.drawable.bar_bk);
		bms = new HashMap<String, Bitmap>();
	}

	public void addTask(UploadTask task) {
		// Tasks in state 1 get no row and no upload.
		if (task.getState() == 1)
			return;
		this.setVisibility(View.VISIBLE);
		View content = addUploadBar(task);
		addUploadTask(task, content);
	}

	public void removeTask(UploadTask task, View content) {
		this.removeView(content);
		if (this.getChildCount() == 0)
			this.setVisibility(View.GONE);
	}

	private void addUploadTask(UploadTask task, View content) {
		UploadPhotoTask photoTask = new UploadPhotoTask(content);
		photoTask.execute(task);
	}

	private View addUploadBar(UploadTask task) {
		View content = LayoutInflater.from(getContext()).inflate(
				R.layout.upload_task_bar, null);
		this.addView(content, ViewParams.getParams(-1, -2));
		ViewHolder holder = new ViewHolder();
		holder.progressBar = content.findViewById(R.id.progress_bar);
		holder.image = (ImageView) content.findViewById(R.id.image);
		holder.progress = (TextView) content.findViewById(R.id.progress);
		holder.btn_controller = content
				.findViewById(R.id.btn_controller);
		holder.re_upload = (ImageView) content.findViewById(R.id.re_upload);
		holder.delete_upload = (ImageView) content
				.findViewById(R.id.delete_upload);
		holder.task = task;
		content.setTag(holder);
		if (!task.isGif()) {
			// inSampleSize comes from BitmapUtil.getScale for an assumed 640×640 source (240×320
			// for GIF tasks) and a 50×50 target; the GIF thumbnail is still decoded from getData.
			int scale = BitmapUtil.getScale(640, 640, 50, 50);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			Bitmap bm = BitmapFactory.decodeFile(task.getData(), opts);
			bms.put(task.getData(), bm);
			holder.image.setImageBitmap(bm);
		} else {
			int scale = BitmapUtil.getScale(240, 320, 50, 50);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			Bitmap bm = BitmapFactory.decodeFile(task.getData(), opts);
			bms.put(task.getData(), bm);
			holder.image.setImageBitmap(bm);
		}

		holder.re_upload.setTag(content);
		holder.re_upload.setOnClickListener(this);
		holder.delete_upload.setTag(content);
		holder.delete_upload.setOnClickListener(this);
		return content;
	}

	public PXSystem getSystem() {
		return system;
	}

	public void setSystem(PXSystem system) {
		this.system = system;
	}

	@Override
	public void onClick(View v) {
		View content = (View) v.getTag();
		ViewHolder holder = (ViewHolder) content.getTag();
		UploadTask task = holder.task;
		if (v.getId() == R.id.re_upload) {
			// Retry runs a fresh task on the same row and reuses its thumbnail, and the task's
			// constructor resets the text and hides the controls again.
			addUploadTask(task, content);
		} else if (v.getId() == R.id.delete_upload) {
			this.removeTask(task, content);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	class UploadPhotoTask extends AsyncTask<UploadTask, Integer, String> {
		private View content;
		private UploadTask task;

		/**
		 * Runs on the calling thread before execute, so the row shows the uploading text and hides
		 * its controls while the request is in flight.
		 */
		public UploadPhotoTask(View content) {
			this.content = content;
			holder = (ViewHolder) content.getTag();
			holder.progress.setText(uploading);
			holder.btn_controller.setVisibility(View.GONE);
		}

		private ViewHolder holder;

		@Override
		protected String doInBackground(UploadTask... params) {
			task = params[0];
			// Falls back to the default endpoint when setUrl was never called; this field is
			// written from the background thread.
			if (UploadPhotoBar.this.url == null)
				UploadPhotoBar.this.url = "http://photo.example:80/m/photo/add/c/do";
			HttpClientConnect connect = new HttpClientConnect(
					UploadPhotoBar.this.url, "POST", true,
					60000);
			connect.addParams(task.getParams());
			// A still photo is sent as one file part named image. GIF frames are sent as numbered
			// parts, so frame 2 goes as il.image2, along with the isGif flag and the delay.
			if (!task.isGif()) {
				String file = task.getData();
				connect.addFile("image", file);
			} else {
				if (task.getGifDatas() != null) {
					for (int i = 0; i < task.getGifDatas().size(); i++)
						connect.addFile(String.format(gifImgNameLabel, i),
								task.getGifDatas().get(i));
				}
				connect.addParams("isGif", task.isGif());
				connect.addParams("delay", task.getGifDelay());
			}
			String info = connect.excuteFile();
			return info;
		}

		@Override
		protected void onPostExecute(String info) {
			super.onPostExecute(info);
			try {
				if (info != null) {

					JSONObject json = new JSONObject(info);
					if (json.getInt("code") == 200) {
						holder.progress.setText("上传成功");
						// The success text stays a second before the row goes.
						content.postDelayed(new Runnable() {
							public void run() {
								UploadPhotoBar.this.removeTask(task, content);
								// setHandler must have been called before any upload succeeds,
								// because this sends without a null check.
								handler.sendEmptyMessage(3);
								if (UploadPhotoBar.this.bms.get(task.getData()) != null
										&& !UploadPhotoBar.this.bms.get(task.getData())
												.isRecycled()) {
									UploadPhotoBar.this.bms.get(task.getData())
											.recycle();
									// The entry keeps its key with a null value, and the checks
									// above skip null or already recycled bitmaps.
									UploadPhotoBar.this.bms.put(task.getData(), null);

								}
							}
						}, 1000);
					} else {
						uploadFailue(getErrorMessage(json));
					}
				} else {
					uploadFailue(uploadFailue);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				uploadFailue(uploadFailue);
			}
		}

		/**
		 * Showing the controls again lets the user retry or delete the row.
		 */
		private void uploadFailue(String message) {
			holder.progress.setText(message);
			holder.btn_controller.setVisibility(View.VISIBLE);
		}

		private String getErrorMessage(JSONObject json) throws JSONException {
			return json.getString("message");
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	class ViewHolder {
		UploadTask task;
		View progressBar;
		View btn_controller;
		ImageView image;
		TextView progress;
		ImageView re_upload;
		ImageView delete_upload;
	}

}
