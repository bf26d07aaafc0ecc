/*
 * Shows the hot tags list, each row with a tag's image loaded asynchronously and its name. Rows
 * tag their ImageView with the image URL so the loader's callback can find the right view through
 * the ListView given by setList. clear sets the loader to null, so getView must not run after it.
 */
package com.telsaren.entity.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.PXTag;
import com.telsaren.logic.AsyncImageFromHttpLoader;

import java.util.ArrayList;

/**
 * 热门标签列表适配器
 */
public class HotTagsListAdapter extends BaseAdapter {

	//数据
	private ArrayList<PXTag> tags;
	
	//布局
	private LayoutInflater mInflater;
	
	//图片加载工具
	private AsyncImageFromHttpLoader imageLoader;
	
	//listview引用
	private ListView list;
	
	/**
	 * Only the inflater is taken from the activity; tags starts empty so getCount works before
	 * setTags.
	 */
	public HotTagsListAdapter(MZActivity activity){
		mInflater = LayoutInflater.from(activity);
		tags = new ArrayList<PXTag>();
		imageLoader = new AsyncImageFromHttpLoader();
	}
	
	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list gives null; otherwise position must be in range.
		return tags.size()>0?tags.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(tags!=null){
			ViewHolder holder;
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.hot_tag_list_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.tag_label = (TextView)convertView.findViewById(R.id.tag_label);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			PXTag tag = tags.get(position);
			if(tag!=null){
				// The URL tag lets the callback find this view, and the placeholder hides a
				// recycled row's old image.
				holder.image.setTag(tag.getImage());
				holder.image.setImageResource(R.drawable.no_photo);
				// A non-null return is shown at once; otherwise the callback fills the view if
				// setList was called.
				Bitmap drawable = imageLoader.loadDrawable(tag.getImage(),
						new AsyncImageFromHttpLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
								if(list!=null){
									ImageView imageView = (ImageView) list.findViewWithTag(imageUrl);
									if (imageView != null) {
										imageView.setImageBitmap(imageDrawable);
									}
								}
							}
						});
				if (drawable != null) {
					holder.image.setImageBitmap(drawable);
				}
				holder.tag_label.setText(tag.getName());
			}
		}
		return convertView;
	}
	
	class ViewHolder{
		ImageView image;
		TextView tag_label;
	}

	/**
	 * @param tags the tags to set
	 */
	public void setTags(ArrayList<PXTag> tags) {
		// Kept by reference, not copied.
		this.tags = tags;
		notifyDataSetChanged();
	}

	/**
	 * 清理
	 */
	public void clear(){
		imageLoader.clear();
		imageLoader = null;
	}

	/**
	 * @param list the list to set
	 */
	public void setList(ListView list) {
		this.list = list;
	}
	
	
}
