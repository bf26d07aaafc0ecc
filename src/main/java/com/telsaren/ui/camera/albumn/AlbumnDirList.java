/*
 * Lists the device's image folders as albums, lets the user open one, and passes the picked photos
 * on to an editor or another view. A LoadImageTask reads every image path and modified time from
 * MediaStore and keeps only file names that match the file-type checkboxes. It groups the images
 * by parent folder, merges the camera folders into one album, and sorts the albums so the newest
 * come first. The sorted array goes into albumns, which the adapter reads. The current selection
 * in selectedPathes is replaced by the album screen's result, and a broadcast on
 * ALBUMN_SELECTED_SEND supplies a new selection and starts the next screen.
 */
package com.telsaren.ui.camera.albumn;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.AsyncImageLoader;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.MZPhotoEditMain;
import com.telsaren.ui.camera.MZXiangeView;
import com.telsaren.ui.camera.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 相册列表
 */
public class AlbumnDirList extends MZActivity implements AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener {

	private ListView list;
	private Comparator<AlbumnList> comparator;
	private HashMap<String, AlbumnList> dirs;
	private AlbumnList[] albumns;
	private PXAlbumnDirAdapter adapter;
	private AsyncImageLoader imageLoader;
	/**
	 * Both times are in milliseconds, while MediaStore DATE_MODIFIED is in seconds, so they sort
	 * above every real album; tuituTime is one less so that album comes just after the camera
	 * album.
	 */
	private long tuituTime = System.currentTimeMillis() - 1;// 推图
	private final String loading = "加载相册中...";
	private long cameraTime = System.currentTimeMillis();// 相机
	private CheckBox jpgBtn, otherBtn;
	public static final String REGEX_IMG = ".*\\.(?i)(jpg|jpeg|png|gif|bmp)";// 筛选图片
	// 按选中的格式筛选图片
	public String selected_regex_img = ".*\\.(?i)(%s" + "%s)";

	/**
	 * Holds the photos picked so far. It starts from the launching intent and is replaced by the
	 * album screen's result or by the broadcast.
	 */
	private ArrayList<PhotoItem> selectedPathes;
	// 相册所有选中的照片

	public static final String ALBUMN_SELECTED_SEND = "com.telsaren.ui.albumnDirList.selected.send";

	// 接收用户点击广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action; the check guards against any other intent
			// delivered here.
			if (intent.getAction().equals(ALBUMN_SELECTED_SEND)) {
				selectedPathes = intent
						.getParcelableArrayListExtra("selectedPathes");
				sendResult();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumn_dir_list);
		setTitle(R.string.albumnDirListTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}

	private void findView() {
		jpgBtn = (CheckBox) findViewById(R.id.jpgBtn);// 分类jpg
		otherBtn = (CheckBox) findViewById(R.id.otherBtn);// 分类非jpg
		jpgBtn.setOnCheckedChangeListener(this);
		otherBtn.setOnCheckedChangeListener(this);
		list = (ListView) findViewById(R.id.list);
		adapter = new PXAlbumnDirAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	private void init() {
		comparator = new Comparator<AlbumnList>() {
			public int compare(AlbumnList object1, AlbumnList object2) {
				// Sorts newest first; it compares values rather than subtracting them, so large
				// long times cannot overflow the int result.
				return object2.modifyTime > object1.modifyTime ? 1
						: (object2.modifyTime == object1.modifyTime ? 0 : -1);
			}
		};
		imageLoader = new AsyncImageLoader();
		selectedPathes = getIntent().getParcelableArrayListExtra(
				"selectedPathes");
		dirs = new HashMap<String, AlbumnList>();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ALBUMN_SELECTED_SEND);
		PXUtil.registerOwnReceiver(this, receiver, filter);
		// 启动异步加载数据
		new LoadImageTask(true).execute();
	}

	/**
	 * 异步加载图片
	 */
	class LoadImageTask extends AsyncTask<String, Integer, String> {

		private String systemCamera;
		private String n930Camera;
		private Cursor cursor = null;
		/**
		 * Each task has its own map, separate from the activity's dirs, so a reload started by a
		 * checkbox shares no grouping state with a task still running.
		 */
		private HashMap<String, AlbumnList> dirs;
		private AlbumnList[] loaded;

