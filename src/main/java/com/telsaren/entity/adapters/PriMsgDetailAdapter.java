/*
 * Shows a private conversation as chat rows, each with a time and either a self bar or an others
 * bar, chosen by comparing the sender's id with PXSystem.user. Avatars are held in two fields,
 * selfBm and othersBm, one bitmap per side that every row of that side reuses; when a field is
 * empty or recycled, downloadImage fills it from PXUtil's picture cache or through a
 * DownloadImageTask. Long-pressing a message copies its text to PXSystem.clip. The list is empty
 * until setDetails supplies one.
 */
package com.telsaren.entity.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.PriMessageDetail;
import com.telsaren.logic.http.WebImageBuilder;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;

import java.util.ArrayList;

public class PriMsgDetailAdapter extends BaseAdapter implements View.OnLongClickListener{
	private LayoutInflater mInflater;

	private ArrayList<PriMessageDetail> details;
	private Bitmap selfBm;
	private Bitmap othersBm;
	private TextViewLinkUtil util;
	public PriMsgDetailAdapter(Activity activity) {
		Context context=activity.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		util=new TextViewLinkUtil(activity);
	}

	public int getCount() {
		return details == null ? 0 : details.size();
	}

	public Object getItem(int position) {
		return details == null ? null : details.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (details != null) {
			ViewHolder holder;
			if (convertView == null) {
				holder=new ViewHolder();
				// setView inflates the row and fills the holder, and the tag is set here so that
				// recycled rows hand back the same holder.
				convertView=this.setView(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PriMessageDetail detail = details.get(position);
			if (detail != null) {
				holder.time.setText(PXUtil.createListTime(detail.getCreate()));
				// own messages use the self bar, others use the others bar
				if(detail.getUser().getId().equals(PXSystem.user.getUserId())){
					// Each bind sets both bars, because a recycled row may have shown a message
					// from the other side.
					holder.othersBar.setVisibility(View.GONE);
					holder.selfBar.setVisibility(View.VISIBLE);
					if(detail.getContent()!=null){
						// util is shared by all rows, so the target view is set before the span is
						// added and reflesh runs.
						util.setText(holder.selfContent);
						util.addSpan(detail.getContent());
						util.reflesh();
					}else{
						holder.selfContent.setText("");
					}
					holder.selfContent.setOnLongClickListener(this);
					// A recycled bitmap can no longer be drawn, so it is treated like a missing
					// one and fetched again.
					if(selfBm!=null&&!selfBm.isRecycled()) holder.selfImage.setImageBitmap(selfBm);
					else downloadImage(detail.getUser().getSimgpath(), holder.selfImage, true);
				}else{
					holder.selfBar.setVisibility(View.GONE);
					holder.othersBar.setVisibility(View.VISIBLE);
					if(detail.getContent()!=null){
						util.setText(holder.othersContent);
						util.addSpan(detail.getContent());
						util.reflesh();
					}else{
						holder.othersContent.setText("");
					}
					holder.othersContent.setOnLongClickListener(this);
					if(othersBm!=null&&!othersBm.isRecycled()) holder.othersImage.setImageBitmap(othersBm);
					else downloadImage(detail.getUser().getSimgpath(), holder.othersImage, false);
				}
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView time;
		View othersBar;
		View selfBar;
		ImageView othersImage;
		ImageView selfImage;
		TextView othersContent;
		TextView selfContent;
	}
	
	public View setView(ViewHolder holder){
		View convertView = mInflater.inflate(R.layout.pri_msg_detail_item, null);
	
		holder.time=(TextView)convertView.findViewById(R.id.time);
		holder.othersBar=convertView.findViewById(R.id.others_bar);
		holder.selfBar=convertView.findViewById(R.id.self_bar);
		holder.othersImage=(ImageView)convertView.findViewById(R.id.others_image);
		holder.selfImage=(ImageView)convertView.findViewById(R.id.self_image);
		holder.othersContent=(TextView)convertView.findViewById(R.id.others_content);
		holder.selfContent=(TextView)convertView.findViewById(R.id.self_content);
		return convertView;
	}
	public void setDetails(ArrayList<PriMessageDetail> details){
		this.details=details;
		this.notifyDataSetChanged();
	}
	private void downloadImage(String url, ImageView view, boolean isSelf) {
		if(isSelf){
			// The cache lookup replaces the side's field even on a miss, so a null result leaves
			// the field empty until the task fills it.
			selfBm=PXUtil.getPictureFromCache(null, url);
			if (selfBm == null) {
				DownloadImageTask task = new DownloadImageTask(true);
				task.setView(view);
				// The view must be set before execute, since onPostExecute writes into it.
				task.execute(url);
			} else {
				view.setImageBitmap(selfBm);
			}
		}else{
			othersBm=PXUtil.getPictureFromCache(null, url);
			if (othersBm == null) {
				DownloadImageTask task = new DownloadImageTask(false);
				task.setView(view);
				task.execute(url);
			} else {
				view.setImageBitmap(othersBm);
			}
		}
	}


	class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

		private ImageView view;
		private boolean isSelf;

		public DownloadImageTask(boolean isSelf){
			this.isSelf=isSelf;
		}
		
		@Override
		protected Bitmap doInBackground(String... arg0) {
			WebImageBuilder builder = new WebImageBuilder();
			byte[] data = builder.returnByte(
					"http://images.photoapp.example:80" + arg0[0]);
			// 尝试将其缓存;
			PXUtil.savePicture(null, arg0[0], data);
			if (data != null) {
				if(isSelf) selfBm=BitmapFactory.decodeByteArray(data, 0, data.length);
				else othersBm=BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(isSelf) view.setImageBitmap(selfBm);
			else view.setImageBitmap(othersBm);
		}

		public void setView(ImageView view) {
			this.view = view;
		}
	}

	public boolean onLongClick(View v) {
		if (PXSystem.clip != null) {
			TextView view = (TextView) v;
			PXSystem.clip.setText(view.getText());
			Toast.makeText(v.getContext(), R.string.copyed, Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the long press unconsumed, so other long-click handling can still
		// run.
		return false;
	}
}
