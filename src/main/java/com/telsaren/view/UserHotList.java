/*
 * Lays out photos in a grid inside a LinearLayout, four to a row. Each cell starts as a
 * placeholder image that a PXImageDownloadUtil later fills, and it is tagged with its index for
 * the shared click listener. The downloader is handed this class's caches map, which clear
 * recycles and empties before each rebuild. setDownloadUtil must come before setPhoto with a
 * non-empty list, and setScreenWidth sets the cell size that setPhoto uses.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.logic.utils.PXImageDownloadUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 个人热图列表
 */
public class UserHotList {

	private Context context;
	private LayoutInflater mInflater;
	private LinearLayout list;
	private ArrayList<SimPhoto> photos;
	private PXImageDownloadUtil downloadUtil;
	private View.OnClickListener l;
	private HashMap<String, Bitmap> caches;

	public UserHotList(LinearLayout list) {
		this.list = list;
		photos = new ArrayList<SimPhoto>();
		context = list.getContext();
		this.mInflater = LayoutInflater.from(context.getApplicationContext());
		caches = new HashMap<String, Bitmap>();
	}

	private void setViews() {
		this.list.removeAllViews();
		// Recycles the previous bitmaps and empties the map, which the download util fills again.
		this.clear();
		for (int i = 0; i < photos.size(); i++) {
			// A new row starts at every fourth photo, and i / 4 finds that row again; photo 5
			// lands in row 1 as its second cell.
			if (i % 4 == 0) {
				LinearLayout imageBar = (LinearLayout) mInflater.inflate(
						R.layout.diary_image_bar, null);
				list.addView(imageBar, ViewParams.getListItemParams());
			}
			ImageView imageItem = (ImageView) mInflater.inflate(
					R.layout.diary_image_item, null);
			imageItem.setImageResource(R.drawable.no_photo);
			imageItem.setPadding(1, 1, 1, 1);
			// The index tag tells the click listener which photo was tapped.
			imageItem.setTag(i);
			imageItem.setOnClickListener(this.l);
			LinearLayout imageBar = (LinearLayout) list.getChildAt(i / 4);
			imageBar.addView(imageItem, w, w);
			this.downloadUtil.addTask(photos.get(i).getSmpath(), imageItem);
		}
	}

	public ArrayList<SimPhoto> getPhoto() {
		return photos;
	}

	public void setPhoto(ArrayList<SimPhoto> photos) {
		this.photos = photos;
		setViews();
	}

	public PXImageDownloadUtil getDownloadUtil() {
		return downloadUtil;
	}

	public void setDownloadUtil(PXImageDownloadUtil downloadUtil) {
		this.downloadUtil = downloadUtil;
		downloadUtil.setCaches(caches);
	}

	public View.OnClickListener getL() {
		return l;
	}

	public void setL(View.OnClickListener l) {
		this.l = l;
	}

	public void clear() {
		if (caches != null) {
			for (String key : caches.keySet()) {
				// Null and already recycled bitmaps are skipped before the map is emptied.
				if (caches.get(key) != null && !caches.get(key).isRecycled()) {
					caches.get(key).recycle();
				}
			}
			caches.clear();
		}
	}

	public void setScreenWidth(int width) {
		// Each cell is 77/320 of the width in integer math, so 320 gives 77 and 480 gives 115, and
		// four cells fill about 96% of the row.
		this.w = width * 77 / 320;

	}

	private int w;
}
