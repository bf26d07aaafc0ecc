/*
 * Shows one image in a zoom view and can save it to the photo album. onCreate reads the "path" and
 * "canSave" extras, builds the views and starts DownloadImageTask, which fills the shared bm field
 * off the UI thread. onPostExecute closes the progress dialog and shows bm, the save button writes
 * that same bm, and onDestroy cancels the task and recycles bm.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.http.WebImageBuilder;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.MyZoomView;

/**
 * check one image f check photo before send
 */
public class WatchImage extends MZActivity implements View.OnClickListener {
	private ImageView save;
	private MyZoomView view;
	private ProgressDialog progressDialog;
	private Bitmap bm = null;
	private String path;
	private boolean canSave;
	private DownloadImageTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_image);
		setTitle(R.string.watchImageTitle);
		path = getIntent().getStringExtra("path");
		canSave = getIntent().getBooleanExtra("canSave",false);
		
		addBackBtn();
		findView();
		
		task = new DownloadImageTask();
		task.execute();
	}
	
	private void findView(){
		view = (MyZoomView)findViewById(R.id.zoom_view);
		view.setWatcher(true);
		save = new ImageView(this);
		save.setImageResource(R.drawable.save_to_album_btn);
		save.setOnClickListener(this);
		addRightView(save);
		
		// INVISIBLE, not GONE, keeps the button's slot in the title bar; a missing "canSave" extra
		// defaults to false, so the button is hidden.
		if(!canSave){
			save.setVisibility(View.INVISIBLE);
		}
	}
	
	private void startProgress(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.downloadimageing));
		progressDialog.show();
	}
	
	private void closeProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == save){
			boolean suc = PXUtil.saveToPhotos(path, bm);
			if(suc){
				Toast.makeText(this, R.string.save_photo_suc_msg, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.save_photo_failue_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class DownloadImageTask extends AsyncTask<String, Integer, Boolean>{

		/**
		 * The constructor runs on the thread that creates the task, here the UI thread in
		 * onCreate, so the dialog is already showing before execute starts the background work.
		 */
		public DownloadImageTask(){
			startProgress();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Looks in the album, then the local cache, then downloads, saves the bytes to the
			// cache and decodes the saved file; the first non-null bitmap wins, and a null path
			// returns false.
			if(path != null){
				bm = PXUtil.getPhotoFromAlumns(path);
				if(bm != null){
					return true;
				}
				
				bm = PXUtil.getPictureFromCache(null, path);
				if(bm != null){
					return true;
				}
				
				WebImageBuilder builder = new WebImageBuilder();
				byte[] data = builder.returnByte("http://photos.example:80" + path);
				if(data != null){
					String filePath = PXUtil.savePicture(null, path, data);
					if(filePath != null){
						try {
							bm = BitmapFactory.decodeFile(filePath);
							if(bm != null){
								return true;
							}
						} catch (OutOfMemoryError e) {
							System.gc();
							return false;
						}
					}
				}
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			closeProgress();
			// The result flag is not read, so a failed load hands a null bm to the view.
			view.setImageBitmap(bm);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		if(task != null){
			task.cancel(true);
			task = null;
		}
		closeProgress();
		super.onDestroy();
		// Nulling bm after recycling stops a second recycle.
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
			bm = null;
		}
	}
}
