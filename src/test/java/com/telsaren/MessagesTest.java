/*
 * Covers private messages, the @-mention picker, the event lists and the unread badges, using
 * several users in the shared store. Tests switch the logged-in user with logIn and reach screens
 * either by building them or by clicking and then taking the next started activity. A screen's
 * result goes back to its opener through returnTo. Requests made as another user go straight to
 * the server through post, so the store holds the state the screens then load. Lists and counts
 * load asynchronously, so tests wait on row counts, badges or broadcast totals before asserting.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.app.MZActivity;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.ATContactTabMain;
import com.telsaren.ui.CitesList;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PXUserSearchForAT;
import com.telsaren.ui.PriMsgDetaiList;
import com.telsaren.ui.PriMsgFansList;
import com.telsaren.ui.PublishComment;
import com.telsaren.ui.PublishPriMsg;
import com.telsaren.ui.RepostPhoto;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.home.MZPrivateMessage;
import com.telsaren.ui.tab.MZEventTab;
import com.telsaren.ui.tab.MZMainTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Private messages, the @-mention picker, the event lists and the unread counts, with two or more users. */
public class MessagesTest extends AppTestBase {
	/** a writes to b, picked among a's fans; b sees it, with the unread count up, reads it, and the count drops. */
	@Test
	public void privateMessageToAFan() {
		Store.User a = newUser("甲"), b = newUser("乙");
		synchronized (store) {
			// b following a puts b among a's fans, so the fan list below has exactly one row.
			store.addRel(store.follows, b.id, a.id);
		}
		logIn(a);
		MZPrivateMessage inbox = messages(mainTab().get());
		ListView list = (ListView) inbox.findViewById(R.id.list);
		// Child 0 is the inbox's "new message" header row, which opens PublishPriMsg.
		list.getChildAt(0).performClick();
		PublishPriMsg publish = next(PublishPriMsg.class);
		publish.findViewById(R.id.add_contact).performClick();
		PriMsgFansList fans = next(PriMsgFansList.class);
		ListView fanList = (ListView) fans.findViewById(R.id.list);
		waitFor("fans", () -> rows(fanList) == 1);
		fanList.performItemClick(fanList.getChildAt(0), 0, 0);
		// Returning from the fan list hands the picked fan to the editor as its recipient.
		returnTo(publish, fans);
		assertEquals(b.name, text(publish, R.id.reciver));
		type(publish, R.id.editor, "你好");
		titleButton(publish).performClick();
		waitFor("sent", publish::isFinishing);

		logIn(b);
		MZMainTab main = mainTab().get();
		runStartedServices();
		// The count service run above must raise b's event-tab badge to 1 for the unread message.
		waitFor("count", () -> "1".equals(badge(main).getText().toString()));
		MZPrivateMessage bInbox = messages(main);
		ListView bList = (ListView) bInbox.findViewById(R.id.list);
		waitFor("inbox", () -> rows(bList) == 1);
		View row = item(bList, 0);
		assertEquals("你好", text(row, R.id.content));
		// This green background is how an unread message row is drawn.
		assertEquals(0xffe5ffe5, ((ColorDrawable) row.getBackground()).getColor());
		// the server marked it read: a new count from it leaves no badge
		int sent = shadowOf(app).getBroadcastIntents().size();
		runStartedServices();
		// At least three broadcasts past the earlier total means the new count has been delivered;
		// it is 0 because loading the inbox marked the message read.
		waitFor("new count", () -> shadowOf(app).getBroadcastIntents().size() >= sent + 3);
		assertEquals(0, app.unreadMessageCount);
		assertEquals(View.GONE, badge(main).getVisibility());

		// Position 1 is the first message, because position 0 is the header row.
		bList.performItemClick(row, 1, 1);
		PriMsgDetaiList detail = next(PriMsgDetaiList.class);
		ListView lines = (ListView) detail.findViewById(R.id.list);
		waitFor("conversation", () -> rows(lines) == 1);
		assertEquals("你好", text(item(lines, 0), R.id.others_content));

		row.performLongClick();
		// The context item with id 112, once confirmed, is expected to empty the list.
		bInbox.onContextItemSelected(new RoboMenuItem(112));
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("deleted", () -> rows(bList) == 0);
	}

