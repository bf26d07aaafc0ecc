/*
 * Records a short burst of camera preview frames as rotated JPEG files and passes their paths to
 * GifPicSelectUI. The start button schedules a timer that asks for one preview callback every 200
 * ms. Each onPreviewFrame converts the NV21 frame to JPEG, decodes it, rotates it by 90 degrees,
 * saves it under the gif folder with a millisecond timestamp name, and posts a progress step. When
 * maxCount frames are saved and the bar is full, the next frame opens the selection screen. The
 * camera is opened in onResume or surfaceCreated and released in onStop or surfaceDestroyed, while
 * isStop makes late ticks and frames reset instead of saving.
 */
package com.telsaren.ui.gif;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.MZCameraProgress;
import com.telsaren.view.SystemWarn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraGifCapture extends Activity implements OnClickListener,SurfaceHolder.Callback,PreviewCallback
{
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	/**
	 * True while a preview is running; initCamera and surfaceCreated check it so they do not open
	 * the camera a second time.
	 */
	private boolean bPreviewing = false;
	/**
	 * Width and height chosen by setBestPreviewSize; onPreviewFrame reads frames with these sizes,
	 * so they must match the size set on the camera.
	 */
	private int[] previewSize;
	private PXSystem system;
	private View start,overlay,exit;
	private MZCameraProgress progress;
	private Timer timer;
	private TimerTask timerTask;
	private ArrayList<String> names;
	private String saveFileName;
	/**
	 * Set in onStop; once true, timer ticks stop asking for frames and any frame that still
	 * arrives calls reset.
	 */
	private boolean isStop;
	/**
	 * Cleared when the result screen is launched, so frames that arrive late no longer step the
	 * bar; reset and finishCapture set it back.
	 */
	private boolean progressAble=true;
	/**
	 * 21 frames at one request per 200 ms means a capture lasts at least 4.2 seconds.
	 */
	private int maxCount=21;
	private Handler progressHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 steps the bar by one, 1 ends capture, and 2 clears the frames; setOnOneShot sends
			// 2 from the timer thread, so that work runs on this handler's thread.
			switch (msg.what) {
			case 0:
				progress.setProgress(progress.getProgress()+1);
				break;
			case 1:
				finishCapture();
				break;
				case 2:
					reset();
					break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(1024, 1024);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mz_gif_capture);
		findView();
		init();
	}

	private void init(){
		system=(PXSystem)getApplication();
		names=new ArrayList<String>();
		File file=PXUtil.getDirectFile("/gif");
		if(!file.exists())
			file.mkdirs();
		// A format pattern; roateBitmap fills %s with the current time in milliseconds, such as
		// ".../gif/12345".
		saveFileName=file.getAbsolutePath()+"/%s";
	}
	
	private void findView(){
		progress=(MZCameraProgress)findViewById(R.id.progress);
		progress.setMax(maxCount);
		start=findViewById(R.id.start);
		start.setOnClickListener(this);
		exit=findViewById(R.id.exit);
		exit.setOnClickListener(this);
		overlay=findViewById(R.id.overlay);
		surfaceView=(SurfaceView)findViewById(R.id.surface_camera);
		getSurfaceHolder();
	}
	
	private void getSurfaceHolder(){
		surfaceHolder=surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		/**SURFACE_TYPE_PUSH_BUFFERS设置Surface不用自己管理的缓冲区*/
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	private void initCamera()throws IOException{
		
		// If open fails, a toast is shown and the activity finishes; camera stays null, so the
		// block below is skipped.
		if(!bPreviewing) 
		{
			try {
				camera = Camera.open();
			} catch (Exception e) {
				SystemWarn.toastWarn(this, "无法连接摄像头");
				finish();
			}
		}
		
		/**如果摄像头打开了，同时还没有预览*/
		if(camera!=null&&!bPreviewing)
		{
			Camera.Parameters parameters = camera.getParameters();
			/**设置图片质量*/
			parameters.setJpegQuality(85);
			/**设置图片格式为JPEG*/
			parameters.setPictureFormat(PixelFormat.JPEG);
			/**设置预览帧率*/
			parameters.setPreviewFrameRate(10);
			
			/**设置预览大小是可选的*/
			List<Size> previewSizes=parameters.getSupportedPreviewSizes();
			// The size is kept in previewSize because surfaceChanged and onPreviewFrame need it
			// again.
			previewSize=setBestPreviewSize(previewSizes);
			
			parameters.setPreviewSize(previewSize[0], previewSize[1]);
			
			camera.setParameters(parameters);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			bPreviewing = true;
		}
	}
	
	/**关闭摄像头*/
	private void resetCamera(){
		if(camera!=null&&bPreviewing){
			camera.stopPreview();
			camera.release();
			camera = null;
			bPreviewing = false;
		}
	}
	
	/**优先使用320*240的预览分辨率*/
	private int[] setBestPreviewSize(List<Size> previewSizes){
		// Examples: [640x480, 176x144, 320x240] gives 320x240. [640x480, 176x144] gives 176x144.
		// [640x480] gives 640x480, the first size in the list.
		int sw=320;
		int sh=240;
		boolean exitPerfect=false;
		for(int i=0;i<previewSizes.size();i++){
			Size size=previewSizes.get(i);
			if(size.width==320&&size.height==240){
				exitPerfect=true;
				break;
			}
		}
		if(!exitPerfect){
			/**否则取列表中第一个宽和高都比320*240小的分辨率，没有则使用列表中第一个分辨率*/
			if(!previewSizes.isEmpty()){
				sw=previewSizes.get(0).width;
				sh=previewSizes.get(0).height;
			}
			for(int i=0;i<previewSizes.size();i++){
				Size size=previewSizes.get(i);
				// A size counts only if both sides are strictly smaller; 320x200 fails because its
				// width is not below 320.
				if(size.width<320&&size.height<240){
					sw=size.width;
					sh=size.height;
					break;
				}
			}
		}else{
			sw=320;
			sh=240;
		}
		return new int[]{sw,sh};
	}
	
	private void setOnOneShot(){
		try{
			// Runs on the Timer thread; each tick asks for one callback, so at most one frame is
			// taken per tick.
			if(!isStop)
				camera.setOneShotPreviewCallback(CameraGifCapture.this);
		}catch(Exception ex){
			// If the camera has been released the call throws, and message 2 clears the partial
			// capture.
			progressHandler.sendEmptyMessage(2);
		}
	}
	
	private void initTimer(){
		timerTask=new TimerTask(){
			@Override
			public void run() {
				setOnOneShot();
			}
		};
	}

	private void saveGifBitmap(String path,Bitmap bm){
		try {
			FileOutputStream fos=new FileOutputStream(path);
			try {
				// If writing fails, the partial file is deleted, so the exists check in
				// onPreviewFrame leaves it out of names.
				bm.compress(CompressFormat.JPEG, 80, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			new File(path).delete();
		} catch (IOException e) {
			e.printStackTrace();
			new File(path).delete();
		}
	}
	
	private String roateBitmap(Bitmap bm,int width,int height){
		long timeNow=System.currentTimeMillis();
		String name=String.format(saveFileName, timeNow);
		Matrix m=new Matrix();
		// A 90 degree turn swaps the sides, so a 320x240 frame is saved as 240x320.
		m.postRotate(90);
		if(bm!=null&&!bm.isRecycled()){
			Bitmap result=Bitmap.createBitmap(bm, 0, 0, width, height, m, true);
			saveGifBitmap(name, result);
			if(result!=null&&!result.isRecycled())
				result.recycle();
		}
		// The name is returned even when nothing was written, so callers must check that the file
		// exists.
		return name;
	}
	
	private void finishCapture(){
		progress.setProgress(0);
		progressAble=true;
		// names is kept, since the intent sent before this call has already taken it.
		timer.cancel();
	}
	
	private void reset(){
		progressAble=true;
		names.clear();
		progress.setProgress(0);
		if(timer!=null)
			timer.cancel();
	}
	
	@Override
	public void onClick(View v) {
		if(v==start){
			overlay.setVisibility(View.VISIBLE);
			// A new start begins an empty frame list; files from an earlier run stay on disk.
			names.clear();
			initTimer();
			timer=new Timer();
			// The first tick runs at once and then one runs every 200 ms until the timer is
			// cancelled.
			timer.schedule(timerTask, 0, 200);
		}else if(v==exit)
			finish();
	}

	@Override
	protected void onResume() {
		try {
			// Clears the shared upload task each time capture resumes.
			system.uploadTask=null;
			isStop=false;
			progress.setProgress(0);
			initCamera();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// isStop is set before the camera is released, so a pending tick or frame sees it.
		isStop=true;
		resetCamera();
		reset();
		super.onStop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		/**停止图片预览*/
		if(bPreviewing){
			camera.stopPreview();
		}
		
		// Reapplies the chosen preview size and restarts the preview on the new surface; the
		// camera must already be open from surfaceCreated or initCamera.
		Camera.Parameters params=camera.getParameters();
		params.setPreviewSize(previewSize[0], previewSize[1]);
		camera.setParameters(params);
		
		try {
			/**通过surfaceview显示取景画面*/
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		/**开始预览*/
		camera.startPreview();
		bPreviewing = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(!bPreviewing)
			camera=Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera!=null){
			/**停止图片预览*/
			camera.stopPreview();
			bPreviewing=false;
			/**释放摄像头*/
			camera.release();
			camera=null;
		}
	}

	/**保存预览帧，用于产生类似gif的内容*/
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		try
		{
			if(!isStop)
			{
				// Below maxCount the frame is saved; at maxCount the code waits until the bar is
				// full, because progress steps are posted and applied later.
				if(names.size()<maxCount)
				{
					// The buffer is read as NV21 with the preview size, so it must match the size
					// set on the camera.
					YuvImage yuvimage=new YuvImage(data,ImageFormat.NV21,previewSize[0],previewSize[1],null);
					ByteArrayOutputStream baos=new ByteArrayOutputStream();
					yuvimage.compressToJpeg(new Rect(0,0,previewSize[0],previewSize[1]), 80, baos);
					Bitmap bm=BitmapFactory.decodeByteArray(baos.toByteArray(), 0,baos.size());
					String name=roateBitmap(bm,previewSize[0],previewSize[1]);
					if(bm!=null&&!bm.isRecycled())
						bm.recycle();
					baos.flush();
					baos.close();
					// Only files that were written count as frames and step the bar.
					if(new File(name).exists()){
						names.add(name);
						if(progressAble)
							progressHandler.sendEmptyMessage(0);
					}
				}
				else if(names.size()==maxCount){
					if(progress.getProgress()==progress.getMax()){
						progressAble=false;
						/*jump to gif pics select*/
						Intent intent=new Intent(this,GifPicSelectUI.class);
						intent.putExtra("names", names);
						startActivity(intent);
						finishCapture();
						finish();
					}
				}
			}
			else
				reset();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}
}
