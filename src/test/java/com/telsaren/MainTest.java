/*
 * Drives the app in Robolectric against an in-process server store. It covers the welcome screen,
 * the start-up path from Main through its timer to the MainTool tool box, the update offer and its
 * download, sending a crash log on the next start, and the tool box's buttons. Tests seed and
 * check the shared store inside synchronized blocks. They follow screens by taking the next
 * started intent and building or matching its activity. Work that finishes later is awaited with
 * waitFor, not fixed sleeps.
 */
package com.telsaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.entity.userz.User;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.AboutMZ;
import com.telsaren.ui.Login;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.XiangeHelp;
import com.telsaren.ui.camera.MZCameraCapture;
import com.telsaren.ui.camera.albumn.AlbumnDirList;
import com.telsaren.ui.gif.CameraGifCapture;
import com.telsaren.ui.tab.MZMainTab;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import server.Store;

public class MainTest extends AppTestBase {

	@Test
	public void welcomeImageShown() {
		// setup() runs create, start and resume, so the welcome image must already hold a decoded
		// bitmap; any other drawable type would fail the cast.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ImageView image = (ImageView) main.findViewById(R.id.image);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void startReachesToolBoxWithUserAndUnreadCount() throws Exception {
		// The fan follows u and a type-1 event from the fan targets u; these two records give the
		// badge's expected unread count of 1.
		Store.User u = newUser("start"), fan = newUser("fan");
		head(u, 0xFF3366CC);
		synchronized (store) {
			store.addRel(store.follows, fan.id, u.id);
			store.event(1, fan, u, true).target = u.id;
		}
		User saved = logIn(u);
		// The saved user carries u's head path, which is what the sns button later loads as its
		// image.
		saved.setSimpath(u.head);
		saved.saveUser(app);
		// Clearing the in-memory user makes start-up restore it from what saveUser stored; the
		// user-id check afterwards proves that happened.
		PXSystem.user = null;
		File old = PXUtil.getFileByPath(null, "old", ".jpg");
		new FileOutputStream(old).close();
		// The file is dated 8 × 24 × 3600 × 1000 = 691,200,000 ms back, and start-up is expected
		// to delete it.
		old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);

		MainTool tool = startToMainTool();
		assertEquals(u.id, PXSystem.user.getUserId());
		synchronized (store) {
			// Start-up reports the app version to the server, where it lands in the user's device
			// map.
			assertEquals("1.0", u.device.get("ver"));
		}
		TextView badge = (TextView) tool.findViewById(R.id.eventCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		assertEquals(" 1.0正式版", text(tool, R.id.version));
		assertNotNull(app.getSharedPreferences(PXSystem.SYSTEMCONFIG, 0).getString("uuid", null));
		// Start-up is expected to have loaded four sync entries into the app's sync model.
		assertEquals(4, app.syncModel.getSyncs().size());
		waitFor("the user's head", () -> ((ImageButton) tool.findViewById(R.id.sns)).getDrawable() != null);
		assertFalse(old.exists());
	}

	@Test
	public void newerVersionOnServerIsOfferedAndDownloaded() throws Exception {
		// The served bytes are compared byte for byte with the downloaded file at the end.
		byte[] apk = "PK new version".getBytes("UTF-8");
		String path = "/apk/" + store.stamp + "/update.apk";
		synchronized (store) {
			store.files.put(path, apk);
			// A server version code above the app's own is what makes the update dialog appear;
			// the finally block puts it back to 0 so later tests see no update.
			store.versionCode = 2;
			store.versionContent = "修正了一些问题";
			store.downloadURL = "http://g.photoshare.example:80" + path;
		}
		try {
			logIn(newUser("update"));
			// the start-up info comes after Main's timer has opened the tool box
			Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
			waitFor("Main's timer", () -> shadowOf(app).peekNextStartedActivity() != null);
			Robolectric.buildActivity(MainTool.class, nextStarted()).setup();
			// Running the started services sends the start-up request whose reply carries the
			// version fields.
			runStartedServices();
			waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修正了一些问题", shadowOf(dialog).getMessage().toString());
			// Accepting the dialog downloads from downloadURL and then starts an ACTION_VIEW
			// intent on the saved file.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
			Intent install = nextStarted();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			synchronized (store) {
				store.versionCode = 0;
			}
		}
	}

	@Test
	public void crashLogSentOnNextStartThenDeleted() throws Exception {
		// this start's upload found an empty /exception folder
		assertNotNull(shadowOf(app).getNextStartedService());
		// The uncaught exception on another thread goes to the app's handler, which writes the log
		// checked below under /exception.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("启动测试的崩溃");
		});
		crash.start();
		crash.join();
		File[] logs = PXUtil.getDirectFile("/exception").listFiles();
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("启动测试的崩溃"));

		// A second onCreate stands for the next start, whose upload service finds the log this
		// time.
		app.onCreate();
		runStartedServices();
		// The log must arrive as a feedback record with bt "1" whose content holds the exception's
		// message.
		waitFor("the log sent", () -> {
			synchronized (store) {
				for (Map<String, String> r : store.records) {
					if ("feedback".equals(r.get("kind")) && "1".equals(r.get("bt")) && r.get("content").contains("启动测试的崩溃")) {
						return true;
					}
				}
				return false;
			}
		});
		// The file is removed only after it has been sent, so this wait follows the one for the
		// record.
		waitFor("the log deleted", () -> !logs[0].exists());
	}

	@Test
	public void toolBoxButtonsOpenTheirScreens() {
		// The capture, album and gif buttons need mounted external storage before they open their
		// screens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainTool tool = startToMainTool();
		tool.findViewById(R.id.capture).performClick();
		next(MZCameraCapture.class);
		tool.findViewById(R.id.albumn).performClick();
		next(AlbumnDirList.class);
		tool.findViewById(R.id.gif).performClick();
		next(CameraGifCapture.class);
		tool.findViewById(R.id.help).performClick();
		next(XiangeHelp.class);
		tool.findViewById(R.id.about).performClick();
		next(AboutMZ.class);
		// With nobody logged in, sns leads to Login; after logIn, the same button opens MZMainTab.
		tool.findViewById(R.id.sns).performClick();
		next(Login.class);
		logIn(newUser("tool"));
		tool.findViewById(R.id.sns).performClick();
		next(MZMainTab.class);

		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Exit asks for confirmation first; the process is killed only once the positive button is
		// pressed.
		tool.findViewById(R.id.exit).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Starts the app as the launcher does, runs the services it started and follows Main's timer to MainTool. */
	private MainTool startToMainTool() {
		return startToToolBox().get();
	}
}