		/**
		 * Runs on the thread that creates the task, so the progress dialog is shown before
		 * background work starts.
		 */
		public LoadImageTask(boolean needLoading) {
			dirs = new HashMap<String, AlbumnList>();
			if (needLoading) {
				startLoading();
			}
			systemCamera = new StringBuilder(Environment
					.getExternalStorageDirectory().getAbsolutePath())
					.append("/DCIM").toString();
			n930Camera = new StringBuilder(Environment
					.getExternalStorageDirectory().getAbsolutePath()).append(
					"/我的相机").toString();
		}

		@Override
		protected String doInBackground(String... params) {
			String path = "";
			// Rows come in descending DATE_MODIFIED order, so the first image seen for each album
			// is its newest one. That image becomes the cover and sets the album's modifyTime.
			cursor = getPicCurFromSDCard();
			if (cursor != null) {
				int columnDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
				int columnDateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
				int size = cursor.getCount();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						cursor.moveToPosition(i);
						path = cursor.getString(columnDataIndex);
						long modifyTime = cursor.getLong(columnDateIndex);
						File f = new File(path);
						if (f != null) {
							// The regex is rebuilt on each row from the current checkbox state.
							if (f.getName().matches(getSelectedRegex())) {
								File dir = f.getParentFile();
								if (dir != null) {
									String albumnKey = dir.getPath();
									File systemFile = new File(systemCamera);
									// 相机目录统一归到 DCIM/Camera
									if (dir.getAbsolutePath().contains(
											systemCamera)
											|| dir.getAbsolutePath()
													.contains(n930Camera)) {
										albumnKey = systemFile
												.getAbsolutePath() + "/Camera";
									}

									// 如果相册列表中还没有要添加的相册则将此图片作为封面添加到相册列表里面
									if (!dirs.containsKey(albumnKey)) {
										AlbumnList al = new AlbumnList();
										al.dirName = dir.getName();
										al.dirPath = albumnKey;
										al.firstPath = f.getPath();
										al.modifyTime = modifyTime;
										al.count++;
										al.pathes.add(f.getAbsolutePath());
										// Every merged camera key starts with the DCIM path, so
										// that album gets the fixed label and cameraTime, which
										// puts it at the top.
										if (al.dirPath.contains(systemFile
												.getAbsolutePath())) {
											al.dirName = "本地相册";
											al.modifyTime = cameraTime;// 最靠前
										} else if (al.dirPath.equals("tuitu")) {
											al.modifyTime = tuituTime;
										}
										dirs.put(al.dirPath, al);
									} else {
										AlbumnList al = dirs.get(albumnKey);
										al.count++;
										al.pathes.add(f.getAbsolutePath());
									}
								}
							}
						}
					}
				}
				// Copies the map into an array because the adapter reads albums by position. The
				// map is then dropped.
				if (dirs != null) {
					loaded = new AlbumnList[dirs.size()];
					int i = 0;
					for (AlbumnList al : dirs.values()) {
						loaded[i++] = al;
					}
					Arrays.sort(loaded, comparator);

					dirs.clear();
					dirs = null;
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopLoading();
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			// If the query returned no cursor, loaded stays null and the albums from the last load
			// stay on screen.
			if (loaded != null) {
				albumns = loaded;
			}
			adapter.notifyDataSetChanged();
			this.cancel(true);
		}

		
		private Cursor getPicCurFromSDCard() {
			String[] projection = new String[] {

			MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DATE_MODIFIED};

			// Closes any cursor this task opened earlier before it queries again.
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

			Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
			MediaStore.Images.ImageColumns.DATE_MODIFIED + "  desc");

