/*
 * Builds the upload form for a photo and forwards the filled UploadTask to the main tab. onCreate
 * wires the views in findView, then init seeds the choices. Location sharing comes from
 * PXSystem.userInitInfo and system.location, sync and repost from a per-user preferences file, the
 * tag text from the "tag" extra, and the sync list from system.syncModel. Later toggles and dialog
 * choices are written back to preferences at once, and a broadcast receiver merges fresh sync
 * states into the list. The upload button gathers all the choices into HttpParams in
 * uploadByNormal.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.SyncPageModel;
import com.telsaren.entity.UploadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXEditorEventHandler;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.PXEditorView;
import com.telsaren.view.SyncListView;
import com.telsaren.view.SystemWarn;

import java.io.File;
import java.util.Map;

/**
 * Collects caption, tags, location sharing, sync and repost choices for a photo. It stores them as
 * HttpParams on the UploadTask passed in the intent, then hands it to the main tab to upload.
 */
@Deprecated
public class PhotoInfo extends MZActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Action of the broadcast this screen listens for. Its intent carries a SyncPageModel under
     * "model", which the receiver merges into system.syncModel.
     */
    public static final String UPLOAD_SYNC_REFLESH = "com.telsaren.ui.PhotoInfo.reflesh";

    private SyncListView listView;

    private CheckBox isSync;

    private View get_tags;

    private View address_bar;

    private CheckBox shared_address;

    private TextView address;

    private LinearLayout sync_list;

    private Button ok;

    private TextView tags;

    private final String addATLabel = "@%s ";

    private PXSystem system;

    private String tag;

    private SharedPreferences shared;

    private TextView repostPcy;

    private TextView repostPcyLabel;

    private AlertDialog.Builder repostSettingDialog;

    private String[] repostPcyReses;

    /**
     * Index of the chosen repost option in repostPcyReses, 0 unless a saved value exists. It is
     * sent as 1 - repostWhich, so index 0 gives level 1, index 1 gives 0 and index 2 gives -1.
     */
    private int repostWhich;

    private View syncBar;

    /**
     * Set in onStop and cleared in onResume after refleshSync runs, so the refresh happens only
     * when the screen comes back after being stopped.
     */
    private boolean reflesh;

    private PXEditorView name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_info);
        setTitle(R.string.photoInfoTitle);
        addBackBtn();
        findView();
        init();
    }

    private void findView() {
        name = (PXEditorView) findViewById(R.id.name);
        ViewStub smilesStub = (ViewStub) findViewById(R.id.smileContaier_total);
        name.setSmileStub(smilesStub);
        name.setNeedSync(false);
        name.setEventHandler(PXEditorEventHandler.createEventHandler(this));
        name.hideSoftKey();
        address = (TextView) findViewById(R.id.address);
        tags = (TextView) findViewById(R.id.tags);
        shared_address = (CheckBox) findViewById(R.id.shared_address);

        sync_list = (LinearLayout) findViewById(R.id.sync_list);
        get_tags = findViewById(R.id.get_tags);
        address_bar = findViewById(R.id.address_bar);
        isSync = (CheckBox) findViewById(R.id.isSync);
        syncBar = findViewById(R.id.sync_bar);

        get_tags.setOnClickListener(this);
        address_bar.setOnClickListener(this);
        isSync.setOnCheckedChangeListener(this);
        shared_address.setOnCheckedChangeListener(this);

        repostPcy = (TextView) findViewById(R.id.repostPcy);
        repostPcy.setOnClickListener(this);
        repostPcyLabel = (TextView) findViewById(R.id.repostSettingLabel);
        repostPcyLabel.setOnClickListener(this);

        ok = new Button(this);
        ok.setBackgroundResource(R.drawable.btn_bk);
        ok.setText(R.string.upload);
        ok.setPadding(20, 0, 20, 0);
        ok.setTextColor(Color.DKGRAY);
        ok.setOnClickListener(this);
        addRightView(ok);
    }

    private void init() {
        system = (PXSystem) getApplication();
        // This file is named by the raw secury_setting string. The syncLv and repostPcy values use
        // that string formatted with the user id, while the currentPositionLv value written in
        // onCheckedChanged goes to this unformatted file.
        shared = getSharedPreferences(getResources().getString(R.string.secury_setting),
                MODE_PRIVATE);
        shared_address.setVisibility(View.VISIBLE);
        // A successful user-init result turns sharing on only for position level 1; without one,
        // sharing defaults to on. setAddressState can still force the box off when there is no
        // valid fix.
        if (system.userInitInfo != null && system.userInitInfo.isSuccess()) {
            shared_address.setChecked(system.userInitInfo.getPositionLv() == 1);
            setAddressState(system.userInitInfo.getPositionLv() == 1);
        } else {
            shared_address.setChecked(true);
            setAddressState(true);
        }
        String securyLabel = PhotoInfo.this.getResources().getString(
                R.string.secury_setting);
        Map<String, ?> values = PXUtil.readShared(PhotoInfo.this,
                String.format(securyLabel, PXSystem.user.getUserId()),
                Context.MODE_PRIVATE);
        // syncLv is saved as the string "true" or "false"; a missing value leaves sync on.
        if (values.get("syncLv") != null) {
            isSync.setChecked(new Boolean(values.get("syncLv").toString())
                    .booleanValue());
        } else {
            isSync.setChecked(true);
        }
        if (getIntent().getStringExtra("tag") != null) {
            tag = getIntent().getStringExtra("tag");
            tags.setText(tag);
        }
        repostPcyReses = getResources().getStringArray(R.array.repost_pcy_setting);
        // repostPcy is saved as the option index in string form, such as "2". It indexes
        // repostPcyReses, so it has to stay inside that array.
        if (values.get("repostPcy") != null) {
            repostWhich = Integer.parseInt((values.get("repostPcy").toString()));
        }
        repostPcy.setText(repostPcyReses[repostWhich]);
        // Runs after isSync is set from preferences, because it opens or closes the list by that
        // state and may turn sync off.
        initSync();
        refleshSync();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPLOAD_SYNC_REFLESH);
        // Paired with unregisterReceiver in onDestroy.
        PXUtil.registerOwnReceiver(this, receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed model only prompts a new login when it reports a login failure. A
            // successful one is merged only if system.syncModel was itself loaded successfully,
            // and the list is then redrawn from the merged syncs.
            if (intent.getAction().equals(UPLOAD_SYNC_REFLESH)) {
                SyncPageModel temp = (SyncPageModel) intent.getSerializableExtra("model");
                if (temp == null || !temp.isSuccess()) {
                    if (temp != null && temp.isFailueLogin()) {
                        PXUtil.askReLogin(temp.getMessage(), PhotoInfo.this);
                    }
                } else {
                    if (system.syncModel != null && system.syncModel.isSuccess()) {
                        isSync.setVisibility(View.VISIBLE);
                        system.syncModel.changeSyncState(temp);
                        listView.setSyncs(system.syncModel.getSyncs());
                    }
                }
            }
        }
    };

    /**
     * The sync list view is built only when system.syncModel holds at least one sync; otherwise
     * listView stays null, sync is unchecked and its bar hidden. Unchecking fires
     * onCheckedChanged, where the null listView throws and the catch there skips the preference
     * write.
     */
    private void initSync() {
        if (system.syncModel != null && system.syncModel.getSyncs() != null
                && system.syncModel.getSyncs().size() > 0) {
            listView = new SyncListView(this, sync_list);
            listView.setSyncs(system.syncModel.getSyncs());
            listView.openOrClose(isSync.isChecked());
            syncBar.setVisibility(View.VISIBLE);
        } else {
            isSync.setChecked(false);
            syncBar.setVisibility(View.GONE);
        }
    }

    /**
     * With a valid fix, a checked box shows the address without the city, or a failure text when
     * none is known, and an unchecked box shows the not-open text. Without a fix the box is
     * unchecked, which goes back into onCheckedChanged through its listener.
     */
    private void setAddressState(boolean isChecked) {
        // a coordinate of 361 marks a failed location fix
        if (system.location != null && system.location.getLatitude() != 361.0
                && system.location.getLongitude() != 361.0) {
            if (isChecked) {
                if (system.location.getAddress() != null
                        && system.location.getAddressWithourCity().length() > 0) {
                    address.setText(system.location.getAddressWithourCity());
                } else {
                    address.setText(R.string.location_info_failue);
                }
            } else {
                address.setText(R.string.not_open_location);
            }
        } else {
            address.setText(R.string.location_failue);
            shared_address.setChecked(false);
        }
    }

    public void onClick(View v) {
        if (v == get_tags) {
            Intent intent = new Intent(this, PhotoTags.class);
            Bundle extras = new Bundle();
            extras.putString("selectedTags", tags.getText().toString());
            intent.putExtras(extras);
            // Request code 100 is matched in onActivityResult, which replaces the tag text with
            // the returned "marks".
            startActivityForResult(intent, 100);
        } else if (v == ok) {
            // isATCountEnable gates the upload; when it fails, only a warning appears and the
            // button stays. On success the button is hidden, so it can't be tapped twice before
            // the screen finishes.
            if (name.isATCountEnable()) {
                ok.setVisibility(View.GONE);
                if (system.saveAble) {
                    savePic();
                }
                clearCacheFiles();
                uploadByNormal();
            } else {
                SystemWarn.toastWarn(this, R.string.at_than_five);
            }
        } else if (v == address_bar) {
            // Toggling the box here runs the same onCheckedChanged path as tapping it directly.
            shared_address.setChecked(!shared_address.isChecked());
        } else if (v == repostPcy || v == repostPcyLabel) {
            openRepostSettingDialog();
        }
    }

    private void clearCacheFiles() {

    }

    private void refleshSync() {
        HttpParams params = new HttpParams();
        params.addParam("userId", getUser_2().getUserId());
        params.addParam("upwd", PXSystem.user.getAuthorizedCode());
    }

    /**
     * Does nothing when no user is logged in, and the screen then stays open.
     */
    private void uploadByNormal() {
        if (PXSystem.user != null) {
            // Opened by action string rather than by class; the receiving screen gets the "upload"
            // flag and the "task" extra.
            Intent intent = new Intent("com.telsaren.ui.MainTab");
            HttpParams params = new HttpParams();
            params.addParam("userId", getUser_2().getUserId());
            params.addParam("fromType", Integer.valueOf(1));
            // Location sharing is sent as 1 or -1, and repost as 1 - repostWhich, the same mapping
            // the repost dialog stores.
            params.addParam("currentPositionLv", Integer.valueOf(shared_address.isChecked() ? 1 : -1));
            params.addParam("isSync", Boolean.valueOf(isSync.isChecked()));
            params.addParam("currentRepostLv", Integer.valueOf(1 - repostWhich));
            if (name.getText().length() > 0) {
                params.addParam("name", name.getText().toString());
            }
            if (tags.getText().length() > 0) {
                params.addParam("tags", tags.getText().toString());
            }
            // Coordinates are sent only when both are below 361, the failed-fix marker. Each
            // address part is added only when it is non-empty.
            if (system.location != null && system.location.getLatitude() < 361.0
                    && system.location.getLongitude() < 361.0) {
                PXLocation location = system.location;
                params.addParam("p.latitude", Double.valueOf(location.getLatitude()));
                params.addParam("p.longitude", Double.valueOf(location.getLongitude()));
                if (location.getCountryName() != null && location.getCountryName().length() > 0) {
                    params.addParam("ea.countryName", location.getCountryName());
                }
                if (location.getAdministrativeAreaName() != null
                        && location.getAdministrativeAreaName().length() > 0) {
                    params.addParam("ea.administrativeAreaName", location.getAdministrativeAreaName());
                }
                if (location.getLocalityName() != null && location.getLocalityName().length() > 0) {
                    params.addParam("ea.localityName", location.getLocalityName());
                }
                if (location.getSubLocalityName() != null && location.getSubLocalityName().length() > 0) {
                    params.addParam("ea.subLocalityName", location.getSubLocalityName());
                }
                if (location.getThoroughfareName() != null
                        && location.getThoroughfareName().length() > 0) {
                    params.addParam("ea.thoroughfareName", location.getThoroughfareName());
                }
                if (location.getFeature() != null && location.getFeature().length() > 0) {
                    params.addParam("ea.feature", location.getFeature());
                }
            }
            // The intent must carry an UploadTask under "uploadTask". The built params are
            // attached to it and the main tab uploads it.
            UploadTask task = (UploadTask) getIntent().getSerializableExtra("uploadTask");
            task.setParams(params);
            intent.putExtra("upload", true);
            intent.putExtra("task", task);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Copies the task's file (data is its path) to DCIM/Camera/<file name>.jpg. It is skipped for
     * GIF tasks and tasks without data.
     */
    private void savePic() {
        // The target keeps the source file's name and appends .jpg. For example, data /x/abc gives
        // the external storage root plus /DCIM/Camera/abc.jpg, and a name that already ends in
        // .jpg gets a second suffix.
        UploadTask task = (UploadTask) getIntent().getSerializableExtra("uploadTask");
        if (task.getData() != null && !task.isGif()) {
            StringBuffer sb = new StringBuffer();
            sb.append(Environment.getExternalStorageDirectory().toString());
            sb.append("/DCIM/Camera");
            sb.append("/");
            sb.append(new File(task.getData()).getName());
            sb.append(".jpg");
            PXUtil.copyFileTo(task.getData(), sb.toString());
        }
    }

    private void openRepostSettingDialog() {
        // The builder is made once and reused, but the choice list is set again on each open so
        // the checked row matches the current repostWhich.
        if (repostSettingDialog == null) {
            repostSettingDialog = new AlertDialog.Builder(PhotoInfo.this);
            repostSettingDialog.setTitle(R.string.repost_set_title);
        }
        repostSettingDialog.setSingleChoiceItems(R.array.repost_pcy_setting, repostWhich,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the same 1 - which mapping as uploadByNormal and also stores the
                        // level on system.userInitInfo.
                        int lv = 1 - which;
                        repostWhich = which;
                        repostPcy.setText(repostPcyReses[which]);
                        system.userInitInfo.setRepostLv(lv);
                        Bundle extras = new Bundle();
                        extras.putString("repostPcy", which + "");
                        String securyLabel = PhotoInfo.this.getResources().getString(
                                R.string.secury_setting);
                        SharedPreferences shared = PhotoInfo.this.getSharedPreferences(String.format(
                                securyLabel, PXSystem.user.getUserId()),
                                Context.MODE_PRIVATE);
                        // Saves the index as a string under repostPcy in the per-user file, which
                        // init reads back with Integer.parseInt.
                        PXUtil.writeShared(shared.edit(), extras);
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });
        repostSettingDialog.create().show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Code 0 returns a picked user name, which is inserted as a mention; code 100 returns
            // the chosen tags, which replace the tag text.
            if (requestCode == 0) {
                if (data != null) {
                    String userName = data.getStringExtra("userName");
                    name.addAT(String.format(addATLabel, userName));
                }
            } else if (requestCode == 100) {
                String marks = data.getStringExtra("marks");
                tags.setText(marks);
            }
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == isSync) {
            try {
                // Opens or closes the list, then saves the choice as "true" or "false" under
                // syncLv in the per-user file that init reads.
                listView.openOrClose(isChecked);
                Bundle extras = new Bundle();
                extras.putString("syncLv", isChecked + "");
                String securyLabel = getResources().getString(R.string.secury_setting);
                SharedPreferences shared = getSharedPreferences(String.format(securyLabel,
                        PXSystem.user.getUserId()), Context.MODE_PRIVATE);
                PXUtil.writeShared(shared.edit(), extras);
            } catch (Exception e) {
            }
        } else if (buttonView == shared_address) {
            // With a location object, the address text is refreshed and the choice saved as "true"
            // or "false" under currentPositionLv. Without one, turning sharing on only shows the
            // no-location dialog.
            if (system.location != null) {
                setAddressState(isChecked);
                Bundle data = new Bundle();
                data.putString("currentPositionLv", String.valueOf(isChecked));
                PXUtil.writeShared(shared.edit(), data);
            } else {
                if (isChecked) {
                    noLocationDialog();
                }
            }
        }
    }

    private void noLocationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.system_dialog_title);
        dialog.setMessage(R.string.locationNotOpen);
        dialog.setPositiveButton(R.string.zhidaole, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Unchecking goes back into onCheckedChanged, but the dialog isn't shown again
                // because the new state is off.
                shared_address.setChecked(false);
            }
        });
        dialog.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reflesh) {
            refleshSync();
            reflesh = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        reflesh = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void closeAsk() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.system_dialog_title);
        builder.setMessage(R.string.image_edit_exit_ask);
        builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.create().show();
    }

    @Override
    protected void onBackEvent() {
        // Back first closes an open smile bar, then asks before leaving when a caption or tags
        // were entered, and leaves directly only otherwise.
        if (name.isSmileUpper()) {
            name.hideSmileBar();
        } else if (name.getText().length() > 0 || tags.length() > 0) {
            closeAsk();
        } else {
            super.onBackEvent();
        }
    }
}
