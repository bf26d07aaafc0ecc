/*
 * Lets the user arrange the photos passed in the intent into a collage, either as a fixed template
 * (static layout) or as freely placed pictures over a background image (free layout), then renders
 * the result to a file and opens the photo editor on it. init decodes one scaled bitmap per photo
 * into bms, which feeds both layouts. selectedPathes, bms and the static layout's children are
 * kept index-aligned, and the handler reorders all three when the layouts report a swap or a
 * touch. The radio group picks which icon set the horizontal bar shows and what a tapped icon
 * changes. The ok button renders whichever layout the checked tab belongs to.
 */
package com.telsaren.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.camera.xiange.FreeXiangeLayout;
import com.telsaren.ui.camera.xiange.ImageFreeView;
import com.telsaren.ui.camera.xiange.ImageMatrixView;
import com.telsaren.ui.camera.xiange.StaticXiangeLayout;
import com.telsaren.ui.camera.xiange.XiangeUtil;

import java.util.ArrayList;

public class MZXiangeView extends MZActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener {

	private Button cancel;
	private Button ok;
	
	/**
	 * Free-layout arrangement icons for two, three and four photos, picked by setFreeIconKind; the
	 * tapped position is passed to freeLayout.setFreeLayoutValues.
	 */
	private int[] two_icons = {R.drawable.freedom_icon3,R.drawable.freedom_icon4,R.drawable.freedom_icon5,R.drawable.freedom_icon6};
	private int[] three_icons = {R.drawable.freedom_icon7,R.drawable.freedom_icon8,R.drawable.freedom_icon9,R.drawable.freedom_icon10,R.drawable.freedom_icon11,R.drawable.freedom_icon12};
	private int[] four_icons = {R.drawable.freedom_icon13,R.drawable.freedom_icon14,R.drawable.freedom_icon15,R.drawable.freedom_icon16,R.drawable.freedom_icon17,R.drawable.freedom_icon18,R.drawable.freedom_icon19};
	/**
	 * Thumbnails for the background-image tab; a tapped position indexes bks, so both arrays hold
	 * 18 entries in the same order.
	 */
	private int[] bk_icons = {R.drawable.freedom_bk_icon1,R.drawable.freedom_bk_icon2,R.drawable.freedom_bk_icon3,
			                  R.drawable.freedom_bk_icon4,R.drawable.freedom_bk_icon5,R.drawable.freedom_bk_icon6,
			                  R.drawable.freedom_bk_icon7,R.drawable.freedom_bk_icon8,R.drawable.freedom_bk_icon9,
			                  R.drawable.freedom_bk_icon10,R.drawable.freedom_bk_icon11,R.drawable.freedom_bk_icon12,
			                  R.drawable.freedom_bk_icon13,R.drawable.freedom_bk_icon14,R.drawable.freedom_bk_icon15,
			                  R.drawable.freedom_bk_icon16,R.drawable.freedom_bk_icon17,R.drawable.freedom_bk_icon18};
	
	
	/**
	 * Icons for the background-color tab, position-paired with bk_colors (10 entries each).
	 */
	private int[] bk_color_icons = {
			R.drawable.frame_none_icon,
			R.drawable.layout_bg_color_icon_01,
        	R.drawable.layout_bg_color_icon_02,
        	R.drawable.layout_bg_color_icon_03,
        	R.drawable.layout_bg_color_icon_04,
        	R.drawable.layout_bg_color_icon_05,
        	R.drawable.layout_bg_color_icon_06,
        	R.drawable.layout_bg_color_icon_07,
        	R.drawable.layout_bg_color_icon_08,
        	R.drawable.layout_bg_color_icon_09
        };
	
	/**
	 * Read with the tapped icon's position, both for the live static preview and, through
	 * lastBkColorIndex, for the rendered collage.
	 */
	private int[] bk_colors = {-1,-16777216,-267284,-2492417,-3896,-5053918,-16732453,-1310580,-7264625,-14145386};
	
	
	/**
	 * Background drawables for the free layout; bks[0] is applied in initFreeLayout and the
	 * current one is decoded again in createFreeBitmap.
	 */
	private int[] bks = {R.drawable.freedom_bk1,
			             R.drawable.freedom_bk2,
			             R.drawable.freedom_bk3,
			             R.drawable.freedom_bk4,
			             R.drawable.freedom_bk5,
			             R.drawable.freedom_bk6,
			             R.drawable.freedom_bk7,
			             R.drawable.freedom_bk8,
			             R.drawable.freedom_bk9,
			             R.drawable.freedom_bk10,
			             R.drawable.freedom_bk11,
			             R.drawable.freedom_bk12,
			             R.drawable.freedom_bk13,
			             R.drawable.freedom_bk14,
			             R.drawable.freedom_bk15,
			             R.drawable.freedom_bk16,
			             R.drawable.freedom_bk17,
			             R.drawable.freedom_bk18};
			
	
	
