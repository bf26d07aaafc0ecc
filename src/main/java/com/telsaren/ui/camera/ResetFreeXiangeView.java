/*
 * Lets the user arrange two to four chosen photos on one frame and pick a background for it. Each
 * path from the "selectedPathes" extra is decoded into an ImageView with a matrix scale type, and
 * the view's tag holds an ImageItem whose mapped points follow the image. A bottom bar of
 * thumbnails either applies preset matrices from FreeLayoutParams or swaps the frame background.
 * Touch events drag, scale and rotate the image under the finger. findView must run before init,
 * which fills xiangeBar, and init must run before initLaoyoutBars, which reads logoRes.
 */
package com.telsaren.ui.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.app.view.entity.ViewParams;

import java.util.ArrayList;

public class ResetFreeXiangeView extends MZActivity implements View.OnClickListener ,RadioGroup.OnCheckedChangeListener{

	private LayoutInflater mInflater;
	private FrameLayout xiangeBar;
	private LinearLayout layoutsBar;
	private RadioGroup itemSelector;
	private ArrayList<String>selectedPathes;
	private ArrayList<Bitmap>bms;
	private ImageView ok;
	/**
	 * Icons shown in the bottom bar; a tapped icon's position in this array is its tag, which
	 * picks either a preset layout or a background.
	 */
	private int [] logoRes;
	private int [] two_icons = new int []{ 
		R.drawable.freedom_icon3,R.drawable.freedom_icon4,R.drawable.freedom_icon5,R.drawable.freedom_icon6};
	private int [] three_icons = new int []{ 
		R.drawable.freedom_icon7,R.drawable.freedom_icon8,R.drawable.freedom_icon9,R.drawable.freedom_icon10
		,R.drawable.freedom_icon11,R.drawable.freedom_icon12
	};
	private int [] four_icons = new int []{ 
			R.drawable.freedom_icon13,R.drawable.freedom_icon14,R.drawable.freedom_icon15,R.drawable.freedom_icon16
			,R.drawable.freedom_icon17,R.drawable.freedom_icon18,R.drawable.freedom_icon19
		};
	/**
	 * Has 14 entries, matched by index with bks, so thumbnail i sets background bks[i].
	 */
	private int [] bk_icons = new int [] {
		R.drawable.freedom_bk_icon1,R.drawable.freedom_bk_icon2,R.drawable.freedom_bk_icon3,R.drawable.freedom_bk_icon4,
		R.drawable.freedom_bk_icon5,R.drawable.freedom_bk_icon6,R.drawable.freedom_bk_icon7,R.drawable.freedom_bk_icon8,
		R.drawable.freedom_bk_icon9,R.drawable.freedom_bk_icon10,R.drawable.freedom_bk_icon11,R.drawable.freedom_bk_icon12
		,R.drawable.freedom_bk_icon13,R.drawable.freedom_bk_icon14
	};
	private int[] bks = new int []{R.drawable.freedom_bk1,R.drawable.freedom_bk2,R.drawable.freedom_bk3,R.drawable.freedom_bk4
			,R.drawable.freedom_bk5,R.drawable.freedom_bk6,R.drawable.freedom_bk7,R.drawable.freedom_bk8,R.drawable.freedom_bk9
			,R.drawable.freedom_bk10,R.drawable.freedom_bk11,R.drawable.freedom_bk12,R.drawable.freedom_bk13,R.drawable.freedom_bk14
	};
	float [] src,dst;
	private RadioButton bkground;
	private View help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_xiange_layout);
		setTitle("调整布局");
		findView();
		init();
		initLaoyoutBars();
	}

	private void findView() {
		xiangeBar = (FrameLayout) findViewById(R.id.xiange_bar);
		xiangeBar.setBackgroundResource(bks[0]);
		layoutsBar = (LinearLayout) findViewById(R.id.layoutsBar);
		itemSelector = (RadioGroup) findViewById(R.id.itemSelector);
		mInflater = LayoutInflater.from(this);
		itemSelector.check(R.id.freedom);
		itemSelector.setOnCheckedChangeListener(this);
		bkground = (RadioButton) findViewById(R.id.bkground);
		bkground.setVisibility(View.VISIBLE);
		help = findViewById(R.id.help);
		help.setOnClickListener(this);
		ok = new ImageView(this);
		ok.setImageResource(R.drawable.photo_ok);
		ok.setOnClickListener(this);
		addRightView(ok);
	}

	private void init() {
		selectedPathes = getIntent().getStringArrayListExtra("selectedPathes");
		bms = new ArrayList<Bitmap>();
		for (int i = 0; i < selectedPathes.size(); i++) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at a quarter of each side, so a 4000x3000 photo becomes 1000x750, a
			// sixteenth of the pixels.
			opts.inSampleSize = 4;
			Bitmap bm = BitmapFactory.decodeFile(selectedPathes.get(i),opts);
			bms.add(bm);
			ImageView view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.MATRIX);
			view.setImageBitmap(bm);
			xiangeBar.addView(view,ViewParams.getParams(-1, -1));
			ImageItem item = new ImageItem();
			// The item keeps the bitmap's own corner points as srcPoints; every later matrix
			// change maps them into dstPoints, which hit-testing reads.
			item.initPoints(bm.getWidth(), bm.getHeight());
			view.setTag(item);
			Matrix matrix = view.getImageMatrix();
			// Each preset row holds the 9 values that Matrix.setValues needs, one row per photo
			// index.
			switch(selectedPathes.size()){
			case 2:
				matrix.setValues(FreeLayoutParams.two1[i]);
				break;
			case 3:
				matrix.setValues(FreeLayoutParams.three1[i]);
				break;
			case 4:
				matrix.setValues(FreeLayoutParams.four1[i]);
				break;
			}
			matrix.mapPoints(item.dstPoints, item.srcPoints);
			view.setImageMatrix(matrix);
		}
		setIconKind();
	}

	private void setIconKind() {
		switch(selectedPathes.size()){
			case 2:
				logoRes = two_icons;
				break;
			case 3:
				logoRes = three_icons;
				break;
			case 4:
				logoRes = four_icons;	
				break;
		}
	}
	
	private void initLaoyoutBars(){
		int [] margins = new int[4];
		margins[2] = 20;
		layoutsBar.removeAllViews();
		for(int i = 0 ; i < logoRes.length ; i++){
			ImageView logo = (ImageView) mInflater.inflate(R.layout.xiange_layout_item, null);
			layoutsBar.addView(logo, ViewParams.getParams(-2, -2, margins));
			logo.setImageResource(logoRes[i]);
			logo.setTag(i);
			logo.setOnClickListener(this);
		}
	}

	

	
	//处理图片的点击和缩放
	static final int NONE = 0;    
	static final int DRAG = 1;  
	static final int ZOOM = 2;   
	int mode = NONE;
	PointF start = new PointF();  
	PointF mid = new PointF();  
	PointF point1 = new PointF(), point2 = new PointF();  
	float oldDist = 1f;
	
	private void isInside(MotionEvent event , int pointerCount){
		if(pointerCount == 1){
			// Walks from the last child, which is drawn on top, so the frontmost image under the
			// finger wins; bringChildToFront then makes it the last child, so later touches find
			// it first.
			for(int i = xiangeBar.getChildCount() - 1 ; i >= 0 ; i--){
				ImageView view = (ImageView) xiangeBar.getChildAt(i);
				ImageItem tempItem = (ImageItem) view.getTag();
				if(tempItem.isInside(event.getX(), event.getY())){
					selectedView = (ImageView) xiangeBar.getChildAt(i);
					xiangeBar.bringChildToFront(selectedView);
					xiangeBar.invalidate();
					break;
				}
			}
		}else if(pointerCount == 2){
			for(int i = xiangeBar.getChildCount() - 1 ; i >= 0 ; i--){
				ImageView view = (ImageView) xiangeBar.getChildAt(i);
				ImageItem tempItem = (ImageItem) view.getTag();
				// With two fingers, either finger being on an image selects it.
				if(tempItem.isInside(event.getX(0), event.getY(0))||tempItem.isInside(event.getX(1), event.getY(1))){
					selectedView = (ImageView) xiangeBar.getChildAt(i);
					xiangeBar.bringChildToFront(selectedView);
					xiangeBar.invalidate();
					break;
				}
			}
		}
	}
	
	private ImageView selectedView ;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//触屏时，判断选择的图片
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			isInside(event, 1);
			if(selectedView != null){
				start.set(event.getX(), event.getY());
				mode = DRAG;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: 
			isInside(event, event.getPointerCount());
			if(selectedView != null){
				oldDist = spacing(event);
				point1.set(event.getX(0), event.getY(0));
				point2.set(event.getX(1), event.getY(1));
				// Zoom starts only if the fingers are more than 10 px apart, which keeps the later
				// newDist / oldDist ratio away from tiny divisors.
				if (oldDist > 10f) {
					mode = ZOOM;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers stops the gesture, so the remaining finger does not drag
			// until a new ACTION_DOWN.
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			// Clearing the selection means the next ACTION_DOWN must hit-test again.
			selectedView = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if(selectedView != null && mode != NONE){
				Matrix m = new Matrix();
				if (mode == DRAG) {
					m.set(selectedView.getImageMatrix());
					// Translates by the distance moved since the previous event, e.g. start
					// (100,100) to (110,95) shifts by (10,-5); start is reset after this so each
					// move adds only its own step.
					m.postTranslate(event.getX() - start.x, event.getY() - start.y);
					ImageItem item = (ImageItem) selectedView.getTag();
					m.mapPoints(item.dstPoints, item.srcPoints);
					start.set(event.getX(), event.getY());
				} else if (mode == ZOOM) {
						float newDist = spacing(event);
						m.set(selectedView.getImageMatrix());
					if (newDist > 10f) {
						ImageItem item = (ImageItem) selectedView.getTag();
						PointF midPoint = item.getMidPoint();
						// Scale is incremental: fingers moving from 100 px to 200 px apart give f
						// = 2, and oldDist is set to newDist afterwards so the next move scales
						// only relative to this one.
						float f = newDist / oldDist;
						m.postScale(f, f, midPoint.x, midPoint.y);
						float degree = computeDegree(event);
						// NaN occurs when the tangent terms are infinite or undefined, and that
						// rotation step is skipped.
						if(!Float.isNaN(degree)){
							m.postRotate(degree,midPoint.x, midPoint.y);
						}
						m.mapPoints(item.dstPoints, item.srcPoints);
						// Storing the current finger positions makes the next computeDegree
						// measure only the turn since this event.
						point1.set(event.getX(0), event.getY(0));
						point2.set(event.getX(1), event.getY(1));
						oldDist = newDist;
					}
				} 
				selectedView.setImageMatrix(m);
			}
			break;
		}
		return true;
	}
	
	/**
	 * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Uses tan(a-b) = (tan a - tan b) / (1 + tan a tan b) on the current and stored finger lines;
	 * atan keeps the result between -90 and 90 degrees. Example: stored line flat (tanb = 0),
	 * current at 45 degrees (tana = 1), so tanc = 1 and the result is 45.
	 */
	public float computeDegree(MotionEvent event){
		float tana = (event.getY(1)-event.getY(0))/(event.getX(1)-event.getX(0)) ;   
		float tanb = (point2.y-point1.y)/(point2.x-point1.x) ;

		float tanc = ( tana-tanb ) / (1 + (tana * tanb) ) ; 
		float res = (float) Math.toDegrees((float) (Math.atan (tanc)));
		return res;
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Recycles each decoded bitmap still alive; decodeFile can return null, hence the null
		// check.
		for (int i = 0; i < bms.size(); i++) {
			if(bms.get(i) != null && !bms.get(i).isRecycled()){
				bms.get(i).recycle();
			}
		}
		bms.clear();
	};
	

	@Override
	public void onClick(View v) {
		if(v == help){
			// Formats each image's 9 matrix values as float literals joined by commas, e.g.
			// "1.0f,0.0f,...", then returns without touching the layout.
			for (int i = 0; i < xiangeBar.getChildCount(); i++) {
				ImageView iv = (ImageView) xiangeBar.getChildAt(i);
				Matrix m = iv.getImageMatrix();
				float [] values = new float[9];
				m.getValues(values);
				StringBuffer sb = new StringBuffer();
				for(int j = 0 ; j < values.length ; j++){
					sb.append(values[j]);
					sb.append("f");
					if(j != values.length - 1){
						sb.append(",");
					}
				}
			}
			return;
		}
		// Only thumbnails carry a tag (their index); views without a tag, such as ok, stop here.
		if(v.getTag() == null){return;}
		if(itemSelector.getCheckedRadioButtonId() == R.id.bkground){
			int index = Integer.parseInt(v.getTag().toString());
			xiangeBar.setBackgroundResource(bks[index]);
		}else if(itemSelector.getCheckedRadioButtonId() == R.id.freedom){
			int index = Integer.parseInt(v.getTag().toString());
			// One row of matrix values per child; a new Matrix replaces the whole transform,
			// discarding any drag, zoom or rotation the user applied.
			float [][] values = FreeLayoutParams.getSelectedValues(selectedPathes.size(),index);
			for (int i = 0; i < xiangeBar.getChildCount(); i++) {
				ImageView iv = (ImageView) xiangeBar.getChildAt(i);
				Matrix m = new Matrix();
				m.setValues(values[i]);
				ImageItem item = (ImageItem) iv.getTag();
				m.mapPoints(item.dstPoints, item.srcPoints);
				iv.setImageMatrix(m);
			}
			xiangeBar.invalidate();
			
		}
		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Choosing the normal layout closes this screen; the other two choices refill the bottom
		// bar with background or layout icons.
		if(checkedId == R.id.normalLayout){
			finish();
		}else if(checkedId == R.id.bkground){
			logoRes = bk_icons;
			initLaoyoutBars();
		}else if(checkedId == R.id.freedom){
			setIconKind();
			initLaoyoutBars();
		}
	}
	
	@Override
	public void onBackEvent() {
		// Result code 1 is set before the base back handling runs.
		setResult(1);
		super.onBackEvent();
	}
}