	/** The editors' "@" opens the picker: a recent mention (then from the contact_ file), a followed user, a search hit. */
	@Test
	public void mentionPickerFillsTheEditors() {
		Store.User a = newUser("甲"), b = newUser("乙"), c = newUser("丙");
		synchronized (store) {
			// a follows b, and c is a's recent mention, so the picker's first tab lists c and its
			// followed tab lists b.
			store.addRel(store.follows, a.id, b.id);
			store.addRel(store.mentions, a.id, c.id);
		}
		String p = photo(b, null).id;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logIn(a);
		PublishComment comment = Robolectric.buildActivity(PublishComment.class,
				new Intent(app, PublishComment.class).putExtra("photoId", p)).setup().get();
		ATContactTabMain picker = openPicker(comment);
		pickRow((MZActivity) picker.getCurrentActivity(), comment, picker);
		assertEquals("@" + c.name + " ", editorText(comment));
		// Picking a user writes a's recent mentions to the contact_ file.
		assertNotNull(PXUtil.readFromFile(app, "contact_" + a.id));
		synchronized (store) {
			// b becomes a server-side mention only after the file is written, so share and repost
			// still showing c proves they read the file.
			store.addRel(store.mentions, a.id, b.id);
		}
		// SharePhoto and RepostPhoto take the recent mention from the contact_ file
		SharePhoto share = sharePhoto(editedPhoto());
		RepostPhoto repost = Robolectric.buildActivity(RepostPhoto.class, new Intent(app, RepostPhoto.class).putExtra("photoId", p))
				.setup().get();
		for (MZActivity editor : new MZActivity[] {share, repost}) {
			picker = openPicker(editor);
			pickRow((MZActivity) picker.getCurrentActivity(), editor, picker);
			assertEquals("@" + c.name + " ", editorText(editor));
		}

		picker = openPicker(comment);
		// The second radio button switches the picker to a's followed users, where b is the only
		// row.
		picker.findViewById(R.id.radio_button2).performClick();
		pickRow((MZActivity) picker.getCurrentActivity(), comment, picker);
		assertEquals("@" + c.name + " @" + b.name + " ", editorText(comment));

		picker = openPicker(comment);
		type(picker, R.id.search_key, c.name);
		picker.findViewById(R.id.search_btn).performClick();
		CitesList cites = (CitesList) picker.getCurrentActivity();
		// c is not followed, so searching the followed users shows the no-match message.
		waitFor("no followed match", () -> cites.findViewById(R.id.noCiteMsg).getVisibility() == View.VISIBLE);
		ListView citeList = (ListView) cites.findViewById(R.id.list);
		((ViewGroup) citeList.getChildAt(citeList.getChildCount() - 1)).getChildAt(1).performClick();
		PXUserSearchForAT search = next(PXUserSearchForAT.class);
		// The search result goes back to CitesList first, and the picker's result then goes back
		// to the comment editor.
		pickRow(search, cites, search);
		returnTo(comment, picker);
		assertEquals("@" + c.name + " @" + b.name + " @" + c.name + " ", editorText(comment));
	}

