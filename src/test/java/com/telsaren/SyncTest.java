/*
 * Tests that drive the SNS sync list, the account bind form, the share editor's sync boxes and the
 * in-app browser against the test server's store, and then check both the screens and the stored
 * bindings. Each test seeds bindings under the store's lock, logs in and opens the screen. It taps
 * or types, delivers the started child activity's result back to its caller, and then polls with
 * waitFor, because row states and toasts only change once the app's requests return. The syncList
 * helper opens the list, and text lays the list out before reading a row.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.ui.PXSyncList;
import com.telsaren.ui.SNSBind;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.UserSettings;
import com.telsaren.ui.WebBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** SNS binding, in the browser (its page's part is AppTestBase.signIn) or on the account form. */
public class SyncTest extends AppTestBase {

	@Test
	public void browserBindThenUnbind() throws Exception {
		// The user is bound in advance to sync id "2", so only the second row (index 1) starts out
		// bound. The row with index 0 maps to syncId=1 and index 3 maps to "4".
		Store.User u = newUser("sns");
		// Every read or write of the store in these tests holds its lock, as the server side works
		// on the same object.
		synchronized (store) {
			store.bind(u, "2", "qq_" + u.id, "pw");
		}
		logIn(u);
		PXSyncList syncs = syncList();
		ListView list = (ListView) syncs.findViewById(R.id.list);
		String[] names = {"新浪微博", "腾讯微博", "人人网", "开心网"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(list, i, R.id.label));
			assertEquals(i == 1 ? "已绑定" : "配置", text(list, i, R.id.state));
		}

		shadowOf(list).performItemClick(0);
		// An unbound row in the list is bound through the browser, which is started for a result
		// with request code 101.
		ShadowActivity.IntentForResult web = shadowOf(syncs).getNextStartedActivityForResult();
		assertEquals(101, web.requestCode);
		assertEquals("http://api.example:80/sync/web/bind?syncId=1&userId=" + u.id, web.intent.getStringExtra("url"));
		WebBrowser browser = next(WebBrowser.class);
		signIn(browser, "sina_" + u.id);
		returnTo(syncs, browser);
		// The row label changes only after the list reloads its state, so the test polls instead
		// of asserting at once.
		waitFor("bound", () -> "已绑定".equals(text(list, 0, R.id.state)));
		synchronized (store) {
			assertEquals("sina_" + u.id, binding(u, "1").account);
		}

		// Tapping a row that is already bound asks for confirmation to unbind rather than opening
		// the browser.
		shadowOf(list).performItemClick(0);
		assertEquals("确定解除与新浪微博的绑定吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("unbound", () -> "配置".equals(text(list, 0, R.id.state)));
		synchronized (store) {
			assertNull(binding(u, "1"));
		}
	}

	@Test
	public void accountFormBind() {
		Store.User u = newUser("kx");
		logIn(u);
		PXSyncList syncs = syncList();
		ListView list = (ListView) syncs.findViewById(R.id.list);
		// Row index 3 is bound through the account form rather than the browser, which the request
		// code 200 and the "4" syncId extra show.
		shadowOf(list).performItemClick(3);
		ShadowActivity.IntentForResult form = shadowOf(syncs).getNextStartedActivityForResult();
		assertEquals(200, form.requestCode);
		SNSBind bind = next(SNSBind.class);
		assertEquals("4", bind.getIntent().getStringExtra("syncId"));
		type(bind, R.id.account, "kx_" + u.id);
		type(bind, R.id.password, "pw");
		bind.findViewById(R.id.submit).performClick();
		returnTo(syncs, bind);
		// No waitFor here: idling the main looper is expected to be enough to run the list's
		// refresh before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已绑定", text(list, 3, R.id.state));
		// Binding one row leaves the first row unbound.
		assertEquals("配置", text(list, 0, R.id.state));
		synchronized (store) {
			assertEquals("kx_" + u.id, binding(u, "4").account);
		}
	}

	/** The form asks for a password; an account bound to someone else is refused and the form stays. */
	@Test
	public void accountFormRefusals() {
		// The other user already holds the account that u will try. The u.id suffix keeps account
		// names unique across tests that share the store.
		Store.User other = newUser("taken"), u = newUser("kx");
		synchronized (store) {
			store.bind(other, "4", "shared_" + u.id, "pw");
		}
		logIn(u);
		shadowOf((ListView) syncList().findViewById(R.id.list)).performItemClick(3);
		SNSBind bind = next(SNSBind.class);
		EditText account = (EditText) bind.findViewById(R.id.account);
		assertEquals("使用开心网账号登录", account.getHint().toString());
		account.setText("shared_" + u.id);
		bind.findViewById(R.id.submit).performClick();
		// An empty password is refused on the form itself, so the toast is there at once without a
		// wait.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.password, "pw");
		bind.findViewById(R.id.submit).performClick();
		waitFor("refusal", () -> "该账号已绑定其他用户".equals(ShadowToast.getTextOfLatestToast()));
		// A refusal from the server keeps the form open and stores nothing for u.
		assertFalse(bind.isFinishing());
		synchronized (store) {
			assertNull(binding(u, "4"));
		}
	}

