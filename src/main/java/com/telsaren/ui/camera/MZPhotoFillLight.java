/*
 * Loads the photo named by the "path" intent extra and shows it through a 4x5 colour-matrix filter
 * driven by a seek bar. On OK it decodes the file again, draws it through the same matrix into a
 * new ARGB_8888 bitmap, saves it under "/Upload" with a timestamp name and returns that path as
 * "lastFileName". The array m is the only state shared by the preview and the export, so the saved
 * image matches what was shown. findViews runs before init because setLight reads the seek bar and
 * filters lightView.
 */
package com.telsaren.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.utils.PXUtil;

public class MZPhotoFillLight extends MZActivity implements View.OnClickListener ,SeekBar.OnSeekBarChangeListener{
	private ImageView cancel;
	private ImageView ok;
	private ImageView lightView;
	private SeekBar lights;
	/**
	 * A row-major 4x5 colour matrix: entries 0, 6 and 12 scale red, green and blue, and entries 4,
	 * 9 and 14 are their offsets.
	 */
	private float[] m;
	private String path;
	private Bitmap showBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_filllight);
		setTitle("补光");
		findViews();
		init();
	}
	protected void init() {
		//获取拍摄照片的路径参数
		path = getIntent().getStringExtra("path");
		
		//加载预览图片
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		showBitmap = BitmapFactory.decodeFile(path, options);
		lightView.setImageBitmap(showBitmap);
		
		// A new float array starts at all zeros, so only the diagonal and offset entries need
		// setting.
		m = new float[20];//新建4x5颜色矩阵
		initMatrixData();
		setLight();//设置矩阵初始值
		
	}
	protected void findViews() {
		cancel = new ImageView(this);//取消（返回）按键
		cancel.setImageResource(R.drawable.edit_cancel);
		cancel.setOnClickListener(this);
		addLeftView(cancel);
		
		ok = new ImageView(this);//OK按键
		ok.setImageResource(R.drawable.edit_ok);
		ok.setOnClickListener(this);
		addRightView(ok);
		
		lightView= (ImageView) findViewById(R.id.lightView);//显示图片
		lights = (SeekBar) findViewById(R.id.lights);//滑动条
		lights.setOnSeekBarChangeListener(this);
		
	}
	/**
	 * 初始化矩阵数据 
	 */
	private void initMatrixData() {
		m[0] = 1;		//red
		m[4] = 0;
		m[6] = 1;		//green
		m[9] = 0;
		m[12] = 1;	//blue
		m[14] = 0;
		m[18] = 1;	//alpha
	}

	private void setLight() {
		// Maps progress to an amount n = progress / 100 - 0.1; progress 10 gives 0 (the identity
		// scale) and progress 60 gives 0.5.
		float f = lights.getProgress() / 100F - 0.1F;
		float [] values = getContrastValue(f);
		m[0] = values[0];
		// The offset is written negated; for n = 0.5, values[1] is -63.75, so each channel becomes
		// 1.5 * c + 63.75.
		m[4] = -values[1];
		m[6] = values[0];
		m[9] = -values[1];
		m[12] = values[0];
		m[14] = -values[1];
		
		ColorMatrixColorFilter localColorMatrixColorFilter = new ColorMatrixColorFilter(m);
		lightView.setColorFilter(localColorMatrixColorFilter);
		lightView.invalidate();
	}
	
	/**
	 * Returns the scale 1 + n and the value 255 * (0.5 - 0.5 * (1 + n)); for example, n = 0.5
	 * gives 1.5 and -63.75.
	 */
	private float[] getContrastValue(float n){
		float []values = new float[2];
		values[0] = 1+n;//缩放系数
		values[1] = 255*(-0.5f*values[0]+0.5f);//这是偏移值
		return values;	
	}
	@Override
	public void onClick(View v) {
		if(v == cancel){
			this.finish();
		}else if(v == ok){
			//处理结果
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Decodes the file again, so tmp and result can be recycled after saving while
			// showBitmap stays on screen.
			Bitmap tmp = BitmapFactory.decodeFile(path, options);
			Bitmap result = Bitmap.createBitmap(tmp.getWidth(),tmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			ColorMatrixColorFilter localColorMatrixColorFilter = new ColorMatrixColorFilter(m);	
			paint.setColorFilter(localColorMatrixColorFilter);
			canvas.drawBitmap(tmp, 0, 0, paint);
			canvas.save();
			canvas.restore();
			//Save Bitmap
			String fileName = System.currentTimeMillis()+"";
			//最后处理的图像为本地路径
			path = PXUtil.savePictureByBitmap(result,"/Upload", fileName);
			tmp.recycle();
			result.recycle();
			Intent intent = new Intent();
			intent.putExtra("lastFileName", path);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the preview bitmap; the null and isRecycled checks make a repeated call harmless.
		if(showBitmap != null && !showBitmap.isRecycled()){
			showBitmap.recycle();
			showBitmap = null;
		}
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Reapplies the filter on every change, whether it comes from the user or from code.
		setLight();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
