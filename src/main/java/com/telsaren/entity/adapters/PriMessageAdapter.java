/*
 * Shows private message threads as rows with the sender's avatar, name, link-formatted content and
 * last time, tinting unread rows. Avatars come from AsyncImageFromHttpLoader: a bitmap returned at
 * once is shown directly, otherwise the callback finds the row's ImageView by its URL tag inside
 * the ListView given through setList. The adapter is also the click listener for name, content and
 * avatar and tells them apart by tags: an avatar carries a user id and opens PXUserDiary, while
 * name and content carry their position and open PriMsgDetaiList for that message.
 */
package com.telsaren.entity.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.entity.message.PriMessage;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PriMsgDetaiList;

import java.util.ArrayList;

public class PriMessageAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater mInflater;

	private ArrayList<PriMessage> messages;
	private Context context;
	private Activity activity;
	private ListView list;
	private TextViewLinkUtil util;
	private AsyncImageFromHttpLoader imageLoader;

	public PriMessageAdapter(Activity activity) {

		this.activity = activity;
		// Inflation uses the application context; the activity itself is kept for starting screens
		// and for TextViewLinkUtil.
		this.context = activity.getApplicationContext();
		mInflater = LayoutInflater.from(context);

		messages = new ArrayList<PriMessage>();
		imageLoader=new AsyncImageFromHttpLoader();
		util = new TextViewLinkUtil(activity);

	}

	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	public Object getItem(int position) {
		return messages == null ? null : messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (messages != null) {
			ViewHolder holder;
			if (convertView == null) { 
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pri_message_event_item,
						null);

				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.last = (TextView) convertView.findViewById(R.id.last);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PriMessage message = messages.get(position);
			if (message != null) {

				holder.name.setText(message.getUser().getName());
				holder.name.setTag(Integer.valueOf(position));
				holder.name.setOnClickListener(this);
				holder.last.setText(PXUtil.createListTime(message.getLast()));
				if (message.getContent() != null) {
					// util is one shared instance, so its target view is set first, then the
					// content span is added and reflesh is called for that view.
					util.setText(holder.content);
					util.addSpan(message.getContent());
					util.reflesh();
				} else {
					holder.content.setText("");
				}

				holder.content.setTag(Integer.valueOf(position));
				holder.content.setOnClickListener(this);
				String smpath = message.getUser().getSimgpath();
				// the image path tag lets the async callback find this view again
				holder.image.setTag(smpath);
				// The user id stored under R.id.userTag is what onClick uses to tell an avatar tap
				// from a name or content tap.
				holder.image.setTag(R.id.userTag, message.getUser().getId());
				Bitmap drawable = imageLoader.loadDrawable(smpath,
						new AsyncImageFromHttpLoader.ImageCallback() {
							public void imageLoaded(Bitmap imageDrawable,
									String imageUrl) {
								// Without setList the callback has no list to search, so a bitmap
								// that arrives later is not placed in the row.
								if (list != null) {
									ImageView imageView = (ImageView) list
											.findViewWithTag(imageUrl);
									if (imageView != null) {
										imageView
												.setImageBitmap(imageDrawable);
									}
								}
							}
						});
				if (drawable != null) {
					holder.image.setImageBitmap(drawable);
				}
				holder.image.setOnClickListener(this);
				// Runs on every bind, so a recycled row gets the background that matches its
				// current message.
				refleshNoReadState(convertView, message);
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView name;
		TextView content;
		TextView last;
	}

	void refleshNoReadState(View convertView, PriMessage msg) {
		if (!msg.isRead()) {
			// Unread rows get a fixed solid color and read rows the list item drawable, and both
			// branches set 10 pixels of padding on each side.
			convertView.setBackgroundColor(0xffe5ffe5);
			convertView.setPadding(10, 10, 10, 10);
		} else {
			convertView.setBackgroundResource(R.drawable.listitem_color_bk);
			convertView.setPadding(10, 10, 10, 10);
		}
	}

	public void setMessages(ArrayList<PriMessage> messages) {
		this.messages = messages;
		this.notifyDataSetChanged();
	}

	public void clear() {
		// getView calls the loader and this drops it, so clear belongs at teardown once the list
		// no longer binds rows.
		imageLoader.clear();
		imageLoader=null;
	}

	public void onClick(View v) {
		// Views without a plain tag, such as an avatar whose user has no image path, are ignored.
		if (v.getTag() != null) {
			if (v.getTag(R.id.userTag) != null) {
				String id = v.getTag(R.id.userTag).toString();
				Intent intent = new Intent(activity, PXUserDiary.class);
				intent.putExtra("userId", id);
				activity.startActivity(intent);
			} else {
				int position = Integer.parseInt(v.getTag().toString());
				Intent intent = new Intent(activity, PriMsgDetaiList.class);

				PriMessage message = (PriMessage) getItem(position);
				intent.putExtra("messageId", message.getId());
				intent.putExtra("user", message.getUser());
				activity.startActivity(intent);
			}
		}
	}

	public void setList(ListView list) {
		this.list = list;
	}
}
