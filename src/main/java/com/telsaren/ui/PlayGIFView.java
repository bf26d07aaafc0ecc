/*
 * Plays a photo's GIF as a looping frame animation built from JPEG frames on local storage. init
 * looks in a per-photo gifShow folder: when it holds files, the frames are decoded and played at
 * once. Otherwise LoadGifImages downloads a zip in the background, unzips it into that folder,
 * decodes the frames and starts the animation in onPostExecute. Download progress flows from
 * doGetDownloadZIPInputStream through a Handler into publishProgress and the progress bar. Decoded
 * bitmaps are kept in bms so onDestroy can recycle them.
 */
package com.telsaren.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.photo.Photo;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.utils.PXUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PlayGIFView extends MZActivity {
	/**
	 * Decoded frame bitmaps; set to null in onDestroy, which initGifBms checks before adding.
	 */
	private ArrayList<Bitmap> bms;

	private ImageView show;
	private View progressBar;
	private ProgressBar progress;

	private AnimationDrawable aniDrawable;

	private Photo photo;
	private Handler handler;

	public PlayGIFView() {
		super();
		// Created in the constructor on the main thread and used only to delay starting the
		// animation.
		handler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_gif_view);
		setTitle(R.string.playGifViewTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}

	private void findView() {
		show = (ImageView) findViewById(R.id.show);
		aniDrawable = new AnimationDrawable();
		// The animation loops instead of stopping after the last frame.
		aniDrawable.setOneShot(false);

		progress = (ProgressBar) findViewById(R.id.progress);
		progressBar = findViewById(R.id.progressBar);
	}

	private void init() {
		photo = (Photo) getIntent().getSerializableExtra("photo");
		bms = new ArrayList<Bitmap>();
		File targetDir = PXUtil.getDirectFile("/gifShow/" + photo.getPhotoId());
		// The folder counts as cached only if it exists and has at least one entry.
		if (targetDir.exists() && targetDir.list().length > 0) {
			initGifBms(targetDir.getAbsolutePath());
			startAnimation();
		} else {
			LoadGifImages task = new LoadGifImages();
			task.execute(targetDir.getAbsolutePath());
		}
	}

	/**
	 * Constructed from init on the UI thread, so the constructor can show the progress views and
	 * bind its Handler to the main looper.
	 */
	private class LoadGifImages extends AsyncTask<String, Integer, String> {
		private Handler handler;

		public LoadGifImages() {
			super();
			progressBar.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			// The download loop sends cumulative byte counts as message codes; this handler relays
			// them through publishProgress to onProgressUpdate on the UI thread.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					publishProgress(msg.what);
				}
			};
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The zip is saved to disk first, then unpacked into the photo folder passed as
				// params[0].
				String zipPath = doGetDownloadZIPInputStream(
						photo.getGifSourcePath(), handler);
				PXUtil.Unzip(zipPath, params[0]);
				// Frames are decoded only while the activity is not finishing.
				if (!PlayGIFView.this.isFinishing())
					initGifBms(params[0]);
			} catch (NullPointerException e) {
			}
			// A NullPointerException in the steps above ends them quietly; null is returned and
			// onPostExecute still runs.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground, starting playback and hiding both
			// progress views.
			startAnimation();
			progressBar.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the cumulative byte count, measured against the max set from the
			// content length.
			progress.setProgress(values[0]);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each bitmap is recycled and its slot cleared, then the list is dropped, so a
		// still-running initGifBms skips adding.
		for (int i = 0; i < bms.size(); i++) {
			if (bms.get(i) != null && !bms.get(i).isRecycled()) {
				bms.get(i).recycle();
				bms.set(i, null);
			}
		}
		bms.clear();
		bms = null;
		show.setImageDrawable(null);
		// Nulling the drawable makes the delayed runnable in startAnimation skip the start after
		// destroy.
		aniDrawable = null;
	}

	private void initGifBms(String path) {
		try {
			File parentFile = new File(path);
			String[] files = parentFile.list();
			if (files != null) {
				// frames are stored as 0.jpg, 1.jpg, ...
				for (int i = 0; i < files.length; i++) {
					// The listing only gives the frame count; names come from the index, so three
					// entries decode 0.jpg, 1.jpg and 2.jpg whatever the listed names are.
					Bitmap bm = BitmapFactory.decodeFile(path + "/" + i
							+ ".jpg");
					BitmapDrawable bmDrawable = new BitmapDrawable(bm);
					// Each frame is shown for photo.getGifDelay() milliseconds.
					aniDrawable.addFrame(bmDrawable, photo.getGifDelay());
					if (bms != null)
						bms.add(bm);
				}
			}
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError stops adding frames; frames already added stay in the drawable.
			e.printStackTrace();
			System.gc();
		}
	}

	private void startAnimation() {
		show.setImageDrawable(aniDrawable);
		// Now start the Animation manually.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The start is posted 50 ms later on the activity handler; this check covers a
				// destroy within that delay.
				if (aniDrawable != null)
					aniDrawable.start();
			}
		}, 50);
	}

	/**
	 * Downloads the zip for the given server path, stored under gifShow as that path plus ".zip".
	 * Up to four attempts are made; the loop breaks after the first HTTP 200 response that is
	 * written out, while a non-200 code or an IOException moves on to the next try. The same file
	 * path is returned whether or not any attempt succeeded.
	 */
	public String doGetDownloadZIPInputStream(String urlStr, Handler handler) {
		String fileName = urlStr + ".zip";
		// 文件作为输出流保存到路径中
		File resultFile = PXUtil.getOnlyFileByPath("/gifShow", fileName);
		for (int i = 0; i < 4; i++) {
			HttpURLConnection httpURLConnection = null;
			byte[] imgData = null;
			try {
				URL url = new URL("http://g.photoshare.example:80" + urlStr);
				httpURLConnection = HttpConnectHelper.getConnection(url);
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setDoOutput(false);
				// 表单数据
				httpURLConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpURLConnection.connect();
				int code = httpURLConnection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// 得到返回的inputStream
					InputStream inputStream = httpURLConnection
							.getInputStream();
					// getContentLength returns -1 when the length is unknown, which switches to a
					// growing ByteArrayOutputStream. With a known length of 2048 the fixed array
					// fills in 512-byte reads, sending 512, 1024, 1536 and 2048.
					int max = httpURLConnection.getContentLength();
					progress.setMax(max);
					if (max != -1) {
						imgData = new byte[max];
						int len = 0;
						int tempLen = 0;
						byte[] temp = new byte[512];
						while ((len = inputStream.read(temp)) > 0) {
							System.arraycopy(temp, 0, imgData, tempLen, len);
							tempLen += len;
							handler.sendEmptyMessage(tempLen);
						}
					} else {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int len = 0;
						int tempLen = 0;
						byte[] temp = new byte[512];
						while ((len = inputStream.read(temp)) > 0) {
							bos.write(temp, 0, len);
							tempLen += len;
							handler.sendEmptyMessage(tempLen);
						}
						imgData = bos.toByteArray();
					}
					inputStream.close();
					// Missing parent folders and the file are created; FileOutputStream then
					// overwrites any earlier content.
					if (!resultFile.getParentFile().exists()) {
						resultFile.getParentFile().mkdirs();
					}
					if (!resultFile.exists()) {
						resultFile.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(resultFile);
					try {
						fos.write(imgData);
						fos.flush();
					} finally {
						fos.close();
					}
					httpURLConnection.disconnect();
					break;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (httpURLConnection != null)
					httpURLConnection.disconnect();
			}
		}
		return resultFile.getAbsolutePath();
	}
}
