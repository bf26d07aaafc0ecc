package com.telsaren.entity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.entity.SyncEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the third-party accounts that can be used to log in: logo and name of each SyncEntity.
 */
public class LoginSyncListAdapter extends BaseAdapter {

	private ArrayList<SyncEntity> syncs;

	private LayoutInflater mInflater;

	public LoginSyncListAdapter(Activity context) {
		mInflater = LayoutInflater.from(context);
		syncs = new ArrayList<SyncEntity>();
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
			convertView = mInflater.inflate(R.layout.login_sync_list_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.label = (TextView) convertView.findViewById(R.id.label);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SyncEntity sync = syncs.get(position);
		holder.image.setImageResource(sync.getLogo());
		holder.label.setText(sync.getName());
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView label;
	}

	/**
	 * Keeps the entries of SyncListAdapter.idOrder found in the map, in that order.
	 */
	public void setSyncs(HashMap<String, SyncEntity> syncs) {
		this.syncs = new ArrayList<SyncEntity>();
		for (int i = 0; i < SyncListAdapter.idOrder.length; i++) {
			if (syncs.containsKey(SyncListAdapter.idOrder[i]))
				this.syncs.add(syncs.get(SyncListAdapter.idOrder[i]));
		}
		this.notifyDataSetChanged();
	}
}
