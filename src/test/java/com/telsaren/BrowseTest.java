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
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.telsaren.app.InitTaskService;
import com.telsaren.bigphoto.ui.MZBigPhotosActivity;
import com.telsaren.entity.photo.Photo;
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

	private static final byte[] JPEG = jpeg();

	private static byte[] jpeg() {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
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
			store.files.put(p.src, JPEG);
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
}
