/*
 * Shows each channel as a list row with a title, an icon, an add button and a strip of hot-photo
 * thumbnails, and reuses row views through a ViewHolder kept in the view's tag. getView packs the
 * channel's navigation data into an Intent stored as the tag of the title and icon. One shared
 * OnClickListener routes each tap by view id: the title and icon open the channel grid, the add
 * button opens camera capture, and thumbnails open photo detail. Thumbnails load through
 * downloadImage, which shows an available bitmap at once or sets it later from a callback. clear
 * releases the loader, so getView must not run after it.
 */
package com.telsaren.entity.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.channel.Channel;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.PXSquareGridChannel;
import com.telsaren.ui.camera.MZCameraCapture;

import java.util.ArrayList;

public class SquareChannelAdapter extends BaseAdapter {

	private MZActivity context;

	private ArrayList<Channel> channels;

	private LayoutInflater mInflater;

	private AsyncImageFromHttpLoader imageLoader;

	/**
	 * One listener instance serves every row; it reads what to do from the clicked view's id and
	 * tags, not from state captured per row.
	 */
	private OnClickListener onClickListener = new OnClickListener();
	
	int w;

	int p_w;

	public SquareChannelAdapter(MZActivity context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		channels = new ArrayList<Channel>();
		// Integer division rounds down: for a 720-pixel screen, w is 720*2/12 = 120 and p_w is
		// 720*2/8 = 180.
		w = PXSystem.screenWidth * 2 / 12;
		p_w = PXSystem.screenWidth * 2 / 8;
		imageLoader = new AsyncImageFromHttpLoader();
	}

	/**
	 * Stores the caller's list reference itself rather than a copy, then asks the list view to
	 * redraw.
	 */
	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
		notifyDataSetChanged();
	}

	public int getCount() {
		return channels.size();
	}

	public Object getItem(int position) {
		return channels.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (channels != null) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.square_channel_list_item, null);
				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.title);
				holder.ico = (ImageView) convertView.findViewById(R.id.title_ico);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.addButton = (ImageView) convertView
								.findViewById(R.id.square_add);
				holder.hotPhotos = (RelativeLayout) convertView
						.findViewById(R.id.hotPhotos);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Channel channel = channels.get(position);
			if (channel != null) {
				
				// A new Intent is built on every bind, so a recycled row never opens the previous
				// channel; userId is added only when a user is logged in.
				Intent intent = new Intent(context, PXSquareGridChannel.class);
				if (PXSystem.user != null) {
					intent.putExtra("userId", PXSystem.user.getUserId());
				}
				intent.putExtra("channelId", channel.getId());
				intent.putExtra("channelName", channel.getName());
				holder.ico.setTag(intent);
				holder.ico.setOnClickListener(onClickListener);
				holder.name.setText(channel.getName());
				holder.title.setTag(intent);
				holder.title.setOnClickListener(onClickListener);
				holder.addButton.setTag(channel.getId());
				holder.addButton.setOnClickListener(onClickListener);
				ArrayList<SimPhoto> photos = channel.getHotPhotos();
				ImageView view;
				// Every child of hotPhotos except the last is a thumbnail slot, filled from the
				// photo at the same index or hidden with GONE when photos run out. For example,
				// with 4 children and 2 photos, slots 0 and 1 load, slot 2 is hidden and slot 3
				// gets the channel id tag.
				for (int i = 0; i < holder.hotPhotos.getChildCount(); i++) {
					view = (ImageView) holder.hotPhotos.getChildAt(i);
					if (i != holder.hotPhotos.getChildCount() - 1) {
						if (photos != null && i < photos.size()) {
							view.setTag(R.id.photoTag, photos.get(i)
									.getId());
							view.setOnClickListener(onClickListener);
							// Clearing the bitmap first stops a recycled view from showing the
							// previous row's photo while the new one loads.
							view.setImageBitmap(null);
							view.setVisibility(View.VISIBLE);
							downloadImage(view, photos.get(i).getSmpath());
						} else {
							view.setImageBitmap(null);
							view.setVisibility(View.GONE);
						}
					} else {
						view.setTag(channel.getId());
						view.setOnClickListener(onClickListener);
					}
				}
			}
		}
		return convertView;
	}

	/**
	 * The plain tag is set to the path before loading so the callback can tell whether the view
	 * has since been bound to another photo; the photo id sits under the separate photoTag key and
	 * is not overwritten.
	 */
	private void downloadImage(final ImageView view, final String path) {
		view.setTag(path);
		Bitmap drawable = imageLoader.loadDrawable(path,
				new AsyncImageFromHttpLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
						if (view.getTag() != null && view.getTag().equals(path)) {
							view.setImageBitmap(imageDrawable);
						}
					}
				});
		// A non-null return is a bitmap that is already available and is shown at once; otherwise
		// the callback sets the image when loading finishes.
		if (drawable != null) {
			view.setImageBitmap(drawable);
		}
	}

	class ViewHolder {
		View title;

		TextView name;

		ImageView ico;

		ImageView addButton;

		RelativeLayout hotPhotos;
	}

	class OnClickListener implements android.view.View.OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.title || v.getId() == R.id.title_ico) {
				Intent intent = (Intent) v.getTag();
				context.startActivity(intent);
			} else if (v.getId() == R.id.square_add) {
				if (PXUtil.isSDEnable()) {
					Intent intent = new Intent(context, MZCameraCapture.class);
					// The channel id is handed over through the PXSystem global, not as an Intent
					// extra.
					PXSystem.channelId = (String) v.getTag();
					context.startActivity(intent);
				} else {
					// Without a usable SD card no camera screen opens; a toast is shown on the
					// parent activity instead.
					PXUtil.dialogToast(context.getResources().getString(R.string.albumn_sd_disable),
							context.getParent());
				}

			} else if (v.getTag(R.id.photoTag) != null) {
				// Any other view that carries a photoTag is a thumbnail and opens photo detail
				// with that id.
				String id = v.getTag(R.id.photoTag).toString();
				Intent intent = new Intent(context, MZPhotoDetail.class);
				intent.putExtra("photoId", id);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * A second call does nothing because of the null check. downloadImage uses the loader without
	 * a check, so rows must not be bound after this.
	 */
	public void clear() {
		if (imageLoader != null) {
			imageLoader.clear();
			imageLoader = null;
		}
	}
}