			return query;
		}
	}

	private void startLoading() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(loading);
		dialog.show();
	}

	/**
	 * Safe to call when no dialog is showing; the field is cleared so a later call does nothing.
	 */
	private void stopLoading() {
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	private ProgressDialog dialog;

	private String getSelectedRegex() {
		String jpg = "";
		String other = "";
		if (jpgBtn.isChecked()) {
			jpg = jpgBtn.getTag().toString();
		}
		if (otherBtn.isChecked()) {
			other = otherBtn.getTag().toString();
		}
		// For example, with only jpgBtn checked, the second %s becomes empty and only the jpg
		// tag's extensions fill the group.
		return String.format(selected_regex_img, jpg, other);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver was registered in init, so it is unregistered when the activity is
		// destroyed.
		unregisterReceiver(receiver);
		if (imageLoader != null) {
			imageLoader.clear();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 跳转到所有照片界面
		AlbumnList al = (AlbumnList) adapter.getItem(position);
		Intent intent = new Intent(this, AlbumnImgs.class);
		intent.putExtra("title", al.dirName);
		intent.putExtra("pathes", al.pathes);
		intent.putParcelableArrayListExtra("selectedPathes", selectedPathes);
		// Request code 1; the album screen sends back the updated selection through
		// onActivityResult.
		startActivityForResult(intent, 1);
	}

	/**
	 * Starts the next screen for the selection and then sets RESULT_OK for whatever opened this
	 * list.
	 */
	private void sendResult() {
		finishCamera();
		setResult(RESULT_OK);
	}

	private void finishCamera() {
		// A null or empty selection does nothing; one photo opens the editor with its path, and
		// two or more open the multi-photo view.
		if (selectedPathes != null && selectedPathes.size() > 0) {
			if (selectedPathes.size() == 1) {
				Intent intent2 = new Intent(this, MZPhotoEditMain.class);
				intent2.putExtra("path", selectedPathes.get(0).path);
				startActivity(intent2);
			} else {
				Intent intent1 = new Intent(this, MZXiangeView.class);
				intent1.putParcelableArrayListExtra("selectedPathes",
						selectedPathes);
				startActivity(intent1);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The selection is replaced whenever data comes back, whatever the result code is.
		if (data != null) {
			selectedPathes = data.getParcelableArrayListExtra("selectedPathes");
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any toggle reloads every album with the new regex and shows the dialog again.
		new LoadImageTask(true).execute();
	}

	class AlbumnList {
		/**
		 * This always equals pathes.size(), because both are updated together for every image that
		 * matches.
		 */
		int count;
		/**
		 * Path of the album's newest image, used as its cover.
		 */
		String firstPath;
		String dirName;
		/**
		 * The grouping key: the parent folder path, or the merged DCIM/Camera path for camera
		 * folders.
		 */
		String dirPath;
		ArrayList<String> pathes = new ArrayList<String>();
		long modifyTime;
	}

	class PXAlbumnDirAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		String formatStr = "%s (%d)";

		public PXAlbumnDirAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return albumns == null ? 0 : albumns.length;
		}

		@Override
		public Object getItem(int position) {
			// Reads the array that onPostExecute last published, so positions follow the sorted
			// order.
			return albumns == null ? null : albumns[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (albumns != null) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.albumn_dir_list_item, null);
					holder = new ViewHolder();
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
					holder.describe = (TextView) convertView
							.findViewById(R.id.describe);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				AlbumnList alObj = albumns[position];
				if (alObj != null) {
					holder.describe.setText(String.format(formatStr,
							alObj.dirName, alObj.count));
					// Shows the placeholder first, so a recycled row does not keep the previous
					// album's cover while the new one loads.
					holder.image.setImageResource(R.drawable.no_photo);
					// The tag lets the callback find this row by cover path. If the row is
					// recycled for another album, the tag changes, and a late bitmap for the old
					// path no longer finds it.
					holder.image.setTag(alObj.firstPath);

					Drawable d = imageLoader.loadBitmap(alObj.firstPath,
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoader(Bitmap bm, String imageUrl) {
									ImageView iv = (ImageView) list
											.findViewWithTag(imageUrl);
									if (iv != null) {
										iv.setImageBitmap(bm);
									}
								}
							});

					// A non-null result is shown at once; otherwise the callback sets the bitmap
					// when it loads.
					if (d != null) {
						holder.image.setImageDrawable(d);
					}
					
				}
			}
			return convertView;
		}

		/**
		 * Caches a row's views in the row's tag, so a recycled row skips findViewById.
		 */
		class ViewHolder {
			ImageView image;
			TextView describe;
		}
	}
}
