/*
 * Lists sync accounts as tappable rows, each followed by a divider, in the order given by
 * SyncListAdapter.idOrder. Tapping an unbound row while syncing is switched on starts a binding
 * screen. setSyncs and openOrClose both rebuild every row, so the state label always follows the
 * open flag.
 */
package com.telsaren.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.SyncEntity;
import com.telsaren.entity.adapters.SyncListAdapter;
import com.telsaren.ui.SNSBind;
import com.telsaren.ui.WebBrowser;

import java.util.HashMap;

public class SyncListView implements View.OnClickListener {

	private Activity context;
	private LayoutInflater mInflater;
	private LinearLayout layout;
	private HashMap<String, SyncEntity> syncs;
	private boolean open;

	public SyncListView(Activity context, LinearLayout content) {
		this.layout = content;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	private void getView(SyncEntity sync) {
		View barItem = mInflater.inflate(R.layout.sync_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) barItem.findViewById(R.id.image);
		holder.name = (TextView) barItem.findViewById(R.id.label);
		holder.state = (TextView) barItem.findViewById(R.id.state);
		holder.name.setText(sync.getName());
		// When syncing is off, each row shows a fixed label instead of its bind text, and onClick
		// ignores taps.
		if (this.open)
			holder.state.setText(sync.getBind());
		else
			holder.state.setText("不同步");
		holder.image.setImageResource(sync.getLogo());
		// The entity is stored as the row's tag so onClick can read it back.
		barItem.setTag(sync);
		barItem.setOnClickListener(this);
		this.layout.addView(barItem, ViewParams.getParams(-1, -2));
		View line = new View(context);
		line.setBackgroundResource(R.drawable.divider);
		this.layout.addView(line, ViewParams.getParams(-2, -2));
	}

	private void setView() {
		layout.removeAllViews();
		// Syncs whose keys are missing from idOrder are never shown, and a null map just leaves
		// the list empty.
		if (syncs != null)
			for (int i = 0; i < SyncListAdapter.idOrder.length; i++) {
				if (syncs.containsKey(SyncListAdapter.idOrder[i]))
					getView(syncs
							.get(SyncListAdapter.idOrder[i]));
			}
	}

	public HashMap<String, SyncEntity> getSyncs() {
		return syncs;
	}

	public void setSyncs(HashMap<String, SyncEntity> syncs) {
		this.syncs = syncs;
		setView();
	}

	public void openOrClose(boolean open) {
		this.open = open;
		setView();
	}
	
	private void goToSystemBrower(String bindUrl) {
		// The bind path is appended to a fixed host prefix, and the page opens in the app's
		// WebBrowser activity through the url extra.
		Uri uri = Uri.parse("http://photo.example:80" + bindUrl);
		Intent intent = new Intent(this.context, WebBrowser.class);
		intent.putExtra("url", uri.toString());
		context.startActivity(intent);
	}

	private void goToSNSBind(String name, int flag) {
		// The map is keyed by sync id strings, so the number from onClick turns back into its key,
		// for example 7 becomes "7".
		SyncEntity sync = this.syncs.get(String.valueOf(flag));
		Intent intent = new Intent(SyncListView.this.context, SNSBind.class);
		intent.putExtra("title", name);
		intent.putExtra("position", flag);
		intent.putExtra("syncId", sync.getSyncId());
		// Request code 100; the result arrives in the hosting Activity.
		context.startActivityForResult(intent, 100);
	}

	@Override
	public void onClick(View v) {
		SyncEntity sync = (SyncEntity) v.getTag();
		// A browser-bound sync opens the web page only while it is unbound and does nothing once
		// bound. Any other unbound sync opens SNSBind with its sync id, which must parse as an
		// int.
		if (sync != null && open)
			if(sync.isNeedBorwer())
				if(!sync.isIsbind())
				goToSystemBrower(sync.getBindurl()+PXSystem.user.getUserId());
				else;
			else
				if (!sync.isIsbind())
					goToSNSBind(sync.getName(), Integer.parseInt(sync.getSyncId()));

	}

	class ViewHolder {
		ImageView image;
		TextView name;
		TextView state;
	}
}
