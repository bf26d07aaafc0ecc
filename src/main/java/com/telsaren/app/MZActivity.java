/*
 * Base activity for the app's screens: it builds a custom title bar with left, middle and right
 * slots, a back button and a refresh button with a spinner, and it supplies a shared options menu
 * (exit, home, refresh, search). Subclasses override the empty hooks such as reflesh,
 * onParentEvent and onParentTabItemClick, and switch features on or off through setRefleshAble,
 * setEnableSearch and setNotShowTitleBar. onResume and onUserLeaveHint share the static
 * PXSystem.running flag, so the app-wide start-up work (InitTaskService, location restart, media
 * rescan) runs once each time the user returns to the app. The startActivity overrides flag in-app
 * navigation so that it does not clear that flag.
 */
package com.telsaren.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.userz.User;
import com.telsaren.logic.location.LocationMethod;
import com.telsaren.logic.location.MKLocationReceiver;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.PXUserSearch;
import com.telsaren.ui.tab.MZMainTab;
import com.telsaren.ui.tab.MZTopTab;

import java.util.UUID;

public class MZActivity extends Activity {

  /**
   * Controls whether the options menu offers the refresh item; it is read each time
   * onCreateOptionsMenu runs.
   */
  private boolean refleshAble = true;

  /**
   * Read only in onCreate, so a subclass must set it before calling super.onCreate for it to take
   * effect.
   */
  private boolean notShowTitleBar;

  private boolean enableSearch = true;

  /**
   * startReflesh and stopReflesh swap refleshBtn and refleshing between visible and gone. Both
   * stay null until addRefleshBtn runs.
   */
  private View refleshBtn, refleshing, refleshItem;

  protected TextView title;

  protected LinearLayout leftBar, rightBar, customTitleTabBar;

  public LayoutInflater mInflater;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it applies to the window being created.
    setTheme(R.style.customTitleNew);
    super.onCreate(savedInstanceState);

