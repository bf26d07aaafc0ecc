/*
 * Decodes the image at the "path" extra at full size and shows it in an ImageZoomView, which
 * shares its pan and zoom with a SimpleZoomListener through one ZoomState. Each tap on the rotate
 * button turns it 90 degrees. Confirming passes the application's PXSystem to the zoom view's
 * getCropImage, returns RESULT_OK with no data intent, and finishes. init must set path and call
 * findView before setZoomView, which uses both.
 */
package com.telsaren.ui.camera.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.PhotoManager;

public class ImageCropViewBySrc extends MZActivity implements View.OnClickListener {

	private ImageZoomView zoomView;

	private ImageView ok;

	private SimpleZoomListener zoomListener;

	private ZoomState zoomState;

	private View rotateBtn;

	private Bitmap bm;

	private PXSystem system;
	
	private String path ;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_view);
		setTitle("裁剪图片");
		setRefleshAble(false);
		addBackBtn();
		init();

	}

	private void init() {
		// The application object is kept so that it can be passed to the crop call on confirm.
		system = (PXSystem) getApplication();
		path = getIntent().getStringExtra("path");
		findView();
		setZoomView();
	}

	private void findView() {
		findViewById(R.id.progress).setVisibility(View.GONE);
		zoomView = (ImageZoomView) findViewById(R.id.zoom_view);
		zoomView.setOutputSize(PXSystem.CAMERA_NORMAL);
		rotateBtn = findViewById(R.id.rotateBtn);
		rotateBtn.setOnClickListener(this);
		ok = new ImageView(this);
		ok.setImageResource(R.drawable.photo_ok);
		ok.setOnClickListener(this);
		addRightView(ok);
	}

	/**
	 * Puts the pan at the center with zoom 1 and notifies observers, so the first frame shows the
	 * whole image.
	 */
	private void resetZoomState() {
		zoomState.setPanX(0.5f);
		zoomState.setPanY(0.5f);
		zoomState.setZoom(1f);
		zoomState.notifyObservers();
		zoomView.invalidate();
	}
	
	@Override
	public void onClick(View v) {
		if (v == ok) {
			// The caller receives only RESULT_OK; no path or bitmap is put into the result.
			zoomView.getCropImage(system);
			setResult(RESULT_OK);
			this.finish();
		} else if(v == rotateBtn) {
			// Rotation replaces the field bitmap, so later taps build on the last result.
			bm = PhotoManager.rotate(bm, 90f);
			zoomView.setImage(bm);
		}
		
	}

	private void setZoomView() {
		bm = BitmapFactory.decodeFile(path);
		zoomView.setImage(bm);
		zoomState = new ZoomState();
		zoomView.setZoomState(zoomState);
		zoomListener = new SimpleZoomListener();
		zoomListener.setZoomState(zoomState);
		zoomView.setOnTouchListener(zoomListener);
		resetZoomState();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the field bitmap unless it is null or already recycled.
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
			bm = null;
		}
	}
}
