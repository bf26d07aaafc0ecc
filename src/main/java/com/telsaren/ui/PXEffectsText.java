/*
 * Lets the user type text over a speech-bubble image, swipe horizontally through seven bubble
 * backgrounds, mirror the bubble, and pick a text colour, size and vertical position, then saves
 * the bubble as a PNG. onCreate runs findView and then init, which wire the listeners, force the
 * keyboard open and build the bubble dots and colour swatches. The select button switches between
 * editing text and choosing a bubble; paopaosIndex is shared by onFling, reverse and the dots.
 * done draws edit_bk into a bitmap, writes it under /pendant with a numeric name and returns that
 * number as the "file" result extra.
 */
package com.telsaren.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.VerticalSeekBar;

import java.io.File;

public class PXEffectsText extends MZActivity implements View.OnClickListener, GestureDetector.OnGestureListener{
	private SeekBarChange seekBarChange = new SeekBarChange();
	private VerticalSeekBarChange verticalSeekBarChange = new VerticalSeekBarChange();
	private EditText editText;
	private View edit_bk;
	private ImageView ok;
	private VerticalSeekBar textPosition;
	private SeekBar textSize;
	private Button reverseBtn;
	private Button selectBtn;
	private LinearLayout paopao;
	private LinearLayout color;
	private GestureDetector detector;
	private Animation leftAni = null;
	private Animation rightAni = null;
	private InputMethodManager inputManager;
	private boolean reverseflag;
	private boolean toastflag;

