/*
 * Shows recommended users fetched from the server and lets the viewer cite or un-cite each one.
 * onCreate binds the views, then init creates the page model and image loader and calls download,
 * whose DownloadTask fills the shared model and then posts to handler. The handler builds one row
 * per user in setListContent, loading the avatar and photo thumbnails through the shared loader.
 * Each row's button carries its RecommendUser as a tag, so onClick can route to cite, after a
 * confirmation dialog when that user is already cited. onDestroy releases the loader and the
 * model.
 */
package com.telsaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.userz.RecommendUser;
import com.telsaren.entity.userz.RecommendUserPageModel;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.CiteUserTask;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

public class RecommentUsersList extends MZActivity implements View.OnClickListener{
	
	private LinearLayout progressBar,list;
	private TextView  progressResult;
	private ScrollView scroll;
	private ProgressBar progressView;

	/**
	 * Shared by download, handler and setListContent: the task fills it, and the handler and list
	 * builder read it.
	 */
	private RecommendUserPageModel model;
	private AsyncImageFromHttpLoader imageLoader;
	
	private String unCiteAsk;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The base menu is built first and its result is returned unchanged; the added item with
		// id 114 is the one onOptionsItemSelected matches to scroll back to the top.
		boolean suc = super.onCreateOptionsMenu(menu);
		menu.add(0, 114, 0, R.string.back_top);
		return suc;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base handler runs for every item, and its result is returned even when id 114
		// triggered the scroll.
		boolean suc = super.onOptionsItemSelected(item);
		if(item.getItemId()==114){
			scroll.smoothScrollTo(0, 0);
		}
		return suc;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recomment_user_list);
		setTitle(R.string.recomments);
		setRefleshAble(false);
		// findView must run before init, because download in init shows the progress views that
		// findView looks up.
		findView();
		init();
	}

	private void findView(){
		scroll = (ScrollView)findViewById(R.id.scroll);
		list = (LinearLayout)findViewById(R.id.list);
		progressBar = (LinearLayout)findViewById(R.id.progress_bar);
		progressResult = (TextView)findViewById(R.id.progress_result);
		progressView = (ProgressBar)findViewById(R.id.progress_view);
		addBackBtn();
	}

	private void init(){
		model = new RecommendUserPageModel();
		unCiteAsk=getString(R.string.unCiteAsk);
		imageLoader = new AsyncImageFromHttpLoader();
		download();
	}
	
	private void download() {
		progressBar.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		progressResult.setText(R.string.downloading);
		HttpParams params = new HttpParams();
		// The userId parameter is sent only when PXSystem.user is set; otherwise the request goes
		// out without it.
		if(PXSystem.user!=null){
			params.addParam("userId", getUser_2().getUserId());
		}
		// The model is reset before the task receives it, so results from an earlier request don't
		// mix into this one.
		model.reset();
		DownloadTask<RecommendUserPageModel> task =new DownloadTask<RecommendUserPageModel>(handler);
		task.setUrl("http://g.photoapp.example:80/m/user/recommend");
		task.setModel(model);
		task.execute(params);
	}
	
	/**
	 * Runs on the UI thread once the task posts. It ignores the message contents and reads the
	 * outcome from the shared model: a failed login asks the user to log in again, and any other
	 * failure, including a null model, shows a network-error toast.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setVisibility(View.GONE);
			if(model!=null && model.isSuccess()){
				setListContent();
			}else if(model!=null && model.isFailueLogin()){
				PXUtil.askReLogin(model.getMessage(),RecommentUsersList.this);
			}else{
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		}
		
	};

	private void setListContent() {
		// Old rows are removed first, so a repeated call rebuilds the list instead of appending to
		// it.
		list.removeAllViews();
		for(int i=0;i<model.getUsers().size();i++){
			final RecommendUser user = model.getUsers().get(i);
			View view = getLayoutInflater().inflate(R.layout.recomment_user_list_item, null);
			list.addView(view,ViewParams.getListItemParams());
			ImageView head = (ImageView)view.findViewById(R.id.head);
			downloadImage(head, user.getSimgpath());
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(user.getName());
			Button cite_btn = (Button)view.findViewById(R.id.cite_btn);
			// The tag is how onClick finds the user behind this row's button.
			cite_btn.setTag(user);
			cite_btn.setOnClickListener(this);
			LinearLayout image_bar = (LinearLayout)view.findViewById(R.id.user_image_bar);
			// The photo at the same index fills each image view; slots beyond the user's photos
			// stay empty.
			for(int j=0;j<image_bar.getChildCount() && j<user.getPhotos().size();j++){
				ImageView image = (ImageView)image_bar.getChildAt(j);
				RecommendUser.Photo photo = user.getPhotos().get(j);
				downloadImage(image, photo.getPath());
			}
		}
	}
	
	private void downloadImage(final ImageView view,String path){
		// When loadDrawable returns a bitmap, it is shown at once; the callback covers a bitmap
		// delivered later, so the view is captured as final for both paths.
		Bitmap drawable = imageLoader.loadDrawable(path, new AsyncImageFromHttpLoader.ImageCallback() {
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				view.setImageBitmap(imageDrawable);
			}
		});
		if (drawable != null) {
			view.setImageBitmap(drawable);
		}
	}

	@Override
	public void onClick(View v) {
		// Views without a tag are ignored; setListContent gives each cite button its user as a
		// tag.
		if(v.getTag()!=null){
			RecommendUser user =(RecommendUser)v.getTag();
			if(user.isCite()){
				askToUnCite(user, v);
			}else{
				cite(user, v);
			}
		}
	}
	
	private void cite(RecommendUser user,View v){
		// getUser_2 restores a saved login when PXSystem.user is not set.
		String[] params = new String[]{getUser_2().getUserId(),getUser_2().getAuthorizedCode(),user.getId()};
		CiteUserTask task = new CiteUserTask((Button)v,user);
		task.execute(params);
	}
	
	private void askToUnCite(final RecommendUser user,final View v){
		// Walks up to the outermost parent activity, so the dialog is built on a top-level
		// activity when this screen is embedded in another.
		Activity context = this;
		while(context.getParent()!=null){
			context = context.getParent();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.system_dialog_title);
		// unCiteAsk is the format string loaded in init, and the user's name fills its
		// placeholder; confirming runs cite with the same user and button.
		builder.setMessage(String.format(unCiteAsk,user.getName()));
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cite(user,v);
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
	
	@Override
	public void onBackEvent() {
		// The base back action runs only when the intent has no "from" extra; otherwise back does
		// nothing here.
		String from =  getIntent().getStringExtra("from");
		if(from==null){
			super.onBackEvent();
		}
	}
	
	private void clear(){
		// Called from onDestroy after the base class has run; it releases the loader and the
		// model's contents.
		imageLoader.clear();
		imageLoader = null;
		model.clear();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clear();
	}

}
