/*
 * Handles clicks on four sync checkboxes. The owner first injects the activity, preferences, the
 * sync map and one bound flag per service. When a box for an unbound service is checked, it is
 * unchecked again and a dialog offers binding. Confirming starts SNSBind for id "4" and the
 * WebBrowser activity with the service's bind URL for the others, both with request code 200 so
 * the activity gets the result. Every click, bound or not, writes the box's id and checked state
 * to SharedPreferences.
 */
package com.telsaren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.telsaren.R;
import com.telsaren.entity.SyncEntity;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.SNSBind;
import com.telsaren.ui.WebBrowser;

import java.util.Map;

public class OnSyncCheckedChangeListener implements  View.OnClickListener {
	private Activity _activity = null;
	private SharedPreferences shared = null;
	private Map<String,SyncEntity> syncs = null;
	/**
	 * The four flags say whether each service is already bound; a checked box is only accepted as
	 * is when its flag is true.
	 */
	private boolean isSync2sina;
	private boolean isSync2qq;
	private boolean isSync2renren;
	private boolean isSync2kx01;

	public void setActivity(Activity activity) {
		this._activity = activity;
	}
	public void setShared(SharedPreferences shared) {
		this.shared = shared;
	}
	public void setSyncs(Map<String,SyncEntity> syncs){
		this.syncs = syncs;
	}
	
	public void setSync2sina(boolean isSync2sina) {
		this.isSync2sina = isSync2sina;
	}
	public void setSync2qq(boolean isSync2qq) {
		this.isSync2qq = isSync2qq;
	}
	public void setSync2renren(boolean isSync2renren) {
		this.isSync2renren = isSync2renren;
	}
	public void setSync2kx01(boolean isSync2kx01) {
		this.isSync2kx01 = isSync2kx01;
	}
	/**
	 * Stores the state under the view id as a string key, with "true" or "false" as the value;
	 * shared must be set before any click.
	 */
	private void write(String syncName, boolean isChecked) {
		if(syncName == null) return;
		Bundle bundle = new Bundle();
		bundle.putString(syncName, String.valueOf(isChecked));
		PXUtil.writeShared(shared.edit(), bundle);
	}
	
	
	private void goBind(final String syncId, String sync) {
		if (syncs != null) {
			// A sync id missing from the map, or a null map, shows no dialog, so the box just
			// stays unchecked.
			final SyncEntity syncEntity = syncs.get(syncId);
			if (syncEntity != null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(_activity);
				dialog.setTitle("同步绑定");
				dialog.setMessage("您确定要绑定到" + sync + "？");
				// Not cancelable, so the dialog only closes through one of its two buttons.
				dialog.setCancelable(false);
				dialog.setPositiveButton("是的", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Only id "4" goes to the native bind screen; parseInt gives
								// position 4 for it.
								if(syncId.equals("4")){
									goToSNSBind(syncEntity,Integer.parseInt(syncId));
								}else{
									goToSystemBrower(syncEntity.getBindurl());
								}
								dialog.dismiss();
								dialog.cancel();
							}
						}).setNegativeButton("不，再想想", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								dialog.cancel();
							}
						});
				dialog.create().show();
			}
		}
	}
	
	
	private void goToSystemBrower(String bindurl) {
		// 用应用内的WebView打开绑定页面
		Uri uri = Uri.parse("http://bind.example:80" + bindurl);
		Intent intent = new Intent(_activity, WebBrowser.class);
		intent.putExtra("url", uri.toString());
		_activity.startActivityForResult(intent, 200);
	}
	
	private void goToSNSBind(SyncEntity sync,int position) {
		Intent intent = new Intent(_activity, SNSBind.class);
		intent.putExtra("title", sync.getName());
		intent.putExtra("position", position);
		intent.putExtra("syncId", sync.getSyncId());
		_activity.startActivityForResult(intent, 200);
	}


	@Override
	public void onClick(View v) {
		CheckBox buttonView = (CheckBox) v;
		// Read before the box may be unchecked below, so the stored value is the state the user
		// clicked to, even when a bind dialog resets the box.
		boolean isChecked = buttonView.isChecked();
		
		if (buttonView.getId() == R.id.sync_sina) {
			// For an unbound service the check is undone at once; the box can only show checked
			// after the owner sets the bound flag and the state again.
			if (isChecked && !isSync2sina) {
				goBind("1", "新浪微博");
				buttonView.setChecked(false);
			}
		} else if (buttonView.getId() == R.id.sync_qq) {
			if (isChecked && !isSync2qq) {
				goBind("2", "腾讯微博");
				buttonView.setChecked(false);
			}
		} else if (buttonView.getId() == R.id.sync_renren) {
			if (isChecked && !isSync2renren) {
				goBind("3", "人人网");
				buttonView.setChecked(false);
			}
		} else if (buttonView.getId() == R.id.sync_kx01) {
			if (isChecked && !isSync2kx01) {
				goBind("4", "开心网");
				buttonView.setChecked(false);
			}
		}

		write(buttonView.getId()+"", isChecked);
		
	}

}
