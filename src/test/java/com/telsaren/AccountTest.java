/*
 * Drives the account screens end to end under Robolectric: registration, e-mail and SNS login, the
 * login gate met while publishing, password reset and change, and logout. Each test builds its own
 * users with newUser, clicks through the activities, and checks toasts, dialogs, started
 * activities, broadcasts and the records in store. Every lookup on store runs inside
 * synchronized(store), and waitFor guards each check whose result comes only after a server
 * answer. PXSystem.user is the app-wide logged-in user; some tests clear it to act out a fresh
 * start of the app.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.telsaren.entity.UploadTask;
import com.telsaren.entity.userz.User;
import com.telsaren.logic.LoginTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.GetPassword;
import com.telsaren.ui.Login;
import com.telsaren.ui.LoginFilter;
import com.telsaren.ui.LoginSync;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.ModifyPassword;
import com.telsaren.ui.RecommentRegistersList;
import com.telsaren.ui.Register;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.UserSettings;
import com.telsaren.ui.WebBrowser;
import com.telsaren.ui.camera.MZPhotoEditMain;
import com.telsaren.ui.camera.crop.ImageCropHead;
import com.telsaren.ui.home.MZUserDiaryInHome;
import com.telsaren.ui.tab.MZMainTab;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class AccountTest extends AppTestBase {

	/** Register from Login with a gallery head cropped to 150 px; then follow two of the recommended users. */
	@Test
	public void register() throws Exception {
		// Two users with photos are made so the recommendation list can show at least two rows.
		// The seq of a is reused below to build this test's e-mail and nickname.
		Store.User a = newUser("rec");
		photo(a, null);
		photo(newUser("rec"), null);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.reg).performClick();
		Register reg = next(Register.class);
		reg.findViewById(R.id.photo_btn).performClick();
		// Item 1 of the photo menu is the gallery choice, confirmed by the GET_CONTENT action of
		// the intent it starts.
		menuItem(1);
		Intent gallery = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Hands the gallery result back as if a 600 x 400 JPEG had been picked; the crop screen is
		// expected to open next.
		shadowOf(reg).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile(600, 400))));
		ImageCropHead crop = next(ImageCropHead.class);
		// The crop's title button confirms the square, and the test then returns to Register.
		titleButton(crop).performClick();
		returnTo(reg, crop);

		String email = "reg" + a.seq + "@mail.example";
		type(reg, R.id.email, email);
		type(reg, R.id.account, "新人" + a.seq);
		type(reg, R.id.password, PASSWORD);
		reg.findViewById(R.id.register_btn).performClick();
		waitFor("register", () -> PXSystem.user != null);
		Store.User me;
		synchronized (store) {
			me = store.byEmail(email);
			assertEquals("新人" + a.seq, me.name);
			// The stored head decodes 150 px wide although the picked photo was 600 x 400, so the
			// head sent is the cropped square, not the original.
			Bitmap head = BitmapFactory.decodeByteArray(store.files.get(me.head), 0, store.files.get(me.head).length);
			assertEquals(150, head.getWidth());
		}
		assertEquals(me.id, PXSystem.user.getUserId());
		runStartedServices();
		RecommentRegistersList list = next(RecommentRegistersList.class);
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.list);
		waitFor("recommended users", () -> rows.getChildCount() >= 2);
		List<String> chosen = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			// Each row's cite check box carries the recommended user's id as its tag, which keys
			// store.users in the check below.
			CheckBox cite = (CheckBox) rows.getChildAt(i).findViewById(R.id.cite_btn);
			cite.performClick();
			chosen.add((String) cite.getTag());
		}
		titleButton(list).performClick();
		next(MZMainTab.class);
		// Passes only when me has exactly two follows and both are the chosen users, so an extra
		// or wrong follow fails the test.
		waitFor("follows", () -> {
			synchronized (store) {
				return store.count(store.follows, me.id, true) == 2 && store.follows(me, store.users.get(chosen.get(0)))
						&& store.follows(me, store.users.get(chosen.get(1)));
			}
		});
	}

	/**
	 * Register's rules: each bad field shows the form's own message and sends nothing; a used e-mail gets
	 * the server's message. Register opened from the login gate resumes the publishing it wraps.
	 */
	@Test
	public void registerChecks() {
		Store.User old = newUser("old");
		Intent share = new Intent(app, SharePhoto.class).putExtra("pictureKind", 1);
		// LoginFilter receives the SharePhoto intent as its filter extra; this is the publishing
		// step that must resume after registering.
		LoginFilter gate = Robolectric.buildActivity(LoginFilter.class, new Intent(app, LoginFilter.class).putExtra("filter", share)).setup().get();
		gate.findViewById(R.id.reg).performClick();
		Register reg = next(Register.class);
		String email = "new" + old.seq + "@mail.example", name = "新" + old.seq;
		// Each case breaks one field while the others stay valid: a malformed e-mail, a comma in
		// the nickname, a 21-character nickname, and a 5-character password.
		String[][] cases = {{"new@mail", name, PASSWORD, "邮箱格式不正确"}, {email, "a,b", PASSWORD, "昵称含有非法字符"},
				{email, "123456789012345678901", PASSWORD, "昵称长度不符合要求"}, {email, name, "12345", "密码长度必须大于或等于6位"}};
		for (String[] c : cases) {
			type(reg, R.id.email, c[0]);
			type(reg, R.id.account, c[1]);
			type(reg, R.id.password, c[2]);
			reg.findViewById(R.id.register_btn).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestDialog());

		// Only the e-mail and password are retyped. The nickname field still holds name from the
		// last case, so the used e-mail is the only fault.
		type(reg, R.id.email, old.email);
		type(reg, R.id.password, PASSWORD);
		reg.findViewById(R.id.register_btn).performClick();
		waitFor("answer", () -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(PXSystem.user);

		// The fresh e-mail makes every field valid, so this attempt registers.
		type(reg, R.id.email, email);
		reg.findViewById(R.id.register_btn).performClick();
		waitFor("register", () -> PXSystem.user != null);
		assertEquals(SharePhoto.class.getName(), nextStarted().getComponent().getClassName());
		synchronized (store) {
			assertEquals(name, store.byEmail(email).name);
		}
	}

	/** The logged-out toolbox opens Login; e-mail and password log in, and a later start restores the user. */
	@Test
	public void logInByEmail() {
		Store.User u = newUser("mail");
		Login login = fromToolbox(Robolectric.buildActivity(MainTool.class).setup().get());
		type(login, R.id.account, u.email);
		type(login, R.id.password, PASSWORD);
		login.findViewById(R.id.login).performClick();
		waitFor("login", () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(u.id, PXSystem.user.getUserId());
		assertEquals(u.name, PXSystem.user.getName());
		runStartedServices();
		waitFor("init", () -> {
			synchronized (store) {
				// Waits until u's device record in the store holds mobileType "1", set after the
				// login by the services just run.
				return "1".equals(u.device.get("mobileType"));
			}
		});
		assertTrue(login.isFinishing());
		String code = PXSystem.user.getAuthorizedCode();
		next(MZMainTab.class);

		// Clearing the static user makes the next Main start rebuild it. The matching authorized
		// code shows the session from the first login is reused.
		PXSystem.user = null;
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(u.id, PXSystem.user.getUserId());
		assertEquals(code, PXSystem.user.getAuthorizedCode());
	}

	/** Login's error paths: the server's message for a wrong password; an empty account is stopped before sending. */
	@Test
	public void logInRefused() {
		Store.User u = newUser("wrong");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// An account of only spaces counts as empty, so the form stops it with its own toast.
		type(login, R.id.account, "  ");
		login.findViewById(R.id.login).performClick();
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestDialog());

		type(login, R.id.account, u.email);
		type(login, R.id.password, PASSWORD + "x");
		login.findViewById(R.id.login).performClick();
		// The server's refusal arrives as a toast; no screen starts and Login stays open.
		waitFor("answer", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(PXSystem.user);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}

	/** Login's list opens the SNS page in WebBrowser; the page's close() brings the uuid login. */
	@Test
	public void logInThroughSnsPage() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		ListView list = (ListView) login.findViewById(R.id.login_sync_list);
		assertEquals(4, list.getCount());
		list.performItemClick(null, 0, 0);
		WebBrowser web = next(WebBrowser.class);
		String url = web.getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith("http://api.photo-app.example:80/sync/web/login?syncId=1&uuid="));
		String account = "weibo" + System.nanoTime();
		// signIn completes the SNS page for an account named with nanoTime, so each run uses a new
		// one.
		signIn(web, account);
		// Signing in must not move the WebView away from the URL it was first given.
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.m_webView)).getLastLoadedUrl());
		returnTo(login, web);
		waitFor("login", () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (store) {
			// The store's SNS user for sync id "1" and this account must be the user now logged
			// in.
			assertEquals(store.snsUser("1", account, "pw").id, PXSystem.user.getUserId());
		}
		next(MZMainTab.class);

		login = Robolectric.buildActivity(Login.class).setup().get();
		((ListView) login.findViewById(R.id.login_sync_list)).performItemClick(null, 3, 3);
		assertEquals("开心网", ((EditText) next(LoginSync.class).findViewById(R.id.account)).getHint());
	}

	/**
	 * With the SNS LoginSync: publishing logged out opens LoginFilter, whose save-to-gallery
	 * copies the photo once; its Sina icon opens the SNS page, its Kaixin001 icon LoginSync, whose
	 * login resumes SharePhoto.
	 */
	@Test
	public void loginGateWhilePublishing() throws Exception {
		File photo = photoFile(640, 640);
		Intent edit = new Intent(app, MZPhotoEditMain.class).putExtra("path", photo.getPath());
		MZPhotoEditMain editor = Robolectric.buildActivity(MZPhotoEditMain.class, edit).setup().get();
		titleButton(editor).performClick();
		LoginFilter gate = next(LoginFilter.class);
		gate.findViewById(R.id.save_to).performClick();
		// The copy's path comes from PXUtil.getAlumnsFile with the photo's own name, and the toast
		// names that path. Equal lengths show the whole file was written.
		File saved = PXUtil.getAlumnsFile(photo.getName());
		assertEquals("保存图片到" + saved, ShadowToast.getTextOfLatestToast());
		assertEquals(photo.length(), saved.length());
		// A second press finds the copy already made and only says so.
		gate.findViewById(R.id.save_to).performClick();
		assertEquals("已经保存图片!", ShadowToast.getTextOfLatestToast());

		gate.findViewById(R.id.sync_sina).performClick();
		// The Sina icon starts the same SNS page, with syncId 1, as the first entry in Login's
		// list.
		assertTrue(nextStarted().getStringExtra("url").startsWith("http://api.photo-app.example:80/sync/web/login?syncId=1&uuid="));
		gate.findViewById(R.id.sync_kx01).performClick();
		LoginSync sync = next(LoginSync.class);
		String account = "kx" + System.nanoTime();
		type(sync, R.id.account, account);
		type(sync, R.id.password, "pw");
		sync.findViewById(R.id.login).performClick();
		waitFor("login", () -> PXSystem.user != null);
		synchronized (store) {
			// Kaixin001 logins are kept under sync id "4" in the store.
			assertEquals(store.snsUser("4", account, "pw").id, PXSystem.user.getUserId());
		}
		SharePhoto share = next(SharePhoto.class);
		// SharePhoto gets an UploadTask whose data is the edited photo's path, so publishing goes
		// on with the same file.
		assertEquals(photo.getPath(), ((UploadTask) share.getIntent().getSerializableExtra("uploadTask")).getData());
	}

	/** Login's "找回密码" opens GetPassword, whose request shows the server's answer; an unknown e-mail its message. */
	@Test
	public void forgotPassword() {
		Store.User u = newUser("forgot");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		titleButton(login).performClick();
		GetPassword get = next(GetPassword.class);
		type(get, R.id.email, u.email);
		get.findViewById(R.id.submit).performClick();
		assertEquals("密码重置邮件已发送至 " + u.email, dialogMessage());

		// The second request must raise its own dialog. dialogMessage compares against the dialog
		// shown before, so the first message cannot be read twice.
		type(get, R.id.email, "nobody@mail.example");
		get.findViewById(R.id.submit).performClick();
		assertEquals("该邮箱尚未注册", dialogMessage());
	}

	/** Picks an item of the context menu the screen opened. */
	private static void menuItem(int position) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// No row view is passed; the position also serves as the row id.
		menu.getListView().performItemClick(null, position, position);
	}

	/** A JPEG photo in the device's storage. */
	private static File photoFile(int w, int h) throws Exception {
		// nanoTime keeps each file name new, and mkdirs creates DCIM when storage lacks it.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + ".jpg");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), jpeg(w, h, Color.rgb(200, 80, 40)));
		return f;
	}

	/** Settings' ModifyPassword sends the old password's MD5 and the new one, and keeps the login. */
	@Test
	public void changePassword() {
		Store.User u = newUser("change");
		logIn(u);
		UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
		settings.findViewById(R.id.modify_password).performClick();
		ModifyPassword modify = next(ModifyPassword.class);
		type(modify, R.id.password, PASSWORD);
		type(modify, R.id.new_password, "another1");
		type(modify, R.id.re_new_password, "another1");
		modify.findViewById(R.id.submit).performClick();
		// A successful change closes the screen, so the toast is read only after that.
		waitFor("change", modify::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The change is also broadcast under MODIFY_USER_PASSWORD with code 200; one matching
		// intent among all broadcasts is enough.
		boolean broadcast = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			broadcast |= ModifyPassword.MODIFY_USER_PASSWORD.equals(i.getAction()) && i.getIntExtra("code", 0) == 200;
		assertTrue(broadcast);
		String code = PXSystem.user.getAuthorizedCode();
		synchronized (store) {
			// The authorized code still maps to u in the store's sessions, so changing the
			// password kept the session.
			assertEquals(u.id, store.sessions.get(code));
		}
		// After the static user is cleared, authoLogin must bring back the same authorized code.
		PXSystem.user = null;
		PXSystem.authoLogin(app);
		assertEquals(code, PXSystem.user.getAuthorizedCode());

		// LoginTask answers with a User even when it fails, carrying the server's message. The old
		// password therefore yields the refusal text and the new one yields u's id.
		assertEquals("账号或密码错误", loginTask(u.email, PASSWORD).getMessage());
		assertEquals(u.id, loginTask(u.email, "another1").getUserId());
	}

	/**
	 * ModifyPassword's error paths: the checks of the form send nothing; a wrong old password gets the server's message,
	 * and no answer at all says the change failed. The closed screen's receiver is gone.
	 */
	@Test
	public void changePasswordRefused() {
		Store.User u = newUser("refuse");
		logIn(u);
		ActivityController<ModifyPassword> screen = Robolectric.buildActivity(ModifyPassword.class).setup();
		ModifyPassword modify = screen.get();
		// Each case breaks one rule: an empty old password, a 5-character new password, and a
		// confirmation that differs from it.
		String[][] cases = {{"", "another1", "another1", "请输入密码"}, {PASSWORD, "short", "short", "密码长度必须大于或等于6位"},
				{PASSWORD, "another1", "another2", "确认密码与新密码不一致"}};
		for (String[] c : cases) {
			type(modify, R.id.password, c[0]);
			type(modify, R.id.new_password, c[1]);
			type(modify, R.id.re_new_password, c[2]);
			modify.findViewById(R.id.submit).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestDialog());

		// new_password still holds another1 from the last case. With the confirmation matching it,
		// only the old password is wrong.
		type(modify, R.id.password, "wrong-old");
		type(modify, R.id.re_new_password, "another1");
		modify.findViewById(R.id.submit).performClick();
		waitFor("answer", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!modify.isFinishing());
		synchronized (store) {
			// The stored password is unchanged after the refusal.
			assertEquals(PASSWORD, u.password);
		}

		// When the server gives no answer, the screen shows its own failure toast and stays open.
		serverAnswers(null);
		modify.findViewById(R.id.submit).performClick();
		waitFor("no answer", () -> "修改密码失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!modify.isFinishing());
		// Destroying the screen must unregister its MODIFY_USER_PASSWORD receiver; every receiver
		// still registered is checked.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(r -> r.getIntentFilter().hasAction(ModifyPassword.MODIFY_USER_PASSWORD)));
	}

	/**
	 * The mine tab's settings log out; the next start finds no user and shows the logged-out
	 * toolbox.
	 */
	@Test
	public void logOut() {
		logIn(newUser("out"));
		MZUserDiaryInHome mine = tab("mine", MZUserDiaryInHome.class);
		View settingsButton = titleButton(mine);
		// The settings button becomes visible only once the diary has loaded, so it is clicked
		// after that.
		waitFor("diary", () -> settingsButton.getVisibility() == View.VISIBLE);
		settingsButton.performClick();
		UserSettings settings = next(UserSettings.class);
		settings.findViewById(R.id.logout).performClick();
		// Confirms the logout dialog with its positive button.
		answer(AlertDialog.BUTTON_POSITIVE);
		returnTo(mine, settings);
		assertNull(PXSystem.user);
		assertTrue(mine.isFinishing());

		// A fresh Main start after logout must find no user and go on to start the toolbox.
		Robolectric.buildActivity(Main.class).setup();
		assertNull(PXSystem.user);
		waitFor("toolbox", () -> shadowOf(app).peekNextStartedActivity() != null);
		fromToolbox(next(MainTool.class));
	}

	/** The logged-out toolbox: no head on the community button, which opens Login. */
	private Login fromToolbox(MainTool tool) {
		ImageButton sns = (ImageButton) tool.findViewById(R.id.sns);
		// The cast expects a BitmapDrawable; its null bitmap is the empty head.
		assertNull(((BitmapDrawable) sns.getDrawable()).getBitmap());
		sns.performClick();
		return next(Login.class);
	}

	/** The message of the next dialog the app shows. */
	private String dialogMessage() {
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		// Compares by identity with the dialog shown before the click, so an older dialog is never
		// taken for the answer.
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != old);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The app's LoginTask with an e-mail and password, and the user it answers. */
	private User loginTask(String email, String password) {
		// A one-slot array lets the anonymous handler hand the answer back to the waiting test.
		User[] answer = new User[1];
		// The handler is bound to the main looper, so LoginTask's message is delivered on the main
		// thread.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = (User) msg.obj;
			}
		};
		HttpParams params = new HttpParams();
		params.addParam("email", email);
		params.addParam("password", password);
		new LoginTask(handler).execute(params);
		// Waits until the handler has stored a non-null User, whether it reports success or
		// failure.
		waitFor("login answer", () -> answer[0] != null);
		return answer[0];
	}
}
