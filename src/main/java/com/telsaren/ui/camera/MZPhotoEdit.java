/*
 * Activity that previews the photos passed in the "selectedPathes" extra and lets the user swipe
 * through effect or border choices on that preview. It also opens the crop, layout and pendant
 * screens, and records their results on a PhotoUploadTask kept on the PXSystem application object.
 * onCreate puts a new task on the application object, wires the views and then decodes the
 * preview. Horizontal flings on the preview step the selector through effects or borders. Each
 * sub-screen reply in onActivityResult swaps the preview bitmap or overlays and adds or removes an
 * edit item on the task. The OK button adds the colour item and moves on to sharing, or to login
 * first when no user id is known.
 */
package com.telsaren.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.photoEdit.CropEditItem;
import com.telsaren.entity.photoEdit.PendantEditItem;
import com.telsaren.entity.photoEdit.PhotoUploadTask;
import com.telsaren.entity.photoEdit.RotateEditItem;
import com.telsaren.entity.photoEdit.XiangeEditItem;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.LoginFilter;
import com.telsaren.ui.PendantSelect;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.camera.crop.MZCropView;
import com.telsaren.ui.camera.xiange.PendantValuesEntity;
import com.telsaren.ui.camera.xiange.XiangeUtil;
import com.telsaren.view.PhotoEditPreview;

import java.util.ArrayList;

