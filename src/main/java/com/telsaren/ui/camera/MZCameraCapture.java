/*
 * Runs a full-screen camera screen that shows a preview on a SurfaceView and takes JPEG photos, in
 * one of two modes picked by the comeFrom extra. In mode 0 it keeps up to four shots as thumbnails
 * in a strip and then passes them on for editing. In mode 1 it takes one shot at the smallest
 * supported size and returns its saved path as the result. The surface callbacks own the camera:
 * surfaceCreated opens it, surfaceChanged picks preview and picture sizes and starts the preview,
 * and surfaceDestroyed or onStop releases it. A shot runs from the capture button through
 * autofocus to the JPEG callback, which saves the file and then adds a thumbnail and PhotoItem or
 * returns the result.
 */
package com.telsaren.ui.camera;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telsaren.R;
import com.telsaren.logic.SensorListener;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.camera.albumn.AlbumnDirList;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MZCameraCapture extends Activity  implements SurfaceHolder.Callback, View.OnClickListener,CompoundButton.OnCheckedChangeListener
{
	/**
	 * 0 runs the multi-shot thumbnail flow and 1 the single shot returned as a result; read from
	 * the launching intent in findViews.
	 */
	private int comeFrom;
	private SurfaceView preview;
	private SurfaceHolder previewHolder;
	private View captureBtn;
	private View captureProgress;
	private View nextBtn;
	private ImageView cancel;
	private LinearLayout previewBar;
	private CheckBox volumnMode;
	private ImageView flashMode;
	/** 闪光灯的模式: on,off,auto**/
	private String currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
	private SensorListener sensor;
	/**
	 * photoItems and previewBms stay index-aligned: each shot's thumbnail is added just before its
	 * PhotoItem, and deletePreview removes the same index from both.
	 */
	private ArrayList<PhotoItem> photoItems;
	/** 预览临时数组*/
	private ArrayList<Bitmap> previewBms;
	/**
	 * Thumbnail decode options, built in setBestPicSize.
	 */
	private BitmapFactory.Options previewOpts;
	private Comparator<Camera.Size> sizeCom;
	/**
	 * Set in takePhoto and cleared in the JPEG callback, so capture taps are ignored while a shot
	 * is in flight.
	 */
	private boolean capturing;
	/**相机摄像头对象**/
	private Camera camera;
	private AudioManager mAudioManager;
	/** The device's ringer mode before this screen changed it; put back when the screen closes. */
	private int ringerMode;
	/***相机支持拍的摄像头大小**/
	private Camera.Size[] sizes;
	/***相机将要拍照的大小**/
	private Camera.Size targetSize;
	/**
	 * Preferred picture size for mode 0; supported sizes below both bounds with a 3:4 ratio are
	 * the fallback.
	 */
	private int picWidth = 2592;
	private int picHeight = 1952;
	/**
	 * Target edge in pixels for decoding thumbnails.
	 */
	private int previewWidth = 50;
	/**
	 * Tag of each strip child: bmIndex is the previewBms/photoItems index it shows, or -1 for an
	 * empty slot.
	 */
	class PreviewHolder {
		ImageView imgPreview;
		View delete;
		int bmIndex = -1;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window flags and the no-title feature are set before setContentView, because
		// requestWindowFeature must come before content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mz_camera);
		findViews();
		init();
	}
	
	public void init(){
		previewBms = new ArrayList<Bitmap>();
		photoItems = new ArrayList<PhotoItem>();
	    sensor = new SensorListener(this);
	}
	public void findViews(){
		comeFrom = getIntent().getIntExtra("comeFrom", 0);
		mAudioManager=(AudioManager)getSystemService(Service.AUDIO_SERVICE);
		/**
		 * RINGER_MODE_SILENT：静音
		   RINGER_MODE_NORMAL：正常、有声音
		 	RINGER_MODE_VIBRATE：震动模式，无声音
		 */
		ringerMode = mAudioManager.getRingerMode();
		// Forced to normal while this screen is open; the mode saved above is put back in
		// onDestroy.
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		cancel = (ImageView) findViewById(R.id.cancel);
		boolean goCamera=getIntent().getBooleanExtra("goCamera",false);
		if(goCamera){
			cancel.setImageResource(R.drawable.camera_cancel_label);
		}
		cancel.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(cancel);
		flashMode = (ImageView) findViewById(R.id.flashMode);
		volumnMode=(CheckBox)findViewById(R.id.volumnMode);
		volumnMode.setOnCheckedChangeListener(this);
		nextBtn = findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(nextBtn);
		captureBtn = findViewById(R.id.captureBtn);
		captureBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(captureBtn);
		captureProgress = findViewById(R.id.captureProgress);
		initPreview();
	}
	
	public void initPreview(){
		previewBar = (LinearLayout) findViewById(R.id.previewBar);
		// Only mode 0 uses the strip; each child's delete button is tagged with its child index,
		// which onClick passes to deletePreview.
		if(comeFrom==0){
			for (int i = 0; i < previewBar.getChildCount(); i++) {
				View child = previewBar.getChildAt(i);
				PreviewHolder holder = new PreviewHolder();
				holder.imgPreview = (ImageView) child.findViewById(R.id.imgPreview);
				holder.delete = child.findViewById(R.id.delete);
				holder.delete.setTag(i);
				child.setTag(holder);
			}
		}else if(comeFrom==1){
			previewBar.setVisibility(View.GONE);
		}
	}
	
	private void initSizeCom() {
		if (sizeCom == null) {
			sizeCom = new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size object1, Camera.Size object2) {
					// Orders by width, largest first; heights are ignored, and sizes of equal
					// width keep their listed order because the object sort is stable.
					return object2.width - object1.width;
				}
			};
		}
	}

	private void initSizesArray(List<Camera.Size> pictureSizeList) {
		sizes = new Camera.Size[pictureSizeList.size()];
		sizes = pictureSizeList.toArray(sizes);
		/**
		 * 按由大到小的顺序排序
		 */
		Arrays.sort(sizes, sizeCom);
	}

	
	private void setPreviewBms(){
		if (previewBms == null) {
			return;
		}
		int size = previewBms.size();
		int length = previewBar.getChildCount();
		// Fills the strip from its last child backward: child i shows previewBms[length-1-i]. With
		// 4 children and 2 bitmaps, child 3 shows bitmap 0 and child 2 shows bitmap 1, and
		// children 1 and 0 are cleared to bmIndex -1.
		for (int i = length - 1; i >= 0; i--) {
			if (size > length - 1 - i){
				if(previewBms.get(length - 1 - i) != null && 
						!previewBms.get(length - 1 - i).isRecycled()){
					PreviewHolder holder = (PreviewHolder) previewBar.getChildAt(i).getTag();
					holder.imgPreview.setImageBitmap(previewBms.get(length - 1 - i));
					holder.delete.setVisibility(View.VISIBLE);
					holder.delete.setOnClickListener(this);
					holder.bmIndex = length - 1 - i;
				}
			} else {
				PreviewHolder holder = (PreviewHolder) previewBar.getChildAt(i).getTag();
				holder.imgPreview.setImageBitmap(null);
				holder.delete.setVisibility(View.GONE);
				holder.bmIndex = -1;
			}
		}
	}
	
	/**
	 * i is the strip child index; the item removed is the one at that child's bmIndex, and
	 * setPreviewBms then shifts the remaining thumbnails over.
	 */
	private void deletePreview(int i){
		PreviewHolder holder = (PreviewHolder) previewBar.getChildAt(i).getTag();
		PXUtil.deletePicutreFromCache(photoItems.get(holder.bmIndex).path);
		photoItems.remove(holder.bmIndex);
		holder.imgPreview.setImageBitmap(null);
		
		if (holder.bmIndex != -1 && previewBms.get(holder.bmIndex) != null & 
				!previewBms.get(holder.bmIndex).isRecycled()) {
			previewBms.get(holder.bmIndex).recycle();
			previewBms.remove(holder.bmIndex);
		}
		setPreviewBms();
	}
	
	private void addCapture(String path){
		// Records the size currently set on the camera, which is the size chosen in
		// surfaceChanged.
		Camera.Size photoSize = camera.getParameters().getPictureSize();
		PhotoItem item = new PhotoItem();
		item.path = path;
		// Device orientation at capture time, later used as the rotation when the single shot is
		// prepared for editing.
		item.rotate = sensor.getDegree();
		item.width = photoSize.width;
		item.height = photoSize.height;
		photoItems.add(item);
		setPreviewBms();
	}
	
	private void clearAllCache(){
		// Recycles every live thumbnail before dropping both lists; the saved files on storage are
		// not touched here.
		for(int i=0;i<previewBms.size();i++){
			if(previewBms.get(i) != null && !previewBms.get(i).isRecycled()){
				previewBms.get(i).recycle();
			}
		}
		previewBms.clear();
		photoItems.clear();
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		try{
			//打开相机
			camera = Camera.open();
			sensor.enableSensor();
			isFlashExit();
		}catch (Exception e){
			e.printStackTrace();
		}
	
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		try
		{
			// Runs on every surface size change; any failure during setup releases the camera
			// rather than leaving it half configured.
			camera.setPreviewDisplay(previewHolder);
			initSizeCom();
			
			Camera.Parameters params = camera.getParameters();
			Camera.Size prevSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(),
					width, height);
			if(prevSize != null){
				params.setPreviewSize(prevSize.width, prevSize.height);			
			}
			if(comeFrom==0){
				setBestPicSize(params);
			}else if(comeFrom==1){
				setHeadBestPicSize(params);
			}
			// 设置图片格式
			params.set("jpeg-quality", 85);
			params.setPictureFormat(PixelFormat.JPEG);
			// Applies the flash mode chosen so far, including one picked while the camera was
			// closed.
			params.setFlashMode(currentFlashMode);
			camera.setParameters(params);
			camera.startPreview();
		}
		catch (Exception e)
		{
			this.releaseCamera();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.releaseCamera();
		sensor.disableSensor();
	}
	private void setBestPicSize(Camera.Parameters params) {
		// Chosen only once: later surfaceChanged calls reuse targetSize and previewOpts.
		if(targetSize == null){
			List<Camera.Size> pictureSizeList = params.getSupportedPictureSizes();
			if(pictureSizeList==null||pictureSizeList.size()==0){
				goToAlbumn();
			}
			if (sizes == null) {
				initSizesArray(pictureSizeList);
			}
			
			// With a single supported size nothing is searched, so targetSize stays null and the
			// camera's current picture size is kept.
			if (sizes.length > 1) {
				boolean isFindBest = false;
				for (int i = 0; i < sizes.length; i++) {
					if (sizes[i].width == picWidth && sizes[i].height == picHeight) {
						isFindBest = true;
						targetSize = sizes[i];
						break;
					}
				}
				// Because sizes is sorted widest first, this takes the widest size that is smaller
				// than the preferred one and has a 3:4 ratio.
				if(!isFindBest){
					for(int i=0;i<sizes.length;i++){
						if(isTargetSize(sizes[i])){
							targetSize = sizes[i];
							break;
						}
					}
				}
			}
			Camera.Size decodeSize = (targetSize != null) ? targetSize : params.getPictureSize();
			if(decodeSize!=null){
				// inSampleSize for thumbnails comes from BitmapUtil.getScale, with the shot size
				// measured against a previewWidth square.
				int scale = BitmapUtil.getScale(decodeSize.width, decodeSize.height,previewWidth, previewWidth);
				previewOpts = new BitmapFactory.Options();
				previewOpts.inSampleSize = scale;
			}
		}
		if(targetSize!=null){
			params.setPictureSize(targetSize.width, targetSize.height);
		}
	}
	
	private void setHeadBestPicSize(Camera.Parameters params) {
		if(targetSize == null){
			List<Camera.Size> pictureSizeList = params.getSupportedPictureSizes();
			if (sizes == null) {
				initSizesArray(pictureSizeList);
			}
			// After the widest-first sort the last entry is the narrowest supported size, which
			// single-shot mode uses.
			targetSize = sizes[sizes.length-1];
			params.setPictureSize(targetSize.width, targetSize.height);
		}
	}
	
	private boolean isTargetSize(Camera.Size size){
		//尺寸小于目标拍照尺寸，且宽高比为3:4
		if(size.width < picWidth&&size.height<picHeight){
			float width = (float)Math.min(size.width, size.height);
			float height = (float)Math.max(size.width, size.height);
			if(width / height == 0.75){
				return true;
			}
		}
		return false;
	}
	/**
	 * 根据高度选择
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// First pass: among sizes within 0.05 of the surface's width/height ratio, keep the one
		// whose height is closest, and on a tie keep the earlier one. For a 1280x720 surface,
		// 1280x720 (diff 0) beats 1920x1080 (diff 360), and 640x480 is skipped at ratio 1.33.
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			//选择比较接近的高度
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// No size matched the ratio, so the closest height alone decides.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * 获取摄像头是否存在闪光灯
	 */
	public void isFlashExit()
	{
		// The flash button appears only when the camera reports flash modes; its tag holds the
		// current mode that onClick cycles.
		if (camera.getParameters().getSupportedFlashModes() != null)
		{
			flashMode.setVisibility(View.VISIBLE);
			flashMode.setTag(currentFlashMode);
			flashMode.setOnClickListener(this);
		}
		else
		{
			flashMode.setVisibility(View.GONE);
		}
	}
	
	public void releaseCamera(){
		// Setting camera to null makes repeat calls do nothing, so onStop and surfaceDestroyed can
		// both call this.
		if(camera==null){
			return;
		}
		camera.stopPreview();
		camera.release();
        camera = null;
	}
	
	private void changeFlashMode(String code)
	{
		// The mode is stored even with no open camera, so surfaceChanged applies it when the
		// camera is next set up.
		currentFlashMode = code;
		if(camera==null){
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(code);
		camera.setParameters(parameters);
	}

	private void takePhoto(){
		if (capturing==false && camera != null) {
			// At most four shots are kept; taps beyond that do nothing.
			if(photoItems.size() < 4){
				capturing = true;
				captureProgress.setVisibility(View.VISIBLE);
				camera.autoFocus(autoFocusCallback);
			}
		}
	}
	
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The picture is taken whether or not focusing succeeded.
			camera.takePicture(null, null, jpgPictureCallback);
		}
	};

	private Camera.PictureCallback jpgPictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			String name = String.valueOf(System.currentTimeMillis());        
			String path = PXUtil.savePicture("/Upload", name, data);   
			// A null path means the save failed, so no thumbnail, item or result is produced.
			if(path == null){
				Toast.makeText(getApplicationContext(), "SD卡异常，拍照失败", Toast.LENGTH_SHORT).show();
			}else{
				if(comeFrom==0){
					// The thumbnail is added before addCapture so its index matches the new
					// PhotoItem's index.
					previewBms.add(BitmapFactory.decodeByteArray(data, 0, data.length, previewOpts));
					addCapture(path);
				}else if(comeFrom==1){
					Intent data1=new Intent();
					data1.putExtra("path", path);
					setResult(RESULT_OK, data1);
					finish();
				}
			}
			data = null;
			capturing = false; 
			// The camera stops its preview after takePicture, so the preview is restarted for the
			// next shot.
			camera.startPreview();
			captureProgress.setVisibility(View.GONE);
		}
	};
	
	
	@Override
	public void onClick(View v)
	{
		if (v==cancel)
		{
			finish();
		}
		else if (v==flashMode)
		{
			String text = (String) v.getTag();
			
			// Cycles off to auto to on to off; the tag strings match the Camera.Parameters
			// flash-mode values passed to changeFlashMode.
			if (text.equals("off"))//关---自动---开
			{
				flashMode.setTag("auto");
				flashMode.setImageResource(R.drawable.flash_auto);
			}
			else if (text.equals("auto"))
			{
				flashMode.setTag("on");
				flashMode.setImageResource(R.drawable.flash_on);
			}
			else if (text.equals("on"))
			{
				flashMode.setTag("off");
				flashMode.setImageResource(R.drawable.flash_off);
			}
			changeFlashMode(v.getTag().toString());
		}
		else if(v==captureBtn){
			takePhoto();
		}else if(v==nextBtn){
			if(photoItems.size()==0){
				SystemWarn.toastWarn(this, R.string.no_capture);
			}else if(photoItems.size()==1){
				float rotate = photoItems.get(0).rotate;
				int w = 640;
				// Downsampling toward 640 px uses the preferred size constants, not the size
				// actually captured.
				int scale = BitmapUtil.getScale(picWidth, picHeight, w, w);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inSampleSize = scale;
				try {
					// createBitmap applies the saved rotation and the 640 target. A
					// NullPointerException anywhere in this save-and-launch path is reported as a
					// storage error.
					Bitmap originBitmap = BitmapUtil.createBitmap(
							photoItems.get(0).path, opts, rotate, w);
					String name = String.valueOf(System.currentTimeMillis());
					String path = PXUtil.savePictureByBitmap(originBitmap, "/Upload", name);
					originBitmap.recycle();
					Intent intent=new Intent(this,MZPhotoEditMain.class);
					intent.putExtra("path", path);
					startActivity(intent);
				} catch (NullPointerException e) {
					e.printStackTrace();
					Toast.makeText(this, "SD卡异常", Toast.LENGTH_SHORT).show();
				}
			}else{
				Intent intent=new Intent(this,MZXiangeView.class);
				// The PhotoItem list goes to the next screen as a Parcelable list.
				intent.putParcelableArrayListExtra("selectedPathes", photoItems);
				startActivity(intent);
			}
		}else if(v.getId() == R.id.delete){
			// The tag is the strip child index set in initPreview.
			int index = Integer.parseInt(v.getTag().toString());
			deletePreview(index);
		}
	}
	protected void goToAlbumn(){
		Intent intent=new Intent(this,AlbumnDirList.class);
		startActivity(intent);
		// Finishes so that the album screen replaces this one.
		finish();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Releases the camera whenever the screen is hidden; surfaceCreated opens it again when a
		// new surface is created.
		releaseCamera();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearAllCache();
		// Puts back the ringer mode saved in findViews.
		mAudioManager.setRingerMode(ringerMode);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox switches the ringer between normal and silent while this screen is open.
		if(isChecked){
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}else{
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}
}
