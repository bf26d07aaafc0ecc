/*
 * Lists users with an avatar, a name, fan and photo counts, and a CheckBox that follows or
 * unfollows the user. A tap on the avatar or name opens that user's diary. A tap on the CheckBox
 * either sends a follow request at once or asks for confirmation before unfollowing. submitCite
 * hands the request to a SubmitCiteTask together with the handler and the row position; the
 * handler updates the user's cite flag from the reply and redraws. Avatars that finish loading
 * later are found in the ListView by tag, so setList must be called for them to appear.
 */
package com.telsaren.entity.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.SubmitCiteTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.ui.HeadOnClickListener;
import com.telsaren.ui.PXUserDiary;

import java.util.ArrayList;

public class UserFansAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList<UserDiaryInfo> users;

	private LayoutInflater mInflater;

	private AsyncImageFromHttpLoader imageLoader;

	private Activity context;

	private ListView list;

	/**
	 * Format string with two integer slots, filled with the fan count and the photo count.
	 */
	private String msgLabel = "粉丝:%d　照片:%d";

	private String cancelCiteLabel;

	/**
	 * Index of the row whose CheckBox was last tapped, -1 until then; it is passed to the task,
	 * and the handler uses it when a reply carries no index.
	 */
	private int position = -1;

	public UserFansAdapter(Activity context) {
		this.context = context;
		// Confirmation text; askToUnCite formats it with the user's name.
		cancelCiteLabel = this.context.getString(R.string.unCiteAsk);
		mInflater = LayoutInflater.from(context);
		users = new ArrayList<UserDiaryInfo>();
		imageLoader = new AsyncImageFromHttpLoader();
	}

	@Override
	public int getCount() {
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
		UserDiaryInfo user = users.get(position);
		if (user != null) {
			ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fans_list_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image.setOnClickListener(this);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.account = (TextView) convertView
						.findViewById(R.id.account);
				holder.stateBtn = (CheckBox) convertView
						.findViewById(R.id.stateBtn);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The user object goes under the userTag key for clicks, and the avatar path goes in
			// the plain tag so the load callback can find this view with findViewWithTag. The head
			// drawable shows until a bitmap arrives.
			holder.image.setTag(R.id.userTag, user);
			holder.image.setTag(user.getSimgpath());
			holder.image.setImageResource(R.drawable.head);
			Bitmap drawable = imageLoader.loadDrawable(user.getSimgpath(),
					new AsyncImageFromHttpLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							// The view is looked up by URL rather than by capturing holder.image,
							// so a row recycled to another user does not get this bitmap; without
							// setList, nothing is set.
							if (list != null) {
								ImageView view = (ImageView) list
										.findViewWithTag(imageUrl);
								if (view != null) {
									view.setImageBitmap(imageDrawable);
								}
							}
						}
					});

			if (drawable != null) {
				holder.image.setImageBitmap(drawable);
			}

			holder.name.setTag(R.id.userTag, user);
			holder.name.setText(user.getName());
			holder.name.setOnClickListener(this);
			holder.account.setText(String.format(msgLabel, user.getFans(), user
					.getPhoto()));

			// The current user's own row has no follow control; this line requires PXSystem.user
			// to be set.
			if (user.getUserId().equals(PXSystem.user.getUserId())) {
				holder.stateBtn.setVisibility(View.GONE);
			} else {
				holder.stateBtn.setVisibility(View.VISIBLE);
				// Checked means not yet followed. A followed user shows an unchecked box with the
				// cancel label; an unfollowed user shows a checked box with the add label.
				holder.stateBtn.setChecked(!user.isCite());
				if (user.isCite()) {
					holder.stateBtn.setText(R.string.cancelCite);
				} else {
					holder.stateBtn.setText(R.string.addCite);
				}
				// When isFans is true, a left icon is added: cite_double if the user is also
				// followed, cite_single if not.
				if (user.isFans()) {
					
					Drawable leftD;
					if(user.isCite()){
						leftD = context.getResources().getDrawable(R.drawable.cite_double);
					}else{
						leftD = context.getResources().getDrawable(R.drawable.cite_single);
					}
					holder.stateBtn.setCompoundDrawablesWithIntrinsicBounds(leftD,
							null, null, null);

					if (leftD != null)
						holder.stateBtn.setCompoundDrawablePadding(5);
				} else {
					holder.stateBtn.setCompoundDrawablesWithIntrinsicBounds(
							null, null, null, null);
				}

				holder.stateBtn.setTag(user);
				holder.stateBtn.setOnClickListener(this);
			}
		}
		return convertView;
	}

	public ArrayList<UserDiaryInfo> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<UserDiaryInfo> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView image;

		TextView name;

		TextView account;

		CheckBox stateBtn;
	}

	@Override
	public void onClick(View v) {
		// onClick runs after the CheckBox has toggled itself. A followed user's box was unchecked,
		// so isChecked() returning true means unfollow: the box is set back to unchecked until the
		// dialog is confirmed and the reply arrives. Otherwise the user was not followed, and a
		// follow request goes out at once.
		if (v.getId() == R.id.stateBtn) {
			UserDiaryInfo user = (UserDiaryInfo) v.getTag();
			position = users.indexOf(user);
			CheckBox citeBtn = (CheckBox) v;
			if (citeBtn.isChecked()) {
				askToUnCite(user.getUserId(), user.getName());
				citeBtn.setChecked(false);
			} else {
				submitCite(0, user.getUserId());
				citeBtn.setText(R.string.cancelCite);
			}
		} else if (v.getId() == R.id.name || v.getId() == R.id.image) {
			UserDiaryInfo user = (UserDiaryInfo) v.getTag(R.id.userTag);
			if (user != null) {
				goToUserDiary(user);
			}
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					Bundle data = msg.getData();
					boolean suc = data.getBoolean("suc");
					int kind = data.getInt("kind");
					UserDiaryInfo user;
					// arg1 holds the row index, or -1 to fall back to the position field; the size
					// check skips replies for rows that no longer exist.
					if (users != null && users.size() > (msg.arg1 != -1 ? msg.arg1 : position)) {
						if (msg.arg1 != -1) {
							user = users.get(msg.arg1);
						} else {
							user = users.get(position);
						}
						// On success the flag becomes true for kind 0 (follow) and false for kind
						// 1 (unfollow). A failed follow resets the flag to false and redraws,
						// undoing the label set in onClick; a failed unfollow changes nothing.
						if (suc) {
							user.setCite(kind == 0);
							UserFansAdapter.this.notifyDataSetChanged();
						} else {
							if (kind == 0) {
								user.setCite(false);
								UserFansAdapter.this.notifyDataSetChanged();
							}
						}
					}
					break;
			}
		}
	};

	/**
	 * kind selects the endpoint: 0 follows and 1 unfollows. myId is added only when a user is
	 * logged in, and the current position is handed to the task when it is set up.
	 */
	private void submitCite(int kind, String userId) {
		SubmitCiteTask task = new SubmitCiteTask();
		task.setKind(kind);
		HttpParams params = new HttpParams();
		if (PXSystem.user != null) {
			params.addParam("myId", PXSystem.user.getUserId());
		}
		params.addParam("targetId", userId);
		task.setParams(params);
		if (kind == 0) {
			task.setUrl("http://app.example:80/m/user/cite/add/do");
		} else {
			task.setUrl("http://app.example:80/m/user/cite/cancel/do");
		}

		task.setHandler(handler);
		task.setPosition(position);
		task.start();
	}

	private void askToUnCite(final String userId, String name) {
		// Walks up to the top-level parent activity to host the dialog. This replaces the context
		// field itself, so later Intents and dialogs also use that activity.
		while (context.getParent() != null) {
			context = context.getParent();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(String.format(cancelCiteLabel, name));
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitCite(1, userId);
					}
				});
		builder.setNegativeButton(R.string.cancel_label, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void goToUserDiary(UserDiaryInfo user) {
		Intent intent = new Intent(context, PXUserDiary.class);
		intent.putExtra("userId", user.getUserId());
		// The starting activity receives this request code back in onActivityResult.
		context.startActivityForResult(intent, HeadOnClickListener.USER_DIARY_REQUEST_CODE);
	}

	/**
	 * getView uses the loader without a null check, so no rows may be bound after this.
	 */
	public void clear() {
		imageLoader.clear();
		imageLoader = null;
	}

	public void setList(ListView list) {
		this.list = list;
	}

	
}
