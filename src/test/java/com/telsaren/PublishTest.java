/*
 * Tests publishing a photo. The editor leads to SharePhoto or the older PhotoInfo form, whose
 * title button sends an UploadTask in an intent to MainTool or MZMainTab. That screen's
 * UploadPhotoBar then sends the task to the store. External storage is mounted before each test so
 * the editor and the camera folder can be written. Tests check the parameters the task carries,
 * the photo the store ends up holding, and the bar's failure, retry and delete paths.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telsaren.entity.UploadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.PhotoInfo;
import com.telsaren.ui.PhotoTags;
import com.telsaren.ui.SNSBind;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.camera.MZPhotoEditMain;
import com.telsaren.ui.home.MZCiteList;
import com.telsaren.ui.tab.MZHomeTab;
import com.telsaren.ui.tab.MZMainTab;
import com.telsaren.view.UploadPhotoBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class PublishTest extends AppTestBase {

	/**
	 * Runs before every test, since the editor, the save button and the camera folder all need
	 * mounted storage.
	 */
	@Before
	public void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void publishFromTheToolBox() {
		Store.User me = newUser("pub"), friend = newUser("friend");
		synchronized (store) {
			// A Sina binding (syncId "1") for this user makes SharePhoto tick its Sina sync box
			// once it has loaded the bindings.
			Store.Binding sina = new Store.Binding();
			sina.userId = me.id;
			sina.syncId = "1";
			sina.account = "weibo";
			store.bindings.add(sina);
		}
		logIn(me);
		ActivityController<MainTool> tool = startHere();
		tool.get().findViewById(R.id.albumn).performClick();
		// The album's intent is discarded so the next started intent is the share screen's own.
		nextStarted(); // the album, where the photo came from

		SharePhoto share = openShare();
		waitFor("Sina bound", () -> ((CheckBox) share.findViewById(R.id.sync_sina)).isChecked());
		assertTrue(((CheckBox) share.findViewById(R.id.addressBtn)).isChecked());
		assertEquals(app.location.getAddressWithourProvince(),
				text(share, R.id.showText));

		EditText text = share.findViewById(R.id.editor);
		text.setText("外滩的早晨");
		text.setSelection(text.length());
		share.findViewById(R.id.smileBtn).performClick();
		AdapterView<?> smiles = share.findViewById(R.id.smilesList);
		// Smiley item 1 inserts the text checked below after the caption.
		smiles.performItemClick(null, 1, 1);
		share.findViewById(R.id.atBtn).performClick();
		waitFor("contacts", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent at = nextStarted();
		// The contact picker's result is faked with just a userName, which is added as "@name ".
		shadowOf(share).receiveResult(at, Activity.RESULT_OK, new Intent().putExtra("userName", friend.name));
		assertEquals("外滩的早晨[哈哈]@" + friend.name + " ", text.getText().toString());

		share.findViewById(R.id.tagsBtn).performClick();
		PhotoTags tags = next(PhotoTags.class);
		waitFor("tags", () -> tags.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		type(tags, R.id.new_tag, "早餐");
		tags.findViewById(R.id.add_tag).performClick();
		tags.findViewById(R.id.channels).performClick();
		AdapterView<?> channels = tags.findViewById(R.id.channelList);
		waitFor("channels", () -> channels.getCount() > 0);
		// The channel at position 1 must match the store's second channel key on the uploaded
		// photo.
		channels.performItemClick(null, 1, 1);
		titleButton(tags).performClick();
		returnTo(share, tags);

		share.findViewById(R.id.repostPcyBtn).performClick();
		// Choosing item 1 of the repost dialog gives the uploaded photo a repost level of 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		share.findViewById(R.id.savePicBtn).performClick();
		// Saving writes exactly one copy into the camera folder.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
		assertEquals(1, saved.length);

		titleButton(share).performClick();
		assertTrue(share.isFinishing());
		Intent upload = nextStarted();
		assertEquals(MainTool.class.getName(), upload.getComponent().getClassName());
		String sent = ((UploadTask) upload.getSerializableExtra("task")).getParams().toString();
		// The sync flags in the task's parameters follow the Sina binding: Sina on, QQ off.
		assertTrue(sent.contains("sync2sinaTwitter=true&sync2qqTwitter=false"));
		// The upload intent is handed to the MainTool already running, whose upload bar sends it.
		tool.newIntent(upload);
		UploadPhotoBar bar = tool.get().findViewById(R.id.upload_bar);
		uploaded(bar);

		Store.Photo photo;
		synchronized (store) {
			photo = store.photos.values().stream().filter(p -> p.userId.equals(me.id)).findFirst().get();
		}
		assertEquals("外滩的早晨[哈哈]@" + friend.name + " ", photo.name);
		assertEquals("[早餐]", photo.tags.toString());
		assertEquals(store.channels.keySet().toArray()[1], photo.channelId);
		assertEquals(0, photo.repostLv);
		// The latitude comes from the fix set in startHere.
		assertEquals(31.25, photo.lat, 0.001);
		assertEquals(app.location.getLocalityName(), photo.address.get("localityName"));
		assertEquals(640, photo.width);
	}

	@Test
	public void captionRulesAndTheCommunity() {
		Store.User me = newUser("quiet");
		logIn(me);
		ActivityController<MZMainTab> main = mainTab();
		// With fromTool false, the upload goes to the community's MZMainTab instead of the tool
		// box.
		PXSystem.fromTool = false; // the photo came from the community's publish bar
		SharePhoto share = openShare();
		EditText text = share.findViewById(R.id.editor);
		text.setText("@a @b @c @d @e @f @g @h @i @j @k");
		titleButton(share).performClick();
		// Eleven mentions are refused with the at_than_five string, and the screen stays open.
		assertEquals(app.getString(R.string.at_than_five), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		backButton(share).performClick();
		// Leaving with unsent edits asks first, so the screen is not finished yet.
		assertEquals(app.getString(R.string.edit_exit_ask),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(share.isFinishing());

		// An empty caption is allowed; the task then carries no name parameter.
		text.setText("");
		titleButton(share).performClick();
		assertTrue(share.isFinishing());
		Intent upload = nextStarted();
		assertEquals(MZMainTab.class.getName(), app.getPackageManager().resolveActivity(upload, 0).activityInfo.name);
		UploadTask task = (UploadTask) upload.getSerializableExtra("task");
		assertFalse(task.getParams().toString().contains("name="));
		// The photo data passed on must be the one the editor put in SharePhoto's task.
		assertEquals(((UploadTask) share.getIntent().getSerializableExtra("uploadTask")).getData(), task.getData());
		main.newIntent(upload); // MZMainTab is singleTask: the community's instance gets it
		// The bar lives inside the home tab's MZCiteList, two nested tab activities down.
		UploadPhotoBar bar = current(current(main.get(), MZHomeTab.class), MZCiteList.class).findViewById(R.id.upload_bar);
		uploaded(bar);
		synchronized (store) {
			assertTrue(store.photos.values().stream().anyMatch(p -> p.userId.equals(me.id)));
		}
	}

	@Test
	public void olderFormPublishes() {
		Store.User me = newUser("old");
		// Giving the user an earlier tagged photo puts that tag first in the used-tags list.
		photo(me, null, "怀旧"); // a tag the user has used before
		logIn(me);
		startHere();
		new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs(); // the phone's camera folder
		UploadTask task = new UploadTask();
		String photo = editedPhoto();
		task.setData(photo);
		PhotoInfo info = Robolectric.buildActivity(PhotoInfo.class,
				new Intent(app, PhotoInfo.class).putExtra("uploadTask", task)).setup().get();
		assertTrue(((CheckBox) info.findViewById(R.id.shared_address)).isChecked());
		assertEquals(app.location.getAddressWithourCity(), text(info, R.id.address));
		type(info, R.id.editor, "旧相机");
		info.findViewById(R.id.get_tags).performClick();
		PhotoTags tags = next(PhotoTags.class);
		AdapterView<?> used = tags.findViewById(R.id.list);
		waitFor("tags", () -> used.getVisibility() == View.VISIBLE);
		assertEquals("怀旧", used.getAdapter().getItem(0));
		used.performItemClick(null, 0, 0);
		titleButton(tags).performClick();
		returnTo(info, tags);
		// A picked tag is added with a trailing space as a separator.
		assertEquals("怀旧 ", text(info, R.id.tags));

		ViewGroup syncs = info.findViewById(R.id.sync_list);
		// Child 6 of the sync list opens SNSBind with syncId "4".
		syncs.getChildAt(6).performClick(); // Kaixin001 binds with its account and password
		Intent bind = nextStarted();
		assertEquals(SNSBind.class.getName(), bind.getComponent().getClassName());
		assertEquals("4", bind.getStringExtra("syncId"));
		syncs.getChildAt(0).performClick(); // Sina binds in the browser
		// Child 0 opens a web bind URL for syncId 1 and this user.
		assertTrue(nextStarted().getStringExtra("url").endsWith("/sync/web/bind?syncId=1&userId=" + me.id));

		titleButton(info).performClick();
		// Publishing saves a copy named after the photo file with ".jpg" added.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + new File(photo).getName() + ".jpg").exists());
		Intent upload = nextStarted();
		assertEquals(MZMainTab.class.getName(), app.getPackageManager().resolveActivity(upload, 0).activityInfo.name);
		assertTrue(upload.getBooleanExtra("upload", false));
		String sent = ((UploadTask) upload.getSerializableExtra("task")).getParams().toString();
		// The parameters must appear in exactly this order as HttpParams writes them; the
		// assertion message prints them on failure.
		assertTrue(sent, sent.contains("currentPositionLv=1&isSync=true&currentRepostLv=1&name=%E6%97%A7%E7%9B%B8%E6%9C%BA&tags=%E6%80%80%E6%97%A7+&p.latitude=31.25"));
	}

	@Test
	public void uploadBarRetriesAndDeletes() {
		Store.User me = newUser("bar");
		logIn(me);
		ActivityController<MainTool> tool = Robolectric.buildActivity(MainTool.class).setup();
		UploadPhotoBar bar = tool.get().findViewById(R.id.upload_bar);
		File photo = new File(editedPhoto()), folder = photo.getParentFile(), away = new File(folder.getPath() + "-out");
		// Moving the folder away makes the photo unreadable, so the first upload fails with the
		// "choose a photo" text.
		folder.renameTo(away); // the card is out: the photo can't be read and the server gets none
		tool.newIntent(uploadIntent(photo.getPath(), "u1"));
		View row = bar.getChildAt(0);
		waitFor("failure", () -> row.findViewById(R.id.btn_controller).getVisibility() == View.VISIBLE);
		assertEquals("请选择照片", text(row, R.id.progress));
		away.renameTo(folder);
		// Retrying after the folder is back shows progress again and hides the retry and delete
		// controls.
		row.findViewById(R.id.re_upload).performClick();
		assertEquals("正在上传中...", text(row, R.id.progress));
		assertEquals(View.GONE, row.findViewById(R.id.btn_controller).getVisibility());
		uploaded(bar);
		synchronized (store) {
			assertTrue(store.photos.values().stream().anyMatch(p -> "u1".equals(p.uuid) && p.userId.equals(me.id)));
		}

		synchronized (store) { // signed in elsewhere since: this login has run out
			// Dropping every session of this user makes the server refuse the next upload as
			// logged out.
			store.sessions.values().removeIf(id -> id.equals(me.id));
		}
		tool.newIntent(uploadIntent(editedPhoto(), "u2"));
		View refused = bar.getChildAt(0);
		waitFor("refused", () -> refused.findViewById(R.id.btn_controller).getVisibility() == View.VISIBLE);
		assertEquals("登录已失效，请重新登录", text(refused, R.id.progress));
		// Deleting the only failed row leaves the bar with no children, and it hides itself.
		refused.findViewById(R.id.delete_upload).performClick();
		assertEquals(0, bar.getChildCount());
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** What SharePhoto hands to the tool box: the photo and the fields of the upload. */
	private Intent uploadIntent(String path, String uuid) {
		HttpParams params = new HttpParams();
		params.addParam("userId", PXSystem.user.getUserId());
		params.addParam("uuid", uuid);
		params.addParam("fromType", 1);
		UploadTask task = new UploadTask();
		task.setData(path);
		task.setParams(params);
		// The "upload" flag and the serialized task are the extras the receiving screen reads.
		return new Intent(app, MainTool.class).putExtra("upload", true).putExtra("task", task);
	}

	/** The editor's next step, for a photo it has made. */
	private SharePhoto openShare() {
		MZPhotoEditMain edit = Robolectric.buildActivity(MZPhotoEditMain.class,
				new Intent(app, MZPhotoEditMain.class).putExtra("path", editedPhoto())).setup().get();
		titleButton(edit).performClick();
		return next(SharePhoto.class);
	}

	/** Starts the app as the launcher does, for the logged-in user, up to the tool box. */
	private ActivityController<MainTool> startHere() {
		// A network fix at 31.25, 121.5 is set before start-up so the location request can
		// succeed.
		fix(LocationManager.NETWORK_PROVIDER, 31.25, 121.5);
		ActivityController<MainTool> tool = startToToolBox();
		// locationStatus 200 means the address is ready, which the share and info screens then
		// show.
		waitFor("the fix", () -> app.locationStatus == 200);
		return tool;
	}
}
