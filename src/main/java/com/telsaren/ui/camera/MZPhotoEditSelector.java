/*
 * Builds the horizontal strip of thumbnails on a photo-edit screen and records the chosen entry in
 * a ColorMatrixEditItem; kind 0 shows colour effects and kind 1 shows borders. The constructor
 * parses the "effects" JSON array from assets into PXSpliterMaker entries and then fills the strip
 * for the starting kind. Taps, radio-group changes and the next/previous methods all pass through
 * setCurrentItem, which highlights a child view and returns the index stored in its R.id.indexTag
 * tag. setColorEffect or setBorder then turns that index into a ColorMatrix or border resources
 * and pushes them to the MZEffectView preview. onClick and the strip rebuild only reach the
 * preview after setPreview has supplied one.
 */
package com.telsaren.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.entity.photoEdit.ColorMatrixEditItem;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.spliter.FilterProgramRecord;
import com.telsaren.view.MZEffectView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特效选择器
 */
public class MZPhotoEditSelector implements View.OnClickListener , RadioGroup.OnCheckedChangeListener{
	/**
	 * The child view that currently has the sp_current background; setCurrentItem clears this
	 * background before it marks the next view.
	 */
	private View currentItem;
	/**
	 * Holds one entry per element of the assets "effects" array, in file order; the R.id.indexTag
	 * tags in the colour strip are indexes into this list.
	 */
	public ArrayList<PXSpliterMaker> makers;
	private PXSystem system;
	private LinearLayout itemSelector ;
	private HorizontalScrollView selectorView;
	private RadioGroup effectSelector;
	private int selectorKind = 0; // 0色彩 1相框
	private FilterProgramRecord record;
	private LayoutInflater mInflater;
	/**
	 * The strip position of the highlighted colour effect, not its makers index; the next and
	 * previous methods step through this value.
	 */
	private int effectSelected;
	/**
	 * The strip position of the highlighted border; setBorderSelector also reads it to decide
	 * which thumbnail to highlight when it rebuilds the strip.
	 */
	private int borderSelected;
	private MZEffectView preview;
	/**
	 * A shared result object returned by getColorItem, holding the last matrix values, maker JSON
	 * and border resources that were applied.
	 */
	private ColorMatrixEditItem colorItem;
	public MZPhotoEditSelector(Activity activity, int selectorKind) {
		this.selectorKind = selectorKind;
		system = (PXSystem) activity.getApplication();
		mInflater = LayoutInflater.from(activity);
		itemSelector = (LinearLayout) activity.findViewById(R.id.itemSelector);
		selectorView = (HorizontalScrollView) activity.findViewById(R.id.selectorView);
		effectSelector = (RadioGroup) activity.findViewById(R.id.effectSelector);
		// In border mode the radio group is hidden and gets no listener; in colour mode its checks
		// switch the strip between effect types 1 and 2.
		if(selectorKind == 1){
			effectSelector.setVisibility(View.GONE);
		}else{
			effectSelector.setOnCheckedChangeListener(this);
		}
		selectorView.setSmoothScrollingEnabled(true);
		record = new FilterProgramRecord(system);
		// This must exist before initMaker, which stores the first effect's JSON in it, and makers
		// must be loaded before changeKind builds the strip from them.
		colorItem = new ColorMatrixEditItem();
		initMaker(system);
		changeKind(this.selectorKind);
		
	}
	/**
	 * Uses border mode (kind 1) by default.
	 */
	public MZPhotoEditSelector(Activity activity){
		this(activity,1);
	}
	

