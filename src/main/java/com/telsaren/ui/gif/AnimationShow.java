/*
 * Loads the image files named in the "names" extra into bitmaps once, then plays them in a looping
 * frame animation on the show view. The seek bar sets the time per frame and the radio group picks
 * forward or reverse order. Each change builds a fresh AnimationDrawable from the cached bitmaps,
 * so the files are not decoded again. The ok button packs the paths, the order choice and the
 * frame time into an UploadTask and opens the share screen, or a login screen that carries the
 * share intent. Bitmaps and paths are released in onDestroy.
 */
package com.telsaren.ui.gif;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.UploadTask;
import com.telsaren.ui.LoginFilter;
import com.telsaren.ui.SharePhoto;

import java.util.ArrayList;

public class AnimationShow extends MZActivity implements OnSeekBarChangeListener,OnClickListener,RadioGroup.OnCheckedChangeListener{

	private ImageView show,ok;
	private RadioGroup orderSelector;
	private SeekBar durantionController;
	
	/**
	 * Paths from the starting intent, in the order chosen on the previous screen; passed unchanged
	 * to the upload task.
	 */
	private ArrayList<String> names;
	/**
	 * Decoded bitmaps, index for index with names; setOrderAnim and setReverseAnim reuse them, so
	 * files are decoded only in initOrderAnim.
	 */
	private ArrayList<Bitmap> bms;
	/**
	 * 0 while forward order is showing and 1 while reverse is showing; it starts at 0 because
	 * initOrderAnim builds forward order.
	 */
	private int state;
	private AnimationDrawable aniDrawable;
	
	private Handler handler = new Handler();
	/**
	 * Milliseconds per frame, applied to every frame of each rebuilt animation and sent as the gif
	 * delay.
	 */
	private int duration=100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation_show);
		addBackBtn();
		setTitle(R.string.animationShowTitle);
		setRefleshAble(false);
		findView();
		// initBm needs the show view, so findView must run first.
		initBm();
	}

	private void findView(){
		show=(ImageView)findViewById(R.id.show);
		durantionController=(SeekBar)findViewById(R.id.durantionController);
		durantionController.setOnSeekBarChangeListener(this);
		orderSelector=(RadioGroup)findViewById(R.id.orderSelector);
		orderSelector.setOnCheckedChangeListener(this);
		
		/*create ok button*/
		ok=new ImageView(this);
		ok.setImageResource(R.drawable.next_btn);
		ok.setOnClickListener(this);
		addRightView(ok);
	}
	
	private void initBm(){
		// The starting activity must supply this extra, because initOrderAnim calls size() on it.
		names=getIntent().getStringArrayListExtra("names");
		bms=new ArrayList<Bitmap>();
		initOrderAnim();
	}
	
	private void initOrderAnim(){
		aniDrawable=new AnimationDrawable();
		aniDrawable.setOneShot(false);
		for(int i=0;i<names.size();i++){
			// The bitmap is stored even if decoding yields null, so positions in bms keep matching
			// positions in names.
			Bitmap temp=BitmapFactory.decodeFile(names.get(i));
			bms.add(temp);
			BitmapDrawable d=new BitmapDrawable(temp);
			aniDrawable.addFrame(d, duration);
		}
		show.setImageDrawable(aniDrawable);
		// start is posted 50 ms later instead of being called here, so it runs after the drawable
		// has been set on the view and the current message has finished.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				aniDrawable.start();
			}
		}, 50);
	}
	
	private void setReverseAnim(){
		aniDrawable=new AnimationDrawable();
		aniDrawable.setOneShot(false);
		// Walks from the last bitmap to the first; three bitmaps give frames in the order 2, 1, 0.
		for(int i=bms.size()-1;i>=0;i--){
			BitmapDrawable d=new BitmapDrawable(bms.get(i));
			aniDrawable.addFrame(d, duration);
		}
		show.setImageDrawable(aniDrawable);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				aniDrawable.start();
			}
		}, 50);
	}
	
	private void setOrderAnim(){
		aniDrawable=new AnimationDrawable();
		aniDrawable.setOneShot(false);
		for(int i=0;i<bms.size();i++){
			BitmapDrawable d=new BitmapDrawable(bms.get(i));
			aniDrawable.addFrame(d, duration);
		}
		show.setImageDrawable(aniDrawable);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				aniDrawable.start();
			}
		}, 50);
	}
	
	/**
	 * Recycles each live bitmap, then drops both lists; after this both fields are null.
	 */
	private void clearCache(){
		for(int i=0;i<bms.size();i++){
			if(bms.get(i)!=null&&!bms.get(i).isRecycled()){
				bms.get(i).recycle();
				bms.set(i, null);
			}
		}
		bms.clear();
		bms=null;
		names.clear();
		names=null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearCache();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress 0 gives 100 ms and each step adds 100, so progress 4 gives 500 ms per frame.
		duration=(durantionController.getProgress()+1)*100;
		aniDrawable.stop();
		aniDrawable.clearColorFilter();
		aniDrawable=null;
		aniDrawable=new AnimationDrawable();
		aniDrawable.setOneShot(false);
		// Rebuilds in whichever order is currently checked, using the new duration.
		if(orderSelector.getCheckedRadioButtonId()==R.id.reverse)
			setReverseAnim();
		else
			setOrderAnim();
		show.setImageDrawable(aniDrawable);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				aniDrawable.start();
			}
		}, 50);
	}

	@Override
	public void onClick(View v) {
		if(v==ok){
			/**create upload task*/
			UploadTask task=new UploadTask();
			// The path list keeps its original order; the reverse choice is sent as a boolean
			// instead of a reordered list.
			task.setGifDatas(names, orderSelector.getCheckedRadioButtonId()==R.id.reverse);
			task.setGif(true);
			// The delay is the last value set from the seek bar, or 100 ms if it was never moved.
			task.setGifDelay(duration);
			
			Intent intent=new Intent(this,SharePhoto.class);
			/**set upload task*/
			intent.putExtra("uploadTask", task);
			/**set picture kind, GIF*/
			intent.putExtra("pictureKind", 1);
			
			// When PXSystem.user is null, the share intent is nested under "filter" in a
			// LoginFilter intent that also carries the same task and picture kind.
			if(PXSystem.user!=null)
				startActivity(intent);
			else{
				Intent filter=new Intent(this,LoginFilter.class);
				filter.putExtra("pictureKind", 1);
				filter.putExtra("uploadTask", task);
				filter.putExtra("filter", intent);
				startActivity(filter);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.order:
			// The animation is rebuilt only when the order actually changes, as tracked by state.
			if(state==1){
				if(aniDrawable!=null)
					aniDrawable.stop();
				setOrderAnim();
				state=0;
			}
			break;
		case R.id.reverse:
			if(state==0){
				if(aniDrawable!=null)
					aniDrawable.stop();
				setReverseAnim();
				state=1;
			}
			break;

		default:
			break;
		}
	}
}
