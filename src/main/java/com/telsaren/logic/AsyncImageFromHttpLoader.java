/*
 * Loads bitmaps by relative URL for the UI. loadDrawable answers from a soft-reference memory
 * cache when it can; otherwise it queues a DownloadImageThread on a three-thread pool and returns
 * null. Each download reads the disk cache through PXUtil, or fetches over HTTP and saves to disk.
 * It then stores the bitmap in the memory cache and posts it back through a Handler to the
 * callback. clear shuts the pool down and recycles the cached bitmaps; a later loadDrawable
 * rebuilds the pool.
 */
package com.telsaren.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.WebImageBuilder;
import com.telsaren.logic.utils.PXUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 使用完毕后请记得调用clear()方法
 *
 */
public class AsyncImageFromHttpLoader {
	private final int poolMaxCount = 3;
	private ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolMaxCount);
	private Hashtable<String, SoftReference<Bitmap>> imageCache = new Hashtable<String, SoftReference<Bitmap>>();
	
	public    interface ImageCallback {
        public void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}
	
	// 异步加载图片
	public Bitmap loadDrawable(final String imageUrl,
            final ImageCallback imageCallback) {
		
		if (imageUrl != null) {
			if (imageCache != null && imageCache.containsKey(imageUrl)) {
				SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
				// The garbage collector may have cleared the soft reference, in which case the
				// image is fetched again.
				Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					return bitmap;
				} 
			}
			if (pool == null) {
				pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolMaxCount);
			}
			DownloadImageThread downloadThread=new DownloadImageThread(imageUrl, imageCallback);
			pool.execute(downloadThread);
		}
		// Also returned for a null URL, where nothing is queued and the callback is never called.
		return null;
    }
        
	
	
	//清除缓存
    private void clearImage() {
		// The values are copied before the map is cleared, so the bitmaps can be recycled once the
		// map no longer hands them out.
		Collection<SoftReference<Bitmap>> bitmaps = new ArrayList<SoftReference<Bitmap>>(imageCache.values());
		imageCache.clear();
		for (SoftReference<Bitmap> reference : bitmaps) {
			if (reference != null && reference.get() != null && !reference.get().isRecycled()) {
				reference.get().recycle();
			}
		}
	}
	
	public void clear() {
		if (pool != null) {
			pool.purge();
			pool.shutdown();
			pool = null;
		}
		if (imageCache != null) {
			clearImage();
		}
	}
	
	public static Bitmap loadImageFromUrl(String url) {
		Bitmap bitmap=null;
		byte[] by = null;		
		WebImageBuilder builder = new WebImageBuilder();		
		by = builder.returnByte("http://g.photoshare.example:80"+url);		
		if (by != null && by.length > 0) {
			String picName=PXUtil.savePicture(null, url, by);
			by=null;
			if(picName!=null)
				bitmap=BitmapFactory.decodeFile(picName);
		}

		return bitmap;
	}
    
	
	public class DownloadImageThread extends Thread {
		/**
		 * Created when the thread object is constructed, so it is bound to the looper of the
		 * thread that calls loadDrawable, and the callback runs there rather than on a pool
		 * thread.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
                callback.imageLoaded((Bitmap) message.obj, imageUrl);
                // Dropping the callback after one delivery lets the caller's object be released.
                callback=null;
			}
		};

		private String imageUrl;
		private ImageCallback callback;

		public DownloadImageThread(String imageUrl, ImageCallback callback) {
			this.imageUrl = imageUrl;
			this.callback = callback;
		}

		@Override
		public void run() {
			super.run();
			try {
				Bitmap drawable=null;
				if(PXUtil.isCacheExits(null, imageUrl)){
					drawable=PXUtil.getPictureFromCache(null, imageUrl);
				}else{
					drawable=loadImageFromUrl(imageUrl);
				}
				if (imageCache == null) {
					imageCache = new Hashtable<String, SoftReference<Bitmap>>();
				}
				if(drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Bitmap>(drawable));

					if (imageCache.get(imageUrl) != null
							&& imageCache.get(imageUrl).get() != null) {
						Message message = handler.obtainMessage(0, imageCache
								.get(imageUrl).get());
						handler.sendMessage(message);
						handler = null;
					}
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory empties the whole cache, and no callback is sent for this
				// URL.
				imageCache.clear();
			}
			interrupt();
		}
	}
	
}
