/*
 * Tests for the profile (diary) screen, the home tab's own profile, and the lists of fans,
 * follows, likers and search results against the test server's store. Each test seeds users,
 * photos, follows and supports under the store's lock, logs in, builds the screen and polls with
 * waitFor until the lists load. Every list counts one footer row after its entries, and the diary
 * also counts a head row before its days. So the counts in the waits are entries plus one, or days
 * plus two. The clickLink helper taps a ClickableSpan, and photo back-dates a photo by whole days.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.bigphoto.ui.PXChannelBigPhotoList;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PXUserSearch;
import com.telsaren.ui.SupportUsers;
import com.telsaren.ui.UserCites;
import com.telsaren.ui.UserFans;
import com.telsaren.ui.home.MZUserDiaryInHome;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** User profiles and the lists of users: fans, follows, likers, search and recommendations. */
public class UsersTest extends AppTestBase {
	/**
	 * One day in milliseconds, 86,400,000. It is a long, so daysAgo * DAY is computed as a long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void profileShowsHeadCountsDiariesAndNickLinks() {
		// The owner has three photos on two days (today twice, yesterday once). me follows the
		// owner, giving one fan, and the owner follows friend, giving one follow.
		Store.User me = newUser("我"), owner = newUser("主人"), friend = newUser("朋友");
		photo(owner, 0);
		photo(owner, 0);
		Store.Photo old = photo(owner, 1);
		head(owner, 0xFF996633);
		synchronized (store) {
			store.addRel(store.follows, me.id, owner.id);
			store.addRel(store.follows, owner.id, friend.id);
			// The diary text key is "d-", the owner id, "-" and the yyyy-MM-dd day of the old
			// photo, so the text lands on yesterday's entry.
			store.diaryTexts.put("d-" + owner.id + "-" + day(old.create), "和@" + friend.name + " 出游");
		}
		logIn(me);
		PXUserDiary diary = diary(new Intent().putExtra("userId", owner.id));
		// The count 4 is the head, two days and the footer.
		waitFor("diaries", () -> diary.findViewById(R.id.list).getVisibility() == View.VISIBLE && list(diary).getAdapter().getCount() == 4);
		assertEquals(owner.name, text(diary, R.id.titleLabel));
		assertEquals("3", text(diary, R.id.photo_count));
		assertEquals("1", text(diary, R.id.fans_count));
		assertEquals("1", text(diary, R.id.cite_count));
		ImageView head = (ImageView) diary.findViewById(R.id.image);
		waitFor("head image", () -> head.getDrawable() instanceof BitmapDrawable);
		CheckBox cite = (CheckBox) diary.findViewById(R.id.citeBtn);
		// The button already offers to unfollow, since me follows the owner.
		assertEquals("取消关注", cite.getText().toString());

		// Row 0 is the head and row 1 is today, so row 2 is yesterday, which holds the text with
		// the @ nick.
		TextView words = (TextView) row(list(diary), 2).findViewById(R.id.diary_content);
		clickLink(words, "@" + friend.name);
		PXUserDiary byNick = next(PXUserDiary.class);
		waitFor("profile by nick", () -> friend.name.equals(text(byNick, R.id.titleLabel)));
		// The profile opened from the nick is friend's. With no photos, it shows 0 and the text
		// for a user with no diary.
		assertEquals("0", text(byNick, R.id.photo_count));
		assertEquals(app.getString(R.string.user_no_diary), text(byNick, R.id.net_error));
	}

	@Test
	public void mineTabShowsOwnDiaryAndFanHeads() {
		Store.User me = newUser("自己"), fan = newUser("粉");
		photo(me, 0);
		head(fan, 0xFF996633);
		synchronized (store) {
			store.addRel(store.follows, fan.id, me.id);
		}
		logIn(me);
		MZUserDiaryInHome mine = tab("mine", MZUserDiaryInHome.class);
		// The count 3 is the head, the single day and the footer.
		waitFor("own diary", () -> list(mine).getAdapter().getCount() == 3);
		assertEquals(me.name, text(mine, R.id.titleLabel));
		assertEquals("1", text(mine, R.id.photo_count));
		assertEquals("1", text(mine, R.id.fans_count));
		LinearLayout heads = (LinearLayout) mine.findViewById(R.id.fans_heads);
		// The one fan's head is listed, and tapping it starts a profile carrying that fan's id.
		assertEquals(1, heads.getChildCount());
		heads.getChildAt(0).performClick();
		assertEquals(fan.id, nextStarted().getStringExtra("userId"));
		mine.findViewById(R.id.fans_btn).performClick();
		UserFans fans = next(UserFans.class);
		// The count 2 is the one fan and the footer.
		waitFor("fans", () -> list(fans).getAdapter().getCount() == 2);
		assertEquals(fan.name, text(row(list(fans), 0), R.id.name));
	}

	@Test
	public void followsListFollowsFromRowAndFansListOpensProfile() {
		Store.User me = newUser("看客"), owner = newUser("博主"), followed = newUser("被关注");
		synchronized (store) {
			store.addRel(store.follows, owner.id, followed.id);
			store.addRel(store.follows, me.id, owner.id);
		}
		logIn(me);
		PXUserDiary diary = diary(new Intent().putExtra("userId", owner.id));
		waitFor("profile", () -> "1".equals(text(diary, R.id.cite_count)));
		diary.findViewById(R.id.cites_btn).performClick();
		UserCites cites = next(UserCites.class);
		waitFor("follows", () -> list(cites).getAdapter().getCount() == 2);
		View item = row(list(cites), 0);
		assertEquals(followed.name, text(item, R.id.name));
		CheckBox state = (CheckBox) item.findViewById(R.id.stateBtn);
		// me does not follow the listed user yet, so the row offers to follow.
		assertEquals("加关注", state.getText().toString());
		state.performClick();
		// The follow must first reach the store, and only then does the row's label flip to
		// unfollow.
		waitFor("follow saved", () -> {
			synchronized (store) {
				return store.follows(me, followed);
			}
		});
		waitFor("row shows followed", () -> "取消关注".equals(text(row(list(cites), 0), R.id.stateBtn)));

		diary.findViewById(R.id.fans_btn).performClick();
		UserFans fans = next(UserFans.class);
		waitFor("fans", () -> list(fans).getAdapter().getCount() == 2);
		View fanRow = row(list(fans), 0);
		// The only fan is me, and the row for oneself hides the follow button. Its name still
		// opens me's profile.
		assertEquals(View.GONE, fanRow.findViewById(R.id.stateBtn).getVisibility());
		fanRow.findViewById(R.id.name).performClick();
		Intent profile = nextStarted();
		assertEquals(PXUserDiary.class.getName(), profile.getComponent().getClassName());
		assertEquals(me.id, profile.getStringExtra("userId"));
	}

	@Test
	public void followFromProfileShowsInFollowsList() {
		Store.User me = newUser("回看"), owner = newUser("名人"), followed = newUser("红人");
		synchronized (store) {
			store.addRel(store.follows, owner.id, followed.id);
		}
		logIn(me);
		UserCites cites = Robolectric.buildActivity(UserCites.class, new Intent(app, UserCites.class).putExtra("userId", owner.id)).setup().get();
		waitFor("follows", () -> list(cites).getAdapter().getCount() == 2);
		row(list(cites), 0).findViewById(R.id.name).performClick();
		// Tapping a name starts the profile for a result, and the test builds that profile from
		// the same intent.
		Intent asked = shadowOf(cites).getNextStartedActivityForResult().intent;
		PXUserDiary profile = Robolectric.buildActivity(PXUserDiary.class, asked).setup().get();
		CheckBox cite = (CheckBox) profile.findViewById(R.id.citeBtn);
		waitFor("profile", () -> "加关注".equals(cite.getText().toString()));
		cite.performClick();
		waitFor("server's answer shown", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (store) {
			assertTrue(store.follows(me, followed));
		}
		backButton(profile).performClick();
		// The profile's result is handed to the list by the test, and the row then redraws as
		// followed.
		shadowOf(cites).receiveResult(asked, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
		waitFor("row shows followed", () -> "取消关注".equals(text(row(list(cites), 0), R.id.stateBtn)));
	}

	@Test
	public void photoLikersListed() {
		Store.User me = newUser("点赞"), owner = newUser("作者"), other = newUser("路人");
		Store.Photo p = photo(owner, 0);
		synchronized (store) {
			// The photo is put in channel "1" and gets two supports, so its count link reads two.
			p.channelId = "1";
			store.addRel(store.supports, other.id, p.id);
			store.addRel(store.supports, me.id, p.id);
		}
		logIn(me);
		PXChannelBigPhotoList channel = Robolectric.buildActivity(PXChannelBigPhotoList.class, new Intent(app, PXChannelBigPhotoList.class)
				.putExtra("channelId", "1").putExtra("channelName", "生活").putExtra("userId", me.id)).setup().get();
		waitFor("channel photos", () -> channel.model.getPhotos().size() > 0);
		assertEquals(p.id, channel.model.getPhotos().get(0).getPhotoId());
		// The first photo's row sits at index 1 of the channel's list.
		TextView count = (TextView) row(channel.list, 1).findViewById(R.id.support_count);
		clickLink(count, "推:2");
		SupportUsers likers = next(SupportUsers.class);
		waitFor("likers", () -> list(likers).getAdapter().getCount() == 3);
		// The later support, me's, is listed before other's.
		assertEquals(me.name, text(row(list(likers), 0), R.id.name));
		assertEquals(other.name, text(row(list(likers), 1), R.id.name));
	}

	@Test
	public void searchFromOptionsMenuFindsUsers() {
		Store.User me = newUser("搜索者"), found = newUser("独一无二");
		logIn(me);
		PXUserDiary any = diary(new Intent().putExtra("userId", me.id));
		RoboMenu menu = new RoboMenu(any);
		any.onCreateOptionsMenu(menu);
		// The menu item with id 101104 opens the user search.
		any.onMenuItemSelected(0, menu.findItem(101104));
		PXUserSearch search = next(PXUserSearch.class);
		type(search, R.id.search_key, found.name);
		search.findViewById(R.id.search_btn).performClick();
		waitFor("results", () -> list(search).getAdapter().getCount() == 2);
		View row = row(list(search), 0);
		assertEquals(found.name, text(row, R.id.name));
		row.findViewById(R.id.image).performClick();
		assertEquals(found.id, nextStarted().getStringExtra("userId"));
	}

	@Test
	public void diaryPagesBySevenDaysAndUnknownNickCloses() {
		Store.User me = newUser("翻日记"), owner = newUser("日记多");
		// The eight photos fall on eight distinct days, today through seven days ago.
		for (int i = 0; i < 8; i++)
			photo(owner, i);
		logIn(me);
		PXUserDiary diary = diary(new Intent().putExtra("userId", owner.id));
		ListView list = list(diary);
		// the head, 7 days and the "more" footer
		waitFor("first 7 days", () -> list.getAdapter().getCount() == 9);
		View more = row(list, 8);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The footer loads the eighth day. The count becomes 10, and the footer at index 9 is
		// hidden because no days remain.
		more.performClick();
		waitFor("8th day", () -> list.getAdapter().getCount() == 10);
		assertEquals(View.GONE, row(list, 9).getVisibility());

		// A profile asked for by a nick that no user has closes itself, with a toast saying the
		// user does not exist.
		PXUserDiary nobody = diary(new Intent().putExtra("byNick", true).putExtra("nickName", "没有这个人" + me.id));
		waitFor("closed", nobody::isFinishing);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fansPageByTwentyAndSearchSaysNoneFound() {
		Store.User me = newUser("翻粉丝"), owner = newUser("人气");
		// With 21 fans, the first page shows 20 plus the footer. The footer fetches the 21st fan
		// and then hides.
		fans(owner, 21);
		logIn(me);
		UserFans fans = Robolectric.buildActivity(UserFans.class, new Intent(app, UserFans.class).putExtra("userId", owner.id)).setup().get();
		ListView list = list(fans);
		waitFor("first 20 fans", () -> list.getAdapter().getCount() == 21);
		View more = row(list, 20);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor("21st fan", () -> list.getAdapter().getCount() == 22);
		assertEquals(View.GONE, row(list, 21).getVisibility());

		// A search key passed in the intent is searched at once. With no match, the warning shows
		// and the list is hidden.
		PXUserSearch search = Robolectric.buildActivity(PXUserSearch.class, new Intent(app, PXUserSearch.class).putExtra("key", "无此人" + me.id)).setup().get();
		waitFor("none found", () -> search.findViewById(R.id.no_search_warn).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list(search).getVisibility());
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	private PXUserDiary diary(Intent extras) {
		return Robolectric.buildActivity(PXUserDiary.class, extras.setClass(app, PXUserDiary.class)).setup().get();
	}

	/** Taps the link of a text view that covers this text. */
	private static void clickLink(TextView view, String covered) {
		// The view's text must be Spanned, and exactly one ClickableSpan may overlap the first
		// occurrence of the covered text.
		Spanned text = (Spanned) view.getText();
		int at = text.toString().indexOf(covered);
		ClickableSpan[] links = text.getSpans(at, at + covered.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(view);
	}

	private static String day(long ms) {
		// The date is formatted in the default time zone, in the same form as the diary text keys.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	/** A photo of u taken daysAgo days ago. */
	private Store.Photo photo(Store.User u, int daysAgo) {
		// Builds the photo through the base class, then moves its create time back by daysAgo days
		// under the store's lock. For example, daysAgo 2 subtracts 172,800,000 ms.
		Store.Photo p = photo(u, null);
		synchronized (store) {
			p.create -= daysAgo * DAY;
		}
		return p;
	}
}
