/*
 * Tests browsing the community screens against the stub server. Each test adds its own users,
 * photos, likes, comments and follows to the shared store, under the store's lock, and logs in. It
 * then builds a screen and uses waitFor until the app's background loads show the expected rows,
 * images or toasts. Screens the app starts are built in turn with next(), so one test can follow a
 * path through several activities. The private helpers read a big-photo list's photo names, draw a
 * swipe, read an image's scale, and set dates in the filter's picker.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.bigphoto.ui.MZBigPhotosActivity;
import com.telsaren.bigphoto.ui.PXTagsBigPhotoList;
import com.telsaren.bigphoto.ui.PXUserBigPhotoList;
import com.telsaren.entity.PXTag;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.Login;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.MZPhotoFilter;
import com.telsaren.ui.MyPhotoTags;
import com.telsaren.ui.PXUserSearch;
import com.telsaren.ui.UserPhotosList;
import com.telsaren.ui.UserSettings;
import com.telsaren.ui.WatchImage;
import com.telsaren.ui.camera.MyZoomView;
import com.telsaren.ui.camera.albumn.AlbumnDirList;
import com.telsaren.ui.gif.CameraGifCapture;
import com.telsaren.ui.home.MZCiteList;
import com.telsaren.ui.home.MZHotList;
import com.telsaren.ui.home.MZNewestList;
import com.telsaren.ui.home.MZSquareTag;
import com.telsaren.ui.home.MZUserDiaryInHome;
import com.telsaren.ui.tab.MZEventTab;
import com.telsaren.ui.tab.MZHomeTab;
import com.telsaren.ui.tab.MZMainTab;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Browsing: the community tabs, photo lists, photo detail and a user's photos. */
public class BrowseTest extends AppTestBase {
	/** The SD card is in, as on the phones the app was made for. */
	@Before
	public void setUp() {
		// Photo saves and the crash-log folder checked in photoDetailAndSwipe live on the card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** u likes p. */
	private void support(Store.User u, Store.Photo p) {
		// The store is read by the server's threads as well, so changes are made under its lock.
		synchronized (store) {
			store.addRel(store.supports, u.id, p.id);
		}
	}

	/** A finger drawn across the view by dx pixels. */
	private static void swipe(View v, float dx) {
		// A press at (200,100) and a move by dx 10 ms later, with no lift. In these tests -150, a
		// leftward move, opens the next photo, and +150 tries the previous one.
		v.dispatchTouchEvent(touch(0, 0, MotionEvent.ACTION_DOWN, 200, 100));
		v.dispatchTouchEvent(touch(0, 10, MotionEvent.ACTION_MOVE, 200 + dx, 100));
	}

	/** The scale of the image matrix of the view. */
	private static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// Only the x scale is read; the zoom check in fullImageZoomAndSave compares it before and
		// after a pinch.
		return m[Matrix.MSCALE_X];
	}

