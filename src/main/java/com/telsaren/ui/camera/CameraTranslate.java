/*
 * Shows a full-screen welcome image for one second, then opens a capture screen and finishes. The
 * "from" extra, default 0, picks both the image and the target: 0 opens the GIF capture activity
 * and 1 starts the capture intent action. Any other value shows no image, and when the timer fires
 * it does not navigate.
 */
package com.telsaren.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telsaren.R;
import com.telsaren.ui.gif.CameraGifCapture;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 进入拍照前的欢迎图，一秒后跳转
 */
public class CameraTranslate extends Activity {

	private Timer timer;
	private Bitmap welcome;
	private int from;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags and the no-title feature are set before super.onCreate and setContentView,
		// since a window feature cannot be requested once content has been added.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//全屏设置
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		from = getIntent().getIntExtra("from", 0);
		ImageView view = new ImageView(this);
		if(from == 1)
			welcome = BitmapFactory.decodeResource(getResources(), R.drawable.camera_welcome);
		else if(from == 0)
			welcome = BitmapFactory.decodeResource(getResources(), R.drawable.camera_gif_welcome);
		
		view.setImageBitmap(welcome);
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				translate();
			}
		};
		timer.schedule(task, 1000);
	}
	
	private void translate(){
		if(from == 0){
			Intent intent = new Intent(this, CameraGifCapture.class);
			startActivity(intent);
			finish();
		}else if(from == 1){
			Intent intent = new Intent("com.telsaren.ui.camera.capture");
			startActivity(intent);
			finish();
		}
			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(welcome != null && !welcome.isRecycled()){
			welcome.recycle();
			welcome = null;
		}	
		// Cancelling the timer discards the task if it has not run yet, so no screen opens after
		// this one is gone.
		timer.cancel();
		timer = null;
	}
}
