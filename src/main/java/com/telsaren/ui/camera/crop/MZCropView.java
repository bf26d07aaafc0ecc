/*
 * Crop screen built on an ImageMatrixView. It decodes the PhotoItem from the "path" extra with a
 * sample size chosen for a square one screen width on each side, and it lets the user rotate the
 * image in 90-degree steps. On confirm it turns the visible part of the image into fractions
 * stored in a CropEditItem. It saves the cropped bitmap, or the whole bitmap when cropping returns
 * null, under "/Upload". The result carries the saved path, the CropEditItem and, if the user
 * rotated, a RotateEditItem.
 */
package com.telsaren.ui.camera.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.photoEdit.CropEditItem;
import com.telsaren.entity.photoEdit.RotateEditItem;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.camera.PhotoItem;
import com.telsaren.ui.camera.xiange.ImageMatrixView;

public class MZCropView extends MZActivity implements View.OnClickListener {

	private ImageMatrixView image;

	private Bitmap bm;

	private ImageView ok;

	private CropEditItem cropItem;
	private RotateEditItem rotateItem;
	private float rotate;
	private Button rotateBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mz_crop_view);
		setTitle(R.string.cropViewTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}

	
	public void init() {

	}

	public void findView() {
		ok = new ImageView(this);
		ok.setImageResource(R.drawable.photo_ok);
		ok.setOnClickListener(this);
		addRightView(ok);
		image = (ImageMatrixView) findViewById(R.id.zoom_view);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.setBackgroundResource(R.drawable.gif_preview_bk);
		image.setLongClickAble(false);
		image.setNeedFill(false);
		PhotoItem item = (PhotoItem) getIntent().getParcelableExtra("path");
		// The scale compares the photo's size with a square whose sides are screenWidth.
		float len = BitmapUtil.getScale(item.width, item.height,
				PXSystem.screenWidth, PXSystem.screenWidth);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The cast truncates the scale; BitmapFactory treats any inSampleSize below 1 as 1.
		opts.inSampleSize = (int) len;
		bm = BitmapUtil.createBitmap(item.path, opts, item.rotate);
		image.setImageBitmap(bm);
		image.insertBitmap();

		rotateBtn = (Button) findViewById(R.id.rotateBtn);
		rotateBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v == rotateBtn) {
			Matrix m = new Matrix();
			// Keeps the total angle in 0, 90, 180 or 270: at 270, another tap wraps to 0 instead
			// of 360.
			rotate += 90;
			if(rotate == 360) {
				rotate = 0;
			}
			if (rotateItem == null) {
				rotateItem = new RotateEditItem();
			}
			rotateItem.rotate = rotate;
			m.postRotate(90);
			// The pixels are rotated by a further 90 each tap, and the new bitmap replaces the
			// field.
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m,
					true);
			image.setImageBitmap(bm);
			image.insertBitmap();
		} else if (v == ok) {
			cropView();
		}
	}

	public void cropView() {
		if (cropItem == null) {
			cropItem = new CropEditItem();
		}

		float[] values = new float[9];
		image.getImageMatrix().getValues(values);

		// The four values are read as the left, top, right and bottom of the image on screen.
		float[] dstPoints = image.getLocationPoints();
		float left = dstPoints[0];
		float top = dstPoints[1];
		float right = dstPoints[2];
		float bottom = dstPoints[3];

		float cropWidth = right - left;
		float cropHeight = bottom - top;

		int x = 0, y = 0;
		// A negative left or top means the image starts off screen, so the hidden amount becomes
		// the crop origin inside the image.
		if (left < 0) {
			x = (int) Math.abs(left);
		}

		if (top < 0) {
			y = (int) Math.abs(top);
		}

		int width, height;
		// Width is the visible span, clipped to a frame screenWidth wide; e.g. with screenWidth
		// 1080, left -100 and right 1200, cropWidth is 1300, x is 100 and width is 1080 - 0 =
		// 1080.
		if (cropWidth > PXSystem.screenWidth) {
			if (right > PXSystem.screenWidth) {
				width = (int) (PXSystem.screenWidth - Math.max(left, 0));
			} else {
				width = (int) cropWidth - x;
			}
		} else {
			if (right > PXSystem.screenWidth) {
				width = (int) (cropWidth - (right - PXSystem.screenWidth));
			} else {
				width = (int) cropWidth - x;
			}
		}

		// The height is also clipped against screenWidth, so the crop frame is a square one screen
		// width on each side.
		if (cropHeight > PXSystem.screenWidth) {
			if (bottom > PXSystem.screenWidth) {
				height = (int) (PXSystem.screenWidth - Math.max(top, 0));
			} else {
				height = (int) cropHeight - y;
			}
		} else {
			if (bottom > PXSystem.screenWidth) {
				height = (int) (cropHeight - (bottom - PXSystem.screenWidth));
			} else {
				height = (int) cropHeight - y;
			}
		}
		// Stores the origin and size as fractions of the on-screen image size, e.g. 100/1300 ≈
		// 0.077 and 1080/1300 ≈ 0.83 in the example above. getCropResult receives the bitmap's own
		// pixel size alongside them.
		cropItem.setLocation(x / cropWidth, y / cropHeight, width / cropWidth,
				height / cropHeight);
		Bitmap temp = BitmapUtil.getCropResult(cropItem, bm, bm.getWidth(),
				bm.getHeight(), false);
		String path;
		// On a null crop the full bitmap is saved and not recycled here, since the field still
		// owns it until onDestroy.
		if (temp != null) {
			String name = String.valueOf(System.currentTimeMillis());
			path = PXUtil.savePictureByBitmap(temp, "/Upload", name);
			temp.recycle();
		} else {
			String name = String.valueOf(System.currentTimeMillis());
			path = PXUtil.savePictureByBitmap(bm, "/Upload", name);
		}
		Intent data = new Intent();
		data.putExtra("path", path);
		data.putExtra("cropItem", cropItem);
		// rotateItem exists only after at least one rotate tap.
		if(rotateItem != null) {
			data.putExtra("rotateItem", rotateItem);
		}
		MZCropView.this.setResult(RESULT_OK, data);
		MZCropView.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
			bm = null;
		}
	}
}
