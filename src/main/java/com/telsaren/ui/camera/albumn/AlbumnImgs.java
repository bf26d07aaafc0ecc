/*
 * Lets the user pick up to four photos from a grid of file paths passed in the intent, shows each
 * pick as a small thumbnail in a bar, and on confirm re-encodes the picks in the background and
 * broadcasts the result. The position of each child in selectedBar, each entry in selectedPathes
 * and each bitmap in caches are kept at the same index, so adding and removing touch all three
 * together. onResume rebuilds the bar from selectedPathes, and going back returns the current list
 * as the activity result.
 */
package com.telsaren.ui.camera.albumn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.PhotoManager;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.PhotoItem;

import java.io.File;
import java.util.ArrayList;

public class AlbumnImgs extends MZActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private GridView list;
	private LinearLayout selectedBar;
	private GalleryListAdapter adapter;
	private LayoutInflater mInflater;

	private ArrayList<String> files;
	private ArrayList<PhotoItem> selectedPathes;
	/**
	 * Thumbnails shown in selectedBar, one per bar child in the same order; recycled on removal
	 * and in onDestroy.
	 */
	private ArrayList<Bitmap> caches;

	private ProgressDialog workDialog;
	/**
	 * Set when the confirm task starts so repeated taps on ok launch only one task; reset in
	 * onResume.
	 */
	private boolean loading;
	/**
	 * Pixel size that thumbnail decoding halves the source down towards.
	 */
	private final int targetSize = 60;
	/**
	 * Maximum number of photos that may be selected at once.
	 */
	private final int targetCount = 4;
	/**
	 * Format string filled with the selected count, then targetCount.
	 */
	private final String could_select = "当前选中%d张(最多%d张)";
	private TextView selectTitle;
	private View ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumn_gallery);
		setRefleshAble(false);
		findView();
		init();
	}

	private void findView() {
		String title = getIntent().getStringExtra("title");
		setTitle(title);
		addBackBtn();
		mInflater = LayoutInflater.from(getApplicationContext());

		selectedBar = (LinearLayout) findViewById(R.id.selectedBar);
		list = (GridView) findViewById(R.id.list);
		adapter = new GalleryListAdapter(mInflater);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		selectTitle = (TextView) findViewById(R.id.selectTitle);
		ok = findViewById(R.id.ok);
		ok.setOnClickListener(this);
		ButtonEffectsUtil.setButtonFocusChanged(ok);
	}

	private void init() {
		caches = new ArrayList<Bitmap>();

		// The adapter holds this same list, so the grid shows exactly these paths.
		files = getIntent().getStringArrayListExtra("pathes");
		adapter.setPathes(files);

		selectedPathes = getIntent().getParcelableArrayListExtra(
				"selectedPathes");

		// A missing extra becomes an empty list, so later size() calls need no null check.
		if (selectedPathes == null) {
			selectedPathes = new ArrayList<PhotoItem>();
		}
	}

	/**
	 * Adds a bar thumbnail for each existing item whose path is non-null; onResume calls this
	 * after emptying the bar.
	 */
	private void initSelectedPathes() {
		if (selectedPathes == null || selectedPathes.size() < 1) {
			return;
		}

		for (int i = 0; i < selectedPathes.size(); i++) {
			PhotoItem item = selectedPathes.get(i);
			if (null != item.path) {
				addSelectedImage(selectedPathes.get(i).path);
			}
		}
	}

	private void setSelectTitle() {
		String selectTitleLabel = String.format(could_select,
				selectedPathes.size(), targetCount);
		selectTitle.setText(selectTitleLabel);
	}

	private void addSelectedImage(String path) {
		View itemParent = mInflater.inflate(R.layout.image_selector_item, null);
		ImageView imageView = (ImageView) itemParent.findViewById(R.id.image);

		// Slashes are stripped to make a flat cache file name, e.g. /sdcard/a.jpg becomes
		// sdcarda.jpg.
		String cacheName = path.replace("/", "");

		Bitmap bm = null;
		if (PXUtil.isCacheExits("/galumn", cacheName)) {
			bm = PXUtil.getPictureFromCache("/galumn", cacheName);
		} else {
			bm = getShowPhoto(path);
		}

		// Added even when null, so caches keeps the same indexes as the bar children.
		caches.add(bm);
		if (null != bm) {
			imageView.setImageBitmap(bm);
		}
		View delete = itemParent.findViewById(R.id.delete);
		delete.setTag(selectedPathes.size() - 1);
		delete.setOnClickListener(this);

		selectedBar.addView(itemParent);
		setSelectTitle();
	}

	/**
	 * Decodes a small thumbnail by doubling the sample size while half the width or height still
	 * exceeds targetSize; e.g. 4000x3000 halves six times to 62x46, giving scale 64. Returns null
	 * if decoding runs out of memory.
	 */
	private Bitmap getShowPhoto(String path) {
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only pass reads the dimensions without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int scale = 1;
			int w = options.outWidth;
			int h = options.outHeight;
			while (true) {
				if (w / 2 > targetSize || h / 2 > targetSize) {
					w /= 2;
					h /= 2;
					scale *= 2;
				} else {
					break;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			// ARGB_4444 uses two bytes per pixel instead of four for ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inPurgeable = true;
			options.inInputShareable = true;
			result = BitmapFactory.decodeFile(path, options);

			// An identity Matrix is passed, so no rotation or scaling is applied.
			if (result != null && path.indexOf("/Upload") != -1) {
				Matrix matrix = new Matrix();
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
						result.getHeight(), matrix, true);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * position is the bar child index; the same index is removed from selectedPathes and caches to
	 * keep the three aligned.
	 */
	private void removeSelected(int position) {

		if (position < selectedPathes.size()) {
			selectedBar.removeViewAt(position);
			String path = selectedPathes.get(position).path;

			// Only files under /Upload are removed from the cache; other paths are left on disk.
			if (path.indexOf("/Upload") != -1) {
				PXUtil.deletePicutreFromCache(path);
			}

			selectedPathes.remove(position);

			if (position < caches.size()) {
				Bitmap bitmap = caches.get(position);
				if (null != bitmap && !bitmap.isRecycled())
					bitmap.recycle();

				caches.remove(position);
			}
		}

		setSelectTitle();
	}

	/**
	 * Same halving as getShowPhoto but with the given target, then rescales by target over decoded
	 * width. For 4000x3000 and 640: halving stops at 1000x750 (scale 4), so the ratio is 0.64.
	 */
	private Bitmap getNewPhoto(String path, int targetSize) {
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int scale = 1;
			int w = options.outWidth;
			int h = options.outHeight;
			while (true) {
				if (w / 2 > targetSize || h / 2 > targetSize) {
					w /= 2;
					h /= 2;
					scale *= 2;
				} else {
					break;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			options.inPurgeable = true;
			options.inInputShareable = true;
			result = BitmapFactory.decodeFile(path, options);
			// After a full decode outWidth holds the decoded width, not the source width.
			float scale1 = ((float) targetSize) / options.outWidth;

			result = PhotoManager.getImageBySizde(result, scale1);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}

	private void okSelected() {
		WorkSelectedPathes task = new WorkSelectedPathes(this);
		task.execute();
	}

	private void toastMessage(int res) {
		Toast toast = Toast.makeText(this, res, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER | Gravity.TOP,
				toast.getXOffset(), PXSystem.screenHeight * 1 / 2);
		toast.show();
	}

	/**
	 * The constructor shows a non-cancelable progress dialog, so it must be built on the UI
	 * thread; the background step replaces each selected item with a 640-target copy saved under
	 * /Upload.
	 */
	class WorkSelectedPathes extends AsyncTask<String, Integer, String> {

		public WorkSelectedPathes(Context context) {

			workDialog = new ProgressDialog(context);
			workDialog.setMessage("处理图片中。。。");
			workDialog.setCancelable(false);
			workDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {

			if (selectedPathes != null) {

				for (int i = 0; i < selectedPathes.size(); i++) {
					Bitmap result = getNewPhoto(selectedPathes.get(i).path,
							640);
					// A failed decode leaves the original item in place.
					if (result == null) {
						continue;
					}

					// The saved file is named after the current time in milliseconds.
					String name = String.valueOf(System.currentTimeMillis());
					String path = PXUtil.savePictureByBitmap(result,
							"/Upload", name);
					PhotoItem item = new PhotoItem();
					item.path = path;
					item.width = result.getWidth();
					item.height = result.getHeight();
					selectedPathes.set(i, item);
					result.recycle();

				}
			} else {
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The dialog is nulled so a later check does not touch a dismissed dialog.
			if (workDialog != null) {
				workDialog.dismiss();
				workDialog.cancel();
				workDialog = null;
			}

			// Listeners for this action receive the processed list; the activity itself does not
			// finish here.
			Intent intent = new Intent("com.telsaren.ui.albumnDirList.selected.send");
			intent.putParcelableArrayListExtra("selectedPathes", selectedPathes);
			AlbumnImgs.this.sendBroadcast(intent);
		}
	}

	private void clearCaches() {
		for (int i = 0; i < caches.size(); i++) {
			if (null != caches.get(i) && !caches.get(i).isRecycled()) {
				caches.get(i).recycle();
			}
		}
		caches.clear();

	}

	/**
	 * Returns {width, height} from a bounds-only decode, without loading pixels.
	 */
	private int[] getSrcPhotoSize(String path) {
		int[] size = new int[2];
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		size[0] = opts.outWidth;
		size[1] = opts.outHeight;

		return size;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Once targetCount items are chosen, further taps only show a toast.
		if (selectedPathes.size() < targetCount) {
			PhotoItem item = new PhotoItem();
			File file = new File(adapter.getItem(position).toString());
			item.path = file.getAbsolutePath();

			int[] size = getSrcPhotoSize(item.path);
			item.width = size[0];
			item.height = size[1];

			selectedPathes.add(item);
			addSelectedImage(file.getAbsolutePath());
		} else {
			// Toast is centred horizontally and placed half the screen height down.
			toastMessage(R.string.more_than_four);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing loading lets the confirm button work again after returning to this screen.
		loading = false;

		if (caches != null) {
			caches.clear();
		}
		if (selectedBar != null) {
			selectedBar.removeAllViews();
		}

		initSelectedPathes();
		setSelectTitle();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.delete) {
			// The index comes from the delete button's parent position in the bar, so it stays
			// correct after earlier items are removed.
			int position = selectedBar.indexOfChild((View) v.getParent());
			View positionView = selectedBar.getChildAt(position);

			if (positionView != null) {
				ImageView iv = (ImageView) positionView.findViewById(R.id.image);
				// The ImageView drops its bitmap before removeSelected recycles it.
				iv.setImageBitmap(null);
				removeSelected(position);
			}

		} else if (v == ok) {
			// The loading flag blocks a second task while one is running.
			if (!loading) {
				if (selectedPathes != null && selectedPathes.size() > 0) {
					loading = true;
					okSelected();
				} else {
					toastMessage(R.string.no_selected_photos);
				}
			}
		}
	}

	@Override
	public void onBackEvent() {

		Intent intent = new Intent("com.telsaren.ui.albumnDirList.selected.send");
		// The caller receives the current selection as the activity result.
		intent.putExtra("selectedPathes", selectedPathes);

		setResult(RESULT_OK, intent);
		super.onBackEvent();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the adapter's loader and recycles every bar thumbnail.
		adapter.clear();
		clearCaches();
	}

}
