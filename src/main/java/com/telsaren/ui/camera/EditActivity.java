/*
 * Base for photo-editing screens: it reads the image path from the FILE extra, adds cancel and OK
 * buttons, and leaves view lookup, layout and the edit itself to subclasses. width and height stay
 * 0 until EditFrameLayout's first layout sends message 2, which stores them and calls initLayout,
 * so a scaled bitmap is only sized correctly from there on. OK runs onOk, saves through the upload
 * task and returns the saved path under LAST_FILE.
 */
package com.telsaren.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.photoEdit.PhotoUploadTask;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.view.SystemWarn;

/**
 * 编辑类基类
 * 
 */
public abstract class EditActivity extends MZActivity {
	public static final String FILE = "fileName";
	public static final String LAST_FILE = "lastFileName";
	public static final String SUFFIX = "_s";

	private BtnClick click = new BtnClick();

	protected PhotoUploadTask uploadTask;
	protected Bitmap targetBm;

	private ImageView backBtn;
	private ImageView okBtn;
	protected String fileName;

	protected float scale;
	private EditFrameLayout frameLayout;
	protected int width;
	protected int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fileName = getIntent().getStringExtra(FILE);
		if (fileName == null) {
			SystemWarn.toastWarn(getApplicationContext(), "文件名错误或无效");
			finish();
		}

		// The layout must contain an EditFrameLayout with id edit_layout, since it is cast and
		// given the handler below.
		setContentView(getContentView());
		setRefleshAble(false);

		uploadTask = new PhotoUploadTask();

		backBtn = new ImageView(this);
		backBtn.setBackgroundResource(R.drawable.edit_cancel);
		backBtn.setOnClickListener(click);
		ButtonEffectsUtil.setButtonFocusChanged(backBtn);
		addLeftView(backBtn);

		okBtn = new ImageView(this);
		okBtn.setBackgroundResource(R.drawable.edit_ok);
		okBtn.setOnClickListener(click);
		ButtonEffectsUtil.setButtonFocusChanged(okBtn);
		addRightView(okBtn);

		frameLayout = (EditFrameLayout) findViewById(R.id.edit_layout);
		frameLayout.setHandler(handler);

		findOtherView();

		// init runs after findOtherView, so subclasses can use the views they looked up; the
		// layout sizes are not known yet at this point.
		init();
	}

	protected abstract void findOtherView();

	protected abstract void init();

	protected abstract int getContentView();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2: // EditFrameLayout 首次布局完成
				width = frameLayout.getShowWidth();
				height = frameLayout.getShowHeight();

				initLayout();
				break;
			}
		}
	};

	protected abstract void initLayout();

	protected Bitmap getTempBitmap() {
		return getTempBitmap(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (targetBm != null && !targetBm.isRecycled()) {
			targetBm.recycle();
			targetBm = null;
		}
		click = null;
		uploadTask = null;
	}

	/**
	 * 获取编辑图片，change 为 true 时缩放到显示区域内
	 */
	protected Bitmap getTempBitmap(boolean change) {
		// Decodes once and caches the result in targetBm; later calls return the cached bitmap
		// whatever change is.
		if (targetBm == null) {
			Bitmap source = BitmapFactory.decodeFile(fileName);
			if (change) {
				int w = source.getWidth();
				int h = source.getHeight();

				// Fits the source inside the shown area while keeping its aspect ratio: a
				// 2000x1000 image in a 1000x800 area gets scale min(0.5, 0.8) = 0.5 and becomes
				// 1000x500. An image that already fits is kept unscaled.
				if ((w <= width && h <= height)) {
					targetBm = source;
				} else {
					if (w != h) {
						if (h > w) {
							scale = Math.min((float) height / h, (float) width / w);
						} else {
							scale = Math.min((float) width / w, (float) height / h);
						}
					} else {
						scale = Math.min((float) width / w, (float) height / h);
					}

					Matrix m = new Matrix();
					m.postScale(scale, scale);

					targetBm = Bitmap.createBitmap(source, 0, 0, w, h, m, true);

					// The source is recycled only after createBitmap has made the scaled copy.
					source.recycle();
				}
			} else {
				targetBm = source;
			}
		}
		return targetBm;
	}

	/**
	 * 确认按钮点击事件
	 */
	protected abstract void onOk();

	class BtnClick implements View.OnClickListener {
		public void onClick(View v) {
			if (v == okBtn) {

				// onOk runs before the save so the subclass can apply its edits first.
				onOk();

				String largePath = BitmapUtil.tempSaveBitmapHandle(getApplicationContext(), uploadTask, fileName);

				Intent intent = new Intent();
				intent.putExtra(LAST_FILE, largePath);
				setResult(RESULT_OK, intent);
				finish();

			} else if (v == backBtn) {
				onBackEvent();
			}
		}
	}
}
