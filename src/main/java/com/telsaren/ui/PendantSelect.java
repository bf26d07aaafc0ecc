/*
 * Lets the user place up to five pendant images over a photo, chosen from a bar of 48 icons or
 * made as text in another activity. initLayout scales the photo to fit the screen area and sets it
 * as the background of freeLayout. Each pendant becomes an ImageFreeView child of that layout.
 * Every pendant is recorded three ways that must stay in step: its bitmap in bms, an ImageItem tag
 * holding that bitmap's index and points, and a string key in pendantItem that is also the view's
 * plain tag. onOk copies each child's float values into pendantItem and hands it to the inherited
 * uploadTask.
 */
package com.telsaren.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.photoEdit.PendantEditItem;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.EditActivity;
import com.telsaren.ui.camera.ImageItem;
import com.telsaren.ui.camera.xiange.FreeXiangeLayout;
import com.telsaren.ui.camera.xiange.ImageFreeView;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

/**
 * 挂饰编辑
 */
public class PendantSelect extends EditActivity implements View.OnClickListener {
	/**
	 * Limit on children in freeLayout, checked before adding an icon or opening the text editor.
	 */
	private int maxCount = 5;
	/**
	 * Id for the text button, taken from the first character: 't' (116) shifted right by four
	 * gives 7, and onClick compares clicked ids to it.
	 */
	private int TEXT = "text".charAt(0) >> 4;
	/**
	 * Bar icons; the tag i of icon logos[i] selects the full image pendantReses[i], so both arrays
	 * must keep the same order and length.
	 */
	private int[] logos = { R.drawable.pendant1_icon, R.drawable.pendant2_icon,
			R.drawable.pendant3_icon, R.drawable.pendant4_icon,
			R.drawable.pendant5_icon, R.drawable.pendant6_icon,
			R.drawable.pendant7_icon, R.drawable.pendant8_icon,
			R.drawable.pendant9_icon, R.drawable.pendant10_icon,
			R.drawable.pendant11_icon, R.drawable.pendant12_icon,
			R.drawable.pendant13_icon, R.drawable.pendant14_icon,
			R.drawable.pendant15_icon, R.drawable.pendant16_icon,
			R.drawable.pendant17_icon, R.drawable.pendant18_icon,
			R.drawable.pendant19_icon, R.drawable.pendant20_icon,
			R.drawable.pendant21_icon, R.drawable.pendant22_icon,
			R.drawable.pendant23_icon, R.drawable.pendant24_icon,
			R.drawable.pendant25_icon, R.drawable.pendant26_icon,
			R.drawable.pendant27_icon, R.drawable.pendant28_icon,
			R.drawable.pendant29_icon, R.drawable.pendant30_icon,
			R.drawable.pendant31_icon, R.drawable.pendant32_icon,
			R.drawable.pendant33_icon, R.drawable.pendant34_icon,
			R.drawable.pendant35_icon, R.drawable.pendant36_icon,
			R.drawable.pendant37_icon, R.drawable.pendant38_icon,
			R.drawable.pendant39_icon, R.drawable.pendant40_icon,
			R.drawable.pendant41_icon, R.drawable.pendant42_icon,
			R.drawable.pendant43_icon, R.drawable.pendant44_icon,
			R.drawable.pendant45_icon, R.drawable.pendant46_icon,
			R.drawable.pendant47_icon, R.drawable.pendant48_icon,

	};

	private int[] pendantReses = { R.drawable.pendant1, R.drawable.pendant2,
			R.drawable.pendant3, R.drawable.pendant4, R.drawable.pendant5,
			R.drawable.pendant6, R.drawable.pendant7, R.drawable.pendant8,
			R.drawable.pendant9, R.drawable.pendant10, R.drawable.pendant11,
			R.drawable.pendant12, R.drawable.pendant13, R.drawable.pendant14,
			R.drawable.pendant15, R.drawable.pendant16, R.drawable.pendant17,
			R.drawable.pendant18, R.drawable.pendant19, R.drawable.pendant20,
			R.drawable.pendant21, R.drawable.pendant22, R.drawable.pendant23,
			R.drawable.pendant24, R.drawable.pendant25, R.drawable.pendant26,
			R.drawable.pendant27, R.drawable.pendant28, R.drawable.pendant29,
			R.drawable.pendant30, R.drawable.pendant31, R.drawable.pendant32,
			R.drawable.pendant33, R.drawable.pendant34, R.drawable.pendant35,
			R.drawable.pendant36, R.drawable.pendant37, R.drawable.pendant38,
			R.drawable.pendant39, R.drawable.pendant40, R.drawable.pendant41,
			R.drawable.pendant42, R.drawable.pendant43, R.drawable.pendant44,
			R.drawable.pendant45, R.drawable.pendant46, R.drawable.pendant47,
			R.drawable.pendant48 };

