/*
 * Loads local image files as bitmaps, usually shrunk to thumbnails, using a soft-reference memory
 * cache and a disk cache under "/galumn". On a memory hit, loadBitmap returns a drawable at once.
 * Otherwise it returns null and delivers the bitmap later through a Handler to the callback,
 * either straight from the disk cache or after a pool thread decodes, shrinks and saves the file.
 * put and isCacheExit share the cache under the object's lock. clear ends the loader: it recycles
 * the cached bitmaps, drops the map and shuts the pool down.
 */
package com.telsaren.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.utils.PXUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片
 *
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		public void imageLoader(Bitmap bm, String url);
	}

	private final int poolMaxCount = 3;
	private final int targetSize = 70;
	private boolean needCrop = true;

	private boolean stop = false;

	/**
	 * Created with the loader, so callbacks run on the thread that constructed it. The callback
	 * rides in msg.obj, and the URL and bitmap ride in the bundle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageCallback callback = (ImageCallback) msg.obj;
			Bundle b = msg.getData();
			String imageUrl = b.getString("imageUrl");
			Bitmap bm = b.getParcelable("bm");
			callback.imageLoader(bm, imageUrl);

		}
	};

	// 软引用缓存对象
	private HashMap<String, SoftReference<Bitmap>> caches = new HashMap<String, SoftReference<Bitmap>>();

	// 线程池
	private ExecutorService pool = Executors.newFixedThreadPool(poolMaxCount);

	/**
	 * 加载图片
	 * 
	 * @param imageUrl
	 *            图片路径
	 * @param callback
	 *            回调
	 * @return 缓存中已有时返回图片，否则返回null并通过回调返回
	 */
	public synchronized Drawable loadBitmap(final String imageUrl, final ImageCallback callback) {

		if (isCacheExit(imageUrl)) {
			return new BitmapDrawable(caches.get(imageUrl).get());
		}

		// The disk-cache name is the path with every slash removed; for example, "/sdcard/p/a.jpg"
		// becomes "sdcardpa.jpg".
		final String cacheName = imageUrl.replace("/", "");

		if (PXUtil.isCacheExits("/galumn", cacheName)) {

			Bitmap bm = PXUtil.getPictureFromCache("/galumn", cacheName);

			// Even on a disk hit the result goes through the Handler, so the callback runs after
			// loadBitmap has returned null.
			sendCallback(callback, imageUrl, bm);

			put(imageUrl, bm);

		} else {

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					final String cacheName = imageUrl.replace("/", "");

					if (needCrop) {
						getBitmapByCrop(callback, imageUrl, cacheName);
					} else {
						// Without cropping, the file is decoded at full size and is not written to
						// the disk cache.
						Bitmap bm = BitmapFactory.decodeFile(imageUrl);
						put(imageUrl, bm);
						sendCallback(callback, imageUrl, bm);
					}
				}
			});

			pool.execute(thread);

		}

		return null;
	}

	/**
	 * 裁剪图片，并缓存
	 * 
	 * @param callback
	 * @param imageUrl
	 * @param cacheName
	 */
	private void getBitmapByCrop(final ImageCallback callback, String imageUrl, String cacheName) {

		BitmapFactory.Options option = new BitmapFactory.Options();
		// 设置inJustDecodeBounds为true后，decodeFile并不分配空间，但可计算出原始图片的长度和宽度
		option.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imageUrl, option);

		int scale = 1;
		int w = option.outWidth, h = option.outHeight;

		// Halves both sides while either half is still above targetSize, which gives a
		// power-of-two sample size. For example, 400x300 goes to 200x150 (scale 2), then to 100x75
		// (scale 4), and stops there because neither 50 nor 37 is above 70.
		while (w / 2 > targetSize || h / 2 > targetSize) {

			w = w / 2;
			h = h / 2;

			scale = scale * 2;
		}

		// 设置inJustDecodeBounds为false，表示重新生成缩略图
		option.inJustDecodeBounds = false;

		option.inSampleSize = scale;

		// format ARGB_4444 16bit 
		option.inPreferredConfig = Bitmap.Config.ARGB_4444;
		option.inPurgeable = true; // 使用系统内存不足时回收Bitmap占用的空间
		option.inInputShareable = true; // 与输入数据共享引用

		Bitmap bm = BitmapFactory.decodeFile(imageUrl, option);

		// 返回结果
		sendCallback(callback, imageUrl, bm);
		if (bm != null) {
			PXUtil.savePictureByBitmapLess(bm, "/galumn", cacheName);	
		}
		// 存入缓存
		put(imageUrl, bm);
	}

	private synchronized void put(String imageUrl, Bitmap bm) {
		// Once clear has set stop, late results from pool threads are not cached.
		if (!stop && caches != null && bm != null && !bm.isRecycled()) {
			caches.put(imageUrl, new SoftReference<Bitmap>(bm));
		}
	}

	private void sendCallback(ImageCallback callback, String imageUrl, Bitmap bm) {
		Message msg = new Message();
		msg.obj = callback;
		Bundle b = new Bundle();
		b.putString("imageUrl", imageUrl);
		b.putParcelable("bm", bm);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public synchronized void clear() {
		stop = true;
		Iterator<String> it = caches.keySet().iterator();
		while (it.hasNext()) {
			String url = it.next();
			if (isCacheExit(url)) {
				caches.get(url).get().recycle();
				// Replacing the value of an existing key is not a structural change, so the key
				// iterator stays valid.
				caches.put(url, null);
			}
		}
		caches.clear();
		caches = null;
		pool.shutdown();
	}

	private synchronized boolean isCacheExit(String imageUrl) {
		return (caches.get(imageUrl) != null && caches.get(imageUrl).get() != null && !caches.get(imageUrl).get().isRecycled());
	}

	public boolean isNeedCrop() {
		return needCrop;
	}

	public void setNeedCrop(boolean needCrop) {
		this.needCrop = needCrop;
	}
}
