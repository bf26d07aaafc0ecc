/*
 * Runs the account settings screen, where most rows just open another activity and a few change
 * state. The privacy box asks for confirmation, sends the new level to the server and waits for a
 * PRIVACY_SET broadcast: on failure the box is flipped back, on success the choice is saved
 * locally and copied into the app's init info. A new head photo goes from camera or gallery
 * through a crop screen to an upload task, and a CHANGEHEAD broadcast then shows the result. The
 * version row compares the server's version code with the installed one.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.userz.UserInitInfo;
import com.telsaren.logic.ChangePrivacyStateTask;
import com.telsaren.logic.ChangeUserHeadTask;
import com.telsaren.logic.DownloadNewVersionTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.MZCameraCapture;
import com.telsaren.ui.camera.crop.ImageCropHead;

public class UserSettings extends MZActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public static final String USER_SETTINGS_CHANGEHEAD = "com.telsaren.ui.UserSettings.changeHead";
	public static final String USER_SETTINGS_PRIVACY = "com.telsaren.ui.UserSettings.privacy";
	public static final String USER_SETTINGS_PRIVACY_SET = "com.telsaren.ui.UserSettings.privacy.set";
	/**
	 * Static, so it is shared by every instance; while true, tapping the head row shows an
	 * in-progress message instead of the menu. A failed upload resets it here.
	 */
	public static boolean uploadHeadState = false;
	private TextView sns_synchronous, recommend, mail_invite, edit_info, change_head, modify_password, blackList;
	private TextView search_enter, logout, about, feedBack, checkNewVersion, help;
	private ImageView image;
	private CheckBox privacy_check, save_check;
	/**
	 * Last picked or cropped image path; after a successful upload the preview is decoded from
	 * this file.
	 */
	private String headCameraPath;
	private Bitmap headBm;
	private PXSystem system;
	private String currentVersion, checkVersionLabel, noNeedUpdateLabel;

	// receiver
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			if (action.equals(USER_SETTINGS_CHANGEHEAD)) {
				boolean state = data.getBoolean("state");
				if (state) {
					// 拍新头像成功
					if (headBm != null)
						headBm.recycle();
					// The old bitmap is recycled first so two full head images are not held at
					// once.
					headBm = BitmapFactory.decodeFile(headCameraPath);
					image.setImageBitmap(headBm);
					change_head.setText(R.string.modifyImaging);
				} else {
					image.setImageBitmap(null);
					change_head.setText(R.string.modify_head);
					uploadHeadState = false;// 上传失败等待重试
				}
			} else if (action.equals(USER_SETTINGS_PRIVACY_SET)) {
				boolean state = data.getBoolean("state");
				if (!state) {
					// Failure: the box is flipped back to the state it had before the user's tap.
					privacy_check.setChecked(!privacy_check.isChecked() ? true : false);
				} else {
					// 写入本地数据
					Bundle extras = new Bundle();
					extras.putString("currentPositionLv", String.valueOf(privacy_check.isChecked()));
					// The file name is the secury_setting string formatted with the user id, so
					// each account keeps its own privacy value.
					SharedPreferences shared = getSharedPreferences(String.format(getResources().getString(R.string.secury_setting), getUser_2().getUserId()), 0);
					PXUtil.writeShared(shared.edit(), extras);
					if (system.userInitInfo != null && system.userInitInfo.isSuccess()) {
						// Keeps the cached init info in line with the server: 1 when sharing is
						// on, -1 when off.
						system.userInitInfo.setPositionLv(!privacy_check.isChecked() ? -1 : 1);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_settings);
		setTitle(R.string.userSettingTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
		init();
	}

	private void findView() {
		recommend = (TextView) findViewById(R.id.recommend);
		recommend.setOnClickListener(this);
		search_enter = (TextView) findViewById(R.id.search_enter);
		search_enter.setOnClickListener(this);
		mail_invite = (TextView) findViewById(R.id.mail_invite);
		mail_invite.setOnClickListener(this);
		edit_info = (TextView) findViewById(R.id.edit_info);
		edit_info.setOnClickListener(this);
		sns_synchronous = (TextView) findViewById(R.id.sns_synchronous);
		sns_synchronous.setOnClickListener(this);
		change_head = (TextView) findViewById(R.id.change_head);
		registerForContextMenu(change_head);
		change_head.setOnClickListener(this);
		modify_password = (TextView) findViewById(R.id.modify_password);
		modify_password.setOnClickListener(this);
		logout = (TextView) findViewById(R.id.logout);
		logout.setOnClickListener(this);
		image = (ImageView) findViewById(R.id.head_preview);
		privacy_check = (CheckBox) findViewById(R.id.privacy_check);
		privacy_check.setOnClickListener(this);
		save_check = (CheckBox) findViewById(R.id.save_check);
		save_check.setOnCheckedChangeListener(this);
		feedBack = (TextView) findViewById(R.id.feed_back);
		feedBack.setOnClickListener(this);
		checkNewVersion = (TextView) findViewById(R.id.check_new_version);
		checkNewVersion.setOnClickListener(this);
		about = (TextView) findViewById(R.id.about);
		about.setOnClickListener(this);
		help = (TextView) findViewById(R.id.help);
		help.setOnClickListener(this);
		blackList = (TextView) findViewById(R.id.blackList);
		blackList.setOnClickListener(this);
	}

	private void init() {
		system = (PXSystem) getApplication();
		currentVersion = getString(R.string.currentVersionLabel);
		checkVersionLabel = getString(R.string.checkVersionLabel);
		IntentFilter filter = new IntentFilter();
		filter.addAction(USER_SETTINGS_CHANGEHEAD);
		filter.addAction(USER_SETTINGS_PRIVACY);
		filter.addAction(USER_SETTINGS_PRIVACY_SET);
		PXUtil.registerOwnReceiver(this, receiver, filter);
		// Checkbox states are set after the receiver is registered and before the version labels
		// are built.
		getPrivacy();
		checkNewVersion.setText(String.format(checkVersionLabel, PXSystem.packageInfo.versionName));
		noNeedUpdateLabel = String.format(currentVersion, PXSystem.packageInfo.versionName);
	}

	@Override
	public void onClick(View v) {
		if (v == mail_invite) {
			String message = getResources().getString(R.string.mail_message);
			message = message.replace("${name}", PXSystem.user.getName());
			PXUtil.sendMail(this, message);
		} else if (v == change_head) {
			// While an upload is running a second one cannot be started from this row.
			if (!uploadHeadState)
				toTaskHead(v);
			else
				Toast.makeText(this, R.string.upload_imageing, Toast.LENGTH_LONG).show();
		} else if (v == logout) {
			askLogout();
		} else if (v == modify_password) {
			Intent intent = new Intent(this, ModifyPassword.class);
			startActivity(intent);
		} else if (v == sns_synchronous) {
			Intent intent = new Intent(this, PXSyncList.class);
			startActivity(intent);
		} else if (v == edit_info) {
			Intent intent = new Intent(this, UserInformation.class);
			intent.putExtra("userId", getUser_2().getUserId());
			startActivity(intent);
		} else if (v == search_enter) {
			Intent intent = new Intent(this, PXUserSearch.class);
			startActivity(intent);
		} else if (v == recommend) {
			Intent intent = new Intent(this, RecommentUsersList.class);
			startActivity(intent);
		} else if (v == privacy_check) {
			// The box has already toggled when onClick runs, so the argument is the state before
			// the tap.
			createAskDialog(privacy_check.isChecked() ? false : true);
		} else if (v == about) {
			Intent intent = new Intent(this, AboutMZ.class);
			startActivity(intent);
		} else if (v == feedBack) {
			Intent intent = new Intent(this, PublishFeedBack.class);
			startActivity(intent);
		} else if (v == checkNewVersion) {
			createUpdateDialog();
		} else if (v == help) {
			Intent intent = new Intent(this, XiangeHelp.class);
			startActivity(intent);
		} else if (v == blackList) {
			Intent intent = new Intent(this, BlackList.class);
			startActivity(intent);
		}
	}

	private void setPrivacyCheck(int typeId, int lv) {
		HttpParams params = new HttpParams();
		params.addParam("lv", lv);
		params.addParam("typeId", typeId);
		params.addParam("userId", getUser_2().getUserId());
		ChangePrivacyStateTask task = new ChangePrivacyStateTask(this);
		task.execute(params);
	}

	private void createAskDialog(boolean isChecked) {
		int labelRes;
		// Old state unchecked means the user is turning privacy sharing on, so the opening prompt
		// is shown.
		if (!isChecked) {
			labelRes = R.string.privacy_open;
		} else {
			labelRes = R.string.privacy_close;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(labelRes);
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 同步服务器
				int lv = privacy_check.isChecked() ? 1 : -1;
				setPrivacyCheck(1, lv);

			}
		});
		builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling undoes the toggle the tap already made.
				privacy_check.setChecked(!privacy_check.isChecked());

			}
		});
		builder.create();
		builder.show();
	}

	private void logout() {
		// Only reports RESULT_OK to the starting activity and closes; nothing here clears the
		// session.
		setResult(RESULT_OK);
		finish();
	}

	private void askLogout() {
		new AlertDialog.Builder(this).setTitle(R.string.system_dialog_title).setMessage(R.string.ask_logout)
				.setPositiveButton(R.string.exit_label, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();

					}
				}).setNegativeButton(R.string.not_exit_label, null).create().show();
	}

	private void getPrivacy() {
		if (system.userInitInfo != null && system.userInitInfo.isSuccess()) {
			// Without successful init info the privacy box keeps its layout default.
			privacy_check.setChecked(system.userInitInfo.isSharePosition());
		}
		// Setting this calls onCheckedChanged if the value differs, which writes the same value
		// back.
		save_check.setChecked(system.saveAble);
	}

	private void createUpdateDialog() {
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			int versionCode = info.versionCode;
			// The update offer appears only when the server's version code is higher than the
			// installed one; missing init info falls through to the up-to-date message.
			if (system.userInitInfo != null && system.userInitInfo.getVersion().getVersionCode() > versionCode) {
				createNewVersionDialog(system.userInitInfo);
			} else {
				PXUtil.dialogToast(noNeedUpdateLabel, this);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	void createNewVersionDialog(final UserInitInfo userInitInfo) throws PackageManager.NameNotFoundException {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.get_new_apk);
		builder.setMessage(userInitInfo.getVersion().getContent());
		builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadNewVersion(userInitInfo);
			}
		});
		builder.setNegativeButton(R.string.not_update, null);
		builder.create().show();
	}

	void downloadNewVersion(UserInitInfo userInitInfo) {
		DownloadNewVersionTask task = new DownloadNewVersionTask(this);
		// The download itself runs in DownloadNewVersionTask, started with the URL from the
		// server's version info.
		task.execute(userInitInfo.getVersion().getDownloadURL());
	}

	private void toTaskHead(View v) {
		// Opens the camera or album menu built in onCreateContextMenu.
		openContextMenu(v);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Bundle extras = new Bundle();
		extras.putString("savePhotoLv", String.valueOf(save_check.isChecked()));
		// Unlike the privacy value, this file name is not formatted with the user id.
		SharedPreferences shared = getSharedPreferences(getResources().getString(R.string.secury_setting), 0);
		PXUtil.writeShared(shared.edit(), extras);
		// The application-wide flag is updated with the stored value.
		system.saveAble = isChecked;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so headCameraPath keeps its last value.
		if (resultCode == RESULT_OK) {
			// Request 3 is the in-app camera; its photo is sent to the crop screen as request 4.
			if (requestCode == 3) {
				headCameraPath = data.getStringExtra("path");
				Intent intent = new Intent(this, ImageCropHead.class);
				intent.putExtra("path", headCameraPath);
				startActivityForResult(intent, 4);
			} else if (requestCode == 4) {
				headCameraPath = data.getStringExtra("path");
				ChangeUserHeadTask task = new ChangeUserHeadTask(getApplicationContext());
				task.setName(headCameraPath);
				task.execute();
			} else if (requestCode == 5) {
				Uri originalUri = data.getData();
				headCameraPath = PXUtil.getPathByUri(originalUri, this);
				// 进行裁剪
				Intent intent = new Intent(this, ImageCropHead.class);
				intent.putExtra("path", headCameraPath);
				startActivityForResult(intent, 4);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.setHeadTitle);
		getMenuInflater().inflate(R.menu.head_capture, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The camera screen gets comeFrom 1 and answers as request 3.
		if (item.getItemId() == R.id.camera) {
			Intent intent = new Intent(this, MZCameraCapture.class);
			intent.putExtra("comeFrom", 1);
			startActivityForResult(intent, 3);
		} else if (item.getItemId() == R.id.albumn) {
			Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
			getImage.addCategory(Intent.CATEGORY_OPENABLE);
			getImage.setType("image/*");
			startActivityForResult(getImage, 5);
		}
		return super.onContextItemSelected(item);
	}

}
