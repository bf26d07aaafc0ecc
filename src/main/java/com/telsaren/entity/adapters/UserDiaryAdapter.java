/*
 * Lists diary entries. Each row shows date fields, cities, optional linked text, an edit button
 * for the owner, and a photo grid of up to 16 thumbnails in four rows of four. The image loader
 * and the TextViewLinkUtil are not created here: setImageLoader and setUtil must be called before
 * rows are bound, and clear releases both. setItemListImage fills the fixed grid; when a diary has
 * more than 16 photos it shows a button, and a tap on that button makes addMorePhoto inflate
 * further rows into morePhoto. The adapter is its own click listener and dispatches on view id:
 * more button, edit button, or thumbnail.
 */
package com.telsaren.entity.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.Diary;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.EditDiary;
import com.telsaren.ui.MZPhotoDetail;

import java.util.ArrayList;

public class UserDiaryAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity context;

	private AsyncImageFromHttpLoader imageLoader;

	private LayoutInflater mInflater;

	private ArrayList<Diary> diaries;

	private boolean isSelf;

	/**
	 * When false, grid thumbnails keep the placeholder and no download starts; setDiaries turns it
	 * back on and clear turns it off.
	 */
	private boolean imageAble = true;

	/**
	 * imageBarCount times imageCountPerLine must equal imagesCount, because setViewHolder builds
	 * exactly 4*4 = 16 image views and setItemListImage indexes all 16.
	 */
	private final int imageBarCount = 4;

	private final int imagesCount = 16;

	private final int imageCountPerLine = 4;

	/**
	 * Format string with one integer slot, filled with the number of photos beyond the first 16.
	 */
	private final String moreLabel1 = "还有%d张图片";

	private TextViewLinkUtil util;

	public UserDiaryAdapter(Activity context) {
		this.context = context;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		diaries = new ArrayList<Diary>();
	}

	@Override
	public int getCount() {
		return diaries == null ? 0 : diaries.size();
	}

	@Override
	public Object getItem(int position) {
		return diaries == null ? null : diaries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (diaries != null) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = setViewHolder(holder, convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Values are bound again on every call, whether the row was just inflated or recycled.
			setViewHolderValue(position, holder);
		}
		return convertView;
	}

	private void setViewHolderValue(int position, ViewHolder holder) {
		Diary diary = diaries.get(position);
		if (diary != null) {
			holder.date.setText(diary.getDateNum());
			holder.week.setText(diary.getDateWeek());
			holder.day.setText(diary.getDateMonth());
			holder.cities.setText(diary.getCitiesStr());
			// Null or empty content hides the text view. The util is one shared object, so on each
			// bind it is pointed at this row's view, given the content and refreshed, in that
			// order.
			if(diary.getContent() != null && diary.getContent().length() > 0){
				holder.diaryContent.setVisibility(View.VISIBLE);
				util.setText(holder.diaryContent);
				util.addSpan(diary.getContent());
				util.reflesh();
			}else{
				holder.diaryContent.setVisibility(View.GONE);
			}
			// Only the owner sees the edit button; the diary goes in its tag so onClick knows
			// which entry to edit.
			if (!isSelf) {
				holder.editDiary.setVisibility(View.GONE);
			} else {
				holder.editDiary.setVisibility(View.VISIBLE);
				holder.editDiary.setTag(diary);
				holder.editDiary.setOnClickListener(this);
			}
			setItemListImage(holder, diary);
		}
	}

	/**
	 * 载入图片
	 * 
	 * @param holder
	 * @param diary
	 */
	private void setItemListImage(ViewHolder holder, Diary diary) {
		// Rows added by an earlier expand are removed first, so a recycled row never shows another
		// diary's extra photos.
		holder.morePhoto.removeAllViews();
		if (diary.getPhotos().size() > 0) {
			holder.ImageBars.setVisibility(View.VISIBLE);
			// Example: with 21 photos the first 16 are shown and the button reads 21 - 16 = 5. The
			// diary and holder are stored in tags so onClick can find them.
			if (diary.getPhotos().size() > imagesCount) {
				holder.moreBtn.setVisibility(View.VISIBLE);
				holder.moreBtn.setText(String.format(moreLabel1, diary
						.getPhotos().size()
						- imagesCount));
				holder.morePhoto.setTag(diary);
				holder.moreBtn.setTag(holder);
				holder.moreBtn.setOnClickListener(this);
			} else {
				holder.moreBtn.setVisibility(View.GONE);
			}
			for (int i = 0; i < imagesCount; i++) {
				if (i < diary.getPhotos().size()) {
					holder.images.get(i).setVisibility(View.VISIBLE);
					SimPhoto photo = diary.getPhotos().get(i);
					// The placeholder is shown and the plain tag is set to the path before
					// loading, so the download callback paints only a view that still shows this
					// photo.
					holder.images.get(i).setImageResource(R.drawable.no_photo);
					holder.images.get(i).setTag(photo.getSmpath());
					if (imageAble) {
						downloadImage(holder.images.get(i), photo.getSmpath());
					}
					holder.images.get(i).setTag(R.id.photoTag, photo.getId());
					holder.images.get(i).setOnClickListener(this);
				} else {
					// Empty slots on the same row as the last photo become INVISIBLE to keep the
					// columns aligned, and later rows become GONE. Example: 6 photos end on row
					// (6-1)/4 = 1, so slots 6 and 7 are INVISIBLE and slots 8 to 15 are GONE.
					if ((diary.getPhotos().size() - 1) / imageCountPerLine == i
							/ imageCountPerLine) {
						holder.images.get(i).setVisibility(View.INVISIBLE);
					} else {
						holder.images.get(i).setVisibility(View.GONE);
					}
				}
			}

		} else {
			holder.ImageBars.setVisibility(View.GONE);
			holder.moreBtn.setVisibility(View.GONE);
		}

	}

	/**
	 * 追加载入图片
	 * 
	 * @param holder
	 * @param diary
	 */
	private void addMorePhoto(ViewHolder holder, Diary diary) {
		if (holder.morePhoto != null) {
			holder.morePhoto.removeAllViews();
			holder.moreBtn.setVisibility(View.GONE);
			LinearLayout parentBar = null;
			// Starts at index 16 because the fixed grid already shows the first 16. Since 16 % 4
			// == 0, the first pass always inflates a row, so parentBar is set before use; each
			// photo fills column i % 4 of the current row.
			for (int i = imagesCount; i < diary.getPhotos().size(); i++) {
				SimPhoto photo = diary.getPhotos().get(i);
				if (i % imageCountPerLine == 0) {
					parentBar = (LinearLayout) mInflater.inflate(
							R.layout.diary_images, null);
					holder.morePhoto.addView(parentBar);
				}
				ImageView image = (ImageView) parentBar.getChildAt(i
						% imageCountPerLine);
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.no_photo);
				image.setPadding(1, 1, 0, 0);
				image.setTag(photo.getSmpath());
				image.setTag(R.id.photoTag, photo.getId());
				// Unlike the fixed grid, these loads ignore imageAble.
				downloadImage(image, photo.getSmpath());
				image.setOnClickListener(this);
			}
		}
	}

	/**
	 * Builds the fixed 16-slot grid once per inflated row. The j-th image is looked up as
	 * R.id.image1 + j, which relies on the four image ids in diary_images being consecutive.
	 */
	private View setViewHolder(ViewHolder holder, View convertView) {
		convertView = mInflater.inflate(R.layout.diary_item, null);
		holder.date = (TextView) convertView.findViewById(R.id.date);
		holder.week = (TextView) convertView.findViewById(R.id.week);
		holder.day = (TextView) convertView.findViewById(R.id.day);
		holder.cities = (TextView) convertView.findViewById(R.id.cities);
		holder.moreBtn = (TextView) convertView.findViewById(R.id.more_btn);
		holder.morePhoto = (LinearLayout) convertView
				.findViewById(R.id.more_photo);
		holder.ImageBars = (LinearLayout) convertView
				.findViewById(R.id.image_bars);
		holder.diaryContent = (TextView)convertView.findViewById(R.id.diary_content);
		holder.editDiary = (ImageView)convertView.findViewById(R.id.edit_diary);
		holder.images = new ArrayList<ImageView>();
		for (int i = 0; i < imageBarCount; i++) {
			View imageBar = mInflater.inflate(R.layout.diary_images, null);
			for (int j = 0; j < imageCountPerLine; j++) {
				ImageView image = (ImageView) imageBar.findViewById((R.id.image1)
						+ j);
				image.setVisibility(View.VISIBLE);
				holder.images.add(image);
			}
			holder.ImageBars.addView(imageBar,
					ViewParams.getListItemParams());
		}
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * The callback compares the path with the plain tag, which callers set before this call; a
	 * null or different tag means the view was bound again, and the late bitmap is dropped.
	 */
	public void downloadImage(final ImageView view, final String path) {
		Bitmap drawable = imageLoader.loadDrawable(path,
				new AsyncImageFromHttpLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
						if (view != null && path != null && path.equals(view.getTag())) {
							view.setImageBitmap(imageDrawable);
						}
					}
				});
		if (drawable != null) {
			view.setImageBitmap(drawable);
		}
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list don't
	 * show here; a null argument keeps the current entries but still refreshes.
	 */
	public void setDiaries(ArrayList<Diary> diaries) {
		imageAble = true;
		if (diaries != null) {
			this.diaries.clear();
			this.diaries.addAll(diaries);
		}
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView date;

		TextView week;

		TextView day;

		TextView cities;

		TextView moreBtn;

		TextView diaryContent;
		
		ImageView editDiary;
		
		LinearLayout ImageBars;

		LinearLayout morePhoto;

		ArrayList<ImageView> images;
	}

	@Override
	public void onClick(View v) {
		// The holder comes from the button's tag and the diary from morePhoto's tag;
		// setItemListImage sets both only when there are more than 16 photos.
		if (v.getId() == R.id.more_btn) {
			ViewHolder holder = (ViewHolder) v.getTag();
			Diary diary = (Diary) holder.morePhoto.getTag();
			addMorePhoto(holder, diary);
		}else if(v.getId() == R.id.edit_diary){
			Diary diary = (Diary)v.getTag();
			Intent intent = new Intent(context, EditDiary.class);
			intent.putExtra("diaryId", diary.getId());
			if(diary.getContent() != null){
				intent.putExtra("content", diary.getContent());
			}
			// Request code 1 identifies the edit result when it returns to the calling activity.
			context.startActivityForResult(intent, 1);
		}else{
			// Any other tagged view is treated as a thumbnail, and its photo id is read from the
			// photoTag key.
			if (v.getTag() != null) {
				String id = v.getTag(R.id.photoTag).toString();
				Intent intent = new Intent(context, MZPhotoDetail.class);
				intent.putExtra("photoId", id);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Both fields are used without a null check, so setImageLoader and setUtil must have been
	 * called first, and no row may be bound afterwards.
	 */
	public void clear() {
		imageAble = false;
		imageLoader.clear();
		imageLoader = null;
		util.close();
		util = null;
	}

	public boolean isSelf() {
		return isSelf;
	}

	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}

	public void setImageLoader(AsyncImageFromHttpLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setImageAble(boolean imageAble) {
		this.imageAble = imageAble;
	}

	public void setUtil(TextViewLinkUtil util) {
		this.util = util;
	}

}
