/*
 * Shows the save-and-share screen for a picture, whose buttons either start a login with one of
 * the configured sync services or save the picture to the device. Three buttons open the system
 * browser at a sync entry's login URL, and the fourth opens LoginSync, passing the "filter" extra
 * along. The save button copies the file named by the "task" extra into the album. saveThread
 * decodes and writes a bitmap on a worker thread and reports back through the handler. Both save
 * paths set the shared saved flag, which stops a second save.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.SyncEntity;
import com.telsaren.entity.UploadTask;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.camera.PhotoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LoginFilter extends Login implements View.OnClickListener {

	/**
	 * Key for a Parcelable passed to LoginSync and back again; LoginSync reads it as an Intent
	 * and, when present, returns to this screen instead of Login.
	 */
	public static final String EXTRA_NAME="filter";

	
	private ImageView syncSina;
	private ImageView syncQq;
	private ImageView syncRenren;
	private ImageView syncKx01;
	private ImageView saveTo;
	private ProgressDialog progressDialog;

	/**
	 * Set only after a save succeeds; while true, savePic shows a notice instead of copying again.
	 * Failures leave it false, so the user can retry.
	 */
	private boolean saved=false;
	/**
	 * Comes from the "pictureKind" extra and defaults to 0; only 0 enables saving, both here and
	 * in saveThread.
	 */
	private int kind;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * findView and init are inherited from Login, so the layout must be set before they look up
	 * views.
	 */
	protected void create() {
		setContentView(R.layout.login_share);
		setTitle("保存与分享");

		addBackBtn();
		setRefleshAble(false);
		findView();
		init();
	}
	

	protected void findViewEx() {
		syncSina=(ImageView)findViewById(R.id.sync_sina);
		syncSina.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(syncSina);
		
		syncQq=(ImageView)findViewById(R.id.sync_qq);
		syncQq.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(syncQq);
		
		syncRenren=(ImageView)findViewById(R.id.sync_renren);
		syncRenren.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(syncRenren);
		
		syncKx01=(ImageView)findViewById(R.id.sync_kx01);
		syncKx01.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(syncKx01);
		
		saveTo=(ImageView)findViewById(R.id.save_to);
		kind=getIntent().getIntExtra("pictureKind", 0);
		// For example, pictureKind 1 hides the save button and leaves it without a listener, so it
		// can never reach savePic.
		if(kind==0){
			saveTo.setOnClickListener(this);
			ButtonEffectsUtil.setButtonFocusChanged(saveTo);
		}else{
			saveTo.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Kind 1 is hidden again on each resume; any other non-zero kind was already hidden when
		// the views were found.
		if(kind==1){
			saveTo.setVisibility(View.GONE);
		}

	}
	protected void initEx() {

	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.sync_sina:
			// Sync entries are looked up by string id; if the model has no entry for "1", "2" or
			// "3", the click does nothing.
			SyncEntity sinaSync=system.syncModel.getSyncs().get("1");
			if(sinaSync!=null){
				go(sinaSync.getLoginurl());
			}
			break;
		case R.id.sync_qq:
			SyncEntity qqSync=system.syncModel.getSyncs().get("2");
			if(qqSync!=null){
				go(qqSync.getLoginurl());
			}
			break;
		case R.id.sync_renren:
			SyncEntity renrenSync=system.syncModel.getSyncs().get("3");
			if(renrenSync!=null){
				go(renrenSync.getLoginurl());
			}
			break;
		case R.id.sync_kx01:
			// Id "4" does not go through the browser but through the in-app form.
			goLoginSync("4");
			break;
		case R.id.save_to:
			savePic();
			break;
		default:
			break;
		}

	}

	/**
	 * The current screen is finished, so the way back depends on LoginSync rebuilding it from the
	 * forwarded "filter" extra.
	 */
	private void goLoginSync(String syncId) {
		Intent intent = new Intent(this,LoginSync.class);
		intent.putExtra("syncId",syncId);
		intent.putExtra("filter",(Parcelable) getIntent().getParcelableExtra("filter"));
		startActivity(intent);
		finish();
	}

	/**
	 * One dialog is created lazily and reused, and only its message changes between calls.
	 */
	private void startProgress(int strRes) {
		if(progressDialog==null){
			progressDialog=new ProgressDialog(LoginFilter.this);
		}
		progressDialog.setMessage(getString(strRes));
		progressDialog.show();
	}
	private void stopProgress(){
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog.cancel();
		}
	}
	
	/**
	 * This Handler is created during field initialisation on the main thread, so handleMessage
	 * runs there and may touch views. Any message ends the progress; message 1 reports a picture
	 * that could not be made, and any other marks the picture saved.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopProgress();
			if (msg.what == 1) {
				Toast.makeText(getApplicationContext(), "保存图片失败!", Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(getApplicationContext(), "保存图片到手机内存卡:"+"/DCIM/Camera",Toast.LENGTH_LONG).show();
			saved=true;
		}
	};
	
	/**
	 * Decoding and writing run off the main thread. Only kind 0 does any work. If
	 * createUploadBitmap returns null and exactly one photo is selected, that photo is decoded
	 * with a sample size that fits 640x640. With still no bitmap, the failure is reported.
	 */
	public void saveThread(final ArrayList<PhotoItem> selectedPathes) {
		// The progress is shown on the caller's thread before the worker starts; the handler's
		// message ends it.
		startProgress(R.string.savePictureing);
		Thread saveTask = new Thread() {
			@Override
			public void run() {
				super.run();
				if (kind == 0) {
					Bitmap bm = BitmapUtil.createUploadBitmap(
							getApplicationContext(), system.uploadTask,
							selectedPathes);
					if (bm == null) {
						if (selectedPathes.size() == 1) {
							PhotoItem pItem = selectedPathes.get(0);
							int scale = BitmapUtil.getScale(pItem.width,
									pItem.height, 640, 640);
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inSampleSize = scale;
							bm = BitmapUtil.createBitmap(pItem.path, opts, pItem.rotate, 640);
						}
					}
					if (bm == null) {
						handler.sendEmptyMessage(1);
						return;
					}
					// The millisecond timestamp is the file name, so two saves in the same
					// millisecond would get the same name.
					String fileName = String.valueOf(System.currentTimeMillis());
					PXUtil.saveToCamera(bm, fileName);
					// The bitmap is recycled only after saveToCamera has written it, and it is not
					// touched again.
					bm.recycle();
					// What 0 means is set by the handler, which treats any value other than 1 as
					// success; the attached Bundle is empty.
					Message msg= handler.obtainMessage(0);
					Bundle bd=new Bundle();
					msg.setData(bd);
					handler.sendMessage(msg);
				}
			}
		};
		saveTask.start();
	}
	
	
	/**
	 * Copies the file at task.getData() to an album file with the same name. A missing "task"
	 * extra or an IOException shows the failure toast.
	 */
	private void savePic() {
		if(!saved){
			UploadTask task =(UploadTask) getIntent().getSerializableExtra("task");
			
			if(task!=null){
				try {
					File sourceFile = new File(task.getData());
					// Only the name is passed on, e.g. a data path ending in "p12.jpg" gives an
					// album file named "p12.jpg".
					File fileDist = PXUtil.getAlumnsFile(sourceFile.getName());
					
					PXUtil.copyFileTo(task.getData(), fileDist.getAbsolutePath());//保存到图库
					fileScan();
					Toast.makeText(getApplicationContext(), "保存图片到"+fileDist,Toast.LENGTH_LONG).show();
					saved=true;
				} catch (IOException e) {
					Toast.makeText(this, "保存图片失败!", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}else{
				Toast.makeText(this, "保存图片失败!", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, "已经保存图片!", Toast.LENGTH_LONG).show();
		}
	}
	public void fileScan() {
	}

	
	
	/**
	 * The new id goes into the inherited uuid field and is appended with no separator, so the
	 * login URL must already end where the id belongs.
	 */
	private void go(String loginurl) {
		uuid=PXSystem.createID();
		goToSystemBrower(loginurl+uuid);
	}



	@Override
	protected void onBackEvent() {
		finish();
	}
	
}
