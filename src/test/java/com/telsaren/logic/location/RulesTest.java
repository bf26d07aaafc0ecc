/*
 * Checks the behaviour that other tests rely on in the app's entity, HTTP, utility and location
 * classes, with one independent test per area. The cache test runs in order: it saves a file,
 * checks it, deletes it, then builds a zip and unpacks it. The receiver test installs a
 * main-looper handler before it starts location, because fixes are reported to that handler
 * asynchronously.
 */
package com.telsaren.logic.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsaren.AppTestBase;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.userz.User;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.LocationUtil;
import com.telsaren.logic.utils.MD5Util;
import com.telsaren.logic.utils.PXUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules that the app's classes carry and the other tests rest on.
 */
public class RulesTest extends AppTestBase {

	@Test
	public void entityCodesTellSuccessFromExpiredLogin() {
		User user = new User();
		// The entity reads its code from the JSON, and code 230 marks an expired login.
		user.setJson("{\"code\":230,\"message\":\"登陆信息失效\"}");
		assertTrue(user.isFailueLogin());
		assertFalse(user.isSuccess());
		user.setJson("{\"code\":200,\"message\":\"\",\"user\":{\"userId\":\"u1\"}}");
		assertTrue(user.isSuccess());
		assertFalse(user.isFailueLogin());
		// A User that was never given JSON does not count as a success.
		assertFalse(new User().isSuccess());
	}

	@Test
	public void httpHelperPostsFormsAndGivesNullWhenNoServerAnswers() throws Exception {
		HttpParams params = new HttpParams();
		params.addParam("email", "nobody@mail.example");
		params.addParam("password", "x");
		// The login fails here because the account does not exist, so the test expects a code
		// other than 200 and a message that is not empty.
		JSONObject answer = new JSONObject(HttpConnectHelper.doPost("http://g.server.example:80/m/user/email/login/do", params));
		assertTrue(answer.getInt("code") != 200);
		assertTrue(answer.getString("message").length() > 0);
		// Usually nothing listens on port 1, and in that case doPost returns null instead of
		// throwing.
		assertNull(HttpConnectHelper.doPost("http://localhost:1/m/user/email/login/do", new HttpParams()));
	}

	@Test
	public void listTimeSaysHowLongAgo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// An age of 10 seconds comes back as "just now".
		assertEquals("刚刚", PXUtil.createListTime(format.format(new Date(now - 10 * 1000))));
		// The format drops milliseconds, which can make the time look up to 999 ms newer. The
		// extra second keeps the elapsed time at 5 minutes or more.
		assertEquals("5分钟前", PXUtil.createListTime(format.format(new Date(now - 5 * 60 * 1000 - 1000))));
		assertEquals("3小时前", PXUtil.createListTime(format.format(new Date(now - 3 * 3600 * 1000 - 1000))));
		// A time far in the past comes back as its date part only.
		assertEquals("2011-10-10", PXUtil.createListTime("2011-10-10 12:30:00"));
		// Text that is not a date is returned unchanged.
		assertEquals("昨天", PXUtil.createListTime("昨天"));
	}

	@Test
	public void cacheFilesAreSavedFoundUnzippedAndDeleted() throws Exception {
		String path = PXUtil.savePicture(null, "/img/a/1.jpg", new byte[] { 1, 2, 3 });
		// The cache is looked up by the same path string that was used to save the file.
		assertTrue(PXUtil.isCacheExits(null, "/img/a/1.jpg"));
		assertEquals(3, PXUtil.getFileSize(new File(path)));
		PXUtil.deletePicutreFromCache(path);
		assertFalse(PXUtil.isCacheExits(null, "/img/a/1.jpg"));

		File zip = PXUtil.getFileByPath("/gif", "frames.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < 2; i++) {
			out.putNextEntry(new ZipEntry(i + ".jpg"));
			out.write(new byte[] { (byte) i, 9 });
		}
		// Closing the stream writes the zip's central directory, and Unzip cannot read the archive
		// without it.
		out.close();
		File dir = PXUtil.getFileByPath("/gifShow/p1", null);
		PXUtil.Unzip(zip.getAbsolutePath(), dir.getAbsolutePath());
		assertEquals(2, PXUtil.getFileSize(new File(dir, "1.jpg")));
		// This assertion fails if the folder holds anything besides 0.jpg and 1.jpg.
		assertEquals(2, dir.list().length);
	}

	@Test
	public void receiverKeepsAFixAndReportsFailure() {
		final List<Message> messages = new ArrayList<Message>();
		MKLocationReceiver receiver = new MKLocationReceiver(app);
		receiver.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles each Message once handleMessage returns, so the test keeps a
				// copy.
				messages.add(Message.obtain(msg));
			}
		});
		receiver.onStartLocation();
		assertEquals(1, app.locationStatus);

		PXLocation fix = new PXLocation();
		fix.setJson("{\"code\":200,\"latitude\":-33.9,\"longitude\":-70.6}");
		receiver.onReceiveLocation(fix);
		receiver.onReceiveLocation(null);
		// Messages are delivered on the main looper, so the test waits for them instead of
		// checking straight away.
		waitFor("two location messages", () -> messages.size() == 2);
		assertEquals(1000111, messages.get(0).what);
		assertSame(fix, messages.get(0).obj);
		assertNull(messages.get(1).obj);
		// The null fix did not replace the last good fix, but it did set the status to -1.
		assertSame(fix, app.location);
		assertEquals(-1, app.locationStatus);
	}

	@Test
	public void distanceIsMetresThenKilometres() {
		// 0.001° is about 111.2 m on the Earth. That is under a kilometre, so it is shown in whole
		// metres.
		assertEquals("111m", LocationUtil.distance(0, 0, 0.001, 0));
		// At the equator 0.01° is about 1112 m, which is shown as kilometres to one decimal place.
		assertEquals("1.1km", LocationUtil.distance(0, 0, 0, 0.01));
	}

	@Test
	public void md5IsThirtyTwoLowerHexDigits() {
		// This is the standard MD5 digest of "abc", written as 32 lower-case hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMd5To32("abc"));
	}
}