	/** b follows a, comments on and supports a's photo, and mentions a on c's photo: a's two event lists and their links. */
	@Test
	public void eventsOfAnotherUser() {
		Store.User a = newUser("甲"), b = newUser("乙"), c = newUser("丙");
		// p is a's photo and q is c's, so the mention event names c as the photo's owner.
		String p = photo(a, null).id, q = photo(c, null).id;
		synchronized (store) {
			store.addRel(store.follows, a.id, b.id);
		}
		logIn(b);
		post("/m/user/cite/add/do", "targetId", a.id);
		post("/m/photo/comment/add/do", "photoId", p, "content", "好看");
		post("/m/photo/support/do", "photoId", p);
		post("/m/photo/comment/add/do", "photoId", q, "content", "@" + a.name + " 来看");

		logIn(a);
		MZMainTab main = mainTab().get();
		runStartedServices();
		// One follow, one comment, one support and one mention make four unread events for a.
		waitFor("count", () -> app.unreadEventCount == 4);
		main.getTabHost().setCurrentTabByTag("event");
		MZEventTab events = current(main, MZEventTab.class);
		ListView self = (ListView) events.getCurrentActivity().findViewById(R.id.list);
		waitFor("about me", () -> rows(self) == 4);
		// Rows run newest first, the reverse of the order of b's four posts.
		String[] mine = {b.name + " 在评论 " + c.name + " 的照片时提到你：@" + a.name + " 来看", b.name + " 推了您的1张图片",
				b.name + " 对您的图片发表评论: 好看", b.name + " 成为您的粉丝"};
		for (int i = 0; i < 4; i++)
			assertEquals(mine[i], eventText(self, i));
		// Row 2 is the comment event, whose image opens the photo; row 3 is the follow event,
		// whose image opens b's diary.
		item(self, 2).findViewById(R.id.image).performClick();
		assertEquals(p, next(MZPhotoDetail.class).getIntent().getStringExtra("photoId"));
		item(self, 3).findViewById(R.id.image).performClick();
		assertEquals(b.id, next(PXUserDiary.class).getIntent().getStringExtra("userId"));
		// a reply from the event goes to b's comment; once published, the photo opens
		item(self, 2).findViewById(R.id.reply).performClick();
		PublishComment reply = next(PublishComment.class);
		type(reply, R.id.editor, "谢谢");
		titleButton(reply).performClick();
		returnTo(main, reply);
		assertEquals(p, next(MZPhotoDetail.class).getIntent().getStringExtra("photoId"));
		synchronized (store) {
			// The reply sent from the comment event must record b as the user being answered.
			assertEquals(b.id, store.commentsOf(p).stream().filter(x -> x.content.equals("谢谢")).findFirst().get().replyUserId);
		}

		// The second tab lists the events of users a follows, again newest first.
		events.findViewById(R.id.tab2).performClick();
		ListView others = (ListView) events.getCurrentActivity().findViewById(R.id.list);
		waitFor("my follows' events", () -> rows(others) == 4);
		String[] theirs = {b.name + " 对 " + c.name + " 的图片发表了评论: @" + a.name + " 来看", b.name + " 推了1张图片",
				b.name + " 对 " + a.name + " 的图片发表了评论: 好看", b.name + " 关注了 " + a.name};
		for (int i = 0; i < 4; i++)
			assertEquals(theirs[i], eventText(others, i));
	}

	/** Fans who follow before the first notice is read are told together (type 15); a later one alone (type 1); SNS friends (type 20). */
	@Test
	public void newFansTogether() {
		Store.User a = newUser("甲"), b = newUser("乙"), c = newUser("丙"), d = newUser("丁");
		// b and c both follow a before a reads anything, so their follows merge into one row
		// naming the later fan first.
		for (Store.User fan : new Store.User[] {b, c}) {
			logIn(fan);
			post("/m/user/cite/add/do", "targetId", a.id);
		}
		logIn(a);
		MZEventTab events = tab("event", MZEventTab.class);
		ListView self = (ListView) events.getCurrentActivity().findViewById(R.id.list);
		waitFor("about me", () -> rows(self) == 1);
		assertEquals(c.name + " 和 " + b.name + " 成为您的粉丝。", eventText(self, 0));

		logIn(d);
		post("/m/user/cite/add/do", "targetId", a.id);
		synchronized (store) {
			// as the SNS reports it: b and d, whom a follows on Sina, use the app too
			Store.Event sns = store.event(20, b, a, false);
			// This type-20 event lists b and d in its userIds, and the row below names them in
			// that order.
			sns.target = "1";
			sns.userIds.add(b.id);
			sns.userIds.add(d.id);
		}
		logIn(a);
		events.findViewById(R.id.reflesh).performClick();
		// A refresh adds two rows above the merged one: the SNS notice and d's follow, which stays
		// separate because it came after a read.
		waitFor("a new fan", () -> rows(self) == 3);
		assertTrue(eventText(self, 0).startsWith("发现您在新浪微博关注的" + b.name + "、" + d.name));
		// Span 1 of the notice is d's name; clicking it must open d's diary.
		TextView sns = (TextView) item(self, 0).findViewById(R.id.event);
		((Spanned) sns.getText()).getSpans(0, sns.length(), ClickableSpan.class)[1].onClick(sns);
		assertEquals(d.id, next(PXUserDiary.class).getIntent().getStringExtra("userId"));
		assertEquals(d.name + " 成为您的粉丝", eventText(self, 1));
	}

