/*
 * Loads the image named by the "path" intent extra at a reduced size, shows it in an
 * ImageZoomView, and lets the user rotate it in 90-degree steps. The view and a SimpleZoomListener
 * share one ZoomState, so touch gestures and drawing read the same pan and zoom. Confirming saves
 * the view's crop result under "/Upload" with a millisecond-timestamp name and returns the saved
 * path as the activity result. findView must run before init, because setZoomView needs zoomView
 * and the path.
 */
package com.telsaren.ui.camera.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.PhotoManager;
import com.telsaren.logic.utils.PXUtil;

public class ImageCropHead extends MZActivity implements View.OnClickListener {

	private ImageZoomView zoomView;

	private ImageView ok;

	private SimpleZoomListener zoomListener;

	private ZoomState zoomState;

	private View rotateBtn;

	private Bitmap bm;

	private String path;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_view);
		setTitle("编辑头像");
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();

	}

	private void findView() {
		findViewById(R.id.progress).setVisibility(View.GONE);
		zoomView = (ImageZoomView) findViewById(R.id.zoom_view);
		zoomView.setOutputSize(PXSystem.CAMERA_HEAD);
		rotateBtn = findViewById(R.id.rotateBtn);
		rotateBtn.setOnClickListener(this);
		ok = new ImageView(this);
		ok.setImageResource(R.drawable.photo_ok);
		ok.setOnClickListener(this);
		addRightView(ok);
	}

	private void init() {
		path = getIntent().getStringExtra("path");
		setZoomView();
	}

	private void setZoomView() {
		initBitmap();
		zoomView.setImage(bm);
		// The same ZoomState goes to both the view and the listener; without sharing, gestures
		// would not move the drawn image.
		zoomState = new ZoomState();
		zoomView.setZoomState(zoomState);
		zoomListener = new SimpleZoomListener();
		zoomListener.setZoomState(zoomState);
		zoomView.setOnTouchListener(zoomListener);
		resetZoomState();
	}

	private void initBitmap() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only fills in the dimensions, so no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		int w = opts.outWidth;
		int h = opts.outHeight;
		int size = 1;
		// Halves both sides until neither half exceeds 300, doubling the sample size each time;
		// for example 2000x1500 becomes 1000x750 and then 500x375, giving inSampleSize 4.
		while (w / 2 > 300 || h / 2 > 300) {
			w /= 2;
			h /= 2;
			size *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = size;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		bm = BitmapFactory.decodeFile(path, opts);
	}

	private void resetZoomState() {
		// Centers the pan and sets zoom to 1, then notifies observers and redraws so the view
		// applies the values at once.
		zoomState.setPanX(0.5f);
		zoomState.setPanY(0.5f);
		zoomState.setZoom(1f);
		zoomState.notifyObservers();
		zoomView.invalidate();
	}



	@Override
	public void onClick(View v) {
		if (v == ok) {
			// This local crop bitmap shadows the field, so only the crop is recycled here; the
			// field bitmap is released in onDestroy.
			Bitmap bm = zoomView.getCropImage();
			String name = String.valueOf(System.currentTimeMillis());
			String newPath = PXUtil.savePictureByBitmap(bm, "/Upload", name);
			bm.recycle();
			Intent data = new Intent();
			data.putExtra("path", newPath);
			ImageCropHead.this.setResult(RESULT_OK, data);
			ImageCropHead.this.finish();
		} else if (v == rotateBtn) {
			// Each tap rotates the current field bitmap by 90 and stores the result, so repeated
			// taps accumulate.
			bm = PhotoManager.rotate(bm, 90f);
			zoomView.setImage(bm);
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skips a bitmap that is null or already recycled.
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
			bm = null;
		}
	}
}
