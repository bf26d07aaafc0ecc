/*
 * Robolectric tests of the app's social features: likes, comments and replies, reposts and their
 * permission level, reports, photo deletion, follows, the blacklist, diary and profile edits, head
 * changes, comment paging and repost rows. Each test puts users and photos into the shared Store,
 * logs in as one of them, and drives the real screens through clicks, touches and started intents.
 * It then checks both what the screen shows and the store's state, and the store is read under its
 * lock through inStore or synchronized blocks. Helpers at the end open a photo's detail or a
 * user's profile and wait until it has loaded. Others take a list's rows without its footer
 * wrapper, answer alerts, and tap links inside spanned text.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telsaren.bigphoto.ui.PXUserBigPhotoList;
import com.telsaren.entity.Comment;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.ui.BlackList;
import com.telsaren.ui.EditDiary;
import com.telsaren.ui.Login;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.PXCommentsList;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PublishComment;
import com.telsaren.ui.RecommentUsersList;
import com.telsaren.ui.ReportPhoto;
import com.telsaren.ui.RepostPhoto;
import com.telsaren.ui.SupportUsers;
import com.telsaren.ui.UserCites;
import com.telsaren.ui.UserFans;
import com.telsaren.ui.UserInformation;
import com.telsaren.ui.UserPhotosList;
import com.telsaren.ui.camera.crop.ImageCropHead;
import com.telsaren.ui.home.MZCiteList;
import com.telsaren.ui.tab.MZHomeTab;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class SocialTest extends AppTestBase {
	@Test
	public void likeAndUnlike() {
		Store.User owner = user("owner"), liker = user("liker");
		Store.Photo p = photo(owner, "海边");
		logIn(liker);
		MZPhotoDetail detail = detail(p);
		TextView count = (TextView) detail.findViewById(R.id.support_count);
		// The like count changes at once on tap, before the server confirms it; the support
		// relation in the store is awaited afterwards.
		assertEquals("推:0", count.getText().toString());
		detail.findViewById(R.id.support_btn).performClick();
		assertEquals("推:1", count.getText().toString());
		waitFor("like", () -> supported(liker, p));

		// The count text carries a link, and tapping it opens the list of users who liked the
		// photo.
		click(count);
		SupportUsers users = next(SupportUsers.class);
		waitFor("likers", () -> rows(users).getCount() == 1);
		assertEquals(liker.id, ((UserDiaryInfo) rows(users).getItem(0)).getUserId());

		profile(liker).findViewById(R.id.love_btn).performClick();
		UserPhotosList liked = next(UserPhotosList.class);
		GridView grid = (GridView) liked.findViewById(R.id.list);
		// love_btn on the liker's own profile lists the photos that user liked; the grid's first
		// item can be null until it has loaded, so both the count and the item are awaited.
		waitFor("liked photos", () -> grid.getAdapter().getCount() > 0 && grid.getAdapter().getItem(0) != null);
		assertEquals(p.id, ((SimPhoto) grid.getAdapter().getItem(0)).getId());

		detail.findViewById(R.id.support_btn).performClick();
		assertEquals("推:0", count.getText().toString());
		waitFor("unlike", () -> !supported(liker, p));
	}

	@Test
	public void commentReplyAndDelete() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "花");
		logIn(fan);
		MZPhotoDetail detail = detail(p);
		detail.findViewById(R.id.comment_btn).performClick();
		// publish hands PublishComment's result back to the detail screen, which is what raises
		// its comment count to 1.
		publish(detail, next(PublishComment.class), "好看");
		assertEquals("评论:1", text(detail, R.id.comment_count));
		waitFor("comment", () -> inStore(() -> store.commentsOf(p.id).size() == 1));

		logIn(owner);
		MZPhotoDetail mine = detail(p);
		click((TextView) mine.findViewById(R.id.comment_count));
		PXCommentsList comments = next(PXCommentsList.class);
		waitFor("comments", () -> rows(comments).getCount() == 1);
		// row() builds a new row view from the adapter, so its reply button acts on the comment at
		// position 0.
		row(comments, 0).findViewById(R.id.reply_btn).performClick();
		PublishComment reply = next(PublishComment.class);
		assertEquals("回复 " + fan.name + "：", text(reply, R.id.reply_label));
		publish(comments, reply, "谢谢");
		waitFor("reply listed", () -> rows(comments).getCount() == 2);
		// The newest comment comes first: row 0 is the reply, labelled with the owner replying to
		// the fan.
		assertEquals(owner.name + "回复" + fan.name, text(row(comments, 0), R.id.name));

		mine.findViewById(R.id.more_btn).performClick();
		// The owner's more menu offers comment management, which opens another PXCommentsList
		// whose rows carry delete buttons.
		ShadowDialog.getLatestDialog().findViewById(R.id.comment_manager).performClick();
		PXCommentsList manage = next(PXCommentsList.class);
		waitFor("comments to manage", () -> rows(manage).getCount() == 2);
		row(manage, 0).findViewById(R.id.delete_btn).performClick();
		ok();
		waitFor("reply deleted", () -> rows(manage).getCount() == 1);
		// Deleting row 0, the reply, leaves only the fan's first comment.
		assertEquals("好看", ((Comment) rows(manage).getItem(0)).getContent());
	}

	@Test
	public void repostAndItsPermission() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "山");
		logIn(fan);
		detail(p).findViewById(R.id.repost_btn).performClick();
		RepostPhoto repost = next(RepostPhoto.class);
		type(repost, R.id.editor, "转给大家");
		((CheckBox) repost.findViewById(R.id.send_comment_set)).setChecked(true);
		titleButton(repost).performClick();
		waitFor("reposted", repost::isFinishing);
		assertEquals("转发:1", text(detail(p), R.id.repost_count));
		synchronized (store) {
			assertEquals("转给大家", store.commentsOf(p.id).get(0).content);
		}

		logIn(owner);
		detail(p).findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.repostSetting).performClick();
		// Item 2 of the repost-setting list makes the photo private, which the store holds as
		// repostLv -1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor("private", () -> inStore(() -> p.repostLv == -1));
		logIn(fan);
		assertFalse(detail(p).findViewById(R.id.repost_btn).isEnabled());
		// The earlier repost is the photo whose parentId is the original's id; a third user cannot
		// repost that copy either once the original is private.
		Store.Photo copy = inStore(() -> store.photos.values().stream().filter(x -> p.id.equals(x.parentId)).findFirst().get());
		logIn(user("third"));
		assertFalse(detail(copy).findViewById(R.id.repost_btn).isEnabled());
	}

	@Test
	public void reportPhoto() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "广告图");
		logIn(fan);
		detail(p).findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.other).performClick();
		ReportPhoto report = next(ReportPhoto.class);
		type(report, R.id.content, "广告");
		titleButton(report).performClick();
		waitFor("reported", report::isFinishing);
		synchronized (store) {
			Map<String, String> r = store.records.get(store.records.size() - 1);
			// Kind, photo, reason and reporter are joined into one string, so a single assertion
			// checks all four fields of the last record.
			assertEquals("report " + p.id + " 广告 " + fan.id, r.get("kind") + " " + r.get("photoId") + " " + r.get("describe") + " " + r.get("userId"));
		}
	}

	@Test
	public void deleteOwnPhoto() {
		Store.User owner = user("owner");
		Store.Photo kept = photo(owner, "留下"), gone = photo(owner, "删掉");
		logIn(owner);
		Intent i = new Intent(app, PXUserBigPhotoList.class).putExtra("userId", owner.id);
		PXUserBigPhotoList photos = Robolectric.buildActivity(PXUserBigPhotoList.class, i).setup().get();
		waitFor("my photos", () -> rows(photos).getCount() == 2);
		// For an own photo, the other item of the more menu deletes it once the alert is
		// confirmed.
		row(photos, 0).findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.other).performClick();
		ok();
		waitFor("deleted", () -> rows(photos).getCount() == 1);
		// Row 0 was the newer photo, gone, so the row that remains is kept, which shows the list
		// runs newest first.
		assertEquals(kept.id, ((Photo) rows(photos).getItem(0)).getPhotoId());
		synchronized (store) {
			assertFalse(store.photos.containsKey(gone.id));
		}
	}

	@Test
	public void followAndUnfollow() {
		Store.User star = user("star"), fan = user("fan");
		Store.Photo p = photo(star, "日落");
		logIn(fan);
		CheckBox cite = (CheckBox) profile(star).findViewById(R.id.citeBtn);
		cite.performClick();
		// The button text and the store relation are awaited together, so the screen must not show
		// the follow before the server holds it.
		waitFor("followed", () -> "取消关注".contentEquals(cite.getText()) && inStore(() -> store.follows(fan, star)));

		profile(star).findViewById(R.id.fans_btn).performClick();
		UserFans fans = next(UserFans.class);
		waitFor("star's fans", () -> rows(fans).getCount() == 1);
		assertEquals(fan.id, ((UserDiaryInfo) rows(fans).getItem(0)).getUserId());
		// The home tab's current child is the feed of followed users' photos, and after the follow
		// it lists the star's single photo.
		MZCiteList feed = current(tab("home", MZHomeTab.class), MZCiteList.class);
		waitFor("cite feed", () -> rows(feed).getCount() == 1);
		assertEquals(p.id, ((Photo) rows(feed).getItem(0)).getPhotoId());

		profile(fan).findViewById(R.id.cites_btn).performClick();
		UserCites cites = next(UserCites.class);
		waitFor("fan's follows", () -> rows(cites).getCount() == 1);
		row(cites, 0).findViewById(R.id.stateBtn).performClick();
		// In the fan's list of follows, the state button unfollows once the alert is confirmed.
		ok();
		waitFor("unfollowed", () -> !inStore(() -> store.follows(fan, star)));
	}

	@Test
	public void followRecommendedUser() {
		Store.User star = user("star"), fan = user("fan");
		photo(star, "湖");
		fans(star, 3);
		logIn(fan);
		RecommentUsersList rec = Robolectric.buildActivity(RecommentUsersList.class).setup().get();
		ViewGroup list = (ViewGroup) rec.findViewById(R.id.list);
		waitFor("recommended", () -> list.getChildCount() > 0);
		Button cite = null;
		// Recommended rows are direct children of the list; the row whose name equals the star's
		// gives the cite button, and if no row matches, cite stays null and the click below
		// throws.
		for (int i = 0; i < list.getChildCount(); i++)
			if (star.name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()))
				cite = (Button) list.getChildAt(i).findViewById(R.id.cite_btn);
		Button b = cite;
		b.performClick();
		waitFor("followed", () -> "取消关注".contentEquals(b.getText()) && inStore(() -> store.follows(fan, star)));
		b.performClick();
		// Unfollowing asks for confirmation, and afterwards the text goes back to 添加关注.
		ok();
		waitFor("unfollowed", () -> "添加关注".contentEquals(b.getText()) && !inStore(() -> store.follows(fan, star)));
	}

	@Test
	public void blacklistAndRemove() {
		Store.User me = user("me"), pest = user("pest");
		synchronized (store) {
			// pest already follows me, so the test can check that blacklisting also removes that
			// follow.
			store.addRel(store.follows, pest.id, me.id);
		}
		logIn(me);
		CheckBox black = (CheckBox) profile(pest).findViewById(R.id.blackBtn);
		black.performClick();
		ok();
		waitFor("blacklisted", () -> "移出黑名单".contentEquals(black.getText()) && inStore(() -> store.blacked(me, pest)));
		assertFalse(inStore(() -> store.follows(pest, me)));

		BlackList list = Robolectric.buildActivity(BlackList.class).setup().get();
		waitFor("blacklist", () -> rows(list).getCount() == 1);
		assertEquals(pest.id, ((UserDiaryInfo) rows(list).getItem(0)).getUserId());
		// Removing a user from the blacklist needs confirmation, and then both the list row and
		// the store relation are gone.
		row(list, 0).findViewById(R.id.stateBtn).performClick();
		ok();
		waitFor("removed", () -> rows(list).getCount() == 0 && !inStore(() -> store.blacked(me, pest)));
	}

	@Test
	public void editDiaryText() {
		Store.User me = user("me");
		photo(me, "今天");
		logIn(me);
		PXUserDiary diary = profile(me);
		waitFor("diary", () -> rows(diary).getCount() == 1);
		row(diary, 0).findViewById(R.id.edit_diary).performClick();
		EditDiary edit = next(EditDiary.class);
		type(edit, R.id.editor, "晴天");
		titleButton(edit).performClick();
		// returnTo hands EditDiary's result back to the profile, and row 0 must then show the new
		// text.
		returnTo(diary, edit);
		waitFor("new text", () -> "晴天".contentEquals(((TextView) row(diary, 0).findViewById(R.id.diary_content)).getText()));
	}

	@Test
	public void editProfile() {
		Store.User me = user("me");
		logIn(me);
		PXUserDiary diary = profile(me);
		diary.findViewById(R.id.describe).performClick();
		UserInformation info = next(UserInformation.class);
		EditText nick = (EditText) info.findViewById(R.id.nick);
		String name = "new" + me.name, old = me.name;
		// The nick field is filled by a load, so its old value is awaited before it is
		// overwritten.
		waitFor("details", () -> old.contentEquals(nick.getText()));
		nick.setText(name);
		type(info, R.id.qq, "12345");
		((EditText) info.findViewById(R.id.describe).findViewById(R.id.editor)).setText("爱拍照");
		((RadioButton) info.findViewById(R.id.male)).setChecked(true);
		titleButton(info).performClick();
		returnTo(diary, info);
		waitFor("saved", () -> name.contentEquals(((TextView) diary.getWindow().findViewById(R.id.titleLabel)).getText()));
		assertEquals("爱拍照", text(diary, R.id.describe));
		assertEquals(name, PXSystem.user.getName());
		synchronized (store) {
			// qq and gender are joined for one assertion; picking the male radio button is stored
			// as gender 1.
			assertEquals("12345 1", me.qq + " " + me.gender);
		}
	}

	@Test
	public void changeHeadFromGallery() throws IOException {
		Store.User me = user("me");
		logIn(me);
		UserInformation info = start(UserInformation.class, me.id);
		ImageView head = (ImageView) info.findViewById(R.id.image);
		// user() gave the head a red centre, which is awaited before the change.
		waitFor("old head", () -> centre(head) == Color.RED);
		head.performClick();
		// Item 1 of the head menu picks from the gallery with ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = File.createTempFile("picked", ".jpg");
		picked.deleteOnExit();
		Files.write(picked.toPath(), jpeg(40, 30, Color.GREEN));
		// The picked file's Uri comes back as the result data, and handling it opens the crop
		// screen.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ImageCropHead crop = next(ImageCropHead.class);
		titleButton(crop).performClick();
		returnTo(info, crop);
		// The new head is a .jpg whose path differs from the per-user /u/<id>.jpg file, so the
		// upload replaced the old head.
		waitFor("new head", () -> inStore(() -> me.head.endsWith(".jpg") && !me.head.endsWith("/u/" + me.id + ".jpg")));

		UserInformation again = start(UserInformation.class, me.id);
		ImageView shown = (ImageView) again.findViewById(R.id.image);
		// A new editor must show the uploaded image, whose centre is green.
		waitFor("new head shown", () -> centre(shown) == Color.GREEN);
	}

	@Test
	public void likeInListRowTogglesAtOnce() {
		Store.User owner = user("owner"), liker = user("liker");
		Store.Photo p = photo(owner, "树");
		logIn(liker);
		PXUserBigPhotoList photos = start(PXUserBigPhotoList.class, owner.id);
		waitFor("photos", () -> rows(photos).getCount() == 1);
		View row = row(photos, 0);
		TextView count = (TextView) row.findViewById(R.id.support_count);
		row.findViewById(R.id.support_btn).performClick();
		assertEquals("推:1", count.getText().toString());
		// One link while liked and none once the count is back to zero, so a zero count gives
		// nothing to tap.
		assertEquals(1, links(count).length);
		waitFor("like", () -> supported(liker, p));
		row.findViewById(R.id.support_btn).performClick();
		assertEquals("推:0", count.getText().toString());
		assertEquals(0, links(count).length);
		waitFor("unlike", () -> !supported(liker, p));
	}

	@Test
	public void commentsPageOnFooter() {
		Store.User owner = user("owner");
		Store.Photo p = photo(owner, "多评论");
		// 21 comments, one more than the first page of 20.
		for (int i = 0; i < 21; i++)
			comment(owner, p, "第" + i + "条");
		logIn(owner);
		Intent i = new Intent(app, PXCommentsList.class).putExtra("photoId", p.id);
		PXCommentsList comments = Robolectric.buildActivity(PXCommentsList.class, i).setup().get();
		waitFor("first page", () -> rows(comments).getCount() == 20);
		ListView list = (ListView) comments.findViewById(R.id.list);
		// The footer is the last item of the ListView's wrapping adapter, and it is shown while
		// more pages remain.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		waitFor("second page", () -> rows(comments).getCount() == 21);
		// Newest first, so the single row on page two, position 20, is the oldest comment, 第0条.
		assertEquals("第0条", ((Comment) rows(comments).getItem(20)).getContent());
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void blankCommentAndStaleLoginAreRefused() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "雪");
		logIn(fan);
		detail(p).findViewById(R.id.comment_btn).performClick();
		PublishComment pc = next(PublishComment.class);
		EditText editor = (EditText) pc.findViewById(R.id.editor);
		editor.setText("  ");
		titleButton(pc).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// The title button stays shown after a blank text, so nothing was sent.
		assertTrue(titleButton(pc).isShown());

		synchronized (store) {
			// Removing the session under the app's authorized code turns the next comment into a
			// stale-login request.
			store.sessions.remove(PXSystem.user.getAuthorizedCode());
		}
		editor.setText("好");
		titleButton(pc).performClick();
		waitFor("re-login asked", () -> alert() != null);
		assertEquals("登录已失效，请重新登录", shadowOf(alert()).getMessage().toString());
		ok();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		// The store holds no comment, and the comment screen stays open behind the login screen.
		assertTrue(inStore(() -> store.commentsOf(p.id).isEmpty()));
		assertFalse(pc.isFinishing());
	}

	@Test
	public void refusedFollowIsUndone() {
		Store.User star = user("star"), fan = user("fan");
		synchronized (store) {
			// The star has blacklisted the fan, so the server refuses the follow.
			store.addRel(store.blacklist, star.id, fan.id);
		}
		logIn(fan);
		CheckBox cite = (CheckBox) profile(star).findViewById(R.id.citeBtn);
		cite.performClick();
		// The box flips at once on tap and is reverted when the refusal arrives.
		assertEquals("取消关注", cite.getText().toString());
		waitFor("undone", () -> "加关注".contentEquals(cite.getText()));
		assertEquals("对方已将你加入黑名单，不能关注", ShadowToast.getTextOfLatestToast());
		assertFalse(inStore(() -> store.follows(fan, star)));
	}

	/** Types the text into a PublishComment and publishes it; the result goes back to the screen that asked. */
	private void publish(Activity caller, PublishComment pc, String text) {
		type(pc, R.id.editor, text);
		titleButton(pc).performClick();
		returnTo(caller, pc);
	}

	/** A user's profile once it has loaded. */
	private PXUserDiary profile(Store.User u) {
		PXUserDiary d = start(PXUserDiary.class, u.id);
		TextView title = (TextView) d.getWindow().findViewById(R.id.titleLabel);
		waitFor("profile", () -> u.name.contentEquals(title.getText()));
		return d;
	}

	/** A screen of one user, started with the userId extra as the app starts it. */
	private <T extends Activity> T start(Class<T> type, String userId) {
		return Robolectric.buildActivity(type, new Intent(app, type).putExtra("userId", userId)).setup().get();
	}

	private <T> T inStore(Callable<T> read) {
		synchronized (store) {
			try {
				// Any exception from the read becomes an AssertionError, so callers can use
				// inStore inside waitFor lambdas without handling checked exceptions.
				return read.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The alert on show (not a progress dialog), or null. */
	private AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded to get the question dialog and not
		// a loading one.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** Answers the alert on show with its positive button. */
	private void ok() {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row of a screen's list, as its adapter makes it. */
	private View row(Activity a, int position) {
		// convertView is null, so no recycled view is reused.
		return rows(a).getView(position, null, (ListView) a.findViewById(R.id.list));
	}

	/** The rows of a screen's list (without its footer). */
	private ListAdapter rows(Activity a) {
		ListAdapter l = ((ListView) a.findViewById(R.id.list)).getAdapter();
		// ListView wraps its adapter in HeaderViewListAdapter once a header or footer is added;
		// unwrapping keeps counts and positions to the real rows.
		return l instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) l).getWrappedAdapter() : l;
	}

	private boolean supported(Store.User u, Store.Photo p) {
		synchronized (store) {
			return store.rel(store.supports, u.id, p.id) != null;
		}
	}

	/** MZPhotoDetail for one photo, as the lists start it, once its detail is shown. */
	private MZPhotoDetail detail(Store.Photo p) {
		Intent i = new Intent(app, MZPhotoDetail.class).putExtra("photoId", p.id);
		MZPhotoDetail d = Robolectric.buildActivity(MZPhotoDetail.class, i).setup().get();
		// The support button gets its listener only after the detail has loaded, so that listener
		// serves as the sign that the screen is ready.
		waitFor("photo detail", () -> d.findViewById(R.id.support_btn).hasOnClickListeners());
		return d;
	}

	private static ClickableSpan[] links(TextView v) {
		CharSequence t = v.getText();
		// Text without spans has no links, so the result is an empty array.
		return t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), ClickableSpan.class) : new ClickableSpan[0];
	}

	/** Taps the first link of a text. */
	private void click(TextView v) {
		assertTrue("no link in " + v.getText(), links(v).length > 0);
		links(v)[0].onClick(v);
	}

	/** A new user with a red head image. */
	private Store.User user(String name) {
		Store.User u = newUser(name);
		head(u, Color.RED);
		return u;
	}

	/** The colour at the centre of an image view's bitmap, as Color.RED, Color.GREEN or 0 for anything else. */
	private static int centre(ImageView v) {
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// A red channel above 200 with green below 60 counts as RED, and the reverse as GREEN. For
		// example, (230,30,20) from a JPEG still gives RED, (20,240,30) gives GREEN, and
		// (128,128,128) gives 0.
		return Color.red(c) > 200 && Color.green(c) < 60 ? Color.RED : Color.green(c) > 200 && Color.red(c) < 60 ? Color.GREEN : 0;
	}

	/** A single tap on the repost bar of a repost in a photo list opens the original photo. */
	@Test
	public void tapOnRepostBarOpensTheOriginal() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "山"), copy = photo(fan, "转给大家");
		synchronized (store) {
			// Setting parentId to p's id makes the copy in the fan's list point back to the
			// original.
			copy.parentId = p.id;
			copy.type = 2;
		}
		logIn(fan);
		PXUserBigPhotoList photos = start(PXUserBigPhotoList.class, fan.id);
		waitFor("my photos", () -> rows(photos).getCount() == 1);
		View bar = row((ListView) photos.findViewById(R.id.list), 0).findViewById(R.id.repost_bar);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a single tap, sent as touch events
		// so the bar's own touch handling sees them.
		bar.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 1, 1));
		bar.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 1, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(p.id, next(MZPhotoDetail.class).getIntent().getStringExtra("photoId"));
	}

	/** Two blacklisted users with the same default head: each row's name opens that row's user. */
	@Test
	public void blacklistRowsOpenTheirOwnUser() {
		// first and second are made with newUser, not user(), so neither is given a red head and
		// both keep the same default one.
		Store.User me = user("me"), first = newUser("first"), second = newUser("second");
		synchronized (store) {
			store.addRel(store.blacklist, me.id, first.id);
			store.addRel(store.blacklist, me.id, second.id);
		}
		logIn(me);
		BlackList list = Robolectric.buildActivity(BlackList.class).setup().get();
		waitFor("blacklist", () -> rows(list).getCount() == 2);
		for (int i = 0; i < 2; i++) {
			row(list, i).findViewById(R.id.name).performClick();
			assertEquals(((UserDiaryInfo) rows(list).getItem(i)).getUserId(), nextStarted().getStringExtra("userId"));
		}
	}

	/** The owner of a repost whose original's owner he blacklisted can still open its menu and delete it. */
	@Test
	public void deleteOwnRepostOfABlacklistedUser() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "山"), copy = photo(fan, "转给大家");
		synchronized (store) {
			copy.parentId = p.id;
			copy.type = 2;
			// The fan has blacklisted the original's owner, yet the menu on the fan's own repost
			// must still open.
			store.addRel(store.blacklist, fan.id, owner.id);
		}
		logIn(fan);
		PXUserBigPhotoList photos = start(PXUserBigPhotoList.class, fan.id);
		waitFor("my photos", () -> rows(photos).getCount() == 1);
		row(photos, 0).findViewById(R.id.more_btn).performClick();
		Dialog more = ShadowDialog.getLatestDialog();
		assertTrue("no menu", more != null && more.isShowing());
		more.findViewById(R.id.other).performClick();
		ok();
		waitFor("deleted", () -> rows(photos).getCount() == 0 && !inStore(() -> store.photos.containsKey(copy.id)));
	}

	/** The own profile opened before the app holds the sync list, as in a new process: the bindings load and the boxes show. */
	@Test
	public void ownProfileLoadsSyncState() {
		Store.User me = user("me");
		synchronized (store) {
			// The binding under key "2" exists only in the store before login, so the profile has
			// to load it for the sync bar to appear.
			store.bind(me, "2", "qq_" + me.id, "pw");
		}
		logIn(me);
		UserInformation info = start(UserInformation.class, me.id);
		waitFor("sync boxes", () -> info.findViewById(R.id.syncBar).getVisibility() == View.VISIBLE);
		// After the profile loads, the app's sync model holds that binding as bound.
		assertTrue(app.syncModel.getSyncs().get("2").isIsbind());
	}
}
