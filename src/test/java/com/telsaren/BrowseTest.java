package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.telsaren.app.InitTaskService;
import com.telsaren.bigphoto.ui.MZBigPhotosActivity;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.logic.service.EventCountService;
import com.telsaren.ui.camera.albumn.AlbumnDirList;
import com.telsaren.ui.gif.CameraGifCapture;
import com.telsaren.ui.home.MZCiteList;
import com.telsaren.ui.home.MZHotList;
import com.telsaren.ui.home.MZNewestList;
import com.telsaren.ui.home.MZSquareTag;
import com.telsaren.ui.tab.MZEventTab;
import com.telsaren.ui.tab.MZHomeTab;
import com.telsaren.ui.tab.MZMainTab;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import server.Store;

/**
 * Browsing: the community tabs, photo lists, photo detail and a user's photos. Robolectric fakes
 * TabHost and TabActivity (no child activities); the shadows below give back Android's own, so tab
 * contents run in their LocalActivityManager as on a device.
 */
@Config(shadows = {BrowseTest.Host.class, BrowseTest.Spec.class, BrowseTest.Group.class, BrowseTest.Tabs.class,
		BrowseTest.Child.class, BrowseTest.NoSdkSandbox.class})
public class BrowseTest extends AppTestBase {
	/** An activity embedded by a LocalActivityManager has its parent in Activity.mParent. */
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			Activity p = super.getParent();
			return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}


	private static byte[] jpeg;

	/** A small real JPEG, which the server serves as every photo image. */
	private static byte[] jpeg() {
		if (jpeg != null)
			return jpeg;
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return jpeg = out.toByteArray();
	}

	/** A photo of u on the server, newest of all. */
	private Store.Photo photo(Store.User u, String name, String... tags) {
		synchronized (store) {
			Store.Photo p = new Store.Photo();
			p.seq = store.next();
			p.id = "p" + p.seq;
			p.userId = u.id;
			p.name = name;
			p.create = System.currentTimeMillis();
			p.src = p.big = p.small = "/img/" + store.stamp + "/" + p.id + ".jpg";
			store.files.put(p.src, jpeg());
			p.width = 40;
			p.height = 30;
			p.tags.addAll(Arrays.asList(tags));
			store.photos.put(p.id, p);
			return p;
		}
	}

	/** The SD card is in, as on the phones the app was made for. */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void support(Store.User u, Store.Photo p) {
		synchronized (store) {
			store.addRel(store.supports, u.id, p.id);
		}
	}

	private void comment(Store.User u, Store.Photo p, String text) {
		synchronized (store) {
			Store.Comment c = new Store.Comment();
			c.seq = store.next();
			c.id = "c" + c.seq;
			c.photoId = p.id;
			c.userId = u.id;
			c.content = text;
			c.create = System.currentTimeMillis();
			store.comments.put(c.id, c);
		}
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			b.append(((TextView) ((ViewGroup) v).getChildAt(i)).getText());
		return b.toString();
	}

	private MZMainTab mainTab() {
		return Robolectric.buildActivity(MZMainTab.class, new Intent("com.telsaren.ui.MainTab")).setup().get();
	}

	/** The texts of the photos a big-photo list shows, top down. */
	private static List<String> names(MZBigPhotosActivity a) {
		List<String> l = new ArrayList<String>();
		ListAdapter photos = ((HeaderViewListAdapter) a.list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < photos.getCount(); i++)
			l.add(((Photo) photos.getItem(i)).getName());
		return l;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T current(Activity tabs, Class<T> type) {
		Activity a = ((TabActivity) tabs).getCurrentActivity();
		assertEquals(type, a.getClass());
		return (T) a;
	}

	@Test
	public void communityTabs() {
		Store.User me = newUser("tabs"), fan = newUser("fan");
		synchronized (store) {
			store.addRel(store.follows, fan.id, me.id);
			store.event(1, fan, me, true).target = me.id;
		}
		logIn(me);
		MZMainTab main = mainTab();
		MZHomeTab home = current(main, MZHomeTab.class);
		current(home, MZCiteList.class);
		home.findViewById(R.id.tab2).performClick();
		current(home, MZNewestList.class);
		home.findViewById(R.id.tab3).performClick();
		current(home, MZHotList.class);

		TextView badge = (TextView) main.getTabWidget().getChildTabViewAt(3).findViewById(R.id.eventCount);
		assertEquals(View.GONE, badge.getVisibility());
		runStartedServices();
		waitFor("unread badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.getTabWidget().getChildTabViewAt(1).performClick();
		current(main, MZSquareTag.class);
		main.getTabWidget().getChildTabViewAt(3).performClick();
		current(main, MZEventTab.class);

		View bar = main.findViewById(R.id.publishSelectBar);
		main.findViewById(R.id.cameraBtn).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		main.findViewById(R.id.capture).performClick();
		assertEquals("com.telsaren.ui.camera.capture", nextStarted().getAction());
		main.findViewById(R.id.albumn).performClick();
		assertEquals(AlbumnDirList.class.getName(), nextStarted().getComponent().getClassName());
		main.findViewById(R.id.gif).performClick();
		assertEquals(CameraGifCapture.class.getName(), nextStarted().getComponent().getClassName());
		main.findViewById(R.id.cameraBtn).performClick();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void citeFeedAndFollowDialog() {
		Store.User me = newUser("cite"), star = newUser("star"), other = newUser("other");
		synchronized (store) {
			store.addRel(store.follows, me.id, star.id);
			store.bind(me, "1", "cite@weibo.example", PASSWORD);
		}
		photo(star, "old");
		photo(other, "stranger's");
		photo(me, "mine");
		photo(star, "new");
		logIn(me);
		Robolectric.buildService(InitTaskService.class, new Intent(app, InitTaskService.class)).create().startCommand(0, 1);
		waitFor("init info", () -> app.userInitInfo != null && app.userInitInfo.isFollowDialog());

		MZCiteList cite = current(current(mainTab(), MZHomeTab.class), MZCiteList.class);
		waitFor("cite feed", () -> names(cite).equals(Arrays.asList("new", "mine", "old")));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.followText)).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("follow answer", () -> {
			synchronized (store) {
				return me.followAnswered;
			}
		});
		assertEquals(1, me.followType);
	}

	@Test
	public void newestPhotos() {
		Store.User me = newUser("newest"), a = newUser("a");
		photo(a, "first");
		photo(me, "second");
		logIn(me);
		MZHomeTab home = current(mainTab(), MZHomeTab.class);
		home.findViewById(R.id.tab2).performClick();
		MZNewestList newest = current(home, MZNewestList.class);
		waitFor("newest photos", () -> names(newest).size() > 1 && names(newest).subList(0, 2).equals(Arrays.asList("second", "first")));
	}

	@Test
	public void hotGridToPhotoDetail() {
		Store.User me = newUser("hot"), a = newUser("a"), b = newUser("b");
		Store.Photo liked = photo(a, "liked once"), most = photo(a, "liked twice");
		support(me, liked);
		support(me, most);
		support(b, most);
		logIn(me);
		MZHomeTab home = current(mainTab(), MZHomeTab.class);
		home.findViewById(R.id.tab3).performClick();
		MZHotList hot = current(home, MZHotList.class);
		GridView grid = (GridView) hot.findViewById(R.id.list);
		List<String> ids = new ArrayList<String>();
		waitFor("hot photos", () -> {
			ids.clear();
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				ids.add(((SimPhoto) grid.getAdapter().getItem(i)).getId());
			return ids.contains(liked.id);
		});
		assertTrue(ids.indexOf(most.id) < ids.indexOf(liked.id));
		int at = ids.indexOf(most.id);
		grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
		MZPhotoDetail detail = next(MZPhotoDetail.class);
		TextView content = (TextView) detail.findViewById(R.id.content);
		waitFor("photo detail", () -> content.getText().toString().equals("liked twice"));
	}

	@Test
	public void photoDetailAndSwipe() {
		Store.User me = newUser("detail"), a = newUser("a");
		Store.Photo first = photo(a, "at the lake", "湖", "秋天"), second = photo(a, "second");
		synchronized (store) {
			first.lat = 30.25;
			first.lon = 120.15;
			first.address = new HashMap<String, String>();
			first.address.put("localityName", "杭州");
			first.address.put("subLocalityName", "西湖区");
		}
		comment(me, first, "好看");
		support(me, first);
		logIn(me);
		Intent intent = new Intent(app, MZPhotoDetail.class).putExtra("photoId", first.id).putExtra("position", 0)
				.putExtra("photoIds", new ArrayList<String>(Arrays.asList(first.id, second.id)));
		MZPhotoDetail detail = Robolectric.buildActivity(MZPhotoDetail.class, intent).setup().get();
		ImageView image = (ImageView) detail.findViewById(R.id.image);
		waitFor("photo image", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals("at the lake", text(detail, R.id.content));
		assertEquals("湖 秋天", text(detail, R.id.tags_content).trim());
		assertEquals("杭州西湖区", text(detail, R.id.location_content));
		assertTrue(text(detail, R.id.comment_container).contains("好看"));
		assertTrue(text(detail, R.id.support_count).contains("1"));
		assertTrue(text(detail, R.id.comment_count).contains("1"));

		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
		assertTrue(detail.isFinishing());
		MZPhotoDetail after = next(MZPhotoDetail.class);
		assertEquals(second.id, after.getIntent().getStringExtra("photoId"));
		waitFor("next photo", () -> text(after, R.id.content).equals("second"));
	}
}