	private ImageView delete;
	private FreeXiangeLayout freeLayout;
	private LinearLayout layoutsBar;
	/**
	 * Decoded pendant bitmaps in the order they were added. A deleted one is recycled and its slot
	 * set to null rather than removed, so the index stored in every other ImageItem stays valid.
	 */
	private ArrayList<Bitmap> bms;
	private Bitmap bm;
	private PendantEditItem pendantItem;

	@Override
	protected int getContentView() {
		return R.layout.pendant_select;
	}

	@Override
	protected void init() {
		bms = new ArrayList<Bitmap>();
	}
 
	@Override
	protected void initLayout() {
		// Fits the photo inside this.width by this.height while keeping its ratio: an 800×600
		// photo (b 1.33) in 480×800 (showB 0.6) keeps width 480 and gets height 360, while a
		// 600×1200 photo (b 0.5) keeps height 800 and gets width 400.
		int width = getTempBitmap().getWidth();
		int height = getTempBitmap().getHeight();
		int showWidth = this.width;
		int showHeight = this.height;
		float b = (float) width / height;
		float showB = (float) this.width / this.height;
		if (b >= showB) {
			showHeight = (int) (this.width / b);
		} else {
			showWidth = (int) (showHeight * b);
		}
		// Needs pendantItem from findOtherView; freeLayout is sized and centered to the fitted
		// size, so its full-size children cover the shown photo.
		pendantItem.sourceWidth = showWidth;
		pendantItem.sourceHeight = showHeight;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(showWidth, showHeight);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		freeLayout.setLayoutParams(params);
		freeLayout.setBackgroundDrawable(new BitmapDrawable(getTempBitmap()));
	}

	@Override
	protected void findOtherView() {
		setTitle(R.string.pendantSelectTitle);
		pendantItem = new PendantEditItem();
		delete = (ImageView) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		layoutsBar = (LinearLayout) findViewById(R.id.layoutsBar);
		freeLayout = (FreeXiangeLayout) findViewById(R.id.pendants);
		initLaoyoutBars();
	}

	@Override
	protected void onOk() {
		if (freeLayout.getChildCount() > 0) {
			float[][] values = freeLayout.getChildValuesByRes();
			for (int i = 0; i < values.length; i++) {
				pendantItem.addValue(values[i]);
			}
		}
		uploadTask.putPendantTask(pendantItem);
	}

	private void initLaoyoutBars() {
		int[] margins = new int[4];
		margins[2] = 20;
		layoutsBar.removeAllViews();
		// The text button comes first, then one button per icon; only the icons get an integer tag
		// here, which is how onClick tells them apart.
		ImageView text = (ImageView) mInflater.inflate(
				R.layout.xiange_layout_item, null);
		text.setId(TEXT);
		text.setImageResource(R.drawable.spirit_text_icon);
		text.setOnClickListener(this);
		layoutsBar.addView(text, ViewParams.getParams(PXUtil.dp2px(50),
				PXUtil.dp2px(50), margins));
		for (int i = 0; i < logos.length; i++) {
			ImageView logo = (ImageView) mInflater.inflate(
					R.layout.xiange_layout_item, null);
			layoutsBar.addView(logo, ViewParams.getParams(PXUtil.dp2px(50),
					PXUtil.dp2px(50), margins));
			logo.setImageResource(logos[i]);
			logo.setTag(i);
			logo.setOnClickListener(this);
		}
	}

