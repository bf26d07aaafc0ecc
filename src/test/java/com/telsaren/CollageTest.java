package com.telsaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.FreeLayoutParams;
import com.telsaren.ui.camera.MZPhotoEditMain;
import com.telsaren.ui.camera.MZXiangeView;
import com.telsaren.ui.camera.PhotoItem;
import com.telsaren.ui.camera.ResetFreeXiangeView;
import com.telsaren.ui.camera.xiange.ImageMatrixView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class CollageTest extends AppTestBase {
	private static final int RED = 0xffcc0000, GREEN = 0xff00cc00, BLUE = 0xff0000cc, ORANGE = 0xffcc8800, YELLOW = 0xffeeee00;

	/** The app starts as the launcher starts it: Main measures the screen the collage screens use. */
	@Before
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(Main.class).setup();
	}

	@Test
	public void staticCollageOfTwoPhotos() throws Exception {
		MZXiangeView view = open(photo("a", RED, GREEN, YELLOW), photo("b", BLUE, BLUE, YELLOW));
		ViewGroup cells = view.findViewById(R.id.staticLayout), bar = view.findViewById(R.id.layoutsBar);
		assertEquals(4, bar.getChildCount());
		bar.getChildAt(3).performClick(); // "2-4": a wide cell beside a narrow one
		settle();
		View left = cells.getChildAt(0), right = cells.getChildAt(1);
		assertEquals(0.60 / 0.32, left.getWidth() / (double) right.getWidth(), 0.1);
		assertTrue(right.getLeft() > left.getRight());

		drag(left, -400, 0); // past photo a's right edge: it snaps back to show its green half
		pinch(right, 40, 80); // twice as large: the yellow top leaves the cell
		assertTrue(((CheckBox) view.findViewById(R.id.isRounder)).isChecked()); // round corners, as the cells show
		view.findViewById(R.id.bkColorground).performClick();
		assertEquals(10, bar.getChildCount());
		bar.getChildAt(2).performClick();
		titleButton(view).performClick();

		Intent edit = nextStarted();
		assertTrue(edit.getBooleanExtra("isFromXiange", false));
		Bitmap out = BitmapFactory.decodeFile(edit.getStringExtra("path"));
		assertEquals(640, out.getWidth());
		assertEquals(853, out.getHeight());
		assertColor(GREEN, out, 211, 427); // the wide cell: x 19-403, y 26-828
		assertColor(BLUE, out, 518, 32); // the narrow cell: x 416-621
		assertColor(0xfffbebec, out, 410, 427); // the chosen colour between the cells
		assertColor(0xfffbebec, out, 22, 29); // and in the round corner
		MZPhotoEditMain editor = Robolectric.buildActivity(MZPhotoEditMain.class, edit).setup().get();
		assertEquals(320, ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.preview)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void everyLayoutOfThreeAndFourPhotos() throws Exception {
		int[] colors = {RED, GREEN, BLUE, ORANGE};
		for (int n = 3; n <= 4; n++) {
			PhotoItem[] items = new PhotoItem[n];
			for (int i = 0; i < n; i++)
				items[i] = photo("p" + i, colors[i], colors[i], colors[i]);
			MZXiangeView view = open(items);
			ViewGroup bar = view.findViewById(R.id.layoutsBar);
			JSONObject layouts;
			try (InputStream in = app.getAssets().open("xiange/xiange" + n + ".mzxg")) {
				layouts = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
			assertEquals(layouts.length(), bar.getChildCount());
			for (int k = 0; k < bar.getChildCount(); k++) {
				bar.getChildAt(k).performClick();
				settle();
				titleButton(view).performClick();
				Bitmap out = BitmapFactory.decodeFile(nextStarted().getStringExtra("path"));
				JSONArray cells = layouts.getJSONArray(n + "-" + (k + 1));
				for (int i = 0; i < n; i++) {
					JSONObject c = cells.getJSONObject(i);
					assertColor(colors[i], out, (int) (640 * (c.getDouble("x") + c.getDouble("width") / 2)),
							(int) (853 * (c.getDouble("y") + c.getDouble("height") / 2)));
				}
			}
		}
	}

	@Test
	public void freeCollage() throws Exception {
		MZXiangeView view = open(photo("a", RED, RED, RED), photo("b", BLUE, BLUE, BLUE));
		ViewGroup free = view.findViewById(R.id.freeLayout), bar = view.findViewById(R.id.layoutsBar);
		view.findViewById(R.id.freedom).performClick();
		assertEquals(View.VISIBLE, free.getVisibility());
		assertEquals(4, bar.getChildCount());
		bar.getChildAt(2).performClick(); // two3: a large photo a, b smaller above it at the top left
		settle();
		view.findViewById(R.id.bkground).performClick();
		assertEquals(18, bar.getChildCount());
		bar.getChildAt(5).performClick();

		ImageView a = (ImageView) free.getChildAt(0), b = (ImageView) free.getChildAt(1);
		float both = 150 * PXSystem.screenWidth / 480f; // under both photos (two3 is made for a 480-px screen)
		drag(free, a, 10, 0); // a, touched, comes to the front, moved 10 px right
		settle();
		assertEquals(a, free.getChildAt(1));
		titleButton(view).performClick();

		Bitmap out = BitmapFactory.decodeFile(nextStarted().getStringExtra("path"));
		float k = 640f / free.getWidth();
		assertColor(RED, out, (int) (both * k), (int) (both * k)); // a above b, as on the screen
		float[] bCentre = {122, 91};
		b.getImageMatrix().mapPoints(bCentre);
		assertColor(BLUE, out, (int) (bCentre[0] * k), (int) (bCentre[1] * k));
		Bitmap bk = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(app.getResources(), R.drawable.freedom_bk6), 640, 853, true);
		assertColor(bk.getPixel(600, 820), out, 600, 820);
	}

	@Test
	public void photosFillTheirCellsAndChangePlaces() throws Exception {
		MZXiangeView view = open(photo("a", RED, RED, RED), photo("b", BLUE, BLUE, BLUE));
		ViewGroup cells = view.findViewById(R.id.staticLayout);
		ImageMatrixView a = (ImageMatrixView) cells.getChildAt(0), b = (ImageMatrixView) cells.getChildAt(1);
		pinch(a, 80, 20); // a quarter of the size: let go, it fills its cell again
		float[] p = a.getDstPoints();
		assertTrue(p[0] <= 0 && p[1] <= 0 && p[6] >= a.getWidth() && p[7] >= a.getHeight());

		long t = SystemClock.uptimeMillis(), pressed = System.currentTimeMillis();
		a.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 50, 50));
		waitFor("a long press", () -> System.currentTimeMillis() - pressed > 600);
		a.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 52, 50));
		a.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 52, 50));
		b.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 50, 50)); // then a tap on b: they change places
		b.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 50, 50));
		settle();
		view.findViewById(R.id.isRounder).performClick(); // square corners
		titleButton(view).performClick();
		Bitmap out = BitmapFactory.decodeFile(nextStarted().getStringExtra("path"));
		assertColor(BLUE, out, 166, 427); // "2-1": side by side
		assertColor(RED, out, 474, 427);
		assertColor(0xffffffff, out, 320, 427);
		assertColor(BLUE, out, 20, 27);
	}

	@Test
	public void freeLayoutResetToItsPresets() {
		ArrayList<String> paths = new ArrayList<String>();
		for (int color : new int[] {RED, GREEN, BLUE})
			paths.add(photo("r" + paths.size(), color, color, color).path);
		ResetFreeXiangeView reset = Robolectric.buildActivity(ResetFreeXiangeView.class,
				new Intent(app, ResetFreeXiangeView.class).putStringArrayListExtra("selectedPathes", paths)).setup().get();
		settle();
		ViewGroup frame = reset.findViewById(R.id.xiange_bar), bar = reset.findViewById(R.id.layoutsBar);
		assertEquals(6, bar.getChildCount());
		for (int i = 0; i < 3; i++)
			assertArrayEquals(FreeLayoutParams.three1[i], values(frame.getChildAt(i)), 0.001f);
		float[] c = {80, 60}; // the middle of the third photo (640x480 decoded at a quarter), where its preset shows it
		((ImageView) frame.getChildAt(2)).getImageMatrix().mapPoints(c);
		long t = SystemClock.uptimeMillis();
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, c[0], c[1]));
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, c[0] + 30, c[1]));
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, c[0] + 30, c[1]));
		assertEquals(FreeLayoutParams.three1[2][2] + 30, values(frame.getChildAt(2))[2], 0.001f);
		bar.getChildAt(4).performClick();
		for (int i = 0; i < 3; i++)
			assertArrayEquals(FreeLayoutParams.three5[i], values(frame.getChildAt(i)), 0.001f);
		reset.findViewById(R.id.normalLayout).performClick();
		assertTrue(reset.isFinishing());
	}

	private static float[] values(View view) {
		float[] m = new float[9];
		((ImageView) view).getImageMatrix().getValues(m);
		return m;
	}

	/** Two fingers about the middle of the view, moved from one spacing to another and lifted. */
	private static void pinch(View v, float from, float to) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y - from / 2));
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | second, x, y - from / 2, x, y + from / 2));
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, x, y - to / 2, x, y + to / 2));
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | second, x, y - to / 2, x, y + to / 2));
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, x, y - to / 2));
	}

	/** Opens the collage screen as the camera and the album open it, with the photos they chose. */
	private MZXiangeView open(PhotoItem... photos) {
		ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		for (PhotoItem p : photos)
			items.add(p);
		MZXiangeView view = Robolectric.buildActivity(MZXiangeView.class,
				new Intent(app, MZXiangeView.class).putParcelableArrayListExtra("selectedPathes", items)).setup().get();
		settle();
		return view;
	}

	/** Lets the views lay themselves out, as the next frame does. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A finger put down in the middle of the view and moved by dx, dy. */
	private static void drag(View view, float dx, float dy) {
		drag(view, view, dx, dy);
	}

	/** A finger put down in the middle of the target and moved by dx, dy, on the view that takes it. */
	private static void drag(View view, View target, float dx, float dy) {
		float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
		if (target instanceof ImageView && view != target) {
			float[] p = {((ImageView) target).getDrawable().getIntrinsicWidth() / 2f, ((ImageView) target).getDrawable().getIntrinsicHeight() / 2f};
			((ImageView) target).getImageMatrix().mapPoints(p);
			x = p[0];
			y = p[1];
		}
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, x + dx, y + dy));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, x + dx, y + dy));
	}

	/** A touch event of one or two fingers at the given x, y pairs. */
	private static MotionEvent event(long down, int action, float... xy) {
		return touch(down, SystemClock.uptimeMillis(), action, xy);
	}

	private static void assertColor(int expected, Bitmap bm, int x, int y) {
		int actual = bm.getPixel(x, y);
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(String.format("%08x at %d,%d, not %08x", actual, x, y, expected),
					Math.abs((actual >> shift & 0xff) - (expected >> shift & 0xff)) < 40);
	}

	/** A 640x480 photo in the upload folder: left and right halves, and a stripe over its top fifth. */
	private static PhotoItem photo(String name, int left, int right, int top) {
		Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 0, 320, 480, p);
		p.setColor(right);
		c.drawRect(320, 0, 640, 480, p);
		p.setColor(top);
		c.drawRect(0, 0, 640, 96, p);
		PhotoItem item = new PhotoItem();
		item.path = PXUtil.savePictureByBitmap(bm, "/Upload", name);
		item.width = 640;
		item.height = 480;
		return item;
	}

	/** A chosen photo whose file is gone is left out: the other two make the collage. */
	@Test
	public void photoThatFailsToLoadIsLeftOut() throws Exception {
		PhotoItem gone = new PhotoItem();
		gone.path = new File(Environment.getExternalStorageDirectory(), "telsaren/Upload/gone.jpg").getPath();
		gone.width = 640;
		gone.height = 480;
		MZXiangeView view = open(photo("a", RED, RED, RED), gone, photo("b", BLUE, BLUE, BLUE));
		titleButton(view).performClick();
		Bitmap out = BitmapFactory.decodeFile(nextStarted().getStringExtra("path"));
		assertColor(RED, out, 166, 427); // "2-1": side by side
		assertColor(BLUE, out, 474, 427);
	}

	/** Lifting one of two fingers ends the pinch: the finger left on the screen moves no photo. */
	@Test
	public void liftingOneFingerEndsThePinch() {
		ArrayList<String> paths = new ArrayList<String>();
		for (int color : new int[] {RED, GREEN, BLUE})
			paths.add(photo("p" + paths.size(), color, color, color).path);
		ResetFreeXiangeView reset = Robolectric.buildActivity(ResetFreeXiangeView.class,
				new Intent(app, ResetFreeXiangeView.class).putStringArrayListExtra("selectedPathes", paths)).setup().get();
		settle();
		ViewGroup frame = reset.findViewById(R.id.xiange_bar);
		View[] photos = new View[3];
		float[][] before = new float[3][];
		for (int i = 0; i < 3; i++) {
			photos[i] = frame.getChildAt(i);
			before[i] = values(photos[i]);
		}
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long t = SystemClock.uptimeMillis();
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 60, 90));
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | second, 60, 90, 60, 110));
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | second, 60, 90, 60, 110));
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 90, 90));
		reset.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 90, 90));
		for (int i = 0; i < 3; i++)
			assertArrayEquals(before[i], values(photos[i]), 0.001f);
	}
}
