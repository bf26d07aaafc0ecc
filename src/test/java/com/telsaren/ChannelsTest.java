/*
 * Robolectric tests run the square's screens against a Store that each test fills itself. They
 * cover the channel list with its hot-photo strip, the channel grid and its paging, the simple
 * channel list, the big-photo list, GIF play, hot comments and the experts page. Each test creates
 * a user, logs in, and adds channels, photos and comments through the helpers. It then builds or
 * clicks through to a screen and polls with waitFor until the loaded data shows. Changes to store
 * records are made inside synchronized (store) blocks, and squareLeftBeforeItsChannelsArrive holds
 * that same lock to keep the reply back.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.bigphoto.ui.PXChannelBigPhotoList;
import com.telsaren.bigphoto.ui.PXGifList;
import com.telsaren.bigphoto.ui.PXHotCommentsList;
import com.telsaren.entity.channel.ChannelModel;
import com.telsaren.entity.photo.Photo;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.PXDaren;
import com.telsaren.ui.PXSquareChannelTag;
import com.telsaren.ui.PXSquareGridChannel;
import com.telsaren.ui.PXSquareSimpleChannel;
import com.telsaren.ui.PlayGIFView;
import com.telsaren.ui.home.MZSquareTag;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Square channels, GIF list and play, hot comments and experts. */
public class ChannelsTest extends AppTestBase {