	/** The counts of EventCountService reach PXSystem and, through broadcasts, the badges of MainTool, MZMainTab and MZEventTab. */
	@Test
	public void unreadCountsOnTheBadges() {
		Store.User a = newUser("甲"), b = newUser("乙"), c = newUser("丙");
		logIn(b);
		post("/m/user/cite/add/do", "targetId", a.id);
		// One follow plus one message make the main badge read 2.
		post("/m/message/add/do", "toUserId", a.id, "content", "在吗");
		logIn(a);
		MainTool tool = Robolectric.buildActivity(MainTool.class).setup().get();
		tool.findViewById(R.id.sns).performClick();
		MZMainTab main = next(MZMainTab.class);
		runStartedServices();
		waitFor("counts", () -> "2".equals(badge(main).getText().toString()));
		assertEquals(1, app.unreadEventCount);
		// MainTool's badge also shows the total of events and messages.
		assertEquals("2", text(tool, R.id.eventCount));

		// the event tab opens on "about me", which reads the follow event
		main.getTabHost().setCurrentTabByTag("event");
		MZEventTab events = current(main, MZEventTab.class);
		ListView self = (ListView) events.getCurrentActivity().findViewById(R.id.list);
		waitFor("about me", () -> rows(self) == 1);
		assertEquals(View.GONE, events.findViewById(R.id.selfEventCount).getVisibility());
		assertEquals("1", text(events, R.id.priMsgCount));
		assertEquals("1", badge(main).getText().toString());

		logIn(c);
		post("/m/message/add/do", "toUserId", a.id, "content", "你好");
		logIn(a);
		runStartedServices();
		// c's message raises the private-message count to 2, and the main and tool-box badges
		// follow it.
		waitFor("new count", () -> "2".equals(text(events, R.id.priMsgCount)));
		assertEquals(View.GONE, events.findViewById(R.id.selfEventCount).getVisibility());
		assertEquals("2", badge(main).getText().toString());
		assertEquals("2", text(tool, R.id.eventCount));
	}

	/**
	 * Refused by the app before sending: no recipient, an empty message, more @-mentions than the editor allows; by the
	 * server: a message to a user who blacklisted the sender.
	 */
	@Test
	public void refusals() {
		Store.User a = newUser("甲"), b = newUser("乙");
		String p = photo(b, null).id;
		synchronized (store) {
			// b has blacklisted a, so the server refuses a's message even though the app lets it
			// through.
			store.addRel(store.blacklist, b.id, a.id);
		}
		logIn(a);
		PublishPriMsg publish = Robolectric.buildActivity(PublishPriMsg.class).setup().get();
		type(publish, R.id.editor, "你好");
		// With no recipient and some text, the app stops at the recipient check.
		titleButton(publish).performClick();
		assertEquals("请选择收信人", ShadowToast.getTextOfLatestToast());
		S_User to = new S_User();
		to.setId(b.id);
		to.setName(b.name);
		publish = Robolectric.buildActivity(PublishPriMsg.class, new Intent(app, PublishPriMsg.class).putExtra("user", to)).setup().get();
		// With a recipient and no text, it stops at the empty-content check.
		titleButton(publish).performClick();
		assertEquals("私信内容不能为空", ShadowToast.getTextOfLatestToast());
		type(publish, R.id.editor, "你好");
		titleButton(publish).performClick();
		// With both set, the request goes out, and the server's refusal finishes the screen and
		// shows its toast.
		waitFor("refused", publish::isFinishing);
		assertEquals("对方已将你加入黑名单，不能发私信", ShadowToast.getTextOfLatestToast());

		PublishComment comment = Robolectric.buildActivity(PublishComment.class,
				new Intent(app, PublishComment.class).putExtra("photoId", p)).setup().get();
		// Eleven mentions exceed the limit of ten, so the comment is never sent and the screen
		// stays open.
		type(comment, R.id.editor, "@a @b @c @d @e @f @g @h @i @j @k 看");
		titleButton(comment).performClick();
		assertEquals("最多只能@10个人", ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());
		synchronized (store) {
			// Neither the message nor the comment may have reached the store.
			assertTrue(store.talks.values().stream().noneMatch(t -> t.a.equals(a.id)) && store.commentsOf(p).isEmpty());
		}
	}

