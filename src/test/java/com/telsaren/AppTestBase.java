package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.telsaren.entity.UploadTask;
import com.telsaren.entity.userz.User;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.UserSettings;
import com.telsaren.ui.WebBrowser;
import com.telsaren.ui.tab.MZMainTab;
import com.telsaren.view.UploadPhotoBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import server.Store;
import server.StubServer;

/**
 * Shared by the tests: the replacement server of stubs/ (one per JVM, its store shared by every test,
 * so each test makes its own users), users logged in as the app keeps them, and the host's part of
 * Android: running what the app starts, and its background work to its end; Android's own tab host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Child.class, RealTabHost.Group.class, RealTabHost.Tabs.class, RealTabHost.Host.class,
		RealTabHost.Spec.class, RealTabHost.NoSdkSandbox.class})
public abstract class AppTestBase {
	protected static final String PASSWORD = "secret1";
	private static int serial;
	private static byte[] photoImage;

	/** The context that stands in for the stub server's own in serverAnswers. */
	private HttpContext broken;
	protected Store store;
	protected PXSystem app;

	/** Android's own last handler of uncaught exceptions, which the app's handler hands on to. */
	@BeforeClass
	public static void runtimeHandler() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
	}

	/**
	 * Native graphics load their JNI classes on the first decode of a file; two app threads doing that
	 * first decode at once can abort the JVM, so the main thread does it before each test.
	 */
	@Before
	public void decodeOnce() throws IOException {
		File file = File.createTempFile("once", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		BitmapFactory.decodeFile(file.getPath());
		file.delete();
	}

	@Before
	public void startServer() {
		store = StubServer.start();
		// the app's static state as a new process has it
		PXSystem.user = null;
		PXSystem.EXIT = false;
		PXSystem.fromTool = false;
		PXSystem.running = true;
		PXSystem.firstRead = false;
		PXSystem.photosListFirstRead = false;
		PXSystem.channelId = null;
		UserSettings.uploadHeadState = false;
		MZMainTab.tag = null;
		app = (PXSystem) RuntimeEnvironment.getApplication();
	}

	/** A new user on the server, with a name and e-mail of its own. */
	protected Store.User newUser(String name) {
		synchronized (store) {
			serial++;
			return store.addUser("user" + serial + "@mail.example", name + serial, PASSWORD);
		}
	}

	/** Logs the user in as the app keeps a login: PXSystem.user and the saved account. */
	protected User logIn(Store.User u) {
		User user = new User();
		synchronized (store) {
			user.setAuthorizedCode(store.token(u));
		}
		user.setUserId(u.id);
		user.setAccount(u.account);
		user.setName(u.name);
		user.saveUser(app);
		PXSystem.user = user;
		return user;
	}

	/** Runs the main looper until the condition holds; the app's background work runs on real threads. */
	protected void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Until the test ends, the server's place is taken by one that answers every request with this
	 * body, or with null by closing the connection unanswered, as a lost network does.
	 */
	protected void serverAnswers(String body) {
		HttpContext ctx = broken != null ? broken : (HttpContext) System.getProperties().get(StubServer.KEY);
		ctx.getServer().removeContext(ctx);
		broken = ctx.getServer().createContext("/", ex -> {
			if (body != null) {
				ex.getRequestBody().readAllBytes();
				byte[] out = body.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			}
			ex.close();
		});
	}

	@After
	public void serverBack() {
		if (broken != null) {
			HttpServer server = broken.getServer();
			server.removeContext(broken);
			HttpContext ctx = (HttpContext) System.getProperties().get(StubServer.KEY);
			System.getProperties().put(StubServer.KEY, server.createContext("/", ctx.getHandler()));
			broken = null;
		}
	}

	/** An upload that the server took: the row says so for a second, then leaves the bar. */
	protected void uploaded(UploadPhotoBar bar) {
		View row = bar.getChildAt(0);
		waitFor("uploaded", () -> "上传成功".equals(text(row, R.id.progress)));
		assertTrue(row.getParent() == bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** The next intent the app started an activity with. */
	protected Intent nextStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** Creates the next activity the app started, as Android would: the class the intent resolves to. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> type) {
		Intent intent = nextStarted();
		if (intent.getComponent() == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			assertNotNull("nothing answers " + intent, info);
			assertEquals(type.getName(), info.activityInfo.name);
		} else {
			assertEquals(type.getName(), intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the app as the launcher does: Main, the services it starts, until the start-up info is in. */
	protected ActivityController<Main> startApp() {
		final int[] inits = new int[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				inits[0]++;
			}
		}, new IntentFilter(MZMainTab.SYSTEM_VERSION_INFO));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, launch).setup();
		runStartedServices();
		waitFor("the start-up info", () -> inits[0] > 0);
		return main;
	}

	/** The app started up to the tool box that Main's timer opens. */
	protected ActivityController<MainTool> startToToolBox() {
		startApp();
		waitFor("Main's timer", () -> shadowOf(app).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainTool.class, nextStarted()).setup();
	}

	/** Runs the services the app asked for, as Android would. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The community tabs, started by their action as MainTool and the logins start them. */
	protected ActivityController<MZMainTab> mainTab() {
		return Robolectric.buildActivity(MZMainTab.class, new Intent("com.telsaren.ui.MainTab")).setup();
	}

	/** The community tabs opened on one of their tabs (home, square, event, mine): the activity it shows. */
	protected <T extends Activity> T tab(String tag, Class<T> type) {
		MZMainTab main = mainTab().get();
		main.getTabHost().setCurrentTabByTag(tag);
		return current(main, type);
	}

	/** The activity a tab activity shows now, which must be of this type. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T current(Activity tabs, Class<T> type) {
		Activity a = ((TabActivity) tabs).getCurrentActivity();
		assertEquals(type, a.getClass());
		return (T) a;
	}

	/** Delivers the result of a screen, once it finishes, to the screen that started it for a result. */
	protected void returnTo(Activity caller, Activity done) {
		waitFor("finished", done::isFinishing);
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** The right of the screen's title bar, where MZActivity.addRightView puts its buttons. */
	protected static ViewGroup rightBar(Activity a) {
		return (ViewGroup) a.getWindow().findViewById(R.id.rightBar);
	}

	/** The last button added to the screen's title bar. */
	protected static View titleButton(Activity a) {
		return rightBar(a).getChildAt(rightBar(a).getChildCount() - 1);
	}

	/** The back button at the left of the title bar. */
	protected static View backButton(Activity a) {
		return ((ViewGroup) a.getWindow().findViewById(R.id.leftBar)).getChildAt(0);
	}

	/** Puts the text into the EditText of this id, as the user types it. */
	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps a button of the alert on show. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the TextView of this id under the view, or of the TextViews of a layout joined. */
	protected static String text(View parent, int id) {
		View v = parent.findViewById(id);
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			b.append(((TextView) ((ViewGroup) v).getChildAt(i)).getText());
		return b.toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The row at this position of the list, scrolled into view. */
	protected View row(AbsListView list, int position) {
		list.setSelection(position);
		waitFor("row " + position, () -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A touch at time t (ms) of a gesture begun at down, by one finger, or by two with xy holding both points. */
	protected static MotionEvent touch(long down, long t, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A JPEG of one colour. */
	protected static byte[] jpeg(int width, int height, int color) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Gives u a head image on the server, a JPEG of this colour. */
	protected void head(Store.User u, int color) {
		synchronized (store) {
			u.head = "/img/" + store.stamp + "/u/" + u.id + ".jpg";
			store.files.put(u.head, jpeg(40, 30, color));
		}
	}

	/** A photo of u on the server, newest of all, its image a 40×30 JPEG the server serves. */
	protected Store.Photo photo(Store.User u, String name, String... tags) {
		if (photoImage == null)
			photoImage = jpeg(40, 30, 0xFFE02020);
		synchronized (store) {
			Store.Photo p = new Store.Photo();
			p.seq = store.next();
			p.id = "p" + p.seq;
			p.userId = u.id;
			p.name = name;
			p.create = System.currentTimeMillis();
			p.src = p.big = p.small = "/img/" + store.stamp + "/" + p.id + ".jpg";
			store.files.put(p.src, photoImage);
			p.width = 40;
			p.height = 30;
			p.tags.addAll(Arrays.asList(tags));
			store.photos.put(p.id, p);
			return p;
		}
	}

	/** u's comment on p. */
	protected void comment(Store.User u, Store.Photo p, String text) {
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

	/** n new users who follow u. */
	protected void fans(Store.User u, int n) {
		for (int i = 0; i < n; i++) {
			Store.User fan = newUser("粉丝");
			synchronized (store) {
				store.addRel(store.follows, fan.id, u.id);
			}
		}
	}

	/** The device's last known fix of the provider. */
	protected void fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, l);
	}

	/** The app's folder of photos to edit and upload, on the SD card. */
	protected static File uploadFolder() {
		return new File(Environment.getExternalStorageDirectory(), "telsaren/Upload");
	}

	/** A 640×480 photo as the editor leaves it in the upload folder; its path. */
	protected static String editedPhoto() {
		Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff3366cc);
		return PXUtil.savePictureByBitmap(bm, "/Upload", "edited" + System.nanoTime() + ".jpg");
	}

	/** SharePhoto as the photo editor starts it, for the photo of this path. */
	protected SharePhoto sharePhoto(String path) {
		UploadTask task = new UploadTask();
		task.setData(path);
		Intent intent = new Intent(app, SharePhoto.class).putExtra("pictureKind", 1).putExtra("uploadTask", task);
		return Robolectric.buildActivity(SharePhoto.class, intent).setup().get();
	}

	/**
	 * The browser's part of an SNS page, which Robolectric's WebView doesn't run: fetches the page the WebView
	 * was given, signs in on its form, and calls the app's JavaScript interface as the answer's script does
	 * (only methods marked @JavascriptInterface, as a WebView allows).
	 */
	protected void signIn(WebBrowser browser, String account) throws Exception {
		WebView view = (WebView) browser.findViewById(R.id.m_webView);
		waitFor("page", () -> shadowOf(view).getLastLoadedUrl() != null);
		URL url = new URL(shadowOf(view).getLastLoadedUrl());
		String page = http(url, null);
		Matcher form = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		assertTrue(page, form.find());
		StringBuilder post = new StringBuilder("account=" + URLEncoder.encode(account, "UTF-8") + "&password=pw");
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (hidden.find())
			post.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		page = http(new URL(url, form.group(1)), post.toString());
		Matcher call = Pattern.compile("javascriptCallback\\.(\\w+)\\(\\)").matcher(page);
		assertTrue(page, call.find());
		Object bridge = shadowOf(view).getJavascriptInterface("javascriptCallback");
		Method method = bridge.getClass().getMethod(call.group(1));
		assertTrue("not open to the page's script", method.isAnnotationPresent(JavascriptInterface.class));
		method.setAccessible(true);
		method.invoke(bridge);
	}

	/** Fetches a page as WebView would: GET, or POST of a form. */
	private static String http(URL url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
