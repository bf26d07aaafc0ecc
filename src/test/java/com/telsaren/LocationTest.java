package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.bigphoto.ui.PXAddressBigPhotoList;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.UploadTask;
import com.telsaren.entity.photo.Photo;
import com.telsaren.ui.PXNearUsersGrid;
import com.telsaren.ui.PXNearUsersList;
import com.telsaren.ui.PXSquareChannelTag;
import com.telsaren.ui.SharePhoto;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

/**
 * Locating (Main, MZActivity, the square, the editor over LocationMethod and LocationWork), nearby
 * photos, nearby users and the place of a published photo, against the server's correction and the
 * geocoding and cell stand-ins of stubs/.
 */
public class LocationTest extends AppTestBase {
	private static final String REFUSED = "定位失败，无法使用该功能";

	/** The start locates by the network, the server corrects the fix, the place is named, the start-up info reports it. */
	@Test
	public void startLocatesCorrectsAndNamesThePlace() {
		Store.User u = newUser("loc");
		logIn(u);
		fix(LocationManager.NETWORK_PROVIDER, 39.95, 116.35);
		launchForFix();
		assertEquals(200, app.locationStatus);
		PXLocation l = app.location;
		assertTrue(l.isLocationUseable());
		assertEquals(39.95, l.getLatitude(), 1e-9);
		assertEquals(116.35, l.getLongitude(), 1e-9);
		assertEquals("中国", l.getCountryName());
		assertEquals("北京市西北区纬39.95经116.35路", l.getAddress());
		assertEquals("西北区纬39.95经116.35路", l.getAddressWithourCity());

		runStartedServices();
		waitFor("the position reported", () -> {
			synchronized (store) {
				return u.lat != null && u.lat == 39.95 && u.lon == 116.35 && "西北区".equals(u.address.get("subLocalityName"));
			}
		});
	}

	/** The other sources: GPS alone at the start; the cell tower alone when the user comes back to the app (MZActivity). */
	@Test
	public void gpsOrCellAloneLocate() {
		logIn(newUser("gps"));
		fix(LocationManager.GPS_PROVIDER, 30.60, 104.10);
		launchForFix();
		assertEquals(200, app.locationStatus);
		assertEquals(30.60, app.location.getLatitude(), 1e-9);
		assertEquals("四川省成都市", app.location.getAdministrativeAreaName() + app.location.getLocalityName());

		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		cell("46000");
		ActivityController<PXSquareChannelTag> square = Robolectric.buildActivity(PXSquareChannelTag.class).setup();
		square.userLeaving().pause().resume();
		waitFor("the cell fix", () -> app.locationStatus == 200 && app.location.getLatitude() != 30.60);
		assertEquals(39.614, app.location.getLatitude(), 1e-9);
		assertEquals(116.247, app.location.getLongitude(), 1e-9);
		assertEquals("北京市西南区纬39.61经116.25路", app.location.getAddress());
	}

	/**
	 * Failure to locate: no provider knows the place and the cell lookup does not know the tower. The
	 * fix stays unknown (361), the square refuses both nearby entries, nothing is reported or
	 * shared, and the editor shows the failure with the box off.
	 */
	@Test
	public void withoutFixNearbyIsRefusedAndNoPlaceShared() throws Exception {
		Store.User u = newUser("nofix");
		logIn(u);
		cell("99901");
		launchForFix();
		assertEquals(-1, app.locationStatus);
		assertFalse(app.location.isLocationUseable());
		assertEquals(361, app.location.getLatitude(), 0);

		PXSquareChannelTag square = Robolectric.buildActivity(PXSquareChannelTag.class).setup().get();
		refused(square.findViewById(R.id.nearShareBtn));
		refused(square.findViewById(R.id.nearUserBtn));
		assertNull(shadowOf(app).getNextStartedActivity());

		runStartedServices();
		waitFor("the start-up info", () -> app.userInitInfo != null);
		synchronized (store) {
			assertNull(u.lat);
		}

		SharePhoto share = sharePhoto(editedPhoto());
		assertFalse(addressBox(share).isChecked());
		assertEquals(share.getString(R.string.location_failue), addressText(share).getText().toString());
		Map<String, String> sent = publish(share);
		assertEquals("-1", sent.get("currentPositionLv"));
		assertFalse(sent.containsKey("p.latitude"));
		assertFalse(sent.containsKey("ea.localityName"));
	}

