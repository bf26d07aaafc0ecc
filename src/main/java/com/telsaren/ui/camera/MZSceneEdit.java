/*
 * A scene-frame picker built on EditActivity: it lists scene thumbnails in a bar and lays the
 * chosen frame image over a square, movable copy of the working bitmap. icons and scenes are
 * parallel arrays, so thumbnail i selects frame scenes[i]. Position 0 holds 0 and means no scene:
 * the plain image shows in noneView and the movable layout is hidden. onOk passes the chosen
 * frame, the image matrix and the size to uploadTask, or clears uploadTask when no scene is
 * picked.
 */
package com.telsaren.ui.camera;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.xiange.ImageMatrixView;
import com.telsaren.ui.camera.xiange.StaticXiangeLayout;

/**
 * 场景页面
 */
public class MZSceneEdit extends EditActivity implements View.OnClickListener {
	private StaticXiangeLayout freeLayout;
	private LinearLayout layoutsBar;
	private ImageMatrixView view;
	/**
	 * The bar position of the highlighted thumbnail; it starts at 0, which matches the highlight
	 * that init puts on the first icon.
	 */
	private int lastIndex;
	private ImageView sceneView;
	/**
	 * The resource id of the chosen frame, or 0 for none; onOk decides by this value.
	 */
	private int sceneResources;
	private ImageView noneView;
	/**
	 * Indexed together with scenes, so the two arrays must keep the same length and order.
	 */
	int[] icons = new int[] {
			R.drawable.frame_none_icon,
			R.drawable.scene_frame_icon_01,
			R.drawable.scene_frame_icon_02,
			R.drawable.scene_frame_icon_03, 
			R.drawable.scene_frame_icon_04,
			R.drawable.scene_frame_icon_05,
			R.drawable.scene_frame_icon_06,
			R.drawable.scene_frame_icon_07,
			R.drawable.scene_frame_icon_08,
			R.drawable.scene_frame_icon_09,
			R.drawable.scene_frame_icon_10,
			R.drawable.scene_frame_icon_11,
			R.drawable.scene_frame_icon_12,
			R.drawable.scene_frame_icon_13,
			R.drawable.scene_frame_icon_14,
			R.drawable.scene_frame_icon_15
	};
	
	/**
	 * Entry 0 is 0, which stands for no frame and pairs with frame_none_icon.
	 */
	int[] scenes = new int[]{
	        0,
	        R.drawable.scene_frame_01,
	        R.drawable.scene_frame_02,
	        R.drawable.scene_frame_03,
	        R.drawable.scene_frame_04,
	        R.drawable.scene_frame_05,
	        R.drawable.scene_frame_06,
	        R.drawable.scene_frame_07,
	        R.drawable.scene_frame_08,
	        R.drawable.scene_frame_09,
	        R.drawable.scene_frame_10,
	        R.drawable.scene_frame_11,
	        R.drawable.scene_frame_12,
	        R.drawable.scene_frame_13,
	        R.drawable.scene_frame_14,
	        R.drawable.scene_frame_15,
	};

	@Override
	public void onClick(View v) {
		// Only the tagged thumbnails are handled; clicking the selected thumbnail again does
		// nothing.
		if(v.getTag() == null){
			return;
		}
		int index = (Integer) v.getTag();
		//切换场景
		if(lastIndex != index){
			// This relies on each tag equalling the thumbnail's position in layoutsBar, as set in
			// init.
			layoutsBar.getChildAt(lastIndex).setBackgroundDrawable(null);
			lastIndex = index;
			sceneResources = scenes[index];
			v.setBackgroundResource(R.drawable.sp_current);
			// For example, index 3 shows scene_frame_03 over the movable image; index 0 removes
			// the frame and shows the plain copy in noneView instead.
			if(index != 0){
	            sceneView.setImageResource(sceneResources);
				noneView.setVisibility(View.GONE);
				freeLayout.setVisibility(View.VISIBLE);
			}else{
				sceneView.setImageDrawable(null);
				noneView.setVisibility(View.VISIBLE);
				freeLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.mz_scene_view;
	}


	@Override
	protected void findOtherView() {
		setTitle("场景");
		freeLayout = (StaticXiangeLayout) findViewById(R.id.freeLayout);
		freeLayout.setIsResetAble(false);
		layoutsBar = (LinearLayout) findViewById(R.id.layoutsBar);
		sceneView = (ImageView) findViewById(R.id.scene_view);
		noneView = (ImageView) findViewById(R.id.none_view);
	}


	@Override
	protected void init() {
		int[] margins = new int[] {0, 0, 20, 0};
		layoutsBar.removeAllViews();
		for (int i = 0; i < icons.length; i++) {
			ImageView imgView = (ImageView) mInflater.inflate(R.layout.xiange_layout_item, null);
			imgView.setPadding(7, 7, 7, 7);
			layoutsBar.addView(imgView, ViewParams.getParams(PXUtil.dp2px(50), PXUtil.dp2px(50), margins));
			imgView.setImageResource(icons[i]);
			// The tag serves as both the bar position and the scenes index that onClick reads.
			imgView.setTag(i);
			imgView.setOnClickListener(this);
			if(i == 0){
				imgView.setBackgroundResource(R.drawable.sp_current);
			}
		}
	}
	@Override
	protected void initLayout() {
		// A centred square one screen width wide; sceneView reuses these params so the frame lines
		// up with the image under it.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PXSystem.screenWidth, PXSystem.screenWidth);
		params.gravity = Gravity.CENTER;
		freeLayout.setLayoutParams(params); 
		view = new ImageMatrixView(this);
		view.setSelected(false);
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setNeedRounder(false);
		view.setNeedFill(false);
		view.setLongClickAble(false);
		view.setImageBitmap(getTempBitmap(false));
		view.resetBitmap();
		noneView.setImageBitmap(getTempBitmap(false));
		freeLayout.addView(view, ViewParams.getParams(PXSystem.screenWidth, PXSystem.screenWidth));
		//默认场景
		sceneView.setLayoutParams(params);
		sceneResources = scenes[0];
	}

	/**
	 * 结束修改
	 * 保留到uploadTask
	 */
	@Override
	protected void onOk() {
	    // With no scene, uploadTask is set to null; otherwise the frame resource, the image's
	    // current matrix and the base class's width and height are stored in it.
	    if(sceneResources == 0){
	        uploadTask = null;
	    }else{
	        uploadTask.setSceneResources(sceneResources);
	        uploadTask.setSceneMatrix(view.getImageMatrix());
	        uploadTask.setSceneWidth(width);
	        uploadTask.setSceneHeight(height);
	    }
	}
}