	@Test
	public void squareChannelOpensGridThenBigList() {
		Store.User me = newUser("频道");
		logIn(me);
		String ch = channel("我的频道");
		Store.Photo first = inChannel(me, ch);
		Store.Photo second = inChannel(me, ch);
		// nothing in the app starts this square page (the square tab shows MZSquareTag): it is built on its own
		PXSquareChannelTag square = Robolectric.buildActivity(PXSquareChannelTag.class).setup().get();
		ListView channels = (ListView) square.findViewById(R.id.channelList);
		// The channel made here is expected as the last row, so the count only shows the list has
		// loaded.
		waitFor("channels", () -> channels.getAdapter().getCount() > 2);
		View row = row(channels, channels.getAdapter().getCount() - 1);
		assertEquals("我的频道", text(row, R.id.name));
		ViewGroup strip = (ViewGroup) row.findViewById(R.id.hotPhotos);
		ImageView hot = (ImageView) strip.getChildAt(0);
		waitFor("hot photo", () -> hot.getDrawable() instanceof BitmapDrawable);
		// The strip's last child is left out of the count, and each of the channel's two photos
		// makes one visible image.
		int shown = 0;
		for (int i = 0; i < strip.getChildCount() - 1; i++)
			if (strip.getChildAt(i).getVisibility() == View.VISIBLE)
				shown++;
		assertEquals(2, shown);
		// The first hot image is second, the newer photo, so the strip runs newest first.
		hot.performClick();
		assertEquals(second.id, nextStarted().getStringExtra("photoId"));
		row.findViewById(R.id.title).performClick();

		PXSquareGridChannel grid = next(PXSquareGridChannel.class);
		GridView cells = (GridView) grid.findViewById(R.id.list);
		waitFor("channel photos", () -> cells.getAdapter().getCount() == 2);
		waitFor("thumbnail", () -> ((ImageView) cells.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		// Position 1 holds first, the older photo, so the grid is also newest first.
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		Intent detail = nextStarted();
		assertEquals(MZPhotoDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.id, detail.getStringExtra("photoId"));

		// The right bar's first view opens the channel's big-photo list, which groups by user: one
		// user with two photos gives one row reading 照片（2）.
		rightBar(grid).getChildAt(0).performClick();
		PXChannelBigPhotoList big = next(PXChannelBigPhotoList.class);
		waitFor("big photos", () -> big.model.getPhotos().size() == 2);
		assertEquals(second.id, big.model.getPhotos().get(0).getPhotoId());
		LinearLayout users = (LinearLayout) big.findViewById(R.id.users);
		assertEquals(1, users.getChildCount());
		assertEquals(me.name, text(users.getChildAt(0), R.id.name));
		assertEquals("照片（2）", text(users.getChildAt(0), R.id.photo_count));
	}

	@Test
	public void simpleChannelListsPhotos() {
		Store.User me = newUser("列表");
		logIn(me);
		String ch = channel("列表频道");
		Store.Photo p = inChannel(me, ch);
		PXSquareSimpleChannel simple = Robolectric.buildActivity(PXSquareSimpleChannel.class, new Intent(app, PXSquareSimpleChannel.class)
				.putExtra("channelId", ch).putExtra("channelName", "列表频道")).setup().get();
		ListView list = (ListView) simple.findViewById(R.id.list);
		// One photo gives three adapter rows here, with the photo's own row at position 1.
		waitFor("photo rows", () -> list.getAdapter().getCount() == 3);
		View item = row(list, 1);
		assertEquals(me.name, text(item, R.id.name));
		// Clicking that row opens the detail of p, identified by photoId.
		list.performItemClick(item, 1, 0);
		assertEquals(p.id, nextStarted().getStringExtra("photoId"));
		rightBar(simple).getChildAt(0).performClick();
		PXChannelBigPhotoList big = next(PXChannelBigPhotoList.class);
		waitFor("big photos", () -> big.model.getPhotos().size() == 1);
	}

	@Test
	public void gifListPlaysFramesAtPhotoDelay() throws Exception {
		Store.User me = newUser("动图");
		logIn(me);
		Store.Photo g = photo(me, null);
		synchronized (store) {
			// delay 300 is the per-frame time the player must use, and gifPath is the store key
			// under which the frames' zip archive is put below.
			g.gif = true;
			g.delay = 300;
			g.gifPath = "/gif/" + store.stamp + "/" + g.id;
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(zip);
			// Three 16×16 frames, 0.jpg to 2.jpg, coloured 0xFF000000 | 0x50·i: blue 0x00, 0x50
			// and 0xA0 with red and green zero, so the blue channel tells each frame apart.
			for (int i = 0; i < 3; i++) {
				z.putNextEntry(new ZipEntry(i + ".jpg"));
				z.write(jpeg(16, 16, 0xFF000000 | (0x50 * i)));
				z.closeEntry();
			}
			z.close();
			store.files.put(g.gifPath, zip.toByteArray());
		}
		PXSquareChannelTag square = Robolectric.buildActivity(PXSquareChannelTag.class).setup().get();
		// The dynamic button opens the GIF list, and g, the GIF just made, is expected at its top.
		square.findViewById(R.id.dynamicBtn).performClick();
		PXGifList gifs = next(PXGifList.class);
		waitFor("GIF photos", () -> gifs.model.getPhotos().size() > 0);
		assertEquals(g.id, gifs.model.getPhotos().get(0).getPhotoId());
		View play = row(gifs.list, 0).findViewById(R.id.playBtn);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();

		PlayGIFView player = next(PlayGIFView.class);
		ImageView show = (ImageView) player.findViewById(R.id.show);
		waitFor("frames", () -> show.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) show.getDrawable()).getNumberOfFrames() == 3);
		AnimationDrawable frames = (AnimationDrawable) show.getDrawable();
		for (int i = 0; i < 3; i++) {
			assertEquals(300, frames.getDuration(i));
			// JPEG loses a little colour, so the centre pixel's blue is matched within 8; for
			// frame 2 that means 160 ± 8.
			assertEquals(0x50 * i, ((BitmapDrawable) frames.getFrame(i)).getBitmap().getPixel(8, 8) & 0xFF, 8);
		}
		// 60 ms of main-looper time is well within the first 300 ms frame, and the animation must
		// already be running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertTrue(frames.isRunning());

		// played again from the frames kept on the device: the archive is not fetched twice
		synchronized (store) {
			// After removing the archive, the second player is checked right after setup, with no
			// waitFor, and it must still hold 3 frames.
			store.files.remove(g.gifPath);
		}
		PlayGIFView again = Robolectric.buildActivity(PlayGIFView.class, player.getIntent()).setup().get();
		assertEquals(3, ((AnimationDrawable) ((ImageView) again.findViewById(R.id.show)).getDrawable()).getNumberOfFrames());
	}