public class MZPhotoEdit extends MZActivity implements RadioGroup.OnCheckedChangeListener,
		GestureDetector.OnGestureListener, View.OnTouchListener, View.OnClickListener {

	private PhotoEditPreview preview;
	private GestureDetector detector;

	private Button ok;
	private Button photoReset;
	private Button photoPendant;
	private RadioGroup itemSelector;
	private MZPhotoEditSelector selector;

	private PXSystem system;

	private Bitmap src;

	private LinearLayout previewBar;

	// sources imgs
	private ArrayList<PhotoItem> selectedPathes;
	/**
	 * Pendant list from the last pendant screen reply; it is sent back to that screen on the next
	 * open and set on the preview.
	 */
	private ArrayList<PendantValuesEntity> pendants;

	/**
	 * Layout index from the last layout editor reply; starts at 0, matching the index used for the
	 * first multi-photo preview.
	 */
	private int xiangeIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_edit);
		setTitle(R.string.photoEditTitle);
		this.setRefleshAble(false);
		this.addBackBtn();

		system = (PXSystem) getApplication();
		// Replaces any earlier task, so edit items recorded in a previous session of this screen
		// are not carried over.
		system.uploadTask = new PhotoUploadTask();

		// findViews must run before init, because init writes to photoReset and preview.
		this.findViews();
		this.init();
	}

	private void init() {
		this.selectedPathes = getIntent().getParcelableArrayListExtra(
				"selectedPathes");
		// With a null or empty list no bitmap is decoded and the preview stays empty.
		if (selectedPathes != null) {
			if (selectedPathes.size() == 1) {
				PhotoItem item = selectedPathes.get(0);
				photoReset.setText(R.string.photoEditReEdit);
				// Scale is computed against a square of screen width on each side, matching the
				// square preview bar set up in findViews.
				float scale = BitmapUtil.getScale(item.width, item.height,
						PXSystem.screenWidth, PXSystem.screenWidth);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = false;
				// The int cast truncates, so a scale of 2.7 gives a sample size of 2;
				// BitmapFactory treats values below 1 as 1.
				opts.inSampleSize = (int) scale;
				opts.inPurgeable = true;
				src = BitmapUtil.createBitmap(item.path, opts, item.rotate);
				this.preview.setImageBitmap(src);
			} else if (selectedPathes.size() > 1) {
				photoReset.setText(R.string.photoEditReLayout);
				// Several photos are combined into one preview bitmap using layout index 0.
				src = XiangeUtil.createPreviewXiange(this, selectedPathes, 0,
						PXSystem.screenWidth, PXSystem.screenWidth);
				this.preview.setImageBitmap(src);
			}
		}

	}

	private void findViews() {
		this.previewBar = (LinearLayout) this.findViewById(R.id.previewBar);
		// Makes the preview bar exactly screen width tall, so the preview area is square.
		previewBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				PXSystem.screenWidth));

		this.selector = new MZPhotoEditSelector(this);

		this.itemSelector = (RadioGroup) this.findViewById(R.id.kindSelector);
		this.itemSelector.setOnCheckedChangeListener(this);

		this.preview = (PhotoEditPreview) this.findViewById(R.id.preview);
		// The activity itself is the gesture listener; every touch on the preview is forwarded to
		// this detector in onTouch.
		this.detector = new GestureDetector(this);
		this.preview.setOnTouchListener(this);

		this.photoReset = (Button) this.findViewById(R.id.photoReset);
		this.photoReset.setOnClickListener(this);
		this.photoPendant = (Button) this.findViewById(R.id.photoPendant);
		this.photoPendant.setOnClickListener(this);

		ok = (Button) getInflater().inflate(R.layout.title_right_btn, null);
		ok.setText(R.string.nextBtn);
		ok.setOnClickListener(this);
		this.addRightView(ok);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.effectTab:
			// Selector kind 0 is effects and 1 is borders; any other checked id is ignored.
			selector.setSelectorKind(0);
			break;
		case R.id.borderTab:
			selector.setSelectorKind(1);
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		if (v == this.photoReset) {
			// One photo opens the crop screen with request code 1; several open the layout editor
			// with code 2, starting at the layout chosen last time.
			if (selectedPathes.size() == 1) {
				Intent intent = new Intent(this, MZCropView.class);
				intent.putExtra("path", selectedPathes.get(0));
				startActivityForResult(intent, 1);
			} else if (selectedPathes.size() > 1) {
				Intent intent = new Intent(this, MZXiangeView.class);
				intent.putParcelableArrayListExtra("selectedPathes",
						selectedPathes);
				intent.putExtra("index", xiangeIndex);
				startActivityForResult(intent, 2);
			}
		} else if (v == this.photoPendant) {
			// The current preview is written to a cache file, and the pendant screen edits that
			// file.
			String path = preview.saveBitmapCache();
			Intent intent = new Intent(this, PendantSelect.class);
			if(pendants!=null){
			    intent.putExtra("pendants", pendants);
			}
			intent.putExtra(EditActivity.FILE, path);
			startActivityForResult(intent, 3);
		} else if (v == this.ok) {
			// The colour choice is recorded only at this point, so the task holds whatever effect
			// is selected when OK is pressed.
			system.uploadTask.putColorTask(selector.getColorItem());
			Intent intent = new Intent(MZPhotoEdit.this, SharePhoto.class);
			intent.putParcelableArrayListExtra("selectedPathes", selectedPathes);
			if (PXSystem.user != null && PXSystem.user.getUserId() != null) {
				startActivity(intent);
			} else {
				// When not logged in, the share intent travels inside the login intent as the
				// "filter" extra.
				Intent intent2 = new Intent(MZPhotoEdit.this, LoginFilter.class);
				intent2.putParcelableArrayListExtra("selectedPathes",
						selectedPathes);
				intent2.putExtra("filter", intent);
				startActivity(intent2);
			}
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true for the down event makes the detector claim the gesture through onTouch;
		// otherwise the later events, and so the fling, would not be seen.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A positive difference means a right-to-left swipe. For example, a swipe from x=400 to
		// x=250 gives 150, which is over 120, so the next item is chosen. Differences between -120
		// and 120 change nothing.
		if (e1.getX() - e2.getX() > 120) {
			// Any tab other than borders, including none checked, is treated as effects.
			if (itemSelector.getCheckedRadioButtonId() == R.id.borderTab) {
				selector.nextBorderSelected();
			} else {
				selector.nextEffectSelected();
			}
		} else if (e1.getX() - e2.getX() < -120) {
			if (itemSelector.getCheckedRadioButtonId() == R.id.borderTab) {
				selector.previousBorderSelected();
			} else {
				selector.previousEffectSelected();
			}
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed replies leave the preview and the task unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				String path = data.getStringExtra("path");
				// The old preview bitmap is released before the edited file is decoded at full
				// size.
				this.preview.recycle();
				src = BitmapFactory.decodeFile(path);
				this.preview.setImageBitmap(src);
				// The temporary result file is deleted once its pixels are in memory.
				PXUtil.deletePicutreFromCache(path);
				if (data.getParcelableExtra("cropItem") != null) {
					system.uploadTask.putCropTask((CropEditItem) data
							.getParcelableExtra("cropItem"));
				}
				if (data.getParcelableExtra("rotateItem") != null) {
					system.uploadTask.putRotateTask((RotateEditItem) data
							.getParcelableExtra("rotateItem"));
				}
			} else if (requestCode == 2) {
				String path = data.getStringExtra("path");
				this.preview.recycle();
				src = BitmapFactory.decodeFile(path);
				this.preview.setImageBitmap(src);
				PXUtil.deletePicutreFromCache(path);

				xiangeIndex = data.getIntExtra("index", 0);
				if (data.getParcelableExtra("xiangeItem") != null) {
					system.uploadTask.putXiangeTask((XiangeEditItem) data
							.getParcelableExtra("xiangeItem"));
				}

				ArrayList<PhotoItem> temp = data
						.getParcelableArrayListExtra("selectedPathes");
				if (temp != null) {
					// The photo list is replaced only when the layout editor returns one;
					// otherwise the old list is kept.
					selectedPathes = temp;
				}

			} else if (requestCode == 3) {
				// The list may come back null, which the preview also receives.
				pendants = data.getParcelableArrayListExtra("pendants");
				this.preview.setPendants(pendants);
				if (data.getParcelableExtra("pendantItem") != null) {
					system.uploadTask.putPendantTask((PendantEditItem) data
							.getParcelableExtra("pendantItem"));
				} else {
					// A reply without a pendant item clears any pendant recorded earlier.
					system.uploadTask.removePendantTask();
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the preview, border and overlay bitmaps held by the preview view.
		this.preview.recycle();
		this.preview.recycleBorder();
		this.preview.recycleOverlay();
		selectedPathes.clear();
		selectedPathes = null;
		if (pendants != null) {
			pendants.clear();
			pendants = null;
		}
	}

}
