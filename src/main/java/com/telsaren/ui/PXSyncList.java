/*
 * Shows the sync accounts held in the application-wide PXSystem.syncModel and lets the user bind
 * or unbind each one. Tapping an unbound entry opens either the in-app WebBrowser or the SNSBind
 * screen, and tapping a bound entry asks for confirmation and then starts an UnBindSyncTask. The
 * screens launched for a result report back through onActivityResult, which either downloads fresh
 * sync state or updates entities in place. Both background tasks report through the shared
 * handler, and every path ends by pushing the syncs back into the adapter.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.SyncEntity;
import com.telsaren.entity.SyncPageModel;
import com.telsaren.entity.adapters.SyncListAdapter;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.UnBindSyncTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;

import java.util.HashMap;

public class PXSyncList extends MZActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    private ListView list;
    private SyncListAdapter adapter;
    private String unbindLabel;
    private ProgressDialog progress;
    private PXSystem system;
    private Button next;

    /**
     * The application object is cast to PXSystem before findView runs, because findView reads
     * system.syncModel.
     */
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_list);
        setTitle(R.string.syncListTitle);
        setRefleshAble(false);
        system = (PXSystem) getApplication();
        findView();
        init();
    };

    private void findView() {
        list = (ListView) findViewById(R.id.list);
        adapter = new SyncListAdapter(this);
        if (system.syncModel != null && system.syncModel.getSyncs() != null)
            adapter.setSyncs(system.syncModel.getSyncs());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // The "from" extra decides the top-bar control: "register" adds a button that continues to
        // the main tab, and anything else, including no extra, gets a back button.
        if (getIntent().getStringExtra("from") != null
                && getIntent().getStringExtra("from").equals("register")) {
            next = new Button(this);
            next.setBackgroundResource(R.drawable.btn_bk);
            next.setPadding(20, 0, 20, 0);
            next.setText(R.string.commentListModifyTrue);
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(this);
            addRightView(next);
        } else {
            addBackBtn();
        }
    }

    private void init() {
        unbindLabel = this.getString(R.string.unBindSyncAsk);
        // The DownloadTask is handed this same instance, and message 0 reads it after the download
        // reports back.
        model = new SyncPageModel();
    }

    private void download() {
        HttpParams params = new HttpParams();
        params.addParam("userId", getUser_2().getUserId());
        DownloadTask<SyncPageModel> task = new DownloadTask<SyncPageModel>(
                handler);
        task.setUrl("http://api.example:80/sync/state/view");
        task.setModel(model);
        task.execute(params);
    }

    /**
     * Shared by download and the handler, so only one state download's result is read at a time.
     */
    private SyncPageModel model;
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 0:
                // The downloaded state is merged only if the page reports success and a sync model
                // already exists; otherwise the message is ignored.
                if (model.isSuccess() && system.syncModel != null) {
                    system.syncModel.changeSyncState(model);
                    adapter.setSyncs(system.syncModel.getSyncs());
                }
                break;
            case 1:
                stopReflesh();
                // Message 1 carries a bundle with an int "code", an optional "message" and, on
                // success, the "key" of the unbound sync.
                Bundle data = msg.getData();
                int requestCode = data.getInt("code");
                String message = null;
                if (data.containsKey("message")) {
                    message = data.getString("message");
                }
                // 200: unbind succeeded
                if (requestCode == 200) {
                    String key = data.getString("key");
                    SyncEntity sync = system.syncModel.getSyncs().get(key);
                    sync.setIsbind(false);
                    adapter.setSyncs(system.syncModel.getSyncs());
                    break;
                }

                // 230: the user has to log in again
                if (requestCode == 230) {
                    PXUtil.askReLogin(message, PXSyncList.this);
                    break;
                }

                // Any other code shows the server message as a toast, or nothing if none was sent.
                if (message != null) {
                    Toast.makeText(getApplicationContext(), message,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
            case 3:
            default:
                break;
            }
        };
    };

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        SyncEntity sync = (SyncEntity) adapter.getItem(position);
        if (sync != null) {
            // Unbound entries go to a bind flow chosen by isNeedBorwer, and bound entries go to
            // the unbind confirmation, keyed by sync id.
            if (!sync.isIsbind()) {
                if (sync.isNeedBorwer())
                    goToSystemBrower(sync.getBindurl());
                else {
                    goToSNSBind(sync, position);
                }
            } else {
                unBindAsk(sync.getSyncId(), sync.getName());
            }
        }
    }

    private void goToSystemBrower(String bindUrl) {
        String url = "http://api.example:80" + bindUrl;

        // A bind URL ending in "=" expects the user id as its last value, so for example
        // "/bind?uid=" becomes ".../bind?uid=42" for user 42.
        if (url.endsWith("=")) {
            url = url + PXSystem.user.getUserId();
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(PXSyncList.this, WebBrowser.class);
        intent.putExtra("url", uri.toString());
        // Request code 101 makes onActivityResult download the whole sync state again, since the
        // browser returns no per-sync result.
        startActivityForResult(intent, 101);
    }

    private void goToSNSBind(SyncEntity sync, int position) {
        Intent intent = new Intent(this, SNSBind.class);
        intent.putExtra("title", sync.getName());
        intent.putExtra("position", position);
        intent.putExtra("syncId", sync.getSyncId());
        startActivityForResult(intent, 200);
    }

    /**
     * Shows the progress dialog first. It is closed by stopReflesh when the handler receives
     * message 1.
     */
    private void submitUnBind(String key) {
        startReflesh();

        SyncEntity sync = system.syncModel.getSyncs().get(key);
        HttpParams params = new HttpParams();
        params.addParam("userId", getUser_2().getUserId());
        params.addParam("upwd", PXSystem.user.getAuthorizedCode());
        params.addParam("syncId", sync.getSyncId());

        UnBindSyncTask task = new UnBindSyncTask(handler);
        task.setKey(key);
        task.execute(params);
    }

    private void unBindAsk(final String key, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.system_dialog_title);
        // unbindLabel is a format string whose placeholder takes the sync's name.
        String msg = String.format(unbindLabel, name);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                submitUnBind(key);
            }
        });

        builder.setNegativeButton(R.string.cancel_label, null);
        builder.create();
        builder.show();
    }

    public void startReflesh() {
        super.startReflesh();

        // Each call creates a new dialog and replaces the field, so only the latest one can be
        // dismissed by stopReflesh.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.submiting));
        progress.show();
    }

    public void stopReflesh() {
        super.stopReflesh();

        // Guards against the case where no dialog has been created yet.
        if (progress != null) {
            progress.dismiss();
            progress.cancel();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so cancelling a bind screen leaves every state
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                download();
            } else if (requestCode == 100) {

                int position = data.getIntExtra("position", -1);
                SyncEntity sync = system.syncModel.getSyncs().get(position);

                sync.setIsbind(true);
                adapter.notifyDataSetChanged();
            } else if (requestCode == 200) {
                HashMap<String, SyncEntity> syncs = system.syncModel.getSyncs();

                // SNSBind returns one boolean extra per sync, named by the keys "1" up to the map
                // size. With three syncs it reads "1", "2" and "3", and a missing extra counts as
                // unbound.
                for (int i = 1; i <=syncs.size(); i++) {
                    String key = String.valueOf(i);
                    boolean isBind = data.getBooleanExtra(key, false);
                    SyncEntity entity = syncs.get(key);
                    if (entity != null) {
                        entity.setIsbind(isBind);
                    }
                }
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    public void onClick(View v) {
        if (v == next) {
            // Starts the main tab through an implicit intent action and finishes this screen, so
            // back does not return to it.
            Intent intent = new Intent("com.telsaren.ui.MainTab");
            startActivity(intent);
            this.finish();
        }
    }

    public void onBackEvent() {
        // Reports RESULT_OK to the caller before the base class handles going back.
        setResult(RESULT_OK);
        super.onBackEvent();
    }
}