	@Test
	public void hotCommentsListShowsCountAndPreview() {
		Store.User me = newUser("热评");
		logIn(me);
		Store.Photo most = photo(me, null);
		// Nine comments of one text: the row must read 评论:9 and show the text in its first
		// preview.
		comment(most, me, "真好看", 9);
		tab("square", MZSquareTag.class).findViewById(R.id.hotCommentBtn).performClick();
		PXHotCommentsList hot = next(PXHotCommentsList.class);
		waitFor("hot photos", () -> hot.model.getPhotos().size() > 0);
		List<String> ids = new ArrayList<String>();
		for (Photo p : hot.model.getPhotos())
			ids.add(p.getPhotoId());
		// The row is located by where most falls in the loaded list rather than assumed to be
		// first.
		View item = row(hot.list, ids.indexOf(most.id));
		assertEquals("评论:9", text(item, R.id.comment_count));
		TextView preview = (TextView) ((ViewGroup) item.findViewById(R.id.comment_container)).getChildAt(0);
		assertTrue(preview.getText().toString().contains("真好看"));
	}

	@Test
	public void expertsShowTopUserAndSixRows() {
		Store.User star = newUser("达人");
		int fans = 1;
		// fans is one more than the largest store.count result for any user so far, and at least
		// 1, so star ends with the most and becomes the top user.
		synchronized (store) {
			for (Store.User u : store.users.values())
				fans = Math.max(fans, store.count(store.follows, u.id, false) + 1);
		}
		fans(star, fans);
		Store.User me = newUser("新人");
		logIn(me);
		tab("square", MZSquareTag.class).findViewById(R.id.darenBtn).performClick();
		PXDaren daren = next(PXDaren.class);
		ListView list = (ListView) daren.findViewById(R.id.list);
		TextView top = (TextView) daren.findViewById(R.id.top_user_name);
		waitFor("top user", () -> top.getText().length() > 0);
		assertEquals(star.name, top.getText().toString());
		assertEquals("粉丝:" + fans, text(daren.getWindow().getDecorView(), R.id.fans_count));
		// Row 1 opens the top user's page. Row 2 is titled 新晋达人, and its first image is me, the
		// user created after star.
		row(list, 1).performClick();
		assertEquals(star.id, nextStarted().getStringExtra("userId"));
		assertEquals(7, list.getAdapter().getCount());
		View newest = row(list, 2);
		assertEquals("新晋达人", text(newest, R.id.title));
		newest.findViewById(R.id.image1).performClick();
		assertEquals(me.id, nextStarted().getStringExtra("userId"));
	}