	/**
	 * With res false, resIndex is an index into pendantReses; with res true it is already a
	 * resource id. The id as a string serves as both the pendantItem key and the view tag.
	 */
	private void addImageView(int resIndex, boolean res, Matrix matrix) {
		int resource = resIndex;
		if (!res) {
			resource = pendantReses[resIndex];
		}
		pendantItem.addPendant(String.valueOf(resource));
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(), resource);
		addImageView(bm, resIndex, matrix, String.valueOf(resource));
	}

	private void addImageView(Bitmap bm, int resIndex, Matrix matrix, String tag) {
		bms.add(bm);
		ImageFreeView view = new ImageFreeView(this);
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageBitmap(bm);
		freeLayout.addView(view, ViewParams.getParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		ImageItem item = new ImageItem();
		item.index = bms.size() - 1;
		item.resIndex = resIndex;
		item.initPoints(bm.getWidth(), bm.getHeight());
		// With a start matrix (icons get half scale), the source points and rectangle are mapped
		// to destination ones, the view takes the matrix and becomes the selected view with a
		// border; text pendants pass null and are added unselected.
		if (matrix != null) {// 提前贴，还未编辑前的初始位置
			Matrix m = new Matrix();
			m.set(view.getImageMatrix());
			m.set(matrix);
			m.mapPoints(item.dstPoints, item.srcPoints);
			m.mapRect(item.dstRect, item.srcRect);
			view.setImageMatrix(m);
			view.setSelectedBorder(item.dstRect);
			freeLayout.setSelectedView(view);
		}
		view.setTag(R.id.viewTag, item);
		view.setTag(tag);
	}

	@Override
	public void onClick(View v) {
		if (v == delete) {
			// While a view is selected, the last child of freeLayout is dropped: its key leaves
			// pendantItem, the view is removed, its bitmap is recycled and the selection is
			// cleared.
			if (freeLayout.getSelectedView() != null) {
				ImageView view = (ImageView) freeLayout.getChildAt(freeLayout
						.getChildCount() - 1);
				if (view != null) {
					ImageItem item = (ImageItem) view.getTag(R.id.viewTag);
					pendantItem.remove(view.getTag().toString());
					freeLayout.removeView(view);
					if (!bms.get(item.index).isRecycled()) {
						bms.get(item.index).recycle();
						bms.set(item.index, null);
					}
					freeLayout.setSelectedView(null);
				}
			} else {
				// With no selection, the toast says either that no pendant is selected or that
				// none has been added.
				if (freeLayout.getChildCount() > 0) {
					SystemWarn.toastWarn(this, "您现在没有选中挂件，无法删除。");
				} else {
					SystemWarn.toastWarn(this, "您现在没有添加挂件");
				}
			}
		} else if (v.getId() == TEXT) {
			// Request code 80 is the one onActivityResult checks; at five pendants the text editor
			// is not opened.
			if (freeLayout.getChildCount() < maxCount) {
				Intent intent = new Intent(this, PXEffectsText.class);
				startActivityForResult(intent, 80);
			} else {
				SystemWarn.toastWarn(this, R.string.pendant_more_than_five);
			}
		} else {
			if (v.getTag() != null) {
				if (freeLayout.getChildCount() < maxCount) {
					// New icons start at half scale.
					int index = Integer.parseInt(v.getTag().toString());
					Matrix matrix = new Matrix();
					matrix.postScale(0.5f, 0.5f);
					addImageView(index, false, matrix);
				} else {
					SystemWarn.toastWarn(this, R.string.pendant_more_than_five);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 80 && data != null) {
			// A missing "file" extra reads as 0 and, like any id below 10000, is ignored;
			// otherwise a .png named by the id under /pendant is loaded, and its path serves as
			// key and tag.
			int fileId = data.getIntExtra("file", 0);
			if (fileId >= 10000) {
				String path = PXUtil
						.getFilePath("/pendant", String.valueOf(fileId),
								".png");
				Bitmap bm = BitmapFactory.decodeFile(path);
				pendantItem.addPendant(path);
				addImageView(bm, fileId, null, path);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles every bitmap still held, skipping slots that deletes set to null.
		for (int i = 0; i < bms.size(); i++) {
			if (bms.get(i) != null && !bms.get(i).isRecycled())
				bms.get(i).recycle();
		}
		bms.clear();
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
	}
}