	/**
	 * Back in the app, the square's nearby entry waits for the new fix (progress dialog, then
	 * the square's handler), lists the photos taken near it, and a photo's place link lists those
	 * near that place.
	 */
	@Test
	public void nearbyPhotosAndPlaceLink() {
		logIn(newUser("near"));
		Store.User owner = newUser("owner");
		Store.Photo here = photoAt(owner, 41.80, 123.445), beyond = photoAt(owner, 41.80, 123.49);
		fix(LocationManager.NETWORK_PROVIDER, 41.80, 123.40);
		ActivityController<PXSquareChannelTag> controller = Robolectric.buildActivity(PXSquareChannelTag.class).setup();
		PXSquareChannelTag square = controller.get();
		synchronized (store) {
			// the server does not answer the correction yet: the fix is still coming
			controller.userLeaving().pause().resume();
			assertEquals(1, app.locationStatus);
			square.findViewById(R.id.nearShareBtn).performClick();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		waitFor("the list opened", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(200, app.locationStatus);
		PXAddressBigPhotoList list = next(PXAddressBigPhotoList.class);
		assertEquals("西区纬41.80经123.40路", header(list));
		List<String> ids = photoIds(list);
		assertTrue(ids.contains(here.id));
		assertFalse(ids.contains(beyond.id));

		ListView rows = (ListView) list.findViewById(R.id.list);
		TextView place = (TextView) rows.getChildAt(1 + ids.indexOf(here.id)).findViewById(R.id.location_content);
		assertEquals("沈阳市东区纬41.80经123.45路", place.getText().toString());
		Spanned link = (Spanned) place.getText();
		link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(place);
		PXAddressBigPhotoList there = next(PXAddressBigPhotoList.class);
		assertEquals("东区纬41.80经123.45路", header(there));
		ids = photoIds(there);
		assertTrue(ids.contains(here.id));
		assertTrue(ids.contains(beyond.id));
	}

	/**
	 * Nearby users at negative coordinates: the nearest users with their distance in the grid, the same
	 * users in the list, and following one from the list.
	 */
	@Test
	public void nearbyUsersWithDistanceFollowedFromList() {
		Store.User me = newUser("here");
		logIn(me);
		Store.User a = userAt("a", -33.45, -70.65), b = userAt("b", -33.47, -70.66);
		fix(LocationManager.GPS_PROVIDER, -33.45, -70.66);
		launchForFix();
		assertEquals(200, app.locationStatus);
		assertEquals("", app.location.getAddress());

		PXSquareChannelTag square = Robolectric.buildActivity(PXSquareChannelTag.class).setup().get();
		square.findViewById(R.id.nearUserBtn).performClick();
		PXNearUsersGrid grid = next(PXNearUsersGrid.class);
		ViewGroup cells = (ViewGroup) grid.findViewById(R.id.near_users_grid);
		waitFor("nearby users", () -> cells.getChildCount() >= 2);
		assertEquals("929m", text(cells.getChildAt(0), R.id.distance));
		assertEquals("2.2km", text(cells.getChildAt(1), R.id.distance));

		rightBar(grid).getChildAt(0).performClick();
		assertTrue(grid.isFinishing());
		PXNearUsersList list = next(PXNearUsersList.class);
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.near_users_list);
		waitFor("the list", () -> rows.getChildCount() >= 2);
		View first = rows.getChildAt(0);
		assertEquals(a.name, text(first, R.id.user_name));
		assertEquals("929m", text(first, R.id.distance));
		assertEquals(b.name, text(rows.getChildAt(1), R.id.user_name));
		CheckBox follow = (CheckBox) first.findViewById(R.id.cite);
		assertEquals(list.getString(R.string.addCite), follow.getText().toString());
		follow.performClick();
		waitFor("followed", () -> {
			synchronized (store) {
				return store.follows(me, a);
			}
		});
		waitFor("the button", () -> list.getString(R.string.cancelCite).equals(
				text(rows.getChildAt(0), R.id.cite)));
	}

	/**
	 * The editor shows the located place; ticking the box again relocates through the
	 * editor's handler; publishing sends the coordinates and the address parts.
	 */
	@Test
	public void publishingSharesThePlace() throws Exception {
		logIn(newUser("share"));
		fix(LocationManager.NETWORK_PROVIDER, 31.30, 121.40);
		launchForFix();
		SharePhoto share = sharePhoto(editedPhoto());
		CheckBox box = addressBox(share);
		TextView address = addressText(share);
		assertTrue(box.isChecked());
		assertEquals("上海市西北区纬31.30经121.40路", address.getText().toString());

		box.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, address.getVisibility());
		PXLocation before = app.location;
		box.performClick();
		assertEquals("正在获取您的位置信息中，请稍候...", address.getText().toString());
		waitFor("the place again", () -> app.location != before && "上海市西北区纬31.30经121.40路".equals(address.getText().toString()));

		Map<String, String> sent = publish(share);
		assertEquals("1", sent.get("currentPositionLv"));
		assertEquals("31.3", sent.get("p.latitude"));
		assertEquals("121.4", sent.get("p.longitude"));
		assertEquals("中国", sent.get("ea.countryName"));
		assertEquals("上海市", sent.get("ea.administrativeAreaName"));
		assertEquals("上海市", sent.get("ea.localityName"));
		assertEquals("西北区", sent.get("ea.subLocalityName"));
		assertEquals("纬31.30经121.40路", sent.get("ea.thoroughfareName"));
		assertFalse(sent.containsKey("ea.feature"));
	}

