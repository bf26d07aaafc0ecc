package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.bigphoto.ui.PXUserBigPhotoList;
import com.telsaren.entity.Comment;
import com.telsaren.entity.adapters.UserFansAdapter;
import com.telsaren.entity.adapters.UserPhotosAdapter;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.PXCommentsList;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.RecommentUsersList;
import com.telsaren.ui.UserCites;
import com.telsaren.ui.UserFans;
import com.telsaren.ui.home.MZCiteList;
import com.telsaren.ui.PublishComment;
import com.telsaren.ui.ReportPhoto;
import com.telsaren.ui.RepostPhoto;
import com.telsaren.ui.SupportUsers;
import com.telsaren.ui.UserPhotosList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

public class SocialTest extends AppTestBase {
	/**
	 * Robolectric's native graphics set up their JNI class references on first use; when two image
	 * threads of the app come first they race and abort the JVM, so the main thread goes first.
	 */
	@Before
	public void decodeOnce() throws IOException {
		File f = File.createTempFile("head", ".jpg");
		Files.write(f.toPath(), jpeg(Color.RED));
		BitmapFactory.decodeFile(f.getPath());
	}

	@Test
	public void likeAndUnlike() {
		Store.User owner = user("owner"), liker = user("liker");
		Store.Photo p = photo(owner, "海边");
		logIn(liker);
		MZPhotoDetail detail = detail(p);
		TextView count = (TextView) detail.findViewById(R.id.support_count);
		assertEquals("推:0", count.getText().toString());
		detail.findViewById(R.id.support_btn).performClick();
		assertTrue(count.getText().toString().equals("推:1"));
		waitFor("like", () -> supported(liker, p));

		click(count);
		SupportUsers users = next(SupportUsers.class);
		waitFor("likers", () -> rows(users).getCount() == 1);
		assertEquals(liker.id, ((UserDiaryInfo) rows(users).getItem(0)).getUserId());

		Intent i = new Intent(app, UserPhotosList.class).putExtra("userId", liker.id);
		UserPhotosList liked = Robolectric.buildActivity(UserPhotosList.class, i).setup().get();
		GridView grid = (GridView) liked.findViewById(R.id.list);
		waitFor("liked photos", () -> grid.getAdapter().getCount() > 0 && grid.getAdapter().getItem(0) != null);
		assertEquals(p.id, ((SimPhoto) grid.getAdapter().getItem(0)).getId());

		detail.findViewById(R.id.support_btn).performClick();
		assertTrue(count.getText().toString().equals("推:0"));
		waitFor("unlike", () -> !supported(liker, p));
	}

