/*
 * Feeds a GridView with photo thumbnails and, when paging is on, pads the grid with filler cells
 * plus a previous and a next button. setPhotos copies the photos, records the real count and
 * recomputes getCount through setPage. getView shows real photos below that count and loads each
 * thumbnail asynchronously; the callback finds its cell by tag in the GridView given to setList.
 * isEnabled, getView and pageButton use the same position rules, so a click handler can tell
 * photos from page buttons.
 */
package com.telsaren.entity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telsaren.R;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.logic.AsyncImageFromHttpLoader;

import java.util.ArrayList;

/**
 * 
 * 用户首页 图片列表 的 {@link BaseAdapter} 实现<br/>
 * 对翻页的支持
 * 
 */

public class UserPhotosAdapter extends BaseAdapter {

	private AsyncImageFromHttpLoader imageLoader;
	private ArrayList<SimPhoto> photos;
	LayoutInflater mInflater;
	/**
	 * The callback searches this grid for the view tagged with the loaded URL; until setList is
	 * called, asynchronously loaded bitmaps are dropped.
	 */
	private GridView list = null;
	/**
	 * count is the number of real photos; initCount is the number of cells reported by getCount,
	 * including padding and page buttons when paging.
	 */
	private int count;
	private boolean pageAble = true;
	private int initCount;

	public UserPhotosAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		imageLoader = new AsyncImageFromHttpLoader();
		photos = new ArrayList<SimPhoto>();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * With paging on, only real photos and the two page-button cells are clickable and filler
	 * cells are disabled; with paging off the default from BaseAdapter applies.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean state = super.isEnabled(position);
		if (pageAble) {
			if (position < count
					|| position == initCount - 2 || position == initCount - 3)
				state = true;
			else
				state = false;
		}
		return state;
	}

	public int getCount() {
		return initCount;
	}

	public Object getItem(int position) {
		return photos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.hot_list_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled cell still carries the URL it last showed, so the tag is cleared first;
		// otherwise a late callback for that old URL could find this cell and paint the wrong
		// image.
		holder.image.setTag(null);

		if (position < count && count > 0) {
			SimPhoto photo = photos.get(position);
			if (photo != null) {
				// The small-image path is the tag that the load callback passes to
				// findViewWithTag.
				holder.image.setTag(photo.getSmpath());
				holder.image.setImageResource(R.drawable.no_photo);
				Bitmap drawable = imageLoader.loadDrawable(photo.getSmpath(),
						new AsyncImageFromHttpLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageDrawable,
									String imageUrl) {
								if (list != null) {
									ImageView imageViewByTag = (ImageView) list
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag.setImageBitmap(imageDrawable);
									}
								}
							}
						});
				// A non-null return is shown at once; otherwise the placeholder stays until the
				// callback runs.
				if (drawable != null) {
					holder.image.setImageBitmap(drawable);
				}
			}
		} else {
			// Matches pageButton: initCount - 2 is next, initCount - 3 is previous, and every
			// other padding cell gets the filler image.
			if (position == initCount - 2)
				holder.image
						.setImageResource(R.drawable.ic_next);
			else if (position == initCount - 3)
				holder.image
						.setImageResource(R.drawable.ic_previous);
			else 
				holder.image
						.setImageResource(R.drawable.alapha_btn);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView image;
	}

	/**
	 * The photos are copied into the adapter's own list, so later changes to the caller's list do
	 * not affect the grid; count must be set before setPage reads it.
	 */
	public void setPhotos(ArrayList<SimPhoto> photos) {
		if (this.photos == null) {
			this.photos = new ArrayList<SimPhoto>();
		}
		this.photos.clear();
		if (photos != null) {
			this.photos.addAll(photos);
		}
		count = this.photos.size();
		if (pageAble) 
			setPage();
		else 
			initCount = count;
		notifyDataSetChanged();
	}
	/**
	 * Rounds up to a multiple of four and adds a row of four: 10 photos give 10 - 2 + 8 = 16
	 * cells, with previous at 13 and next at 14; 8 photos give 12 cells, with previous at 9 and
	 * next at 10; 0 photos give no cells at all.
	 */
	private void setPage() {
		if (count == 0)
			initCount = count;
		else {
			if (count % 4 != 0)
				initCount = count - count % 4 + 8;
			else
				initCount = count + 4;
		}
	}

	/**
	 * Paging flags only change initCount on the next setPhotos.
	 */
	public void disablePage() {
		pageAble = false;
	}

	public void ablePage() {
		pageAble = true;
	}

	/**
	 * Returns 1 for next, -1 for previous and 0 for any other cell.
	 */
	public int pageButton(int position) {
		if (position == initCount - 2)
			return 1;
		else if (position == initCount - 3)
			return -1;
		return 0;
	}

	public boolean isPageAble() {
		return pageAble;
	}

	/**
	 * finish=true drops the list and loader without refreshing; false only empties the grid and
	 * notifies the view.
	 */
	public void clear(boolean finish) {
		if (imageLoader != null)
			imageLoader.clear();
		if (photos != null) {
			photos.clear();
			initCount = photos.size();
		}
		if (finish) {
			photos = null;
			imageLoader = null;
		} else
			notifyDataSetChanged();
	}

	public void setList(GridView list) {
		this.list = list;
	}
}