	/** The editor where the geocoder names nothing (negative coordinates): the box says so, the coordinates alone are sent. */
	@Test
	public void placeWithoutNameSendsCoordinatesOnly() throws Exception {
		logIn(newUser("south"));
		fix(LocationManager.NETWORK_PROVIDER, -22.91, -43.17);
		launchForFix();
		SharePhoto share = sharePhoto(editedPhoto());
		assertTrue(addressBox(share).isChecked());
		assertEquals(share.getString(R.string.location_info_failue), addressText(share).getText().toString());
		Map<String, String> sent = publish(share);
		assertEquals("-22.91", sent.get("p.latitude"));
		assertEquals("-43.17", sent.get("p.longitude"));
		assertFalse(sent.containsKey("ea.countryName"));
	}

	/** The serving cell of the given operator (country and network code). */
	private void cell(String operator) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator(operator);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4521, 1234);
		shadowOf(tm).setCellLocation(cell);
	}

	/** Launches the app as the launcher does and waits for the first fix or its failure. */
	private void launchForFix() {
		Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		waitFor("the fix", () -> app.locationStatus != 1);
	}

	private Store.User userAt(String name, double lat, double lon) {
		Store.User u = newUser(name);
		synchronized (store) {
			u.lat = lat;
			u.lon = lon;
		}
		return u;
	}

	/** A photo on the server, taken at the point, with the address the geocoder gives there. */
	private Store.Photo photoAt(Store.User owner, double lat, double lon) {
		Store.Photo p = photo(owner, null);
		synchronized (store) {
			p.lat = lat;
			p.lon = lon;
			p.address = new LinkedHashMap<String, String>();
			p.address.put("administrativeAreaName", "辽宁省");
			p.address.put("localityName", "沈阳市");
			p.address.put("subLocalityName", "东区");
			p.address.put("thoroughfareName", String.format("纬%.2f经%.2f路", lat, lon));
		}
		return p;
	}

	private static String header(PXAddressBigPhotoList list) {
		ListView rows = (ListView) list.findViewById(R.id.list);
		return ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	private List<String> photoIds(PXAddressBigPhotoList list) {
		ListView rows = (ListView) list.findViewById(R.id.list);
		waitFor("nearby photos", () -> rows.getAdapter().getCount() > 2);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) instanceof Photo)
				ids.add(((Photo) rows.getAdapter().getItem(i)).getPhotoId());
		return ids;
	}

	/** Taps a nearby entry and checks the square's own refusal. */
	private static void refused(View entry) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		entry.performClick();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, shown);
		assertEquals(REFUSED, shadowOf(shown).getMessage().toString());
	}

	private static CheckBox addressBox(Activity share) {
		return (CheckBox) share.findViewById(R.id.addressBtn);
	}

	private static TextView addressText(Activity share) {
		return (TextView) share.findViewById(R.id.showText);
	}

	/** Taps upload and returns the parameters SharePhoto hands on with the task. */
	private Map<String, String> publish(SharePhoto share) throws Exception {
		titleButton(share).performClick();
		UploadTask task = (UploadTask) nextStarted().getSerializableExtra("task");
		Map<String, String> sent = new HashMap<String, String>();
		for (String pair : task.getParams().toString().split("&")) {
			String[] kv = pair.split("=", 2);
			sent.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		return sent;
	}
}
