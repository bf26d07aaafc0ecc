/*
 * Home screen activity that sends the user to the capture, album, GIF, community, help and about
 * screens, shows an unread-event badge and the installed version name, and offers an in-app
 * update. On creation it binds the views, registers one receiver for two broadcast actions and
 * checks whether the server-reported version code is newer than the installed one. State shared
 * with other screens lives on the PXSystem application object: the unread count, whether the
 * update prompt was already handled, whether the main tab exists, and a fromTool flag that every
 * navigation sets before starting its target. onResume reloads the user avatar into the community
 * button, and onNewIntent can queue an upload on the bar or close the app.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.UploadTask;
import com.telsaren.entity.userz.UserInitInfo;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadNewVersionTask;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.albumn.AlbumnDirList;
import com.telsaren.ui.gif.CameraGifCapture;
import com.telsaren.view.SystemWarn;
import com.telsaren.view.UploadPhotoBar;

public class MainTool extends MZActivity implements View.OnClickListener {
    /**
     * Broadcast action that makes this screen redraw the unread-event badge from
     * system.noReadCount.
     */
    public final static String EVENT_COUNT = "com.telsaren.ui.MainTool";
    /*版本更新*/
    public static final String SYSTEM_VERSION_INFO = "tool.versionUpdate";

    private View capture;
    private View albumn;
    private View gif;
    private ImageButton sns;
    private View help;
    private View about;
    private View exit;
    private UploadPhotoBar uploadBar;
    private TextView version;
    /**
     * The single %s receives PXSystem.packageInfo.versionName; the leading space and the suffix
     * are kept around it.
     */
    private String versionLabel = " %s正式版";

    private TextView eventCount;

    /*系统处理*/
    private PXSystem system;
    /*用户头像*/
    private AsyncImageFromHttpLoader imageLoader;

    /**
     * Registered in init and unregistered in onDestroy, so it only reacts while this activity
     * exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EVENT_COUNT)) {
                setEventCountState();
            } else if (intent.getAction().equals(SYSTEM_VERSION_INFO)) {// 系统版本更新
                createUpdateDialog(system.userInitInfo);
            }
        }
    };

    private Bitmap bm;// 绘制用户头像的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, ahead of the base class's own setup.
        setNotShowTitleBar(true);
        super.onCreate(savedInstanceState);
        // The Application instance is the shared PXSystem state object, so this cast assumes the
        // manifest declares that class.
        system = (PXSystem) getApplication();
        setContentView(R.layout.main_tool_2);
        // findView has to run before init, because setEventCountState in init writes to the
        // eventCount view.
        findView();
        init();
        // First update check; it does nothing if the prompt was already handled earlier.
        createUpdateDialog(system.userInitInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so an avatar or login change made on another screen appears when
        // the user returns here.
        updateUserHead();
    }

    private void init() {
        imageLoader = new AsyncImageFromHttpLoader();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EVENT_COUNT);
        filter.addAction(SYSTEM_VERSION_INFO);
        PXUtil.registerOwnReceiver(this, receiver, filter);

        setEventCountState();
    }

    /**
     * Shows the user's avatar on the community button at 66dp wide, with the height scaled by the
     * same factor. loadDrawable may return a usable bitmap at once, or hand one to the callback.
     * Both paths use the same scaling. Example: at 2 px per dp the target is 132 px, so a 264x200
     * image gets scale 0.5 and becomes 132x100. With no user or no simpath, the button image is
     * cleared.
     */
    protected void updateUserHead() {
        if (PXSystem.user != null && PXSystem.user.getSimpath() != null) {
            Bitmap drawable = imageLoader.loadDrawable(PXSystem.user.getSimpath(), new AsyncImageFromHttpLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
                    // The scale comes from the width alone and is applied to both axes, so the
                    // aspect ratio is kept.
                    float scale = (float) PXUtil.dp2px(66) / imageDrawable.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    sns.setImageBitmap(Bitmap
                            .createBitmap(imageDrawable, 0, 0, imageDrawable.getWidth(),
                                    imageDrawable.getHeight(), matrix, true));
                }
            });
            // createBitmap cannot read a recycled bitmap, so only a live, non-null result is drawn
            // here.
            if (drawable != null && !drawable.isRecycled()) {
                float scale = (float) PXUtil.dp2px(66) / drawable.getWidth();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                sns.setImageBitmap(Bitmap.createBitmap(drawable, 0, 0, drawable.getWidth(), drawable
                        .getHeight(), matrix, true));
            }
        } else {
            sns.setImageBitmap(null);
        }
    }

    private void findView() {
        uploadBar = (UploadPhotoBar) findViewById(R.id.upload_bar);
        // A Handler made here binds to the main thread's looper, which lets the bar post its UI
        // updates there.
        uploadBar.setHandler(new Handler());
        version = (TextView) findViewById(R.id.version);
        // PXSystem.packageInfo must already be set when this screen is created, or this line
        // throws.
        version.setText(String.format(versionLabel, PXSystem.packageInfo.versionName));

        capture = findViewById(R.id.capture);
        ButtonEffectsUtil.setButtonFocusChanged(capture);
        capture.setOnClickListener(this);

        albumn = findViewById(R.id.albumn);
        ButtonEffectsUtil.setButtonFocusChanged(albumn);
        albumn.setOnClickListener(this);

        gif = findViewById(R.id.gif);
        ButtonEffectsUtil.setButtonFocusChanged(gif);
        gif.setOnClickListener(this);

        sns = (ImageButton) findViewById(R.id.sns);
        ButtonEffectsUtil.setButtonFocusChanged(sns);
        sns.setOnClickListener(this);

        help = findViewById(R.id.help);
        ButtonEffectsUtil.setButtonFocusChanged(help);
        help.setOnClickListener(this);

        about = findViewById(R.id.about);
        ButtonEffectsUtil.setButtonFocusChanged(about);
        about.setOnClickListener(this);

        exit = findViewById(R.id.exit);
        ButtonEffectsUtil.setButtonFocusChanged(exit);
        exit.setOnClickListener(this);

        eventCount = (TextView) findViewById(R.id.eventCount);
    }

    /**
     * Every navigation branch sets PXSystem.fromTool before it starts a screen. It is true for
     * capture, album, GIF, help and about, and false for community and login. Capture, album and
     * GIF need external storage; without it they show a warning dialog and start nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                exit();
                break;
            case R.id.capture: // 拍摄
                if (PXUtil.isSDEnable()) {
                    // This is an implicit intent, so the target is resolved through an intent
                    // filter that declares this action.
                    Intent intent = new Intent("com.telsaren.ui.camera.capture");
                    PXSystem.fromTool = true;
                    startActivity(intent);
                } else {
                    SystemWarn.dialogWarn(this, R.string.camera_sd_disable);
                }
                break;
            case R.id.albumn:// 相册
                if (PXUtil.isSDEnable()) {
                    Intent intent = new Intent(this, AlbumnDirList.class);
                    PXSystem.fromTool = true;
                    startActivity(intent);
                } else {
                    SystemWarn.dialogWarn(this, R.string.albumn_sd_disable);
                }
                break;
            case R.id.sns:// 社区
                if (PXSystem.user != null) {
                    // A logged-in user gets a new main tab only if it is not already set up. This
                    // screen closes in either case.
                    if (!system.mainTabInited) {
                        Intent intent = new Intent("com.telsaren.ui.MainTab");
                        PXSystem.fromTool = false;
                        startActivity(intent);
                    }
                    finish();
                } else {
                    // With no user, the community button leads to login instead, and this screen
                    // closes.
                    Intent intent = new Intent(this, Login.class);
                    PXSystem.fromTool = false;
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.help:// 帮助
                // The intent variable is declared in this case and reused by the later cases,
                // which share the switch's scope.
                Intent intent = new Intent(this, XiangeHelp.class);
                PXSystem.fromTool = true;
                startActivity(intent);
                break;
            case R.id.about:// 关于象格
                intent = new Intent(this, AboutMZ.class);
                PXSystem.fromTool = true;
                startActivity(intent);
                break;
            case R.id.gif:
                // The SDK level is checked before storage, so old devices get the sdkNotForGif
                // message even when storage is available.
                if (Build.VERSION.SDK_INT >= 8) { // 2.2以上才能用Gif
                    if (PXUtil.isSDEnable()) {
                        intent = new Intent(this, CameraGifCapture.class);
                        PXSystem.fromTool = true;
                        startActivity(intent);
                    } else {
                        // Reuses the album's storage-unavailable message.
                        SystemWarn.dialogWarn(this, R.string.albumn_sd_disable);
                    }
                } else { // 2.2以下
                    SystemWarn.dialogWarn(this, R.string.sdkNotForGif);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only OK calls PXUtil.exit; the null listener on Cancel just dismisses the dialog.
     */
    private void exit() {
        new AlertDialog.Builder(this).setTitle(R.string.exit_ask_title).setMessage(
            R.string.exit_ask).setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PXUtil.exit(MainTool.this, false);
            }
        }).setNegativeButton(R.string.cancel_label, null).create().show();
    }

    /**
     * A positive count is shown as text. Zero or below hides the badge with GONE, so it takes no
     * layout space.
     */
    public void setEventCountState() {
        if (system.noReadCount > 0) {
            eventCount.setVisibility(View.VISIBLE);
            eventCount.setText(String.valueOf(system.noReadCount));
        } else {
            eventCount.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for exit confirmation instead of finishing this activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        return false;
    }

    /**
     * Runs when this existing activity receives a new intent. The "upload" extra adds the
     * serialized UploadTask from "task" to the bar, and "exit" closes the app. When both are set,
     * the upload is queued before the exit.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean upload = intent.getBooleanExtra("upload", false);
        boolean exit = intent.getBooleanExtra("exit", false);
        if (upload) {
            UploadTask task = (UploadTask) intent.getSerializableExtra("task");
            uploadBar.addTask(task);
        }
        if (exit) {
            PXUtil.exit(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the avatar bitmap field only if it holds a bitmap that is not yet recycled, then
        // clears the reference.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
        // Pairs with the registration in init, so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }

    /**
     * 下载新版本的apk
     * 
     * @param userInitInfo
     */
    private void downloadNewVersion(final UserInitInfo userInitInfo) {
        DownloadNewVersionTask task = new DownloadNewVersionTask(this);
        // The APK URL comes from the server's version info; the task runs with this activity as
        // its context.
        task.execute(userInitInfo.getVersion().getDownloadURL());
    }

    /**
     * 创建新版本提醒的AlertDialog
     * 
     * @param userInitInfo
     */
    private void createNewVersionDialog(final UserInitInfo userInitInfo) {
        // Any exception while building or showing the dialog is swallowed, so a failure simply
        // means no prompt appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.get_new_apk);
            builder.setMessage(userInitInfo.getVersion().getContent());
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadNewVersion(userInitInfo);
                }
            });
            // "Not update" only dismisses the dialog. Because updateShowed is set right after this
            // dialog is created, the prompt is not offered again while the application object
            // lives.
            builder.setNegativeButton(R.string.not_update, null);
            builder.create().show();
        } catch (Exception e) {

        }
    }

    /**
     * 判断是否需要显示升级版本提醒
     * 
     * @param userInitInfo
     */
    private void createUpdateDialog(final UserInitInfo userInitInfo) {
        // Prompts only when the server's version code is strictly greater than the installed one.
        // Example: installed 12 with server 13 prompts; server 12 does not. The check is skipped
        // entirely once updateShowed is true.
        if (!system.updateShowed) {
            PackageManager manager = getPackageManager();
            try {
                try {
                    // Looks up this app's own package. A NameNotFoundException is only logged, and
                    // the flag logic below still runs.
                    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                    int versionCode = info.versionCode;
                    if (userInitInfo != null && userInitInfo.getVersion() != null
                            && userInitInfo.getVersion().getVersionCode() > versionCode) {
                        createNewVersionDialog(userInitInfo);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } finally {

            }
            // The flag is set only for non-null info. A call made while the info is null leaves
            // the check open for a later SYSTEM_VERSION_INFO broadcast.
            if (userInitInfo != null) {
                system.updateShowed = true;
            }
        }
    }
}