	@Test
	public void editorSyncBoxesFollowStateAndPromptToBind() throws Exception {
		Store.User u = newUser("ed");
		synchronized (store) {
			store.bind(u, "2", "qq_" + u.id, "pw");
		}
		logIn(u);
		// The app is started and then torn down so that its start-up has run before the share
		// screen opens.
		startApp().pause().stop().destroy();
		SharePhoto share = sharePhoto(editedPhoto());
		CheckBox sina = (CheckBox) share.findViewById(R.id.sync_sina), qq = (CheckBox) share.findViewById(R.id.sync_qq);
		// The boxes follow the server's bindings only after loading, so the pre-bound second box
		// is polled for.
		waitFor("sync state", qq::isChecked);
		assertFalse(sina.isChecked());

		sina.performClick();
		// Clicking an unbound box does not tick it. It prompts to bind, and a yes opens the
		// browser with request code 200.
		assertFalse(sina.isChecked());
		assertEquals("您确定要绑定到新浪微博？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult web = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(200, web.requestCode);
		WebBrowser browser = next(WebBrowser.class);
		signIn(browser, "sina_" + u.id);
		returnTo(share, browser);
		waitFor("bound box", sina::isChecked);
		synchronized (store) {
			assertNotNull(binding(u, "1"));
		}

		// Unticking the bound box takes effect at once. A fresh share screen then opens with the
		// new binding ticked and this box still unticked.
		qq.performClick();
		assertFalse(qq.isChecked());
		sina = (CheckBox) sharePhoto(editedPhoto()).findViewById(R.id.sync_sina);
		// The second box is looked up from the new screen's root view, not the old share screen.
		CheckBox qq2 = (CheckBox) sina.getRootView().findViewById(R.id.sync_qq);
		waitFor("sync state", sina::isChecked);
		assertFalse(qq2.isChecked());
	}

	/** Back leaves the browser cancelled and the list as it was; a link is loaded in the same browser. */
	@Test
	public void browserLinksAndBack() throws Exception {
		logIn(newUser("back"));
		PXSyncList syncs = syncList();
		ListView list = (ListView) syncs.findViewById(R.id.list);
		shadowOf(list).performItemClick(1);
		ShadowActivity.IntentForResult web = shadowOf(syncs).getNextStartedActivityForResult();
		WebBrowser browser = next(WebBrowser.class);
		WebView view = (WebView) browser.findViewById(R.id.m_webView);
		// The browser first loads the url it was started with.
		waitFor("page", () -> web.intent.getStringExtra("url").equals(shadowOf(view).getLastLoadedUrl()));
		// The page's client claims the link by returning true, and then loads it in the same
		// WebView.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://api.example:80/sync/web/bind?syncId=3"));
		waitFor("link", () -> "http://api.example:80/sync/web/bind?syncId=3".equals(shadowOf(view).getLastLoadedUrl()));

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
		// The cancelled result is handed back to the list by hand, and the row must stay unbound.
		shadowOf(syncs).receiveResult(web.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("配置", text(list, 1, R.id.state));
	}

	/**
	 * Returns the first binding in the store for that user and sync id, or null if there is none.
	 * Callers must hold the store's lock.
	 */
	private Store.Binding binding(Store.User u, String syncId) {
		for (Store.Binding b : store.bindings)
			if (b.userId.equals(u.id) && b.syncId.equals(syncId))
				return b;
		return null;
	}

	/** The SNS list as the settings screen opens it, after the app's start. */
	private PXSyncList syncList() {
		// The app's start runs first, and then the settings screen's SNS button starts the list,
		// which next builds.
		startApp().pause().stop().destroy();
		Robolectric.buildActivity(UserSettings.class).setup().get().findViewById(R.id.sns_synchronous).performClick();
		return next(PXSyncList.class);
	}

	private String text(ListView list, int row, int id) {
		// A ListView creates its row views only on layout, so the list is measured and laid out at
		// 480 by 800 first. getChildAt counts only the rows that fit.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

}
