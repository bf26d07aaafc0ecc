package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.telsaren.entity.userz.User;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.UserSettings;
import com.telsaren.ui.tab.MZMainTab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
}
