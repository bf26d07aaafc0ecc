/*
 * Supplies list rows for picking a user, each with a name, a description and an avatar loaded
 * asynchronously. getView reuses rows through ViewHolder and tags each avatar view with its image
 * path. The loader callback then finds that view by its tag through the ListView given to setList.
 * setUsers and setUserDiaryInfos replace the data and refresh the list, and clear releases the
 * loader.
 */
package com.telsaren.entity.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.entity.userz.FansUser;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.logic.AsyncImageFromHttpLoader;

import java.util.ArrayList;

/**
 * Lists users (fans, follows, recent contacts, search hits) to pick a private-message or @
 * recipient from. Every item is a FansUser.
 */
public class PriMsgFansAdapter extends BaseAdapter {

	private ArrayList<FansUser> users;

	private LayoutInflater mInflater;

	private AsyncImageFromHttpLoader imageLoader;

	/**
	 * Null until setList is called. Until then, avatars that load later are not shown; only those
	 * the loader returns at once appear.
	 */
	private ListView list;

	public PriMsgFansAdapter(Activity context) {
		mInflater = LayoutInflater.from(context);
		users = new ArrayList<FansUser>();
		imageLoader = new AsyncImageFromHttpLoader();
	}

	@Override
	public int getCount() {
		// A null list from setUsers shows as an empty list.
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users == null ? null : users.get(position);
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
			convertView = mInflater.inflate(R.layout.my_fans_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.describe = (TextView) convertView.findViewById(R.id.describe);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FansUser user = users.get(position);
		holder.name.setText(user.getName());
		holder.describe.setText(user.getMyDescribe());
		// The path tag lets the callback find this ImageView again through the list.
		holder.image.setTag(user.getSimgpath());
		// The default head is set first, so a recycled row never shows the previous user's avatar
		// while the new one loads.
		holder.image.setImageResource(R.drawable.head);
		Bitmap drawable = imageLoader.loadDrawable(user.getSimgpath(),
				new AsyncImageFromHttpLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
						if (list != null && imageDrawable != null) {
							// If the row was recycled for another user, its tag has changed, so
							// findViewWithTag misses it and the bitmap does not land in the wrong
							// row.
							ImageView view = (ImageView) list.findViewWithTag(imageUrl);
							if (view != null) {
								view.setImageBitmap(imageDrawable);
							}
						}
					}
				});
		// A non-null return is shown at once; otherwise the row waits for the callback.
		if (drawable != null) {
			holder.image.setImageBitmap(drawable);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView name;
		TextView describe;
	}

	public void setUsers(ArrayList<FansUser> users) {
		// The caller's list object itself is kept and shown, not a copy made here.
		this.users = users;
		this.notifyDataSetChanged();
	}

	/**
	 * Search results: each UserDiaryInfo is turned into a FansUser (id, name, simgpath, describe).
	 */
	public void setUserDiaryInfos(ArrayList<UserDiaryInfo> infos) {
		users = new ArrayList<FansUser>();
		for (UserDiaryInfo info : infos) {
			FansUser user = new FansUser();
			user.setId(info.getUserId());
			user.setName(info.getName());
			user.setSimgpath(info.getSimgpath());
			user.setMyDescribe(info.getMyDescribe());
			users.add(user);
		}
		this.notifyDataSetChanged();
	}

	public void setList(ListView list) {
		this.list = list;
	}

	/**
	 * getView uses the loader, so no rows may be drawn after this call.
	 */
	public void clear() {
		imageLoader.clear();
		imageLoader = null;
	}
}
