/*
 * Lets the user add text, tags, @mentions, a repost permission and sync targets to a picture, then
 * hands an UploadTask to the main screen. With pictureKind 0 the selected pictures are first
 * combined into one bitmap on a background thread and written under "/Upload"; the upload then
 * continues in saveState once the handler gets the thread's result. With pictureKind 1 an existing
 * UploadTask from the intent is reused and can be copied to the album at once. The saved flag,
 * shared by onClick, savePic and saveState, keeps a picture from being saved twice. The repost
 * choice is an index stored per user in shared preferences and sent as 1 minus that index.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.UploadTask;
import com.telsaren.entity.photoEdit.PhotoUploadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXEditorEventHandler;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.camera.PhotoItem;
import com.telsaren.view.PXEditorView2011;
import com.telsaren.view.SystemWarn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * 图片分享，在文件列表中选择好需要上传的图片后，进入此界面，可以选择分享的平台
 */
@SuppressWarnings("deprecation")
public class SharePhoto extends MZActivity implements OnClickListener,
		OnCheckedChangeListener {

	/**
	 * Hidden when tapped to block repeated taps; only a failed bitmap save (message 1) shows it
	 * again.
	 */
	private Button ok;
	/**
	 * With pictureKind 1 this is read from the intent; with pictureKind 0 it is created in
	 * uploadByNormal.
	 */
	private UploadTask task;
	/**
	 * Taken from the application in init and passed to BitmapUtil.createUploadBitmap; onDestroy
	 * gives the application a fresh one.
	 */
	private PhotoUploadTask uploadTask;
	private AlertDialog.Builder repostSettingDialog;
	private TextView repostPcyBtn;
	private TextView savePicBtn;
	private SharedPreferences shared;
	private String[] repostPcyReses;
	private String repostPcy;
	/**
	 * Index into repostPcyReses, 0 unless preferences hold another; for example, an index of 1 is
	 * sent as currentRepostLv 0.
	 */
	private int repostWhich;
	private int pictureKind;
	private PXSystem system;

	/**
	 * The trailing space separates an inserted mention from the text typed after it.
	 */
	private final String addATLabel = "@%s ";
	private final String repostPcyLabel = "谁能转发/保存：%s >";
	/**
	 * Random per screen instance and sent as "uuid" with the upload.
	 */
	private String photoUUID;
	/**
	 * Written by the save thread and read on the main thread in uploadByNormal, which runs only
	 * after the handler has received that thread's message.
	 */
	private String uploadPath;
	private PXEditorView2011 editor;
	private ProgressDialog progressDialog;
	/**
	 * Set only by saveState; once true, savePic only shows an "already saved" toast.
	 */
	private boolean saved;

	@Override
	public void onBackEvent() {
		// Back first closes the smiley bar, then asks for confirmation if any text or tag would be
		// lost, and otherwise does the normal back action.
		if (editor.isSmileUpper())
			editor.hideSmileBar();
		else if (editor.getText().length() > 0 || editor.getTag().length() > 0)
			closeAsk();
		else
			super.onBackEvent();
	}

	@Override
	public void onClick(View v) {
		if (v == ok) {
			if (editor.isATCountEnable()) {
				// 防止按钮重复点击
				ok.setVisibility(View.GONE);
				// A pictureKind 0 upload needs uploadPath, which only the save thread produces; so
				// an unsaved picture is saved with onlySave false, and saveState then does the
				// upload and finishes.
				if (pictureKind == 0) {
					//如果没保存的话，强制保存到本地
					if (!saved)
						savePic(false);
					else {
						uploadByNormal();
						release();
						finish();
					}
				} else {
					// A pictureKind 1 picture already has a data file, so the album copy is
					// optional (only when saveAble) and the upload goes ahead at once.
					if (system.saveAble && !saved)
						savePic(true);
					uploadByNormal();
					release();
					finish();
				}
			} else
				SystemWarn.toastWarn(this, R.string.at_than_five);
		} else if (v == repostPcyBtn)
			openRepostSettingDialog();
		else if (v == savePicBtn)// 手动保存
			savePic(true);
	}

	/**
	 * No checked-change handling is done here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_share);
		setTitle("图片信息");
		setRefleshAble(false);
		addBackBtn();

		findView();
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request 0 returns a picked user for an @mention, 100 returns tag text as "marks",
			// and 200 refreshes the sync switches.
			if (requestCode == 0) {
				if (data != null) {
					String userName = data.getStringExtra("userName");
					editor.addAT(String.format(addATLabel, userName));
				}
			} else if (requestCode == 100) {
				String marks = data.getStringExtra("marks");
				editor.setTag(marks);
			} else if (requestCode == 200) {
				editor.refleshSync();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Location updates stop while the screen is not visible.
		if (system.mLocationMethod != null)
			system.mLocationMethod.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Anything that next reads system.uploadTask starts from an empty PhotoUploadTask.
		system.uploadTask = new PhotoUploadTask();
	}

	/**
	 * One dialog is reused; only its message changes between calls.
	 */
	private void startProgress(int strRes) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(strRes));
		progressDialog.show();
	}

	private void stopProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	private void findView() {
		pictureKind = getIntent().getIntExtra("pictureKind", 0);
		editor = (PXEditorView2011) findViewById(R.id.name);
		editor.setActivity(this);
		editor.setEventHandler(PXEditorEventHandler
				.createEventHandler(this));
		editor.hideSoftKey();
		View exBar = editor.findViewById(R.id.exBar);
		exBar.setVisibility(View.VISIBLE);
		savePicBtn = (TextView) editor.findViewById(R.id.savePicBtn);
		savePicBtn.setText("保存到手机");
		savePicBtn.setOnClickListener(this);
		// Only tasks from the intent can be GIFs; their save button is disabled, and savePic skips
		// them too, so saved stays false.
		if (pictureKind == 1) {//从任务中获取
			task = (UploadTask) getIntent().getSerializableExtra("uploadTask");
			if (task.isGif()) {
				savePicBtn.setEnabled(false);
				savePicBtn.setTextColor(Color.GRAY);
			}
		}
		repostPcyBtn = (TextView) editor.findViewById(R.id.repostPcyBtn);
		repostPcyBtn.setOnClickListener(this);
		ok = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		ok.setText(R.string.upload);
		ok.setOnClickListener(this);
		addRightView(ok);
	}

	private void init() {
		system = (PXSystem) getApplication();
		UUID uuid = UUID.randomUUID();
		photoUUID = uuid.toString();
		uploadTask = system.uploadTask;
		// The preferences file name is this template filled with the user id, so the repost choice
		// is kept per user; the same name is used for reading and writing.
		String securyLabel = getResources().getString(R.string.secury_setting);
		shared = getSharedPreferences(String.format(securyLabel, PXSystem.user
				.getUserId()), Context.MODE_PRIVATE);

		if (getIntent().getStringExtra("tag") != null) {
			String tag = getIntent().getStringExtra("tag");
			editor.setTag(tag == null ? "" : tag);
		}
		Map<String, ?> values = PXUtil.readShared(this, String.format(
				securyLabel, PXSystem.user.getUserId()),
				Context.MODE_PRIVATE);

		// 获取repost的设置，用于处理转发权限问题
		repostPcyReses = getResources().getStringArray(R.array.repost_pcy_setting);
		// The value is the index written as a string by openRepostSettingDialog; if nothing is
		// stored, repostWhich keeps its default of 0.
		if (values != null && values.get("repostPcy") != null) {
			repostWhich = Integer.parseInt(values.get("repostPcy").toString());
		}

		repostPcy = repostPcyReses[repostWhich];
		repostPcyBtn.setText(String.format(repostPcyLabel, repostPcy));
	}

	private void release() {
		// Clears the static channel once the upload intent is built, so a later upload does not
		// carry it.
		PXSystem.channelId = null;
	}

	/**
	 * The progress text depends on the mode; bitmap work runs off the main thread, and the result
	 * comes back through handler as message 0 on success or 1 on failure.
	 */
	public void saveThread(final ArrayList<PhotoItem> selectedPathes,
			final boolean onlySave) {
		if (onlySave)
			startProgress(R.string.savePictureing);
		else
			startProgress(R.string.readyForUpload);
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				Bitmap bm = BitmapUtil.createUploadBitmap(getApplicationContext(), uploadTask, selectedPathes);
				// Fallback for a single picture that could not be composed: it is decoded straight
				// from its path, downsampled by getScale against a 640 by 640 bound, and rotated.
				if (bm == null && selectedPathes.size() == 1) {
					PhotoItem item = selectedPathes.get(0);
					int scale = BitmapUtil.getScale(item.width, item.height, 640, 640);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = scale;
					bm = BitmapUtil.createBitmap(item.path, opts, item.rotate, 640);
				}
				if (bm == null) {
					handler.sendEmptyMessage(1);
					return;
				}
				// The current time in milliseconds gives each saved file its name.
				String name = String.valueOf(System.currentTimeMillis());
				uploadPath = PXUtil.savePictureByBitmap(bm, "/Upload", name);
				if (onlySave)
					PXUtil.saveToPhotos(name, bm);
				// The bitmap is recycled only after both writes, since saveToPhotos also reads it.
				bm.recycle();
				Message msg = handler.obtainMessage(0);
				Bundle data = new Bundle();
				data.putBoolean("onlySave", onlySave);
				// The path reported to saveState is this fixed string, not uploadPath; it is only
				// shown in the toast.
				data.putString("path", "/tuitu");
				msg.setData(data);
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Runs on the main thread, and the progress dialog is dismissed for both outcomes; message 1
	 * is the failure case, and any other message goes to saveState.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopProgress();
			if (msg.what == 1) {
				ok.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), R.string.save_photo_failue_msg,
						Toast.LENGTH_LONG).show();
				return;
			}
			boolean onlySave = msg.getData().getBoolean("onlySave");
			String path = msg.getData().getString("path");
			saveState(onlySave, path);
		}
	};

	private void uploadByNormal() {
		if (PXSystem.user != null) {
			Intent intent;
			// Coming from the tool screen returns there once and resets the flag; otherwise the
			// main tab is opened by its action name.
			if (PXSystem.fromTool) {
				intent = new Intent(this, MainTool.class);
				PXSystem.fromTool = false;
			} else {
				intent = new Intent("com.telsaren.ui.MainTab");
			}
			
			HttpParams params = new HttpParams();
			params.addParam("userId", getUser_2().getUserId());
			params.addParam("uuid", photoUUID);
			params.addParam("fromType", 1);
			// Sent as 1 when the address is shared and -1 otherwise.
			params.addParam("currentPositionLv",
					editor.isShareAddress() ? 1 : -1);
			params.addParam("sync2sinaTwitter", editor.isSync2sina());
			params.addParam("sync2qqTwitter", editor.isSync2qq());
			params.addParam("sync2renren", editor.isSync2renren());
			params.addParam("sync2kaixin001", editor.isSync2kx01());

			if (PXSystem.channelId != null)
				params.addParam("channelId", PXSystem.channelId);

			// Uses the same 1 minus index mapping as the level set in the repost dialog.
			params.addParam("currentRepostLv", 1 - repostWhich);
			if (editor.getText().length() > 0)
				params.addParam("name", editor.getText().toString());
			String tag = editor.getTag();
			if (tag != null && tag.length() > 0)
				params.addParam("tags", tag);

			// Coordinates are sent only when a location exists and both values are below 361.0;
			// each address part is added only when it is non-empty.
			if (system.location != null
					&& system.location.getLatitude() < 361.0
					&& system.location.getLongitude() < 361.0) {
				PXLocation location = system.location;
				params.addParam("p.latitude", location.getLatitude());
				params.addParam("p.longitude", location.getLongitude());
				if (location.getCountryName() != null
						&& location.getCountryName().length() > 0)
					params.addParam("ea.countryName", location.getCountryName());
				if (location.getAdministrativeAreaName() != null
						&& location.getAdministrativeAreaName().length() > 0)
					params.addParam("ea.administrativeAreaName",
							location.getAdministrativeAreaName());
				if (location.getLocalityName() != null
						&& location.getLocalityName().length() > 0)
					params.addParam("ea.localityName",
							location.getLocalityName());
				if (location.getSubLocalityName() != null
						&& location.getSubLocalityName().length() > 0)
					params.addParam("ea.subLocalityName",
							location.getSubLocalityName());
				if (location.getThoroughfareName() != null
						&& location.getThoroughfareName().length() > 0)
					params.addParam("ea.thoroughfareName",
							location.getThoroughfareName());
				if (location.getFeature() != null
						&& location.getFeature().length() > 0)
					params.addParam("ea.feature", location.getFeature());
			}

			// pictureKind 0 wraps the freshly saved file in a new task, while pictureKind 1
			// attaches the parameters to the existing task, reading it from the intent if findView
			// did not.
			if (pictureKind == 0) {
				task = new UploadTask();
				task.setData(uploadPath);
				task.setParams(params);
			} else if (pictureKind == 1) {
				if (task == null)
					task = (UploadTask) getIntent().getSerializableExtra("uploadTask");
				task.setParams(params);
			}
			// The receiving screen gets the flag "upload" and the serialized task holding both the
			// data path and the parameters.
			intent.putExtra("upload", true);
			intent.putExtra("task", task);
			startActivity(intent);
		}
	}

	/**
	 * pictureKind 0 saves on a background thread and reports back later, while pictureKind 1
	 * copies the file into the album right away under its own name and reports the album folder.
	 */
	private void savePic(boolean onlySave) {
		if (!saved) {
			if (pictureKind == 0) {
				ArrayList<PhotoItem> selectedPathes = getIntent()
						.getParcelableArrayListExtra("selectedPathes");
				saveThread(selectedPathes, onlySave);
			} else if (pictureKind == 1) {
				if (task == null) {
					task = (UploadTask) getIntent().getSerializableExtra("uploadTask");
				}
				if (!task.isGif()) {
					try {
						File fileData = new File(task.getData());
						File path = PXUtil.getAlumnsFile(fileData.getName());
						PXUtil.copyFileTo(task.getData(), path
								.getAbsolutePath());
						saveState(onlySave, path.getParent());
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.save_photo_failue_msg, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else
			Toast.makeText(this, "已经保存图片!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Marks the picture as saved; when this is not a manual save, this is where the deferred
	 * pictureKind 0 upload continues.
	 */
	protected void saveState(boolean onlySave, String path) {
		if (onlySave) {
			Toast
					.makeText(getApplicationContext(), "保存图片到" + path,
							Toast.LENGTH_LONG).show();
		}
		saved = true;
		if (!onlySave) {
			uploadByNormal();
			release();
			finish();
		}
	}

	/**
	 * 将相片的转发设置在用户设置中做同步修改
	 */
	private void openRepostSettingDialog() {
		// The builder is created once, but its items and listener are set again on each open so
		// the current repostWhich is shown as checked.
		if (repostSettingDialog == null) {
			repostSettingDialog = new AlertDialog.Builder(this);
			repostSettingDialog.setTitle(R.string.repost_set_title);
		}
		repostSettingDialog.setSingleChoiceItems(
				R.array.repost_pcy_setting, repostWhich,
				new DialogInterface.OnClickListener() {
					// 界面中是转发选项，实际上设定中应该是转发限制
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog offers who may repost, while the stored level is the reverse:
						// choice 0 gives level 1 and choice 1 gives level 0.
						int lv = 1 - which;
						repostWhich = which;
						repostPcy = repostPcyReses[which];
						repostPcyBtn.setText(String.format(repostPcyLabel,
								repostPcy));
						system.userInitInfo.setRepostLv(lv);

						Bundle extras = new Bundle();
						extras.putString("repostPcy", String.valueOf(which));
						// Persisting the index lets init restore the same choice next time.
						PXUtil.writeShared(shared.edit(), extras);
						dialog.dismiss();
						dialog.cancel();
					}
				});
		repostSettingDialog.create().show();
	}

	/**
	 * Confirming finishes without saving; the cancel button has no listener and only closes the
	 * dialog.
	 */
	private void closeAsk() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(R.string.edit_exit_ask);
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
}