	/** Taps a date field of the filter and sets the date in the picker it opens. */
	private static void pickDate(Activity a, int field, int year, int month, int day) {
		a.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0 here, as in Android's pickers, so 0 is January and 11 December.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main looper run what the picker's OK button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the photos a big-photo list shows, top down. */
	private static List<String> names(MZBigPhotosActivity a) {
		List<String> l = new ArrayList<String>();
		// The list has a header or footer row, so its adapter wraps the photos' own adapter;
		// unwrapping leaves only photos in the count.
		ListAdapter photos = ((HeaderViewListAdapter) a.list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < photos.getCount(); i++)
			l.add(((Photo) photos.getItem(i)).getName());
		return l;
	}

	@Test
	public void communityTabs() {
		Store.User me = newUser("tabs"), fan = newUser("fan");
		synchronized (store) {
			store.addRel(store.follows, fan.id, me.id);
			// An event whose target is me, which the unread badge counts below.
			store.event(1, fan, me, true).target = me.id;
		}
		logIn(me);
		MZMainTab main = mainTab().get();
		MZHomeTab home = current(main, MZHomeTab.class);
		current(home, MZCiteList.class);
		home.findViewById(R.id.tab2).performClick();
		current(home, MZNewestList.class);
		home.findViewById(R.id.tab3).performClick();
		current(home, MZHotList.class);

		// Tab 3's badge starts hidden and shows only once the services the tabs asked for have
		// run.
		TextView badge = (TextView) main.getTabWidget().getChildTabViewAt(3).findViewById(R.id.eventCount);
		assertEquals(View.GONE, badge.getVisibility());
		runStartedServices();
		waitFor("unread badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.getTabWidget().getChildTabViewAt(1).performClick();
		// Tabs 1 and 2 both show MZSquareTag.
		current(main, MZSquareTag.class);
		main.getTabWidget().getChildTabViewAt(2).performClick();
		current(main, MZSquareTag.class);
		main.getTabWidget().getChildTabViewAt(3).performClick();
		assertEquals("1", text(current(main, MZEventTab.class), R.id.selfEventCount));
		main.getTabWidget().getChildTabViewAt(4).performClick();
		current(main, MZUserDiaryInHome.class);

		View bar = main.findViewById(R.id.publishSelectBar);
		main.findViewById(R.id.cameraBtn).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		main.findViewById(R.id.capture).performClick();
		// Capture is started by action, the other two by class.
		assertEquals("com.telsaren.ui.camera.capture", nextStarted().getAction());
		main.findViewById(R.id.albumn).performClick();
		assertEquals(AlbumnDirList.class.getName(), nextStarted().getComponent().getClassName());
		main.findViewById(R.id.gif).performClick();
		assertEquals(CameraGifCapture.class.getName(), nextStarted().getComponent().getClassName());
		// A second tap on the camera button hides the bar again.
		main.findViewById(R.id.cameraBtn).performClick();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void citeFeedAndFollowDialog() {
		Store.User me = newUser("cite"), star = newUser("star"), other = newUser("other");
		synchronized (store) {
			store.addRel(store.follows, me.id, star.id);
			// The store record for me from bind(), read by the app at start-up.
			store.bind(me, "1", "cite@weibo.example", PASSWORD);
		}
		photo(star, "old");
		photo(other, "stranger's");
		photo(me, "mine");
		photo(star, "new");
		logIn(me);
		// startApp runs Main and its services until the start-up info is in, before the tabs are
		// opened.
		startApp();

		MZCiteList cite = current(tab("home", MZHomeTab.class), MZCiteList.class);
		// me follows star, not other: the feed holds star's photos and me's own, newest first, but
		// not the stranger's.
		waitFor("cite feed", () -> names(cite).equals(Arrays.asList("new", "mine", "old")));

		// By the time the feed is in, the app has shown an alert; tapping its follow text and then
		// OK is expected to send follow type 1.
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
		MZHomeTab home = tab("home", MZHomeTab.class);
		SharedPreferences cache = app.getSharedPreferences("photo", 0);
		// The cite feed is cached in the "photo" preferences under "home:" and the user id; the
		// test checks this key is still there after the newest list loads.
		waitFor("cite feed cached", () -> cache.contains("home:" + me.id));
		home.findViewById(R.id.tab2).performClick();
		MZNewestList newest = current(home, MZNewestList.class);
		// The store is shared across tests, so only the first two names are compared; size > 1
		// keeps subList from throwing.
		waitFor("newest photos", () -> names(newest).size() > 1 && names(newest).subList(0, 2).equals(Arrays.asList("second", "first")));
		assertTrue(cache.contains("home:" + me.id));
	}

	@Test
	public void hotGridToPhotoDetail() {
		Store.User me = newUser("hot"), b = newUser("b");
		// Two likes, from me and from b.
		Store.Photo most = photo(b, "liked twice");
		support(me, most);
		support(b, most);
		logIn(me);
		MZHomeTab home = tab("home", MZHomeTab.class);
		home.findViewById(R.id.tab3).performClick();
		MZHotList hot = current(home, MZHotList.class);
		GridView grid = (GridView) hot.findViewById(R.id.list);
		List<String> ids = new ArrayList<String>();
		// The list is rebuilt on each poll, since the grid may fill in steps; the hot grid holds
		// photos of other tests too, so the position is looked up by id.
		waitFor("hot photos", () -> {
			ids.clear();
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				ids.add(((SimPhoto) grid.getAdapter().getItem(i)).getId());
			return ids.contains(most.id);
		});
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
			// The location line is expected to join the locality name and the sub-locality name
			// with nothing between them.
			first.lat = 30.25;
			first.lon = 120.15;
			first.address = new HashMap<String, String>();
			first.address.put("localityName", "杭州");
			first.address.put("subLocalityName", "西湖区");
		}
		comment(me, first, "好看");
		support(me, first);
		logIn(me);
		// The id list and position 0 let a swipe move on to the second photo.
		Intent intent = new Intent(app, MZPhotoDetail.class).putExtra("photoId", first.id).putExtra("position", 0)
				.putExtra("photoIds", new ArrayList<String>(Arrays.asList(first.id, second.id)));
		MZPhotoDetail detail = Robolectric.buildActivity(MZPhotoDetail.class, intent).setup().get();
		ImageView image = (ImageView) detail.findViewById(R.id.image);
		// Width 40 is the server's 40×30 JPEG, so this waits for that image rather than for any
		// drawable.
		waitFor("photo image", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals("at the lake", text(detail, R.id.content));
		// Tags are expected joined with spaces; the text is trimmed before the compare.
		assertEquals("湖 秋天", text(detail, R.id.tags_content).trim());
		assertEquals("杭州西湖区", text(detail, R.id.location_content));
		assertTrue(text(detail, R.id.comment_container).contains("好看"));
		assertTrue(text(detail, R.id.support_count).contains("1"));
		assertTrue(text(detail, R.id.comment_count).contains("1"));

		// A left swipe finishes this detail and starts one for the next id in the list.
		swipe(image, -150);
		assertTrue(detail.isFinishing());
		MZPhotoDetail after = next(MZPhotoDetail.class);
		assertEquals(second.id, after.getIntent().getStringExtra("photoId"));
		waitFor("next photo", () -> text(after, R.id.content).equals("second"));
		// Checks that no file was written to the app's exception folder.
		assertEquals("no crash logged", 0, PXUtil.getDirectFile("/exception").list().length);
	}

	@Test
	public void fullImageZoomAndSave() throws Exception {
		Store.User me = newUser("watch"), a = newUser("a");
		Store.Photo p = photo(a, "to keep");
		logIn(me);
		MZPhotoDetail detail = Robolectric.buildActivity(MZPhotoDetail.class,
				new Intent(app, MZPhotoDetail.class).putExtra("photoId", p.id)).setup().get();
		ImageView image = (ImageView) detail.findViewById(R.id.image);
		waitFor("photo image", () -> image.getDrawable() instanceof BitmapDrawable);

		// The save from the menu is expected to land under DCIM/Camera, named by the photo's id.
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + p.id + ".jpg");
		detail.findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		byte[] kept;
		synchronized (store) {
			kept = store.files.get(p.src);
		}
		// The saved file must equal the server's bytes exactly, not a re-encoded image.
		waitFor("photo saved", () -> saved.exists() && Arrays.equals(Files.readAllBytes(saved.toPath()), kept));
		// Deleted, so the check after WatchImage's save proves that save wrote it again.
		assertTrue(saved.delete());

		// Two taps 150 ms apart make a double tap, which opens WatchImage.
		image.dispatchTouchEvent(touch(0, 0, MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(0, 50, MotionEvent.ACTION_UP, 100, 100));
		image.dispatchTouchEvent(touch(0, 150, MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(0, 200, MotionEvent.ACTION_UP, 100, 100));
		WatchImage watch = next(WatchImage.class);
		MyZoomView zoom = (MyZoomView) watch.findViewById(R.id.zoom_view);
		waitFor("full image", () -> zoom.getDrawable() instanceof BitmapDrawable);
		float fit = scale(zoom);
		zoom.dispatchTouchEvent(touch(0, 0, MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger, index 1 shifted into the action, lands 50 px right of the first.
		zoom.dispatchTouchEvent(touch(0, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 100));
		// Both fingers move out to 100 px apart, twice the first 50, so the scale is expected to
		// double from the fit scale.
		zoom.dispatchTouchEvent(touch(0, 20, MotionEvent.ACTION_MOVE, 75, 100, 175, 100));
		assertEquals(2 * fit, scale(zoom), 0.01);

		// The title button of WatchImage saves the full image again.
		titleButton(watch).performClick();
		assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
	}

	@Test
	public void hotTagsToTagPhotos() {
		Store.User me = newUser("tags"), a = newUser("a"), b = newUser("b");
		// The store is shared across tests, so me's id in the tag name keeps the tag's photos to
		// these three.
		String tag = "晚霞" + me.id;
		photo(a, "one", tag);
		photo(b, "two", tag);
		photo(a, "three", tag, "云");
		photo(a, "untagged");
		logIn(me);
		MZMainTab main = mainTab().get();
		main.getTabWidget().getChildTabViewAt(1).performClick();
		MZSquareTag square = current(main, MZSquareTag.class);
		ListView list = (ListView) square.findViewById(R.id.list);
		// A one-cell array, so the lambda can write the position; it keeps the last row that
		// matches.
		int[] at = {-1};
		waitFor("hot tags", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof PXTag && tag.equals(((PXTag) list.getAdapter().getItem(i)).getName()))
					at[0] = i;
			return at[0] >= 0;
		});
		list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
		PXTagsBigPhotoList tagged = next(PXTagsBigPhotoList.class);
		// The untagged photo is left out, and the three are listed newest first.
		waitFor("tag photos", () -> names(tagged).equals(Arrays.asList("three", "two", "one")));

		type(square, R.id.search_key, "star");
		square.findViewById(R.id.search_btn).performClick();
		Intent search = nextStarted();
		assertEquals(PXUserSearch.class.getName(), search.getComponent().getClassName());
		// The typed key goes to the user search as the "key" extra.
		assertEquals("star", search.getStringExtra("key"));
	}

	@Test
	public void userPhotosFilterAndTags() throws Exception {
		Store.User me = newUser("viewer"), a = newUser("owner");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The create times are set after photo() made each one. The unfiltered list below follows
		// the order of the calls, newest call first, not these dates.
		photo(a, "beach old").create = day.parse("2019-07-01").getTime();
		photo(a, "beach day", "海").create = day.parse("2020-05-01").getTime();
		photo(a, "city").create = day.parse("2021-06-01").getTime();
		photo(a, "beach night", "海", "夜").create = day.parse("2021-03-01").getTime();
		logIn(me);
		PXUserBigPhotoList all = Robolectric.buildActivity(PXUserBigPhotoList.class,
				new Intent(app, PXUserBigPhotoList.class).putExtra("userId", a.id)).setup().get();
		// The unfiltered order is the reverse of the calls, though city has the latest date.
		waitFor("a user's photos", () -> names(all).equals(Arrays.asList("beach night", "city", "beach day", "beach old")));

		titleButton(all).performClick();
		// The title button finishes the list and opens the filter.
		assertTrue(all.isFinishing());
		MZPhotoFilter filter = next(MZPhotoFilter.class);
		type(filter, R.id.keyword, "beach");
		pickDate(filter, R.id.start, 2020, 0, 1);
		pickDate(filter, R.id.end, 2021, 11, 31);
		filter.findViewById(R.id.orderType).performClick();
		// Picks the order type at index 1 of the alert's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		filter.findViewById(R.id.submit).performClick();
		PXUserBigPhotoList filtered = next(PXUserBigPhotoList.class);
		// The keyword drops city and the dates drop the 2019 photo; the order chosen puts the 2020
		// photo before the 2021 one.
		waitFor("filtered photos", () -> names(filtered).equals(Arrays.asList("beach day", "beach night")));

		// Tapping the title label, then its tag item, opens the user's tags.
		filtered.getWindow().findViewById(R.id.titleLabel).performClick();
		filtered.findViewById(R.id.tag).performClick();
		MyPhotoTags tags = next(MyPhotoTags.class);
		ListView list = (ListView) tags.findViewById(R.id.list);
		waitFor("a user's tags", () -> list.getAdapter().getCount() > 1);
		// Tag 海 is on two photos and is expected first, before 夜 with one.
		assertEquals("海", ((PXTag) list.getAdapter().getItem(0)).getName());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PXUserBigPhotoList tagged = next(PXUserBigPhotoList.class);
		// Photos with the tag, the later added first.
		waitFor("photos with the tag", () -> names(tagged).equals(Arrays.asList("beach night", "beach day")));
	}

	@Test
	public void likedPhotosPagingToDetailAndTags() {
		Store.User me = newUser("fan"), a = newUser("a");
		List<Store.Photo> liked = new ArrayList<Store.Photo>();
		for (int i = 0; i < 50; i++) {
			// Added at the front, so liked.get(0) is the newest like and indices follow the grid's
			// order.
			liked.add(0, photo(a, "liked " + i));
			support(me, liked.get(0));
		}
		logIn(me);
		UserPhotosList photos = Robolectric.buildActivity(UserPhotosList.class,
				new Intent(app, UserPhotosList.class).putExtra("userId", me.id)).setup().get();
		GridView grid = (GridView) photos.findViewById(R.id.list);
		// The test expects 52 cells for the first page of likes.
		waitFor("liked photos", () -> grid.getAdapter().getCount() == 52);
		assertEquals(liked.get(0).id, ((SimPhoto) grid.getAdapter().getItem(0)).getId());

		// The listener is called with a null view.
		grid.performItemClick(null, 47, 47);
		MZPhotoDetail detail = next(MZPhotoDetail.class);
		assertEquals(liked.get(47).id, detail.getIntent().getStringExtra("photoId"));
		ImageView image = (ImageView) detail.findViewById(R.id.image);
		// The ids beyond this page load in the background, so this swipes again until one finishes
		// the detail.
		waitFor("the ids of the next page", () -> {
			swipe(image, -150);
			return detail.isFinishing();
		});
		// The swipe from index 47 opens the photo at 48.
		assertEquals(liked.get(48).id, next(MZPhotoDetail.class).getIntent().getStringExtra("photoId"));

		// The title button opens the tag list of the grid's user.
		titleButton(photos).performClick();
		Intent tags = nextStarted();
		assertEquals(MyPhotoTags.class.getName(), tags.getComponent().getClassName());
		assertEquals(me.id, tags.getStringExtra("userId"));
	}

	/** The footer row of a big-photo list ("点击加载更多"). */
	private static View footer(MZBigPhotosActivity a) {
		ListAdapter rows = a.list.getAdapter();
		// The footer is the last row of the list's wrapped adapter.
		return rows.getView(rows.getCount() - 1, null, a.list);
	}

	@Test
	public void pagingStopsAtTheLastPage() {
		Store.User me = newUser("pages"), star = newUser("star"), other = newUser("other");
		synchronized (store) {
			store.addRel(store.follows, me.id, star.id);
		}
		// Twenty-one photos: one more than the 20 of a page.
		for (int i = 0; i < 21; i++)
			photo(star, "p" + i);
		for (int i = 0; i < 49; i++)
			support(me, photo(other, "liked"));
		logIn(me);
		MZCiteList cite = current(tab("home", MZHomeTab.class), MZCiteList.class);
		waitFor("first page", () -> names(cite).size() == 20);
		// With a second page to load, the footer shows.
		assertEquals(View.VISIBLE, footer(cite).getVisibility());
		footer(cite).performClick();
		waitFor("second page", () -> names(cite).size() == 21);
		// The second page holds the oldest, p0, and the footer then hides.
		assertEquals("p0", names(cite).get(20));
		assertEquals(View.GONE, footer(cite).getVisibility());
		// The refresh button sits on the home tab that holds the list; it reloads from the first
		// page.
		cite.getParent().findViewById(R.id.reflesh).performClick();
		waitFor("first page again", () -> names(cite).size() == 20);

		UserPhotosList liked = Robolectric.buildActivity(UserPhotosList.class,
				new Intent(app, UserPhotosList.class).putExtra("userId", me.id)).setup().get();
		GridView grid = (GridView) liked.findViewById(R.id.list);
		waitFor("liked photos", () -> grid.getAdapter().getCount() == 52);
		// Cells 49 and 50 act as paging cells: on the first page 49 gives the already-first toast.
		grid.performItemClick(null, 49, 49);
		assertEquals(app.getString(R.string.alreadyFirst), ShadowToast.getTextOfLatestToast());
		grid.performItemClick(null, 50, 50);
		// Cell 50 loads the next page, which the test expects to have 8 cells.
		waitFor("last page", () -> grid.getAdapter().getCount() == 8);
		// On that page cell 6 gives the already-last toast, and cell 5 goes back to a first page
		// of 52 cells.
		grid.performItemClick(null, 6, 6);
		assertEquals(app.getString(R.string.alreadyLastest), ShadowToast.getTextOfLatestToast());
		grid.performItemClick(null, 5, 5);
		assertEquals(52, grid.getAdapter().getCount());
	}

	@Test
	public void emptyListsSayNothingIsThere() {
		logIn(newUser("lonely"));
		MZCiteList cite = current(tab("home", MZHomeTab.class), MZCiteList.class);
		// A new user follows nobody, so the feed is empty; its notice replaces the list.
		waitFor("no cites warning", () -> cite.findViewById(R.id.no_cites_enter) != null);
		assertEquals(View.GONE, cite.list.getVisibility());
		cite.findViewById(R.id.no_cites_enter).performClick();
		assertEquals(UserSettings.class.getName(), nextStarted().getComponent().getClassName());

		PXTagsBigPhotoList tag = Robolectric.buildActivity(PXTagsBigPhotoList.class,
				new Intent(app, PXTagsBigPhotoList.class).putExtra("tag", "无人用过的标签")).setup().get();
		waitFor("empty tag warning", () -> "没有相关数据...".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(names(tag).isEmpty());
	}

	/** My tags without an answer of the server: the progress closes and the saved login stays. */
	@Test
	public void tagsWithoutAnswerKeepTheLogin() {
		Store.User me = newUser("untold");
		logIn(me);
		// Every connection is now closed unanswered, until serverBack restores the server after
		// the test.
		serverAnswers(null);
		Robolectric.buildActivity(MyPhotoTags.class, new Intent(app, MyPhotoTags.class).putExtra("userId", me.id)).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("no answer", () -> !progress.isShowing());
		// The saved login must still hold values after the failed request.
		assertFalse(app.getSharedPreferences(app.getString(R.string.share_user), 0).getAll().isEmpty());
	}

	@Test
	public void staleLoginAsksToLogInAgain() {
		Store.User me = newUser("stale");
		logIn(me);
		synchronized (store) {
			// Removes me's session, so the token saved at logIn no longer maps to a user.
			store.sessions.values().remove(me.id);
		}
		current(tab("home", MZHomeTab.class), MZCiteList.class);
		waitFor("re-login prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录已失效，请重新登录", shadowOf(ask).getMessage().toString());
		// By the time the prompt shows, the saved login is cleared.
		assertTrue(app.getSharedPreferences(app.getString(R.string.share_user), 0).getAll().isEmpty());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void detailOfAGonePhotoClosesWithTheMessage() {
		Store.User me = newUser("gone"), a = newUser("a");
		Store.Photo p = photo(a, "deleted soon"), q = photo(a, "kept");
		synchronized (store) {
			// Deleted before the detail opens, so the server no longer has the photo.
			store.deletePhoto(p);
		}
		logIn(me);
		MZPhotoDetail detail = Robolectric.buildActivity(MZPhotoDetail.class, new Intent(app, MZPhotoDetail.class)
				.putExtra("photoId", p.id)).setup().get();
		waitFor("page closed", detail::isFinishing);
		assertEquals("照片不存在", ShadowToast.getTextOfLatestToast());

		MZPhotoDetail first = Robolectric.buildActivity(MZPhotoDetail.class, new Intent(app, MZPhotoDetail.class)
				.putExtra("photoId", q.id).putExtra("photoIds", new ArrayList<String>(Arrays.asList(q.id)))).setup().get();
		waitFor("photo shown", () -> "kept".equals(text(first, R.id.content)));
		// A right swipe on the first photo only shows the toast; the detail stays open.
		swipe(first.findViewById(R.id.image), 150);
		assertEquals(app.getString(R.string.alreadyFirst), ShadowToast.getTextOfLatestToast());
		assertTrue(!first.isFinishing());
	}
}
