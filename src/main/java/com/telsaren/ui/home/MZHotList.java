/*
 * Shows a grid of popular photo thumbnails fetched in one request with the user's id. The handler
 * receives the DownloadTask result and either refreshes the inner adapter or reports a login or
 * network failure. The adapter reads the same model to build cells whose images load
 * asynchronously by URL. Tapping a cell opens the photo detail screen with the ids and paging data
 * of the loaded set.
 */
package com.telsaren.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.photo.UserPhotoModel;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.view.SystemWarn;

public class MZHotList extends MZActivity 
		implements AdapterView.OnItemClickListener, View.OnClickListener{

	private GridView list;
	
	private PXHotPhotoListAdapter adapter;
	
	private UserPhotoModel model;
	
	/**
	 * Runs on the creating thread's looper when the task finishes; the record total is fixed at 48
	 * before the result is checked.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			model.setTotalRecords(48);
			if(model.isSuccess()){
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				// The grid jumps back to the first cell after each successful load.
				list.setSelection(0);
				
			}else {
				// A login failure asks the user to log in again with the server's message; any
				// other failure only shows a network error toast.
				if(model.isFailueLogin()){
					PXUtil.askReLogin(model.getMessage(), MZHotList.this);  
				}else {
					SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
				}
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.px_hot_list);
		findView();
		init();
	}
	
	private void init(){
		download();
	}
	
	private void findView(){
		list = (GridView) findViewById(R.id.list);
		// The adapter starts empty, because getCount returns 0 until the model has a photo list.
		adapter = new PXHotPhotoListAdapter(getApplicationContext());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
	}

	
	
	private void download(){
		startReflesh();
		// The model is reused across reloads, and the task fills it in place.
		if(model == null){
			model = new UserPhotoModel();
		}
		DownloadTask<UserPhotoModel> task = new DownloadTask<UserPhotoModel>(handler);
		task.setModel(model);
		// Every download is a full refresh; this grid never requests further pages.
		task.setReflesh(true);
		task.setUrl("http://g.photoshare.example:80/m/photo/hot/view");
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		task.execute(params);
	}
	
	@Override
	public void reflesh() {
		super.reflesh();
		download();
	}
	
	@Override
	public void onParentTabItemClick() {
		super.onParentTabItemClick();
		list.setSelection(0);
	}
	

	@Override
	public void onClick(View v) {
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The grid has no header views, so a position maps directly into the photo list.
		SimPhoto photo = model.getPhotos().get(position);
		if(photo != null){
			Intent intent = new Intent(getApplicationContext(), MZPhotoDetail.class);
			
			// The total is reset to the number of loaded photos, replacing the fixed 48, before
			// the paging data goes to the detail screen.
			model.setTotalRecords(model.getPhotos().size());
			intent.putExtra("photoId", photo.getId());
			intent.putExtra("position", position);
			intent.putExtra("photoIds", model.getIds());
			intent.putExtra("currentPage", model.getCurrentPage());
			intent.putExtra("totalPage", model.getTotalPage());
			startActivity(intent);
		}
	
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing empties the photo list and the image loader, so the adapter cannot be used
		// afterwards.
		list.setOnItemClickListener(null);
		adapter.clear();
	};
	
	public class PXHotPhotoListAdapter extends BaseAdapter{

		/**
		 * One loader per adapter serves every cell.
		 */
		private AsyncImageFromHttpLoader imageLoader = new AsyncImageFromHttpLoader();;
		public PXHotPhotoListAdapter(Context context){
			
		}
		
		@Override
		public int getCount() {
			if(model != null && model.getPhotos() != null){
				return model.getPhotos().size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if(model != null && model.getPhotos() != null){
				return model.getPhotos().get(position);
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder{
			ImageView image;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			if(model.getPhotos() != null){
				if(convertView == null){
					// Cells are inflated once and then reused, and the holder keeps the ImageView
					// lookup off the recycled path.
					convertView = mInflater.inflate(R.layout.hot_list_item, null);
					holder = new ViewHolder();
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					convertView.setTag(holder);
				}else {
					holder = (ViewHolder) convertView.getTag();
				}
				SimPhoto photo = model.getPhotos().get(position);
				if(photo != null){
					// The placeholder replaces any image left from a recycled cell, and the URL
					// tag lets the callback find the view that still shows this photo.
					holder.image.setImageResource(R.drawable.no_photo);
					holder.image.setTag(photo.getSmpath());
					Bitmap drawable = imageLoader.loadDrawable(photo.getSmpath(),	new AsyncImageFromHttpLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap  imageDrawable, String imageUrl) {
							if(list != null){
								// A recycled view that is now tagged with another URL is not
								// found, so a late image never lands in the wrong cell.
								ImageView imageView = (ImageView) list.findViewWithTag(imageUrl);
		
								if(imageView != null){
									imageView.setImageBitmap(imageDrawable);
								}
							}							
						}
					});
					// A non-null result is shown at once; otherwise the callback sets the image
					// when it loads.
					if(drawable !=null){
						holder.image.setImageBitmap(drawable);
					}
				}
			}
			return convertView;
		}

		public void clear() {
			model.getPhotos().clear();
			imageLoader.clear();
			imageLoader = null;
		}
	}

}