    // Only a top-level activity builds its own window title. One hosted inside a tab parent uses
    // the parent's window, and its title views stay null unless findWindowView(View) is called.
    if (getParent() == null) {
      if (!notShowTitleBar) {
        // requestWindowFeature must come before setContentView, and the custom title layout can be
        // set only once content exists, so these three calls must stay in this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
            R.layout.custom_title_new);
        findWindowView();
      } else {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      }
    }
    mInflater = LayoutInflater.from(this);
  }

  public LayoutInflater getInflater() {
    if (mInflater == null) {
      mInflater = LayoutInflater.from(this);
    }
    return mInflater;
  }

  private void findWindowView() {
    title = (TextView) getWindow().findViewById(R.id.titleLabel);
    leftBar = (LinearLayout) getWindow().findViewById(R.id.leftBar);
    rightBar = (LinearLayout) getWindow().findViewById(R.id.rightBar);
    customTitleTabBar = (LinearLayout) getWindow().findViewById(R.id.customTitleTabBar);
  }

  /**
   * For activities whose title bar lives in their own layout, such as those under a tab parent: it
   * binds title, leftBar and rightBar from v, but not customTitleTabBar.
   */
  public void findWindowView(View v) {
    v.setBackgroundResource(R.drawable.title_bar_bk);
    title = (TextView) v.findViewById(R.id.titleLabel);
    leftBar = (LinearLayout) v.findViewById(R.id.leftBar);
    rightBar = (LinearLayout) v.findViewById(R.id.rightBar);
  }

  @Override
  public void setTitle(CharSequence text) {
    title.setText(text);
  }

  @Override
  public void setTitle(int resId) {
    title.setText(resId);
  }

  public void goneTitleLabel() {
    title.setVisibility(View.GONE);
  }

  public void addBackBtn() {
    // Uses mInflater directly, so it must be called after onCreate and before onDestroy clears it.
    ImageView btn = (ImageView) mInflater.inflate(R.layout.title_back_btn, null);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MZActivity.this.onBackEvent();
      }
    });
    ButtonEffectsUtil.setButtonFocusChanged(btn);
    leftBar.addView(btn);
  }

  public void addRefleshBtn() {
    // A single inflated item holds both the refresh button and the in-progress view, and the whole
    // item goes into the right bar.
    refleshItem = mInflater.inflate(R.layout.list_reflesh_btn, null);
    refleshBtn = refleshItem.findViewById(R.id.reflesh);
    refleshBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The progress view is shown first, and then the subclass's reflesh hook does the work and
        // is expected to call stopReflesh when done.
        startReflesh();
        reflesh();
      }
    });
    refleshing = refleshItem.findViewById(R.id.refleshing);
    addRightView(refleshItem);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean flag = true;
    // Back is routed to onBackEvent and super is not called, so the system's default back handling
    // never runs; returning false reports the key as not consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackEvent();
      flag = false;
    } else {
      flag = super.onKeyDown(keyCode, event);
    }
    return flag;
  }

  public void reflesh() {
  }

  public void onParentTabItemClick() {
  }

  public void onParentEvent(Intent intent) {
  }

  protected void onBackEvent() {
    // Inside a tab parent this does nothing, which leaves back handling to the parent or to
    // subclass overrides.
    if (this.getParent() == null) {
      finish();
    }
  }

  public void startReflesh() {
    // A parent of type MZTopTab shows its own refresh state too, so both indicators stay in step.
    if (getParent() != null && getParent() instanceof MZTopTab) {
      MZTopTab tab = (MZTopTab) getParent();
      tab.startReflesh();
    }
    if (refleshBtn != null && refleshing != null) {
      refleshBtn.setVisibility(View.GONE);
      refleshing.setVisibility(View.VISIBLE);
    }
  }

  public void stopReflesh() {
    if (getParent() != null && getParent() instanceof MZTopTab) {
      MZTopTab tab = (MZTopTab) getParent();
      tab.stopReflesh();
    }
    if (refleshBtn != null && refleshing != null) {
      refleshBtn.setVisibility(View.VISIBLE);
      refleshing.setVisibility(View.GONE);
    }
  }

  public void addRightView(View view) {
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    rightBar.addView(view, lp);
  }

  public void addLeftView(View view) {
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    leftBar.addView(view, lp);
  }

  public void addMiddleView(View view) {
    customTitleTabBar.setVisibility(View.VISIBLE);
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    customTitleTabBar.addView(view, lp);
  }

  public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void startSearch(String initialQuery, boolean selectInitialQuery,
      Bundle appSearchData, boolean globalSearch) {
    // Any search request, such as one from the search key, opens the user search screen instead of
    // the system search UI, unless search is disabled.
    if (enableSearch) {
      goToSearch();
    }
  }

  protected void goToSearch() {
    Intent intent = new Intent(this, PXUserSearch.class);
    startActivity(intent);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // These ids match the items added in onCreateOptionsMenu: 101101 exit, 101102 home, 101103
    // refresh, 101104 search.
    if (item.getItemId() == 101101) {
      PXUtil.ExitAppDialog(this);
    } else if (item.getItemId() == 101102) {
      backHome();
    } else if (item.getItemId() == 101103) {
      reflesh();
    } else if (item.getItemId() == 101104) {
      goToSearch();
    }
    return super.onMenuItemSelected(featureId, item);
  }

  protected void backHome() {
    // The home target depends on which entry point the app was launched from; either way this
    // activity finishes.
    if (PXSystem.fromTool) {
      Intent intent = new Intent(this, MainTool.class);
      startActivity(intent);
      finish();
    } else {
      Intent intent = new Intent("com.telsaren.ui.MainTab");
      startActivity(intent);
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Exit and Home appear only on top-level screens or on screens whose parent is neither
    // MZTopTab nor MZMainTab. Order 1 places Exit after Home.
    if (getParent() == null
        || (!(getParent() instanceof MZTopTab) && !(getParent() instanceof MZMainTab))) {
      menu.add(0, 101101, 1, R.string.exit_label);
      menu.add(0, 101102, 0, R.string.backHome);
    }

    if (refleshAble) {
      menu.add(0, 101103, 0, R.string.reflesh_label);
    }
    // Search is hidden when the app was entered through the tool.
    if (!PXSystem.fromTool && enableSearch) {
      menu.add(9, 101104, 0,
          R.string.searchUser);
    }
    return super.onCreateOptionsMenu(menu);
  }

  public boolean isRefleshAble() {
    return refleshAble;
  }

  public void setRefleshAble(boolean refleshAble) {
    this.refleshAble = refleshAble;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // getInflater recreates the inflater if anything asks for it afterwards.
    mInflater = null;
    System.gc();
  }

  public void setEnableSearch(boolean enableSearch) {
    this.enableSearch = enableSearch;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // running is false on first launch and after onUserLeaveHint, so this block runs once per
    // return to the app rather than on every screen's resume.
    if (!PXSystem.running) {
      Intent intent = new Intent(this, InitTaskService.class);
      intent.putExtra("onlyGetCount", true);
      startService(intent);

      PXSystem system = (PXSystem) getApplication();
      if (system != null) {
        if (system.mLocationMethod != null) {
          // Any previous location method is stopped before the new one replaces it, so only one
          // runs at a time.
          system.mLocationMethod.stop();
        }
        MKLocationReceiver mMKLocationReceiver = new MKLocationReceiver(system);
        system.mLocationMethod = new LocationMethod(system, mMKLocationReceiver);
        system.mLocationMethod.start();
      }

      // Before KitKat, broadcasting ACTION_MEDIA_MOUNTED for external storage asks the media
      // scanner to rescan it. Later versions treat it as a protected system broadcast that apps
      // may not send.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
            + Environment.getExternalStorageDirectory())));
      }
      PXSystem.running = true;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Clearing the flag makes the next onResume redo the start-up work.
    PXSystem.running = false;
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from firing on this activity when it
    // launches another of the app's screens, so in-app navigation leaves running set to true.
    if (intent != null)
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void startActivity(Intent intent) {
    if (intent != null)
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    super.startActivity(intent);
  }

  public void setNotShowTitleBar(boolean notShowTitleBar) {
    this.notShowTitleBar = notShowTitleBar;
  }

  public User getUser_2() {
    User user = null;
    // Returns the logged-in user if there is one, or else PXSystem.user as it stands after
    // checkLogin returns true. Failing both, it builds a new User with a random UUID id that is
    // not stored, so each such call yields a different id.
    if (PXSystem.user != null) {
      user = PXSystem.user;
    } else if (PXUtil.checkLogin(getApplicationContext(), (PXSystem) getApplication())) {
      user = PXSystem.user;
    } else {
      user = new User();
      user.setUserId(UUID.randomUUID().toString());
    }
    return user;
  }

}
