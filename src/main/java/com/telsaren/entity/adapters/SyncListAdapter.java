package com.telsaren.entity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.SyncEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the SNS bindings: logo, name and bind state of each SyncEntity.
 */
public class SyncListAdapter extends BaseAdapter {

	/**
	 * syncIds in display order: sina, qq, renren, kaixin001.
	 */
	public static final String[] idOrder = { PXSystem.sync_sina,
			PXSystem.sync_qq, PXSystem.sync_renren, PXSystem.sync_kx01 };

	private ArrayList<SyncEntity> syncs;

	private LayoutInflater mInflater;

	/* the row layout */
	private int layout;

	public SyncListAdapter(Activity context) {
		this(context, R.layout.sync_list_item);
	}

	SyncListAdapter(Activity context, int layout) {
		mInflater = LayoutInflater.from(context);
		syncs = new ArrayList<SyncEntity>();
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return syncs.size();
	}

	@Override
	public Object getItem(int position) {
		return syncs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(layout, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SyncEntity sync = syncs.get(position);
		holder.image.setImageResource(sync.getLogo());
		holder.label.setText(sync.getName());
		if (holder.state != null)
			holder.state.setText(sync.getBind());
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView label;
		TextView state;
	}

	/**
	 * Keeps the entries of idOrder found in the map, in that order. The entities themselves are
	 * kept, so a changed bind flag shows after notifyDataSetChanged.
	 */
	public void setSyncs(HashMap<String, SyncEntity> syncs) {
		this.syncs = new ArrayList<SyncEntity>();
		for (int i = 0; i < idOrder.length; i++) {
			if (syncs.containsKey(idOrder[i]))
				this.syncs.add(syncs.get(idOrder[i]));
		}
		this.notifyDataSetChanged();
	}
}