	/** The logged-in user's request to a path of the server, as the app's tasks send it. */
	private static void post(String path, String... keyValues) {
		HttpParams params = new HttpParams();
		// keyValues alternate keys and values, so an odd count would index past the end at i + 1.
		params.addParam("userId", PXSystem.user.getUserId());
		for (int i = 0; i < keyValues.length; i += 2)
			params.addParam(keyValues[i], keyValues[i + 1]);
		// Success is judged by the reply text holding a code of 200.
		assertTrue(HttpConnectHelper.doPost("http://api.example:80" + path, params).contains("\"code\":200"));
	}

	private String eventText(ListView list, int i) {
		return text(item(list, i), R.id.event);
	}

	private ATContactTabMain openPicker(MZActivity editor) {
		editor.findViewById(R.id.atBtn).performClick();
		// Idling the main looper runs the work posted by the click before the started picker is
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		return next(ATContactTabMain.class);
	}

	/** Taps the one user of the screen's list; the picker's result goes back to the screen that opened it. */
	private void pickRow(MZActivity screen, Activity editor, Activity picker) {
		ListView users = (ListView) screen.findViewById(R.id.list);
		waitFor("users", () -> rows(users) == 1);
		// Clicking the view and position just after the headers selects the list's first real
		// item.
		users.performItemClick(users.getChildAt(users.getHeaderViewsCount()), users.getHeaderViewsCount(), 0);
		returnTo(editor, picker);
	}

	private static String editorText(Activity a) {
		return ((EditText) a.findViewById(R.id.editor)).getText().toString();
	}

	private MZPrivateMessage messages(MZMainTab main) {
		// tab3 of the event tab is the private-message list; the idle lets the tab switch finish
		// before the current activity is read.
		main.getTabHost().setCurrentTabByTag("event");
		MZEventTab events = current(main, MZEventTab.class);
		events.findViewById(R.id.tab3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (MZPrivateMessage) events.getCurrentActivity();
	}

	/** The count on the main tabs' "event" tab. */
	private static TextView badge(MZMainTab main) {
		// Child 3 of the tab widget is the "event" tab.
		return (TextView) main.getTabWidget().getChildAt(3).findViewById(R.id.eventCount);
	}

	/** The view of the list's item i (after its header views). */
	private View item(ListView list, int i) {
		return row(list, list.getHeaderViewsCount() + i);
	}

	private static int rows(ListView list) {
		// getCount includes header and footer views, so both are subtracted to count only real
		// items.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A long press on the inbox's "new message" row opens no message menu (its reply and delete would have no message); one on a message does. */
	@Test
	public void longPressOnNewMessageRow() {
		Store.User a = newUser("甲"), b = newUser("乙");
		logIn(a);
		post("/m/message/add/do", "toUserId", b.id, "content", "在吗");
		logIn(b);
		MZPrivateMessage inbox = messages(mainTab().get());
		ListView list = (ListView) inbox.findViewById(R.id.list);
		waitFor("inbox", () -> rows(list) == 1);
		list.getChildAt(0).performLongClick();
		// No dialog has been shown earlier in this test, so null means the header's long press
		// opened none.
		assertNull(ShadowDialog.getLatestDialog());
		item(list, 0).performLongClick();
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