	/**
	 * 当前所载图片资源图集
	 */
	private int[] logos;
	
	//======================== UI Objects ==========
	private ArrayList<Bitmap> bms;
	
	private HorizontalScrollView scrollView;
	private LinearLayout layoutsBar;
	
	/**
	 * Initial static template taken from the "index" extra, defaulting to 0.
	 */
	private int index;
	private StaticXiangeLayout staticLayout;
	private FreeXiangeLayout freeLayout;
	private RadioGroup itemSelector;
	private RadioButton bkground;
	private RadioButton bkColorground;
	private CheckBox isRounder;
	
	//========================== 中转数据 ==========
	private int lastIndex;
	/**
	 * Remembered selection per tab; onCheckedChanged copies the matching one into lastIndex so the
	 * rebuilt bar highlights the icon last chosen on that tab.
	 */
	private int lastStaticIndex;
	private int lastFreeIndex;
	private int lastBkIndex;
	private int lastBkColorIndex;
	//======= Data
	private ArrayList<PhotoItem> selectedPathes;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.px_xiange_view);
		setTitle(R.string.mzXiangeViewTitle);
		setRefleshAble(false);
		// findView must come first because init adds views to staticLayout and freeLayout and
		// fills layoutsBar.
		findView();
		init();
		
	}

	private void init() {
		selectedPathes = getIntent().getParcelableArrayListExtra("selectedPathes");
		index = getIntent().getIntExtra("index", 0);
		staticLayout.change(index);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		bms = new ArrayList<Bitmap>();
		// A photo whose bitmap can't be created is dropped from selectedPathes, so bms and the
		// static layout's children stay in step with it.
		for(int i=0;i<selectedPathes.size();i++){
			PhotoItem item = selectedPathes.get(i);
			// One options object is reused, so inSampleSize is recomputed for every photo from its
			// recorded size and the 320 by 426 target.
			opts.inSampleSize = BitmapUtil.getScale(item.width, item.height,320 , 426);
			Bitmap bm = null;
			try{
				// Only a NullPointerException is caught; it and a null result both fall through to
				// the removal branch.
				bm = BitmapUtil.createBitmap(item.path, opts, item.rotate,244);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			if(null != bm){
				bms.add(bm);
				ImageMatrixView view = new ImageMatrixView(this);
				view.setScaleType(ImageView.ScaleType.MATRIX);
				view.setImageBitmap(bm);
				staticLayout.addView(view,ViewParams.getParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}else{
				// Stepping i back keeps the shifted next photo from being skipped: with three
				// photos and the second failing, it is removed at 1, i returns to 1, and the
				// former third photo is decoded there.
				selectedPathes.remove(i);
				i--;
			}
		}
		// logos must be set before the bar is built from it, and the free layout needs bms fully
		// filled.
		initLogoRes();
		initLaoyoutBars();
		initFreeLayout();
	}
	
	/**
	 * Static template thumbnails chosen by photo count; for any count other than 2, 3 or 4 logos
	 * keeps its previous value.
	 */
	private void initLogoRes(){
		switch (selectedPathes.size()) {
		case 2:
			logos = two_res;
			break;
		case 3:
			logos = three_res;
			break;
		case 4:
			logos = four_res;
			break;
		default:
			break;
	}
	}
	
	private void setFreeIconKind(){
		switch (selectedPathes.size()) {
		case 2:
			logos = two_icons;
			break;
		case 3:
			logos = three_icons;
			break;
		case 4:
			logos = four_icons;
			break;
		default:
			break;
	}
	}
	
	/**
	 * Builds one ImageFreeView per bitmap in bms order, each carrying an ImageItem (points derived
	 * from the bitmap size) under R.id.viewTag and the photo path as its plain tag. The last view
	 * starts selected, and arrangement 0 is applied after all are added.
	 */
	private void initFreeLayout(){
		freeLayout.setBackground(bks[0]);
		freeLayout.setNeedBorder(true);
		for(int i=0;i<bms.size();i++){
			ImageFreeView view = new ImageFreeView(this);
			view.setScaleType(ImageView.ScaleType.MATRIX);
			view.setImageBitmap(bms.get(i));
			freeLayout.addView(view,ViewParams.getParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ImageItem item = new ImageItem();
			item.initPoints(bms.get(i).getWidth(), bms.get(i).getHeight());
			view.setTag(R.id.viewTag, item);
			view.setTag(selectedPathes.get(i).path);
			view.setBorder(item.dstPoints);
			//the last one starts out selected
			if(i == bms.size() - 1){
				view.setSelectedBorder(item.dstRect);
				freeLayout.setSelectedView(view);
			}
		}
		freeLayout.setFreeLayoutValues(0);
	}
	
	/**
	 * Receives messages from both layouts: 0 swaps two photos, 1 moves a photo to the end, 2
	 * resizes the free layout to match the static one.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0://Exchange;
				{
				Bundle data = msg.getData();
				// For fromIndex 0 and toIndex 2 the entries at 0 and 2 swap in selectedPathes and
				// bms, and only those two static children get new bitmaps and a reset matrix.
				int fromIndex = data.getInt("fromIndex");
				int toIndex = data.getInt("toIndex");
				
				//Exchange  the info
				PhotoItem fromItem = selectedPathes.get(fromIndex);
				selectedPathes.set(fromIndex, selectedPathes.get(toIndex));
				selectedPathes.set(toIndex, fromItem);
				//Exchange  the bitmap
				Bitmap fromBm = bms.get(fromIndex);
				bms.set(fromIndex, bms.get(toIndex));
				bms.set(toIndex,fromBm);
				//change the UI
				ImageMatrixView fromView = (ImageMatrixView)staticLayout.getChildAt(fromIndex);
				ImageMatrixView toView = (ImageMatrixView)staticLayout.getChildAt(toIndex);
				fromView.setImageBitmap(bms.get(fromIndex));
				fromView.resetBitmap();
				toView.setImageBitmap(bms.get(toIndex));
				toView.resetBitmap();
				}
				break;
			case 1://CurrentView
				{
				int index = msg.arg1;
				// Moves the touched photo to the end of selectedPathes, drawn last as the free layout
				// now shows it; bms and the static child views follow the same order.
				PhotoItem item = selectedPathes.get(index);
				selectedPathes.remove(index);
				selectedPathes.add(item);
				Bitmap movedBm = bms.remove(index);
				bms.add(movedBm);
				// Entries before index keep their place, so only children from index onward are
				// redrawn: with four photos and index 1 the order becomes 0, 2, 3, 1 and children
				// 1 to 3 change.
				for(int i=index;i<bms.size();i++){
					ImageMatrixView staticView = (ImageMatrixView)staticLayout.getChildAt(i);
					staticView.setImageBitmap(bms.get(i));
					staticView.resetBitmap();
				}
				}
				break;
			case 2:
				// The free layout is centred and sized to the static layout's shown width and
				// height.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(staticLayout.getShowWidth(),staticLayout.getShowHeight(), Gravity.CENTER);
				freeLayout.setLayoutParams(params);
				break;
			}
		}
	};
	
	/**
	 * Both layouts get the handler here, before init adds any photo views.
	 */
	private void findView() {
	addRightButton();
	staticLayout = (StaticXiangeLayout)findViewById(R.id.staticLayout);
	staticLayout.setHandler(handler);
	freeLayout = (FreeXiangeLayout)findViewById(R.id.freeLayout);
	freeLayout.setHandler(handler);
	scrollView = (HorizontalScrollView)findViewById(R.id.selectView);
	layoutsBar = (LinearLayout)findViewById(R.id.layoutsBar);
	itemSelector = (RadioGroup)findViewById(R.id.itemSelector);
	itemSelector.setOnCheckedChangeListener(this);
	bkground = (RadioButton)findViewById(R.id.bkground);
	bkColorground = (RadioButton)findViewById(R.id.bkColorground);
	isRounder = (CheckBox)findViewById(R.id.isRounder);
	isRounder.setOnCheckedChangeListener(this);
	}

	/**
	 * Puts the cancel button on the left and the ok button on the right of the title bar; both go
	 * to onClick.
	 */
	private void addRightButton() {
		cancel = (Button)mInflater.inflate(R.layout.title_left_btn, null);
		cancel.setText("返回");
		ButtonEffectsUtil.setButtonFocusChanged(cancel);
		cancel.setOnClickListener(this);
		addLeftView(cancel);
		
		ok =  (Button)mInflater.inflate(R.layout.title_right_btn, null);
		ButtonEffectsUtil.setButtonFocusChanged(ok);
		ok.setText("美化");
		ok.setOnClickListener(this);
		addRightView(ok);
		
	}

	/**
	 * Rebuilds the bar from logos, tagging each icon with its position so onClick can read it
	 * back; the icon at lastIndex is highlighted and kept in lastLogoView so the next tap can
	 * clear it.
	 */
	private void initLaoyoutBars(){
		int[]margin = new int[4];
		margin[2] = 20;
		//clear the view first;
		layoutsBar.removeAllViews();
		for(int i=0;i< logos.length;i++){
			ImageView logo = (ImageView)mInflater.inflate(R.layout.xiange_layout_item, null);
			layoutsBar.addView(logo,ViewParams.getParams(PXUtil.dp2px(50), PXUtil.dp2px(50),margin));
			if(i == lastIndex){
				lastLogoView = logo;
				logo.setBackgroundResource(R.drawable.sp_current);
			}
			logo.setImageResource(logos[i]);
			logo.setTag(i);
			logo.setOnClickListener(this);
		}
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Static template thumbnails (4, 5 and 7 entries); the tapped position becomes the template
	 * passed to staticLayout.setLastTimes.
	 */
	private static int[] two_res = {R.drawable.xiangep2_1,R.drawable.xiangep2_2,R.drawable.xiangep2_4,R.drawable.xiangep2_3};
	private static int[] three_res = {R.drawable.xiangep3_1,R.drawable.xiangep3_2,R.drawable.xiangep3_5,R.drawable.xiangep3_7,R.drawable.xiangep3_4};
	private static int[] four_res = {R.drawable.xiangep4_1,R.drawable.xiangep4_2,R.drawable.xiangep4_3,R.drawable.xiangep4_4,R.drawable.xiangep4_5,R.drawable.xiangep4_6,R.drawable.xiangep4_7};
	
	@Override
	public void onClick(View v) {
		if(v == ok){
			// Selection state in both layouts is cleared before rendering.
			staticLayout.closeAllSelected();
			ImageFreeView freeView = freeLayout.getSelectedView();
			if(null != freeView){
				freeView.clearBorder();
			}
			createBitmap();
		}else if(v == cancel){
			finish();
		}else if(null != v.getTag()){
			int index = Integer.parseInt(v.getTag().toString());
			if(null != lastLogoView){
				lastLogoView.setBackgroundDrawable(null);
			}
			lastLogoView = v;
			lastLogoView.setBackgroundResource(R.drawable.sp_current);
			switch (itemSelector.getCheckedRadioButtonId()) {
			case R.id.normalLayout:
				lastStaticIndex = index;
				// The inited count is reset before the new template is set, and the rounded-corner
				// state is reapplied from the checkbox.
				staticLayout.resetInitedTimes();
				staticLayout.setLastTimes(index);
				staticLayout.setRounder(isRounder.isChecked());
				break;
			case R.id.freedom:
				lastFreeIndex = index;
				freeLayout.setFreeLayoutValues(index);
				break;
			case R.id.bkColorground:
				//set the bk color alone
				lastBkColorIndex = index;
				// The color goes only to the static layout, which is the one visible while this
				// tab is shown.
				staticLayout.setBackgroundColor(bk_colors[index]);
				break;
			case R.id.bkground:
				lastBkIndex = index;
				freeLayout.setBackground(bks[index]);
				break;
			}
		
		}
	}
	
	/**
	 * 任意排版拼图
	 */
	private void createBitmap(){
		// The background-color tab renders the static collage and the background-image tab the
		// free one; with no tab checked nothing is rendered.
		switch (itemSelector.getCheckedRadioButtonId()) {
		case R.id.normalLayout:
		case R.id.bkColorground:
			createXiangeBitmap();
			break;
		case R.id.freedom:
		case R.id.bkground:
			createFreeBitmap();
			break;
		}
		
	}
	
	/**
	 * 自由版式的画布生成
	 */
	private void createFreeBitmap(){
		// The free layout's current background is decoded only for the render and recycled right
		// after it.
		Bitmap bk = BitmapFactory.decodeResource(getResources(), freeLayout.getBkRes());
		Bitmap bm = XiangeUtil.createFreeLayout(selectedPathes,freeLayout.getChildValues(selectedPathes),PXSystem.CAMERA_NORMAL,PXSystem.CAMERA_NORMAL_HEIGHT,freeLayout.getWidth(),bk);
		bk.recycle();
		// The file is named by the current time in milliseconds under "/Upload"; the editor
		// receives only the path, so the bitmap can be recycled after startActivity.
		String name = String.valueOf(System.currentTimeMillis());
		String path = PXUtil.savePictureByBitmap(bm, "/Upload", name);
		Intent intent = new Intent(this, MZPhotoEditMain.class);
		intent.putExtra("path", path);
		intent.putExtra("isFromXiange", true);
		startActivity(intent);
		bm.recycle();
	}
	
	/**
	 * 默认展示效果的版式画布生成
	 */
	private void createXiangeBitmap(){
		RectF[] imageRects = new RectF[selectedPathes.size()];
		
		for(int i=0;i<selectedPathes.size();i++){
			ImageMatrixView view = (ImageMatrixView)staticLayout.getChildAt(i);
			// dsts[0], dsts[1] serve as the image's top-left corner and dsts[6], dsts[7] as its
			// opposite corner in view coordinates.
			float[] dsts = view.getDstPoints();
			float previewWidth = dsts[6] - dsts[0];
			float previewHeight = dsts[7] - dsts[1];
			
			
			//visible part as fractions of the preview size
			float left = Math.abs(dsts[0])/previewWidth;
			float top = Math.abs(dsts[1])/previewHeight;
			float width = view.getWidth()/previewWidth;
			float height = view.getHeight()/previewHeight;
			
			imageRects[i] = new RectF();
			imageRects[i].left = left;
			imageRects[i].top = top;
			imageRects[i].right = left+width;
			imageRects[i].bottom = top+height;
		}
		// Uses the current template, the rounded-corner flag and the color last chosen on the
		// background-color tab.
		Bitmap bm = XiangeUtil.createXiange(this,selectedPathes,staticLayout.getCurrentTime(),imageRects,isRounder.isChecked(),bk_colors[lastBkColorIndex]);
		String name = String.valueOf(System.currentTimeMillis());
		String path = PXUtil.savePictureByBitmap(bm, "/Upload", name);
		Intent intent = new Intent(this, MZPhotoEditMain.class);
		intent.putExtra("path", path);
		intent.putExtra("isFromXiange", true);
		startActivity(intent);
		bm.recycle();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles each bitmap still live; bms is non-null here once init has run in onCreate.
		for(int i=0;i<bms.size();i++){
			if( null != bms.get(i) && !bms.get(i).isRecycled()){
				bms.get(i).recycle();
			}
		}
		bms.clear();
	}
	
	private View lastLogoView ;
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The two layout tabs swap which layout and which background tab are visible; the two
		// background tabs only swap the bar's icon set. Each restores its remembered selection
		// into lastIndex before the bar is rebuilt.
		switch (checkedId) {
		case R.id.normalLayout://原来默认的布局
			lastIndex = lastStaticIndex;
			freeLayout.setVisibility(View.GONE);
			staticLayout.setVisibility(View.VISIBLE);
			bkground.setVisibility(View.GONE);
			isRounder.setVisibility(View.VISIBLE);
			bkColorground.setVisibility(View.VISIBLE);
			initLogoRes();
			initLaoyoutBars();
			break;
		case R.id.freedom:// 自由版式
			lastIndex = lastFreeIndex;
			freeLayout.setVisibility(View.VISIBLE);
			staticLayout.setVisibility(View.GONE);
			bkground.setVisibility(View.VISIBLE);
			isRounder.setVisibility(View.GONE);
			bkColorground.setVisibility(View.GONE);
			setFreeIconKind();
			initLaoyoutBars();
			break;
		case R.id.bkColorground: //背景颜色
			lastIndex = lastBkColorIndex;
			logos = bk_color_icons;
			initLaoyoutBars();
			break;
		case R.id.bkground://背景图片
			lastIndex = lastBkIndex;
			logos = bk_icons;
			initLaoyoutBars();
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Applies rounded corners to the static preview at once; createXiangeBitmap reads the
		// checkbox again when rendering.
		staticLayout.setRounder(isChecked);
	}
	
	
}
