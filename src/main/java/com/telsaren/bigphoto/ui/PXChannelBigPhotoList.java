/*
 * Shows the large-photo list of one channel, optionally limited to one user, with a header row of
 * the channel's users. Downloads go into a private ChannelSimpleModel rather than the inherited
 * model. setPhotosModel then copies its photos and page counters into model, updates the adapter
 * and the footer, and rebuilds the user header through addToHead. Paging is driven by footer
 * clicks that ask for simpleModel.nextPage(), and the time value from the last response is sent
 * with later pages. A grid button replaces this screen with the grid view of the same channel.
 */
package com.telsaren.bigphoto.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.channel.ChannelSimpleModel;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.AsyncImageFromHttpLoader.ImageCallback;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.HeadOnClickListener;
import com.telsaren.ui.PXSquareGridChannel;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

public class PXChannelBigPhotoList extends MZBigPhotosActivity{
	private HttpParams params;
	private String channelName,channelId;
	private View channelHead;
	/**
	 * Format for each user's photo count in the header; a count of 12 gives 照片（12）.
	 */
	private final String photoCountLabel = "照片（%d）";
	private ImageView simpleBtn;
	/**
	 * Receives every download for this screen; model only ever gets copies of its data.
	 */
	private ChannelSimpleModel simpleModel = new ChannelSimpleModel();
	private String userId;
	private LinearLayout usersLayout;
	/**
	 * Shared by every header avatar; each avatar carries its user id under R.id.userTag.
	 */
	private HeadOnClickListener headOnClickListener = new HeadOnClickListener(this);
	private AsyncImageFromHttpLoader imageLoader = new AsyncImageFromHttpLoader();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// channelId and channelName are also passed on when switching to the grid view; userId,
		// when present, limits the list to that user.
		channelName = getIntent().getStringExtra("channelName");
		channelId = getIntent().getStringExtra("channelId");
		userId = getIntent().getStringExtra("userId");
		setTitle(channelName);
		addBackBtn();
		addSimpleBtn();
		addRefleshBtn();
		initParams();
		reflesh();
	}

	@Override
	public void reflesh() {
		download(0, true);
	}
	

	@Override
	public View listHead() {
		// usersLayout is kept so that addToHead can refill the avatars after each successful
		// download.
		channelHead = getInflater().inflate(R.layout.square_channel_head,null);
		usersLayout = (LinearLayout)channelHead.findViewById(R.id.users);
		return channelHead;
	}
	
	
	@Override
	public void download(int currentPage,boolean isReflesh) {
		// A refresh clears the stored time, so the first page is requested without setting it;
		// later pages send the time that came back with the previous response.
		if(isReflesh){
			startReflesh();
			simpleModel.setTime(null);
		}
		params.setParam("pv.currentPage", currentPage);
		if(simpleModel.getTime()!=null){
			params.setParam("time", simpleModel.getTime());
		}
		DownloadTask<ChannelSimpleModel> downloadTask = new DownloadTask<ChannelSimpleModel>(handler);
		downloadTask.setUrl("http://api.photoshare.example:80/m/channel/photo/view");
		downloadTask.setReflesh(isReflesh);
		downloadTask.setModel(simpleModel);
		downloadTask.execute(params);
	}
	

	@Override
	public void onClick(View v) {
		// Only the footer is handled here. A click while the footer is idle starts its loading
		// state and asks for the page after the current one. Clicks during a load are ignored, so
		// the same page is not requested twice.
		if(footView.isContainView(v)){
			if(!footView.isLoading()){
				footView.startLoading();
				int nextPage = simpleModel.nextPage();
				download(nextPage,false);
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// When the inherited reset flag is set, model is refilled from simpleModel's photos. The
		// flag stays set while there are no photos yet, so the copy is tried again on the next
		// resume.
		if(reset){
			if(simpleModel.getPhotos().size()>0){
				// The copy gives model its own ArrayList instead of the one held by simpleModel.
				ArrayList<Photo> photos = new ArrayList<Photo>(simpleModel.getPhotos());
				model.setPhotos(photos);
				adapter.notifyDataSetChanged();
				reset = false;
			}
		}
	}
	
	@Override
	public int initContentView() {
		return R.layout.big_photo_list;
	}
	
	/**
	 * The button opens the grid view of this channel with the signed-in user's id and finishes
	 * this screen, so going back does not return here.
	 */
	void addSimpleBtn(){
		simpleBtn = new ImageView(this);
		simpleBtn.setBackgroundResource(R.drawable.square_grid);
		simpleBtn.setPadding(20, 0, 20, 0);
		simpleBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),PXSquareGridChannel.class);
				intent.putExtra("userId", getUser_2().getUserId());
				intent.putExtra("channelId", channelId);
				intent.putExtra("channelName", channelName);
				startActivity(intent);
				finish();
			}
		});
		addRightView(simpleBtn);
	}
	
	private void initParams(){
		params = new HttpParams();
		params.addParam("userId",getUser_2().getUserId());
		params.addParam("pv.maxResults",20);
		params.addParam("commentCount",5);
		params.addParam("v",PXSystem.packageInfo.versionName);
		// With a target user, the request carries targetId and myId; otherwise it carries the
		// signed-in user's id.
		if(userId!=null){
			params.addParam("targetId", userId);
			params.addParam("myId", getUser_2().getUserId());
		}else{
			params.addParam("userId", getUser_2().getUserId());
		}
		params.addParam("channelId", channelId);
	}
	
	@Override
	protected void setPhotosModel() {
		// Handles a finished download in three cases. Success while the activity is still open
		// fills model. A login failure asks the user to sign in again. Any other failure toasts
		// the server message, or a network error when there is no message.
		if(simpleModel.isSuccess()&&!isFinishing()){
			ArrayList<Photo> photos = new ArrayList<Photo>(simpleModel.getPhotos());
			model.setPhotos(photos);
			model.setCurrentPage(simpleModel.getCurrentPage());
			model.setTotalPage(simpleModel.getTotalPage());
			model.setTotalRecords(simpleModel.getTotalRecords());
			adapter.notifyDataSetChanged();
			// Page 0 means a fresh list, so the list scrolls back to the top.
			if(simpleModel.getCurrentPage()==0){
				list.setSelectionFromTop(0, 0);
			}
			// Pages are zero-based: with totalPage 3, the footer shows on pages 0 and 1 and hides
			// on page 2, the last page.
			if(simpleModel.getCurrentPage()<simpleModel.getTotalPage()-1){
				footView.setVisibility(View.VISIBLE);
			}else{
				footView.setVisibility(View.GONE);
			}
			addToHead();
		}else if(simpleModel.isFailueLogin()){
			PXUtil.askReLogin(simpleModel.getMessage(), this);
		}else{
			if(simpleModel.getMessage()!=null){
				SystemWarn.toastWarn(getApplicationContext(),simpleModel.getMessage());	
			}else{
				SystemWarn.toastWarn(getApplicationContext(),R.string.network_error);	
			}
		}
	}
	

	
	private void addToHead(){
		if(simpleModel!=null){
			ArrayList<UserDiaryInfo> users = simpleModel.getUsers();
			if(users!=null){
				int size = users.size();
				if(size>0){
					// Old avatars are removed only when a non-empty user list arrives, so an empty
					// or missing list keeps the previous header.
					usersLayout.removeAllViews();
					for(int i=0;i<size;i++){
						UserDiaryInfo u = users.get(i);
						LinearLayout child = (LinearLayout)getInflater().inflate(R.layout.square_channel_head_item,null);
						ImageView head = (ImageView)child.findViewById(R.id.head);
						TextView text = (TextView)child.findViewById(R.id.name);
						TextView text2 = (TextView)child.findViewById(R.id.photo_count);
						// The image URL is used as the view's tag so the async callback can find
						// this view with findViewWithTag. A bitmap the loader returns at once is
						// set directly below.
						head.setTag(u.getSimgpath());
						Bitmap drawable = imageLoader.loadDrawable(u.getSimgpath(), new ImageCallback() {
							
							@Override
							public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
								// If no view tagged with this URL is in the layout any more,
								// nothing is set.
								ImageView imageV = (ImageView)usersLayout.findViewWithTag(imageUrl);
								if(imageV!=null){
									imageV.setImageBitmap(imageDrawable);
								}
							}
						});
						if(drawable!=null){
							head.setImageBitmap(drawable);
						}
						// This keyed tag sits beside the URL tag without replacing it.
						head.setTag(R.id.userTag,u.getUserId());
						head.setOnClickListener(headOnClickListener);
						text.setText(u.getName());
						text2.setText(String.format(photoCountLabel, u.getPhoto()));
						usersLayout.addView(child);
					}
				}
			}
		}
	}
	
	@Override
	public void onParentActivityResult(int requestCode, int resultCode,Intent data) {
		super.onParentActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK is handled: the returned extras and a copy of
		// simpleModel's photos go to refleshComments.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				ArrayList<Photo> photos = new ArrayList<Photo>(simpleModel.getPhotos());
				Bundle extras = data.getExtras();
				refleshComments(extras, photos);
			}
		}
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