	@Test
	public void commentReplyAndDelete() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "花");
		logIn(fan);
		MZPhotoDetail detail = detail(p);
		detail.findViewById(R.id.comment_btn).performClick();
		publish(detail, next(PublishComment.class), "好看");
		assertEquals("评论:1", ((TextView) detail.findViewById(R.id.comment_count)).getText().toString());
		waitFor("comment", () -> store.commentsOf(p.id).size() == 1);

		logIn(owner);
		MZPhotoDetail mine = detail(p);
		click((TextView) mine.findViewById(R.id.comment_count));
		PXCommentsList comments = next(PXCommentsList.class);
		waitFor("comments", () -> rows(comments).getCount() == 1);
		row(comments, 0).findViewById(R.id.reply_btn).performClick();
		PublishComment reply = next(PublishComment.class);
		assertEquals("回复 " + fan.name + "：", ((TextView) reply.findViewById(R.id.reply_label)).getText().toString());
		publish(comments, reply, "谢谢");
		waitFor("reply listed", () -> rows(comments).getCount() == 2);
		assertEquals(owner.name + "回复" + fan.name, ((TextView) row(comments, 0).findViewById(R.id.name)).getText().toString());

		mine.findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.comment_manager).performClick();
		PXCommentsList manage = next(PXCommentsList.class);
		waitFor("comments to manage", () -> rows(manage).getCount() == 2);
		row(manage, 0).findViewById(R.id.delete_btn).performClick();
		ok();
		waitFor("reply deleted", () -> rows(manage).getCount() == 1);
		assertEquals("好看", ((Comment) rows(manage).getItem(0)).getContent());
	}

	@Test
	public void repostAndItsPermission() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "山");
		logIn(fan);
		detail(p).findViewById(R.id.repost_btn).performClick();
		RepostPhoto repost = next(RepostPhoto.class);
		((EditText) repost.findViewById(R.id.editor)).setText("转给大家");
		((CheckBox) repost.findViewById(R.id.send_comment_set)).setChecked(true);
		titleButton(repost).performClick();
		waitFor("reposted", repost::isFinishing);
		assertEquals("转发:1", ((TextView) detail(p).findViewById(R.id.repost_count)).getText().toString());
		synchronized (store) {
			assertEquals("转给大家", store.commentsOf(p.id).get(0).content);
		}

		logIn(owner);
		detail(p).findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.repostSetting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor("private", () -> p.repostLv == -1);
		logIn(fan);
		assertFalse(detail(p).findViewById(R.id.repost_btn).isEnabled());
	}

	@Test
	public void reportPhoto() {
		Store.User owner = user("owner"), fan = user("fan");
		Store.Photo p = photo(owner, "广告图");
		logIn(fan);
		detail(p).findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.other).performClick();
		ReportPhoto report = next(ReportPhoto.class);
		((EditText) report.findViewById(R.id.content)).setText("广告");
		titleButton(report).performClick();
		waitFor("reported", report::isFinishing);
		synchronized (store) {
			Map<String, String> r = store.records.get(store.records.size() - 1);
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
		row(photos, 0).findViewById(R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.other).performClick();
		ok();
		waitFor("deleted", () -> rows(photos).getCount() == 1);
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
		PXUserDiary diary = start(PXUserDiary.class, star.id);
		CheckBox cite = (CheckBox) diary.findViewById(R.id.citeBtn);
		waitFor("profile", () -> "加关注".contentEquals(cite.getText()));
		cite.performClick();
		waitFor("followed", () -> "取消关注".contentEquals(cite.getText()) && inStore(() -> store.follows(fan, star)));

		UserFans fans = start(UserFans.class, star.id);
		waitFor("star's fans", () -> rows(fans).getCount() == 1);
		assertEquals(fan.id, ((UserDiaryInfo) rows(fans).getItem(0)).getUserId());
		MZCiteList feed = Robolectric.buildActivity(MZCiteList.class).setup().get();
		waitFor("cite feed", () -> rows(feed).getCount() == 1);
		assertEquals(p.id, ((Photo) rows(feed).getItem(0)).getPhotoId());

		UserCites cites = start(UserCites.class, fan.id);
		waitFor("fan's follows", () -> rows(cites).getCount() == 1);
		row(cites, 0).findViewById(R.id.stateBtn).performClick();
		ok();
		waitFor("unfollowed", () -> !inStore(() -> store.follows(fan, star)));
	}

	@Test
	public void followRecommendedUser() {
		Store.User star = user("star"), fan = user("fan");
		photo(star, "湖");
		synchronized (store) {
			for (int i = 0; i < 3; i++)
				store.addRel(store.follows, newUser("other").id, star.id);
		}
		logIn(fan);
		RecommentUsersList rec = Robolectric.buildActivity(RecommentUsersList.class).setup().get();
		ViewGroup list = (ViewGroup) rec.findViewById(R.id.list);
		waitFor("recommended", () -> list.getChildCount() > 0);
		Button cite = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (star.name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()))
				cite = (Button) list.getChildAt(i).findViewById(R.id.cite_btn);
		Button b = cite;
		b.performClick();
		waitFor("followed", () -> "取消关注".contentEquals(b.getText()) && inStore(() -> store.follows(fan, star)));
		b.performClick();
		ok();
		waitFor("unfollowed", () -> "添加关注".contentEquals(b.getText()) && !inStore(() -> store.follows(fan, star)));
	}

	/** Types the text into a PublishComment and publishes it; the result goes back to the screen that asked. */
	private void publish(Activity caller, PublishComment pc, String text) {
		((EditText) pc.findViewById(R.id.editor)).setText(text);
		titleButton(pc).performClick();
		waitFor("published", pc::isFinishing);
		shadowOf(caller).receiveResult(pc.getIntent(), shadowOf(pc).getResultCode(), shadowOf(pc).getResultIntent());
	}

	/** A screen of one user, started with the userId extra as the app starts it. */
	private <T extends Activity> T start(Class<T> type, String userId) {
		return Robolectric.buildActivity(type, new Intent(app, type).putExtra("userId", userId)).setup().get();
	}

	private <T> T inStore(Callable<T> read) {
		synchronized (store) {
			try {
				return read.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Answers the latest alert with its positive button. */
	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The last button of the title bar. */
	private View titleButton(Activity a) {
		ViewGroup bar = (ViewGroup) a.getWindow().findViewById(R.id.rightBar);
		return bar.getChildAt(bar.getChildCount() - 1);
	}

	/** A row of a screen's list, as its adapter makes it. */
	private View row(Activity a, int position) {
		return rows(a).getView(position, null, (ListView) a.findViewById(R.id.list));
	}

	/** The rows of a screen's list (without its footer). */
	private ListAdapter rows(Activity a) {
		ListAdapter l = ((ListView) a.findViewById(R.id.list)).getAdapter();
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
		waitFor("photo detail", () -> d.findViewById(R.id.support_btn).hasOnClickListeners());
		return d;
	}

	/** Taps the first link of a text. */
	private void click(TextView v) {
		ClickableSpan[] s = ((Spanned) v.getText()).getSpans(0, v.getText().length(), ClickableSpan.class);
		assertTrue("no link in " + v.getText(), s.length > 0);
		s[0].onClick(v);
	}

	/** A new user with a head image. */
	private Store.User user(String name) {
		Store.User u = newUser(name);
		synchronized (store) {
			u.head = "/img/" + store.stamp + "/u/" + u.id + ".jpg";
			store.files.put(u.head, jpeg(Color.RED));
		}
		return u;
	}

	/** A photo of the user on the server, its image a real JPEG. */
	private Store.Photo photo(Store.User owner, String name) {
		synchronized (store) {
			Store.Photo p = new Store.Photo();
			p.seq = store.next();
			p.id = "p" + p.seq;
			p.userId = owner.id;
			p.name = name;
			p.create = System.currentTimeMillis();
			p.src = p.big = p.small = "/img/" + store.stamp + "/" + p.id + ".jpg";
			p.width = 40;
			p.height = 30;
			store.files.put(p.src, jpeg(Color.BLUE));
			store.photos.put(p.id, p);
			return p;
		}
	}

	/** A 40×30 JPEG of one colour. */
	private static byte[] jpeg(int color) {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
