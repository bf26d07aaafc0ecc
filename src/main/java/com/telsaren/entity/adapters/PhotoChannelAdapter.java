/*
 * Shows a list of channels as rows of a name plus a check mark, with the mark visible only on the
 * channel whose id equals the global PXSystem.channelId. The caller hands in the list through
 * setChannels, which triggers a redraw, and getView reuses recycled rows through a ViewHolder
 * stored as each row's tag.
 */
package com.telsaren.entity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.channel.Channel;

import java.util.ArrayList;

public class PhotoChannelAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Channel> channels;

	public PhotoChannelAdapter(Context context) {
		// The application context is used for inflation, so the adapter keeps no reference to an
		// activity.
		mInflater = LayoutInflater.from(context.getApplicationContext());
		channels = new ArrayList<Channel>();
	}

	public int getCount() {
		return channels.size();
	}

	public Object getItem(int position) {
		return channels.size() > 0 ? channels.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}
 
	public View getView(int position, View convertView, ViewGroup parent) {
		if (channels != null) {
			ViewHolder holder;
			if (convertView == null) { 
				convertView = mInflater.inflate(R.layout.photo_tag_item, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.label);
				holder.yes=(ImageView)convertView.findViewById(R.id.yes);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Channel channel= channels.get(position);
			if (channel != null) { 
				holder.label.setText(channel.getName());
				// mark the currently selected channel
				if(PXSystem.channelId!=null&&PXSystem.channelId.equals(channel.getId())){
					holder.yes.setVisibility(View.VISIBLE);
				}else holder.yes.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView label;
		ImageView yes;
	}
	
	/**
	 * Keeps the caller's list object rather than a copy, so later changes to that list appear
	 * after the next notifyDataSetChanged.
	 */
	public void setChannels(ArrayList<Channel> channels){
		this.channels=channels;
		this.notifyDataSetChanged();
	}
}
