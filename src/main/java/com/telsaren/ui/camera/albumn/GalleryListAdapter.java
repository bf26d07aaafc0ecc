/*
 * Supplies grid cells for a list of image file paths, loading each image through AsyncImageLoader.
 * Each cell's ImageView is tagged with its path, so an asynchronous result is applied only to a
 * cell still showing that path, found in the GridView given via setList.
 */
package com.telsaren.ui.camera.albumn;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telsaren.R;
import com.telsaren.logic.AsyncImageLoader;

import java.util.ArrayList;

public class GalleryListAdapter extends BaseAdapter {
	class ViewHolder {
		ImageView image;
	}

	private LayoutInflater mInflater;
	private ArrayList<String> pathes;
	/**
	 * Must be set before any load completes, since callbacks search it by tag.
	 */
	private GridView list;

	private AsyncImageLoader imageLoader;

	public GalleryListAdapter(LayoutInflater mInflater) {
		this.mInflater = mInflater;
		imageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		// A null path list gives an empty grid.
		return pathes == null ? 0 : pathes.size();
	}

	@Override
	public Object getItem(int position) {
		return pathes == null ? null : pathes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled cells reuse their ViewHolder instead of looking up the ImageView again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.gallery_img_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String path = pathes.get(position);
		if (path != null) {
			// Retagging a recycled cell means a pending callback for its old path no longer finds
			// this view.
			holder.image.setTag(path);
			// Clears the previous cell's image so it is not shown under the new path.
			holder.image.setImageBitmap(null);

			Drawable d = imageLoader.loadBitmap(path,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoader(Bitmap bm, String imageUrl) {
							ImageView view = (ImageView) GalleryListAdapter.this.list
									.findViewWithTag(imageUrl);
							if (view != null) {
								view.setImageBitmap(bm);
							}
						}
					});

			// The returned drawable is shown at once; the callback later sets the bitmap if a cell
			// still carries this path.
			holder.image.setImageDrawable(d);

		}
		return convertView;
	}

	public GridView getList() {
		return list;
	}

	public void setList(GridView list) {
		this.list = list;
	}

	public void setPathes(ArrayList<String> pathes) {
		this.pathes = pathes;
	}

	/**
	 * Delegates to the loader's clear; the activity calls this in onDestroy.
	 */
	public void clear() {
		imageLoader.clear();
	}

}