	/**
	 * Starts at 10000, and intiPendantSize adds the number of entries in /pendant. done adds two
	 * more before naming, so with 3 existing entries the first save is 10005.png.
	 */
	private int pendantSize = 10000;
	private int paopaosIndex = 0;
	private int textColor;
	private float paopaoMinSize;
	private int top = 0;
	/**
	 * Shared by the swatch and dot layout params; the instance initializer makes the third entry 8
	 * and leaves the rest 0.
	 */
	private final int[] margins = new int[4];
	{
		margins[2] = 8;
	}
	
	
	/**
	 * Array order is the swipe order; onFling wraps paopaosIndex at both ends, and the dots in
	 * paopao follow the same order.
	 */
	private final int[] paopaos = new int[] { R.drawable.text_bg_00,
			R.drawable.text_bg_01, R.drawable.text_bg_02,
			R.drawable.text_bg_03, R.drawable.text_bg_04,
			R.drawable.text_bg_05, R.drawable.text_bg_06 };
	/**
	 * Opaque ARGB colours; colors[0] is the starting text colour, and each swatch stores its value
	 * as its tag.
	 */
	private final int[] colors = new int[] { 0xFF000000, 0xFF00A650,
			0xFF00AEEF, 0xFF2E2F92, 0xFF91258F, 0xFF92902E, 0xFFEE1A22 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.px_effects_text);
		setTitle("文字泡泡");
		// Read before init, which uses it as the starting text size and the slider's minimum.
		paopaoMinSize = getResources().getDimension(R.dimen.paopaoMinSize);
		addBackBtn();
		// findView must come first, because init uses editText, edit_bk, textPosition, paopao and
		// color.
		findView();
		init();
	}
	
	private void findView(){
		addRightBtn();
		editText = (EditText)findViewById(R.id.edit_text);
		edit_bk = findViewById(R.id.edit_bk);
		edit_bk.setLongClickable(false);
		// Every touch on the bubble goes to the gesture detector, so swipes work in either mode.
		// detector is only created in init, but touches can only arrive after onCreate has
		// finished.
		edit_bk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		textPosition = (VerticalSeekBar)findViewById(R.id.textPosition);
		textPosition.setOnSeekBarChangeListener(verticalSeekBarChange);
		textSize = (SeekBar)findViewById(R.id.text_size);
		textSize.setOnSeekBarChangeListener(seekBarChange);
		reverseBtn = (Button)findViewById(R.id.reverse);
		reverseBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(reverseBtn);
		selectBtn = (Button)findViewById(R.id.selectbtn);
		selectBtn.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(selectBtn);
		paopao = (LinearLayout)findViewById(R.id.paopao);
		color = (LinearLayout)findViewById(R.id.color);
	}
	
	private void addRightBtn() {
		ok = new ImageView(this);
		ok.setImageResource(R.drawable.photo_ok);
		ok.setOnClickListener(this);
		addRightView(ok);
	}
	
	private void init(){
		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Opens the soft keyboard on entry. closeKeyboard hides it again in done, on back and in
		// onDestroy.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		//注册系统缺省的手势事件监听类
		detector = new GestureDetector(this);
		leftAni = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		rightAni = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		editText.setLinksClickable(false);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setHint("添加文字");
		editText.setTextColor(colors[0]);
		editText.setTextSize(paopaoMinSize);
		edit_bk.setBackgroundResource(paopaos[0]);
		textPosition.setProgress(42);
		initPaopao();
		initColor();
		intiPendantSize();
	}
	
	private void intiPendantSize(){
		// A null result leaves the counter at 10000.
		File f = PXUtil.getFileByPath("/pendant", null, null);
		if(f != null){
			pendantSize+=f.list().length;
		}
	}
	
	private void initColor(){
		// Each swatch is 30 by 50 dp, and Circle draws a dot whose radius is a quarter of that
		// height.
		final android.widget.LinearLayout.LayoutParams params = ViewParams.getParams(PXUtil.dp2px(30), PXUtil.dp2px(50), margins);
		for(int i=0; i<colors.length; i++){
			Circle c = new Circle(this);
			c.setColor(colors[i]);
			c.setTag(colors[i]);
			c.setOnClickListener(this);
			color.addView(c, params);
		}
	}
	
	private void initPaopao(){
		// One 10 by 10 dp dot per bubble, with the first highlighted to match paopaosIndex 0.
		final android.widget.LinearLayout.LayoutParams params = ViewParams.getParams(PXUtil.dp2px(10), PXUtil.dp2px(10), margins);
		for(int i=0; i<paopaos.length; i++){
			View bg = new View(this);
			bg.setBackgroundResource(i == 0 ? R.drawable.text_bg_003 : R.drawable.text_bg_003a);
			paopao.addView(bg, params);
		}
	}
	
	/**
	 * Highlights only the dot at index. This depends on the dots having been added in paopaos
	 * order.
	 */
	private void selectPaopao(int index){
		for(int i=0; i<paopao.getChildCount(); i++){
			View bg = paopao.getChildAt(i);
			bg.setBackgroundResource(i == index ? R.drawable.text_bg_003 : R.drawable.text_bg_003a);
		}
	}

	/**
	 * reverseflag records whether the shown background is the mirrored copy. Mirroring decodes the
	 * current resource and scales x by -1 into a new bitmap; toggling back reloads the resource.
	 */
	private void reverse(){
		if(!reverseflag){
			Matrix m = new Matrix();
			  Bitmap oldbmp = BitmapFactory.decodeResource(getResources(), paopaos[paopaosIndex]);//当前显示的背景资源  
			  m.setScale(-1, 1);  //水平反转 
			  Bitmap bmp = Bitmap.createBitmap(oldbmp, 0, 0, oldbmp.getWidth(), oldbmp.getHeight(), m, true);//构造一个新的图片  
			  edit_bk.setBackgroundDrawable(new BitmapDrawable(bmp));
			  reverseflag = true;
		}else{
			edit_bk.setBackgroundResource(paopaos[paopaosIndex]);
			reverseflag = false;
		}
	}
	
	private void done(){
		closeKeyboard();
		// The bitmap takes edit_bk's current laid-out size, so the view must already have been
		// measured.
		Bitmap bm = Bitmap.createBitmap(edit_bk.getWidth(), edit_bk.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// The cursor and focus are dropped before drawing so that no caret appears in the saved
		// image.
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		edit_bk.draw(canvas);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		editText.setVisibility(View.GONE);
		canvas.restore();
		pendantSize++;
		// With pendantSize at 10003 the two increments give 10005, which becomes both the file
		// name and the returned extra.
		String name = (++pendantSize) + ".png";
		PXUtil.savePictureByBitmap(bm, "/pendant", name, Bitmap.CompressFormat.PNG);
		bm.recycle();
		Intent intent = new Intent();
		intent.putExtra("file", pendantSize);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void scrollEditLocation(int location){
		 // Maps slider progress to a pixel top: 42 gives 74 and 0 gives -10. The text field keeps
		 // its height and is moved with layout().
		 top = location*2-10;
		 editText.layout(editText.getLeft(), top, editText.getRight(), top + editText.getHeight());
	}

	@Override
	protected void onBackEvent() {
		closeKeyboard();
		super.onBackEvent();
	}
	
	private void closeKeyboard(){
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == ok){
			done();
		}else if(v == reverseBtn){
			reverse();
		}else if(v == selectBtn){
			// The button's tag holds the current mode; a null tag on the first click counts as not
			// selecting.
			boolean select = (Boolean) (v.getTag() == null ? false : v.getTag());
			if(!select){
				selectBtn.setText("确认泡泡");
				reverseBtn.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				paopao.setVisibility(View.VISIBLE);
				edit_bk.setLongClickable(true);
				// The swipe hint is shown at most once per activity instance, a quarter of the
				// screen height down minus 60.
				if(!toastflag){
					Toast toast = Toast.makeText(this, "左右滑动可以选择泡泡", Toast.LENGTH_SHORT);  
	                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, toast.getXOffset(), PXSystem.screenHeight/4-60);  
	                toast.show();
					toastflag = true;
				}
				// Entering selection mode hides the text field and shows the dots and the mirror
				// button; the else branch undoes each change.
				v.setTag(true);
			}else{
				selectBtn.setText("选择泡泡");
				reverseBtn.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
				paopao.setVisibility(View.GONE);
				edit_bk.setLongClickable(false);
				v.setTag(false);
			}
		}else if(v instanceof Circle){
			// The tag is an Integer, and toString plus parseInt recovers the signed value, e.g.
			// 0xFF000000 round-trips as -16777216.
			textColor = Integer.parseInt(v.getTag().toString());
			editText.setTextColor(textColor);
		}
	}
	
	class SeekBarChange implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Up to 10 the size stays at the minimum. Above that it grows by progress/7 with
			// integer division, so 11 adds 1 and 70 adds 10.
			if(progress > 10){
				editText.setTextSize(paopaoMinSize+progress/7);
			}else{
				editText.setTextSize(paopaoMinSize);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}
	
	class VerticalSeekBarChange implements VerticalSeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(VerticalSeekBar verticalSeekBar,
				int progress, boolean fromUser) {
			scrollEditLocation(progress);
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
		}

	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// y is the step through paopaos: a leftward swipe of more than 120 px gives +1, a
		// rightward one gives -1, and shorter swipes change nothing.
		int y = 0;
		// 左右滑动切换泡泡背景
		if (e1.getX() - e2.getX() > 120) {
			y=1;
			edit_bk.startAnimation(leftAni);
		} else if (e1.getX() - e2.getX() < -120) {
			y=-1;
			edit_bk.startAnimation(rightAni);
		}
		if (y != 0) {
			paopaosIndex = paopaosIndex + y;
			// Wraps both ways: a rightward swipe at index 0 gives -1, which becomes 6; a leftward
			// swipe at index 6 goes to 0.
			if (paopaosIndex < 0) {
				paopaosIndex = paopaos.length-1;
			} else if (paopaosIndex > paopaos.length-1) {
				paopaosIndex = 0;
			}
			edit_bk.setBackgroundResource(paopaos[paopaosIndex]);
			selectPaopao(paopaosIndex);
			// The new background is an unmirrored resource, so the flag is cleared and the next
			// reverse mirrors it.
			reverseflag = false;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the keyboard if the activity closes without done or back.
		closeKeyboard();
	}
	
	
	/**
	 * Colour swatch that fills a centred circle with color. setColor invalidates so the swatch
	 * redraws.
	 */
	class Circle extends View {
		private Paint paint = null;
		private int color;

		public Circle(Context context) {
			super(context);
			paint = new Paint();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setAntiAlias(true);
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);// 设置填满
			// Integer division: a height of 100 px gives a centre of 50 and a radius of 25 px.
			canvas.drawCircle(getWidth()/2, getHeight()/2, getHeight()/4, paint);
			canvas.save();
			canvas.restore();
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
			invalidate();
		}

	}
}