	@Test
	public void channelGridPagesAndSaysWhenNoMoreOrNone() {
		Store.User me = newUser("翻页");
		logIn(me);
		String ch = channel("翻页频道");
		for (int i = 0; i < 33; i++)
			inChannel(me, ch);
		PXSquareGridChannel grid = grid(ch, me);
		GridView cells = (GridView) grid.findViewById(R.id.list);
		// 32 photos a page, then a filler, "previous", "next" and a filler
		waitFor("first page", () -> cells.getAdapter().getCount() == 36);
		// On a 36-cell page, cells 32 to 35 are filler, previous, next and filler, so 34 is next.
		// On the 8-cell second page the same four sit at 4 to 7, so 5 is previous and 6 is next.
		click(cells, 34);
		waitFor("second page", () -> cells.getAdapter().getCount() == 8);
		click(cells, 6);
		// Next on the last page loads nothing and only shows the alreadyLastest toast.
		assertEquals(app.getString(R.string.alreadyLastest), ShadowToast.getTextOfLatestToast());
		click(cells, 5);
		waitFor("back to the first page", () -> cells.getAdapter().getCount() == 36);

		PXSquareGridChannel empty = grid(channel("空频道"), me);
		// An empty channel gets the no-record toast and a grid with no cells at all, not even the
		// filler or paging ones.
		waitFor("nothing found", () -> "没有找到相关记录！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((GridView) empty.findViewById(R.id.list)).getAdapter().getCount());
	}

	/**
	 * Opens the channel grid as user me, under the fixed display name 频道.
	 */
	private PXSquareGridChannel grid(String channel, Store.User me) {
		return Robolectric.buildActivity(PXSquareGridChannel.class, new Intent(app, PXSquareGridChannel.class)
				.putExtra("userId", me.id).putExtra("channelId", channel).putExtra("channelName", "频道")).setup().get();
	}

	/**
	 * Clicks a grid cell, passing its position as the id as well.
	 */
	private void click(GridView cells, int position) {
		View cell = row(cells, position);
		cells.performItemClick(cell, position, position);
	}

	private void comment(Store.Photo p, Store.User u, String content, int times) {
		// Adds the same comment times times through the three-argument comment(u, p, content).
		for (int i = 0; i < times; i++)
			comment(u, p, content);
	}

	private String channel(String name) {
		synchronized (store) {
			// The id is c followed by store.next(), and the channel's name is stored under it.
			String id = "c" + store.next();
			store.channels.put(id, name);
			return id;
		}
	}

	/** A photo of u in the channel. */
	private Store.Photo inChannel(Store.User u, String channel) {
		// The photo is made by photo first, and then its channelId is set under the store's lock.
		Store.Photo p = photo(u, null);
		synchronized (store) {
			p.channelId = channel;
		}
		return p;
	}

	/** Leaving the square before its channels arrive: the late reply finds the screen gone and is dropped. */
	@Test
	public void squareLeftBeforeItsChannelsArrive() throws Exception {
		logIn(newUser("离开"));
		ActivityController<PXSquareChannelTag> square = Robolectric.buildActivity(PXSquareChannelTag.class);
		synchronized (store) {
			// the server answers only once the screen is gone
			square.setup().pause().stop().destroy();
		}
		// model is private, so reflection fetches the ChannelModel of the destroyed screen, and
		// the test passes once its late reply succeeds without failing the run.
		Field model = PXSquareChannelTag.class.getDeclaredField("model");
		model.setAccessible(true);
		ChannelModel channels = (ChannelModel) model.get(square.get());
		waitFor("the late reply", channels::isSuccess);
	}

	/** Swiping on from a photo of the channel grid, the page's last photo asks the grid for the next page and goes on into it. */
	@Test
	public void detailFromChannelGridSwipesIntoTheNextPage() {
		Store.User me = newUser("翻阅");
		logIn(me);
		String ch = channel("翻阅频道");
		// oldest is made first, so among 33 photos listed newest first it is the only one on the
		// second page.
		Store.Photo oldest = inChannel(me, ch);
		for (int i = 0; i < 32; i++)
			inChannel(me, ch);
		GridView cells = (GridView) grid(ch, me).findViewById(R.id.list);
		waitFor("first page", () -> cells.getAdapter().getCount() == 36);
		// Cell 30 is the second-to-last of the first page's 32 photos. One swipe reaches position
		// 31, and the next must fetch page two and open oldest.
		click(cells, 30);
		MZPhotoDetail last = swipeOn(next(MZPhotoDetail.class));
		assertEquals(oldest.id, swipeOn(last).getIntent().getStringExtra("photoId"));
	}

	/** Swipes the detail on to its next photo, as often as it takes to open it; the detail it opened. */
	private MZPhotoDetail swipeOn(MZPhotoDetail detail) {
		View image = detail.findViewById(R.id.image);
		waitFor("the next photo", () -> {
			// A down and then a move event make one swipe; the detail finishing is the sign that
			// it has left for the next photo.
			image.dispatchTouchEvent(touch(0, 0, MotionEvent.ACTION_DOWN, 200, 100));
			image.dispatchTouchEvent(touch(0, 10, MotionEvent.ACTION_MOVE, 50, 100));
			return detail.isFinishing();
		});
		// The detail that finishes has started the next MZPhotoDetail, and next returns that
		// screen.
		return next(MZPhotoDetail.class);
	}
}
