/*
 * Downloads images for ImageViews through a queue of AsyncTasks, running at most maxDownloadCount
 * of them at once. addTask queues a URL and view, and refleshTask starts tasks from the head of
 * the queue. Each task uses the local file cache if it has the image and otherwise fetches and
 * saves the bytes, optionally making a gray copy. When a task finishes, it shows the bitmap, fills
 * the optional caches, notifies the handler, frees its slot and starts the next queued task.
 * maxDownloadCount starts at 0, so queued tasks never run until it is set to a positive value.
 */
package com.telsaren.logic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.telsaren.logic.http.WebImageBuilder;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p/>
 * 获取网络图片
 */

public class PXImageDownloadUtil {

    /**
     * A view whose tag's string form equals this value gets a grayscale image.
     */
    public static final String IMAGE_GRAY = "gray";
    /**
     * 存储网络下载图片任务列表
     */
    private ArrayList<String> downloadTasks = new ArrayList<String>();
    /**
     * Parallel to downloadTasks: the view at each index belongs to the URL at the same index.
     */
    private ArrayList<ImageView> downloadImages = new ArrayList<ImageView>();

    /**
     * 网络下载图片的缓存
     */
    private HashMap<String, Bitmap> caches;
    private HashMap<String, SoftReference<Bitmap>> softCaches;
    private Handler handler;

    private int maxDownloadCount;
    /**
     * Incremented in the task constructor and decremented when the task finishes, so it counts
     * tasks that have started but not finished.
     */
    private int downloadCount;

    /**
     * 化分缩略图标识
     */
    private boolean needImageDivider;


    /**
     * 默认图片
     */
    private int defaultImage;

    /**
     * 添加下载任务，url已在任务列表中时替换对应的ImageView
     */
    public void addTask(String url, ImageView view) {
        // A URL that is already queued keeps its place in the queue; only its target view is
        // replaced by the new one.
        try {
            if (!downloadTasks.contains(url)) {
                downloadTasks.add(url);
                downloadImages.add(view);
            } else {
                int index = downloadTasks.indexOf(url);
                if (index != -1 && index < downloadTasks.size()) {
                    downloadImages.set(index, view);
                }
            }
            refleshTask();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    /**
     * 刷新后台任务
     */
    private void refleshTask() {
        // Starts tasks in FIFO order, removing each URL and its view from the queue, until the
        // running count reaches the limit or the queue is empty.
        if (downloadCount < maxDownloadCount) {
            while (downloadCount < maxDownloadCount && downloadTasks.size() > 0) {
                try {
                    String url = downloadTasks.get(0);
                    downloadTasks.remove(0);
                    ImageView view = null;
                    if (downloadImages.size() >= 1) {
                        view = downloadImages.get(0);
                        downloadImages.remove(0);
                    }
                    createDownloadTask(url, view);
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
    }


    /**
     * Calling this directly skips the queue but still counts toward the limit, because the
     * constructor increments downloadCount.
     */
    public void createDownloadTask(String url, ImageView view) {
        ImageDownloadTask task = new ImageDownloadTask(view);
        task.execute(url);
    }

    class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
        private ImageView view;
        private String url;

        public ImageDownloadTask(ImageView view) {
            this.view = view;
            downloadCount++;
        }


        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            Bitmap bm = null;


            // The file cache is keyed by the URL string itself.
            boolean exit = PXUtil.isCacheExits(null, url);
            // 将图片缓存
            if (url != null) {

                if (!exit) {

                    try {
                        WebImageBuilder builder = new WebImageBuilder();
                        // The URL is used as a path on a fixed image host. The raw bytes are saved
                        // to the cache as fetched, not re-encoded from the bitmap.
                        byte[] temp = builder.returnByte("http://images.example:80" + url);
                        if (temp != null) {
                            bm = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                            PXUtil.savePicture(null, url, temp);

                        }
                    } catch (OutOfMemoryError e) {
                    }

                } else {
                    bm = PXUtil.getPictureFromCache(null, url);
                }

                if (softCaches != null) {
                    // The soft cache stores an entry even when decoding failed and bm is null.
                    softCaches.put(url, new SoftReference<Bitmap>(bm));
                }

                if (view != null && view.getTag() != null
                        && view.getTag().toString().equals(IMAGE_GRAY)) {
                    // The gray version is cached separately under the URL with "gray" appended, so
                    // the color file is kept.
                    String key = url + "gray";
                    if (!PXUtil.isCacheExits(null, key)) {
                        bm = PXUtil.grayBitmap(bm);
                        PXUtil.savePicture(null, key, PXUtil.BitmapToBytes(bm));

                    } else {
                        bm = PXUtil.getPictureFromCache(null, key);
                    }
                }

            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result != null) {
                /**
                 * 缓存
                 */
                if (caches != null) {
                    // A view tagged with a Boolean keeps its result out of the strong cache.
                    if (view == null || view.getTag() == null || !(view.getTag() instanceof Boolean)) {
                        caches.put(url, result);// 将图片加入缓存

                    }
                }

                /**
                 * 显示
                 */
                if (view != null) {
                    // Without the divider, gray-tagged views are filled only while they show
                    // nothing. With the divider, a view is filled only if its tag is null or
                    // equals this URL, so a view re-tagged for another URL keeps its image.
                    if (!needImageDivider) {
                        if (view.getTag() != null
                                && view.getTag().toString().equals(IMAGE_GRAY) ) {
                            if (view.getDrawable() == null) {
                                view.setImageBitmap(result);
                            }

                        } else {
                            view.setImageBitmap(result);
                        }
                    } else {
                        if (view.getTag() == null || view.getTag().toString().equals(url)) {
                            view.setImageBitmap(result);
                        }
                    }
                }
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            } else {
                // A failed download shows defaultImage, but only when it is non-zero and a view
                // exists.
                if (defaultImage != 0) {
                    if (view != null) {
                        view.setImageResource(defaultImage);
                    }
                }
            }

            // 完成一个任务
            downloadCount--;
            // The slot has just been freed, so this starts the next queued download, if any.
            refleshTask();
            this.cancel(true);
        }
    }

    public int getMaxDownloadCount() {
        return maxDownloadCount;
    }

    /**
     * Does not start queued tasks by itself; they start on the next addTask or when a running task
     * finishes.
     */
    public void setMaxDownloadCount(int maxDownloadCount) {
        this.maxDownloadCount = maxDownloadCount;
    }

    /**
     * 设置缓存
     */
    public void setCaches(HashMap<String, Bitmap> caches) {
        this.caches = caches;
    }


    public void setNeedImageDivider(boolean needImageDivider) {
        this.needImageDivider = needImageDivider;
    }

    /**
     * 设置Handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public int getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    /**
     * Drops only queued entries; tasks already running still finish and update their views.
     */
    public void clearTasks() {
        downloadTasks.clear();
        downloadImages.clear();
    }

    public void setSoftCaches(HashMap<String, SoftReference<Bitmap>> softCaches) {
        this.softCaches = softCaches;
    }
}