	// 初始化效果
	private void initMaker(Context context) {
		// Each array element becomes a PXSpliterMaker. A field of -1 means the feature is not used
		// and gets no resource; any other value indexes a PXSystem table, so a split mode of 2
		// gets PXSystem.modes[2]. A JSON or null-pointer failure is printed and stops parsing, and
		// the entries added up to that point are kept.
		try {
			makers = new ArrayList<PXSpliterMaker>();
			String data = readFromAsset(context);
			JSONObject jsonObject = new JSONObject(data);
			JSONArray array = jsonObject.getJSONArray("effects");
			for (int i = 0; i < array.length(); i++) {
				String jsonStr = array.getString(i);
				PXSpliterMaker item = new PXSpliterMaker();
				item.setEffectJson(jsonStr);
				if (item.getSplitpic() != -1) {
					item.setSplitpicRes(system.spliterPicRes[item
							.getSplitpic()]);
				}
				if (item.getSplistMode() != -1) {
					item.setSplistModeRes(PXSystem.modes[item
							.getSplistMode()]);
				}
				if (item.getOverlayMode() != -1) {
					item.setOverlayModeRes(PXSystem.modes[item
							.getOverlayMode()]);
				}
				if (item.getOverlay() != -1) {
					item.setOverlayRes(PXSystem.overlays[item
							.getOverlay()]);
				}
				if (item.getWaterMark() != -1) {
					item.setWaterRes(system.waterMarks[item.getWaterMark()]);
				}
				makers.add(item);
				// The first effect's JSON becomes the default in colorItem before the user picks
				// anything.
				if(i == 0){				
					colorItem.makerJson = jsonStr;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取Assets中的效果配置文件
	 */
	private String readFromAsset(Context context) {
		// Reads the whole "effects/effects" asset as UTF-8 text into a buffer sized by
		// available(); on an IOException it prints the trace and returns null.
		InputStream stream;
		String data = null;
		try {
			stream = context.getAssets().open("effects/effects");
			int length = stream.available();
			byte[] buffer = new byte[length];
			stream.read(buffer);
			stream.close();
			data = new String(buffer, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 设置色彩效果
	 */
	private void setEffectSelector(int type) {
		// Rebuilds the strip from every maker whose type is 0, which appears in both groups, or
		// equals the given type. For example, with maker types [0, 1, 2] and type 1, the strip
		// gets makers 0 and 1. Each view carries two tags: R.id.indexTag holds its makers index
		// and the plain tag holds its position in the strip.
		itemSelector.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PXUtil.dp2px(60),
				PXUtil.dp2px(60));
		for (int i = 0; i < makers.size(); i++) {
			PXSpliterMaker maker = makers.get(i);
			if (maker.getType() != 0 && maker.getType() != type) {
				continue;
			}
			View item = mInflater.inflate(R.layout.effect_selector_item, null);
			item.setTag(R.id.indexTag, i);
			// The child count before addView is this view's position in the strip.
			item.setTag(itemSelector.getChildCount());
			// When maker 0 passes the filter, it is highlighted as the default and is applied if a
			// preview is set.
			if (i == 0) {
				int index = setCurrentItem(item);
				if (preview != null) {
					setColorEffect(index);
				}
			}
			ImageView image = (ImageView) item.findViewById(R.id.image);
			image.setImageResource(system.spliterLogo[maker.getLogo()]);
			TextView label = (TextView) item.findViewById(R.id.label);
			label.setText(maker.getName());
			itemSelector.addView(item, params);
			item.setOnClickListener(this);
		}
	}

	/**
	 * 设置相框样式
	 */
	private void setBorderSelector() {
		// There is one thumbnail per system.borderLogos entry, so the index and strip position are
		// the same number; the view at borderSelected is highlighted again so the choice survives
		// a rebuild.
		itemSelector.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PXUtil.dp2px(60),
				PXUtil.dp2px(60));
		for (int i = 0; i < system.borderLogos.length; i++) {
			View item = mInflater.inflate(R.layout.effect_selector_item, null);
			item.setTag(R.id.indexTag, i);
			item.setTag(itemSelector.getChildCount());
			if (i == borderSelected) {
				setCurrentItem(item);
			}
			ImageView image = (ImageView) item.findViewById(R.id.image);
			image.setImageResource(system.borderLogos[i]);
			TextView label = (TextView) item.findViewById(R.id.label);
			label.setVisibility(View.GONE);
			itemSelector.addView(item, params);
			item.setOnClickListener(this);
		}
	}

	/**
	 * 设置当前选择的item，返回其效果索引
	 */
	public int setCurrentItem(View item) {
		// Moves the highlight and stores the view's strip position in effectSelected or
		// borderSelected, depending on selectorKind. It returns the indexTag value, which is the
		// makers index in colour mode and the border-table index in border mode. For any other
		// kind it returns 0.
		if (currentItem != null) {
			currentItem.setBackgroundDrawable(null);
		}
		int x = 0;
		currentItem = item;
		currentItem.setBackgroundResource(R.drawable.sp_current);
		if (selectorKind == 0) {
			x = Integer.parseInt(currentItem.getTag(R.id.indexTag).toString());
			effectSelected = Integer.parseInt(currentItem.getTag().toString());
		} else if (selectorKind == 1) {
			x = Integer.parseInt(currentItem.getTag(R.id.indexTag).toString());
			borderSelected = Integer.parseInt(currentItem.getTag().toString());
		}
		return x;
	}

	/**
	 * 更换效果类型
	 */
	public void changeKind(int kind) {
		// Kind 0 starts on effect type 1, the same set that lomoBtn shows; every other kind shows
		// borders.
		this.selectorKind = kind;
		if (selectorKind == 0) {
			setEffectSelector(1);// 特效
		} else {
			setBorderSelector();
		}
	}

	/**
	 * 设置效果
	 */
	public ColorMatrix setCurrentEffect(int selected) {
		// Returns null when makers is null or the maker has no spliter name. Otherwise it loads
		// the named record into the shared FilterProgramRecord and converts it with
		// BitmapUtil.setRecord.
		ColorMatrix cMartrix = null;
		if (makers == null || makers.get(selected).getSpliterName() == null) {
			return cMartrix;
		}
		record.read(makers.get(selected).getSpliterName());
		cMartrix = BitmapUtil.setRecord(record);
		return cMartrix;
	}

	@Override
	public void onClick(View v) {
		int index = setCurrentItem(v);
		if (preview == null) {
			return;
		}
		if (selectorKind == 0) {
			setColorEffect(index);
		} else if (selectorKind == 1) {
			setBorder(index);
		}
	}

	/**
	 * The same index selects from both border1s and border2s; the pair is stored in colorItem for
	 * getColorItem and then drawn by the preview.
	 */
	private void setBorder(int index) {
		colorItem.borderRes1 = system.border1s[index];
		colorItem.borderRes2 = system.border2s[index];
		preview.setBorder(system.border1s[index],
				system.border2s[index]);
		
	}

	/**
	 * When the matrix is null, colorItem.values is cleared so it does not keep the previous
	 * effect's numbers; the preview receives the matrix, possibly null, together with the maker.
	 */
	private void setColorEffect(int index) {
		ColorMatrix cMatrix = setCurrentEffect(index);
		PXSpliterMaker maker = makers.get(index);
		if(cMatrix != null){			
			colorItem.values = cMatrix.getArray();
		}else{
			colorItem.values = null;
		}
		if (maker != null) {
			colorItem.makerJson = maker.getJsonStr();
		}

		preview.setColorEffect(cMatrix, maker);
	}

	public int getSelectorKind() {
		return selectorKind;
	}

	/**
	 * Unlike a plain field assignment, this also rebuilds the strip for the new kind.
	 */
	public void setSelectorKind(int selectorKind) {
		changeKind(selectorKind);
	}

	public void setPreview(MZEffectView preview) {
		this.preview = preview;
	}

	public int getBorderSelected() {
		return borderSelected;
	}

	/**
	 * Only stores the position; the highlight follows on the next setBorderSelector rebuild.
	 */
	public void setBorderSelected(int borderSelected) {
		this.borderSelected = borderSelected;
	}
	
	/**
	 * 下一个边框
	 */
	public void nextBorderSelected(){
		// Steps forward and wraps around: with 5 thumbnails, position 4 becomes 0. It then scrolls
		// the new thumbnail's left edge into view, highlights it and applies the border named by
		// its index tag.
		if(borderSelected < itemSelector.getChildCount() - 1){
			borderSelected ++;
		}else if(borderSelected == itemSelector.getChildCount() - 1){
			borderSelected = 0;
		}
		View item = itemSelector.getChildAt(borderSelected); 
		selectorView.smoothScrollTo(item.getLeft(), 0);
		setCurrentItem(item);
		setBorder(Integer.parseInt(item.getTag(R.id.indexTag).toString()));
	}
	
	/**
	 * 下一个色彩效果
	 */
	public void nextEffectSelected(){
		
		// Steps by strip position and wraps to 0 after the last thumbnail; the indexTag converts
		// the position back to a makers index before the effect is applied.
		if(effectSelected < itemSelector.getChildCount() - 1){
			effectSelected++;
		}else if(effectSelected == itemSelector.getChildCount() - 1){
			effectSelected = 0;
		}
		View item = itemSelector.getChildAt(effectSelected);
		if(item != null){
			selectorView.smoothScrollTo(item.getLeft(), 0);
			setCurrentItem(item);
		}
		setColorEffect(Integer.parseInt(item.getTag(R.id.indexTag).toString()));
	}
	
	/**
	 * 上一个边框
	 */
	public  void previousBorderSelected(){
		// Steps backward and wraps: position 0 moves to the last thumbnail, childCount - 1.
		if(borderSelected > 0){
			borderSelected--;
		}else if(borderSelected == 0){
			borderSelected = itemSelector.getChildCount() - 1;
		}
		View item = itemSelector.getChildAt(borderSelected);
		selectorView.smoothScrollTo(item.getLeft(), 0);
		setCurrentItem(item);
		setBorder(Integer.parseInt(item.getTag(R.id.indexTag).toString()));
	}
	
	/**
	 * 上一个色彩效果
	 */
	public void previousEffectSelected(){
		if(effectSelected > 0){
			effectSelected--;
		}else if(effectSelected == 0){
			effectSelected  = itemSelector.getChildCount() - 1;
		}
		View item = itemSelector.getChildAt(effectSelected);
		if(item != null){			
			selectorView.smoothScrollTo(item.getLeft(), 0);
			setCurrentItem(item);
		}
		setColorEffect(Integer.parseInt(item.getTag(R.id.indexTag).toString()));
	}
	
	

	public ColorMatrixEditItem getColorItem() {
		return colorItem;
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The strip is rebuilt for the new type, so the step position and scroll go back to the
		// start. lomoBtn shows type 1 and xuancaiBtn shows type 2, and type-0 makers appear in
		// both.
		effectSelected = 0;
		selectorView.scrollTo(0, 0);
		switch (effectSelector.getCheckedRadioButtonId()) {
		case R.id.lomoBtn:
			setEffectSelector(1);break;
		case R.id.xuancaiBtn:
			setEffectSelector(2);break;
		default:
			break;
		}
	}
	
	
}
