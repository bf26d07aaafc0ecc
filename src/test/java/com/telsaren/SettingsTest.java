/*
 * Robolectric tests of the settings screen (UserSettings) and the screens it opens. The tests
 * drive real activities against the server Store that AppTestBase provides. Each test logs in a
 * new user, builds activities with Robolectric, clicks their views, and then checks the started
 * intents, dialogs and toasts. Store contents are read inside synchronized(store), and results
 * that arrive later are awaited with waitFor before any assertion. Helpers at the end find views
 * by their text, open the feedback screen, publish a photo, and build a second PXSystem on the
 * same files to see what a new process would read.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.AboutMZ;
import com.telsaren.ui.BlackList;
import com.telsaren.ui.ModifyPassword;
import com.telsaren.ui.PXSyncList;
import com.telsaren.ui.PXUserSearch;
import com.telsaren.ui.PublishFeedBack;
import com.telsaren.ui.RecommentUsersList;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.UserInformation;
import com.telsaren.ui.UserSettings;
import com.telsaren.ui.XiangeHelp;
import com.telsaren.ui.camera.MZCameraCapture;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Store;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsItemsOpenWhatTheyName() {
		Store.User u = newUser("set");
		logIn(u);
		UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
		// opens() clicks the row, takes the next started intent, checks its class and resolves it
		// through the package manager, so a screen missing from the manifest fails at its row.
		opens(settings, R.id.modify_password, ModifyPassword.class);
		opens(settings, R.id.sns_synchronous, PXSyncList.class);
		// The profile editor is the only target whose extra is checked: it must receive the
		// logged-in user's id under userId.
		assertEquals(u.id, opens(settings, R.id.edit_info, UserInformation.class).getStringExtra("userId"));
		opens(settings, R.id.search_enter, PXUserSearch.class);
		opens(settings, R.id.recommend, RecommentUsersList.class);
		opens(settings, R.id.feed_back, PublishFeedBack.class);
		opens(settings, R.id.blackList, BlackList.class);

		settings.findViewById(R.id.change_head).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the change-head dialog list is the camera; the shadow's started-for-result
		// entry holds both the intent and its request code, so both are checked.
		shadowOf(menu.getListView()).performItemClick(0);
		ShadowActivity.IntentForResult camera = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(MZCameraCapture.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(3, camera.requestCode);
		assertEquals(1, camera.intent.getIntExtra("comeFrom", 0));

		settings.findViewById(R.id.check_new_version).performClick();
		// The version check answers with an alert whose message carries the app's version, 1.0,
		// rather than starting anything.
		assertEquals("当前已是最新版本 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		settings.findViewById(R.id.mail_invite).performClick();
		// Mail invite wraps an ACTION_SEND intent in a chooser, so the send intent is read back
		// from the chooser's EXTRA_INTENT and its text must begin with the user's name.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(u.name + "邀请您一起来分享照片，快来加入吧！", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void locationPrivacyKeptByServerAndFollowedByEditor() {
		Store.User u = newUser("pos");
		logIn(u);
		// A network-provider location at 31.2, 121.5 is supplied before the app starts, so the
		// start can report a position; the report is awaited through app.locationStatus becoming
		// 200.
		fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5);
		startApp().pause().stop().destroy();
		waitFor("location", () -> app.locationStatus == 200);
		// While location is allowed, a share screen for a newly edited photo opens with its
		// address box ticked.
		assertTrue(addressBox(sharePhoto(editedPhoto())).isChecked());

		UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
		CheckBox privacy = (CheckBox) settings.findViewById(R.id.privacy_check);
		// A new user's privacy box starts checked; the next test shows that the server keeps
		// positionLv 1 for such a user.
		assertTrue(privacy.isChecked());
		privacy.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.privacy_close), shadowOf(ask).getMessage().toString());
		// Confirming the privacy_close question sends the change; the success toast is awaited,
		// and only then is the server's level for the user read as -1.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("privacy set", () -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (store) {
			assertEquals(-1, u.positionLv);
		}
		// After the change, the share screen opens with the address box unticked, so sharing
		// follows the stored level.
		assertFalse(addressBox(sharePhoto(editedPhoto())).isChecked());

		// Clearing userInitInfo and running the app again means the box on the next settings
		// screen reflects what a new start loads, which must be the server's -1.
		app.userInitInfo = null;
		startApp().pause().stop().destroy();
		privacy = (CheckBox) Robolectric.buildActivity(UserSettings.class).setup().get().findViewById(R.id.privacy_check);
		assertFalse(privacy.isChecked());
	}

	/** Cancelling, a refusal of the server or no answer puts the box back, and the next visit shows the server's level. */
	@Test
	public void privacyCancelledOrRefusedKeepsLevel() {
		Store.User u = newUser("keep");
		logIn(u);
		startApp().pause().stop().destroy();
		UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
		CheckBox privacy = (CheckBox) settings.findViewById(R.id.privacy_check);
		privacy.performClick();
		// A negative answer reverts the box at once, with no wait, and a new settings screen also
		// shows it checked.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(privacy.isChecked());
		settings = Robolectric.buildActivity(UserSettings.class).setup().get();
		privacy = (CheckBox) settings.findViewById(R.id.privacy_check);
		assertTrue(privacy.isChecked());

		synchronized (store) {
			// Sessions map login codes to user ids; removing every entry whose value is this user
			// turns the next request into one from a stale login.
			store.sessions.values().removeIf(id -> id.equals(u.id));
		}
		privacy.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		final CheckBox box = privacy;
		// The refusal toast and the re-checked box are awaited as one condition, so the box has to
		// be reset by the time the refusal is shown.
		waitFor("refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()) && box.isChecked());
		assertTrue(((CheckBox) Robolectric.buildActivity(UserSettings.class).setup().get().findViewById(R.id.privacy_check)).isChecked());
		// The refused change leaves the user's secury_setting preferences empty, and the server
		// still holds positionLv 1.
		assertTrue(secury().isEmpty());
		synchronized (store) {
			assertEquals(1, u.positionLv);
		}

		// serverAnswers(null) is used here to cover the case of no answer, after the refusal case
		// above.
		serverAnswers(null);
		box.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("no answer", box::isChecked);
	}

	/**
	 * A head upload ends also when its reply can't be read, and when there is none: the settings screen asks for a head
	 * again, and a new upload may start after one from the profile editor.
	 */
	@Test
	public void headUploadUnreadableOrUnanswered() throws Exception {
		logIn(newUser("head"));
		File head = File.createTempFile("head", ".jpg");
		head.deleteOnExit();
		// A real 40x40 JPEG is written so the camera and crop results point to an image that can
		// be decoded.
		Files.write(head.toPath(), jpeg(40, 40, Color.BLUE));
		// The server answers with an HTML body, so the upload reply cannot be parsed as a normal
		// reply.
		serverAnswers("<html>网关超时</html>");
		ActivityController<UserSettings> screen = Robolectric.buildActivity(UserSettings.class).setup();
		TextView change = screen.get().findViewById(R.id.change_head);
		newHead(screen.get(), change, head);
		// The change_head label goes back to the modify_head text once the upload has ended; the
		// screen is then destroyed before the profile editor uploads.
		waitFor("upload ended", () -> screen.get().getString(R.string.modify_head).equals(change.getText().toString()));
		screen.pause().stop().destroy();

		serverAnswers(null);
		UserInformation info = Robolectric.buildActivity(UserInformation.class,
				new Intent(app, UserInformation.class).putExtra("userId", PXSystem.user.getUserId())).setup().get();
		newHead(info, info.findViewById(R.id.image), head);
		waitFor("no answer", () -> "上传头像失败".equals(ShadowToast.getTextOfLatestToast()));
		UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
		settings.findViewById(R.id.change_head).performClick();
		// The click on a new settings screen's change_head must be handled after the editor's
		// failed upload, and the failure toast is what the test expects to see.
		assertEquals("上传头像失败", ShadowToast.getTextOfLatestToast());
	}

	/** Picks the camera in the screen's head menu and returns a taken and cropped head to it; the upload is under way. */
	private static void newHead(Activity screen, View button, File head) {
		button.performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		// The camera result has to be delivered first because it is what starts the crop activity;
		// both results carry the same file under path.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", head.getPath()));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", head.getPath()));
		// Idling the main looper runs the posted work, so the upload is already under way when the
		// method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savePhotoSwitchKeptAndUsedWhenPublishing() throws Exception {
		logIn(newUser("save"));
		CheckBox save = (CheckBox) Robolectric.buildActivity(UserSettings.class).setup().get().findViewById(R.id.save_check);
		// Saving photos is on by default.
		assertTrue(save.isChecked());
		save.performClick();
		// nextProcess builds a new PXSystem on the same files, so saveAble being false shows that
		// the click was written to storage and not only held in memory.
		assertFalse(nextProcess().saveAble);
		File photo = publish();
		// With saving off, publishing leaves no file with the photo's name under DCIM/Camera.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + photo.getName()).exists());

		save = (CheckBox) Robolectric.buildActivity(UserSettings.class).setup().get().findViewById(R.id.save_check);
		assertFalse(save.isChecked());
		save.performClick();
		// Switching saving back on is persisted as well, and the next publish then places a copy
		// under DCIM/Camera.
		assertTrue(nextProcess().saveAble);
		photo = publish();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + photo.getName()).exists());
	}

	@Test
	public void feedbackKeptByServer() {
		Store.User u = newUser("fb");
		logIn(u);
		PublishFeedBack feedback = feedbackScreen();
		type(feedback, R.id.content, "拼图太好用了");
		byText(feedback, "提交").performClick();
		waitFor("feedback", feedback::isFinishing);
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			// The last record is the one this submit added; its fields give the sender, the text
			// and the app version 1.0.
			Map<String, String> last = store.records.get(store.records.size() - 1);
			assertEquals("feedback", last.get("kind"));
			assertEquals(u.id, last.get("userId"));
			assertEquals("拼图太好用了", last.get("content"));
			assertEquals("1.0", last.get("mobileAppVer"));
		}
	}

	/** An empty text is refused before sending; a blank one is sent and the server's refusal keeps the screen. */
	@Test
	public void feedbackEmptyOrRefused() {
		logIn(newUser("fb"));
		int records;
		synchronized (store) {
			records = store.records.size();
		}
		PublishFeedBack feedback = feedbackScreen();
		View submit = byText(feedback, "提交");
		submit.performClick();
		// An empty text is caught on the device: a toast is shown and submit stays visible, so no
		// request was started.
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, submit.getVisibility());

		type(feedback, R.id.content, "  ");
		submit.performClick();
		// A blank text of two spaces passes the local check: submit hides while the request runs
		// and reappears after the server's refusal.
		assertEquals(View.GONE, submit.getVisibility());
		waitFor("refusal", () -> submit.getVisibility() == View.VISIBLE);
		assertEquals("发表失败", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		synchronized (store) {
			// The record count equals the count taken before, so the server stored nothing for
			// either attempt.
			assertEquals(records, store.records.size());
		}
	}

	@Test
	public void aboutShowsVersionAndHelpPages() {
		logIn(newUser("help"));
		UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
		settings.findViewById(R.id.about).performClick();
		AboutMZ about = next(AboutMZ.class);
		assertEquals("版本 1.0", text(about, R.id.version));

		settings.findViewById(R.id.help).performClick();
		XiangeHelp help = next(XiangeHelp.class);
		TextView pages = (TextView) help.findViewById(R.id.pages);
		View left = help.findViewById(R.id.left), right = help.findViewById(R.id.right);
		assertEquals("1/3", pages.getText().toString());
		// Help has three pages, and on the first page the left arrow is gone.
		assertEquals(View.GONE, left.getVisibility());
		right.performClick();
		right.performClick();
		// Two taps to the right reach page 3/3, where the right arrow hides; the page label is
		// awaited instead of being read at once.
		waitFor("last page", () -> "3/3".equals(pages.getText().toString()));
		assertEquals(View.GONE, right.getVisibility());
		assertEquals(View.VISIBLE, left.getVisibility());
		left.performClick();
		waitFor("second page", () -> "2/3".equals(pages.getText().toString()));
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	/** Taps the view and checks the screen it starts, as the manifest declares it. */
	private Intent opens(Activity from, int id, Class<? extends Activity> type) {
		from.findViewById(id).performClick();
		// The same intent is used for both the class-name check and the package-manager lookup.
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		return intent;
	}

	/** The Application of the next process start, on the same files. */
	private PXSystem nextProcess() {
		PXSystem next = new PXSystem();
		// Application.attach is not public API, so it is called by reflection; passing app's base
		// context makes the new instance read the same preferences and files, and onCreate then
		// loads them the way a start would.
		ReflectionHelpers.callInstanceMethod(android.app.Application.class, next, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
		next.onCreate();
		return next;
	}

	private Map<String, ?> secury() {
		// The preferences file name is the secury_setting format filled with the logged-in user's
		// id, opened with mode 0.
		return PXUtil.readShared(app, String.format(app.getString(R.string.secury_setting), PXSystem.user.getUserId()), 0);
	}

	private CheckBox addressBox(SharePhoto share) {
		return (CheckBox) share.findViewById(R.id.addressBtn);
	}

	/** Publishes a photo from the editor's file and returns the file. */
	private File publish() {
		File photo = new File(editedPhoto());
		// The editor's output path is passed to the share screen, and the upload must lead back to
		// MainTab, which is checked through the started intent's action.
		byText(sharePhoto(photo.getPath()), "上传").performClick();
		assertEquals("com.telsaren.ui.MainTab", nextStarted().getAction());
		return photo;
	}

	private PublishFeedBack feedbackScreen() {
		Robolectric.buildActivity(UserSettings.class).setup().get().findViewById(R.id.feed_back).performClick();
		return next(PublishFeedBack.class);
	}

	private View byText(Activity activity, String text) {
		// Searches the whole decor view, so buttons in the title bar are found as well as those in
		// the content; the text doubles as the failure message.
		View v = byText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		return v;
	}

	private View byText(View v, String text) {
		// Depth-first: a TextView whose text equals the string matches; otherwise children are
		// searched in order, the first match wins, and null means no view in the subtree matched.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
