package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telsaren.entity.UploadTask;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.ui.LoginFilter;
import com.telsaren.ui.PXEffectsText;
import com.telsaren.ui.PendantSelect;
import com.telsaren.ui.PhotoCropActivity;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.camera.MZEffectEdit;
import com.telsaren.ui.camera.MZPhotoEdit;
import com.telsaren.ui.camera.MZPhotoEditMain;
import com.telsaren.ui.camera.MZPhotoFillLight;
import com.telsaren.ui.camera.MZSceneEdit;
import com.telsaren.ui.camera.MZXiangeView;
import com.telsaren.ui.camera.PhotoItem;
import com.telsaren.ui.camera.crop.ImageCropHead;
import com.telsaren.ui.camera.crop.ImageCropViewBySrc;
import com.telsaren.ui.camera.crop.MZCropView;
import com.telsaren.ui.camera.xiange.StaticXiangeLayout;
import com.telsaren.view.VerticalSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Photo editing: the edit hub and the tools it opens, each on a picture file made here, with the
 * pixels computed by Robolectric's native graphics.
 */
public class EditTest extends AppTestBase {
	private static final int PHOTO = 0xFF605040, RED = 0xFFE02020, BLUE = 0xFF2020E0;

	/** The screen size, as Main keeps it when the app starts. */
	@Before
	public void screenSize() {
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		PXSystem.screenWidth = metrics.widthPixels;
		PXSystem.screenHeight = metrics.heightPixels;
	}

	/** Fill light's picture becomes the hub's newest version; undo and redo; next goes on to share. */
	@Test
	public void fillLightBecomesNewVersionThenShare() throws Exception {
		String photo = picture(PHOTO, PHOTO);
		MZPhotoEditMain hub = hub(photo);
		MZPhotoFillLight light = open(hub, R.id.fillLight, MZPhotoFillLight.class);
		((SeekBar) light.findViewById(R.id.lights)).setProgress(60);
		View lightView = light.findViewById(R.id.lightView);
		int previewed = draw(lightView).getPixel(lightView.getWidth() / 2, lightView.getHeight() / 2);
		tap(titleButton(light));
		String lit = back(hub, light);
		// progress 60: each channel becomes 1.5 c + 63.75
		int expected = Color.rgb(207, 183, 159);
		assertColor(expected, decode(lit).getPixel(320, 240));
		assertColor(expected, previewed);
		assertShows(hub, lit);

		View undo = hub.getWindow().findViewById(R.id.previousBtn), redo = hub.getWindow().findViewById(R.id.nextBtn);
		tap(undo);
		assertShows(hub, photo);
		assertFalse(undo.isEnabled());
		tap(redo);
		assertShows(hub, lit);
		assertFalse(redo.isEnabled());

		tap(titleButton(hub));
		Intent login = nextStarted();
		assertEquals(LoginFilter.class.getName(), login.getComponent().getClassName());
		Intent share = login.getParcelableExtra("filter");
		assertEquals(SharePhoto.class.getName(), share.getComponent().getClassName());
		assertEquals(lit, ((UploadTask) share.getSerializableExtra("uploadTask")).getData());
		logIn(newUser("edit"));
		tap(titleButton(hub));
		share = nextStarted();
		assertEquals(SharePhoto.class.getName(), share.getComponent().getClassName());
		assertEquals(1, share.getIntExtra("pictureKind", 0));
		assertEquals(lit, ((UploadTask) share.getSerializableExtra("uploadTask")).getData());
	}

	/** A tool works on the version shown; leaving it by cancel changes nothing; its result drops the later versions. */
	@Test
	public void newVersionDropsLaterOnesAndCancelKeepsThePicture() throws Exception {
		String a = picture(PHOTO, PHOTO);
		MZPhotoEditMain hub = hub(a);
		String b = light(hub, 20), c = light(hub, 40);
		View undo = hub.getWindow().findViewById(R.id.previousBtn), redo = hub.getWindow().findViewById(R.id.nextBtn);
		tap(undo);
		assertShows(hub, b);
		MZEffectEdit effect = open(hub, R.id.effect, MZEffectEdit.class);
		assertEquals(b, effect.getIntent().getStringExtra("fileName"));
		tap(backButton(effect));
		assertNull(back(hub, effect));
		assertShows(hub, b);
		assertTrue(redo.isEnabled());
		tap(redo);
		assertShows(hub, c);
		tap(undo);

		String d = light(hub, 30);
		assertShows(hub, d);
		assertFalse(redo.isEnabled());
		tap(undo);
		assertShows(hub, b);
		tap(undo);
		assertShows(hub, a);
		assertFalse(undo.isEnabled());
		tap(redo);
		tap(redo);
		assertShows(hub, d);
		assertFalse(redo.isEnabled());
	}

	/** The effect chosen (a filter program and an overlay in darken mode) is saved as the preview shows it. */
	@Test
	public void effectSavedAsPreviewed() throws Exception {
		MZPhotoEditMain hub = hub(picture(PHOTO, PHOTO));
		MZEffectEdit edit = open(hub, R.id.effect, MZEffectEdit.class);
		ViewGroup items = (ViewGroup) edit.findViewById(R.id.itemSelector);
		assertEquals(5, items.getChildCount());
		tap(items.getChildAt(3));
		assertEquals("LOMO", text(items.getChildAt(3), R.id.label));
		View preview = edit.findViewById(R.id.preview);
		int previewed = draw(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
		tap(titleButton(edit));
		String saved = back(hub, edit);
		Bitmap out = decode(saved);
		assertEquals(640, out.getWidth());
		assertEquals(480, out.getHeight());
		assertColor(previewed, out.getPixel(320, 240));
		assertTrue(Math.abs(Color.green(previewed) - Color.green(PHOTO)) > 10);
		assertShows(hub, saved);
	}

	/** Effect layers mended on the live path: a watermark (S-1) and a colour overlay with a blend mode (S-2). */
	@Test
	public void watermarkAndBlendedVignetteSaved() throws Exception {
		String photo = picture(PHOTO, PHOTO);
		MZPhotoEditMain hub = hub(photo);
		MZEffectEdit edit = open(hub, R.id.effect, MZEffectEdit.class);
		tap(((ViewGroup) edit.findViewById(R.id.itemSelector)).getChildAt(4));
		View preview = edit.findViewById(R.id.preview);
		Bitmap shown = draw(preview);
		tap(titleButton(edit));
		Bitmap out = decode(back(hub, edit));
		int water = 0xFFD9C436;
		assertColor(water, out.getPixel(640 - 64, 480 - 64));
		assertColor(shown.getPixel(preview.getWidth() / 2, preview.getHeight() / 2), out.getPixel(200, 200));
		// the preview draws it too, in the corner of the 320x240 photo it shows
		assertColor(water, shown.getPixel(320 - 64, 240 - 64));

		tap(hub.getWindow().findViewById(R.id.previousBtn));
		edit = open(hub, R.id.effect, MZEffectEdit.class);
		tap(edit.findViewById(R.id.xuancaiBtn));
		ViewGroup items = (ViewGroup) edit.findViewById(R.id.itemSelector);
		assertEquals("暗角", text(items.getChildAt(3), R.id.label));
		tap(items.getChildAt(3));
		tap(titleButton(edit));
		out = decode(back(hub, edit));
		assertColor(PHOTO, out.getPixel(320, 240));
		assertTrue(Color.red(out.getPixel(2, 2)) < Color.red(PHOTO) * 3 / 4);
	}

	/** A border's top layer is stretched over the picture, its bottom strip lies along the bottom edge. */
	@Test
	public void borderDrawnOverTheEdges() throws Exception {
		MZPhotoEditMain hub = hub(picture(PHOTO, PHOTO));
		MZEffectEdit edit = open(hub, R.id.border, MZEffectEdit.class);
		assertEquals(View.GONE, edit.findViewById(R.id.effectSelector).getVisibility());
		ViewGroup items = (ViewGroup) edit.findViewById(R.id.itemSelector);
		assertEquals(14, items.getChildCount());
		tap(items.getChildAt(1));
		tap(titleButton(edit));
		Bitmap out = decode(back(hub, edit));
		assertColor(0xFFCC1F1F, out.getPixel(4, 240));
		assertColor(0xFF8E1515, out.getPixel(320, 475));
		assertColor(PHOTO, out.getPixel(320, 240));
	}

	/** Swiping the preview steps through the effects, and from the first border round to the last. */
	@Test
	public void swipesStepEffectsAndWrapBorders() throws Exception {
		MZPhotoEditMain hub = hub(picture(PHOTO, PHOTO));
		MZEffectEdit edit = open(hub, R.id.effect, MZEffectEdit.class);
		swipe(edit.findViewById(R.id.preview), -200);
		swipe(edit.findViewById(R.id.preview), -200);
		tap(titleButton(edit));
		// the third effect, 暖色: red 1.1 c + 20, green c + 5, blue 0.9 c - 15
		assertColor(Color.rgb(126, 85, 43), decode(back(hub, edit)).getPixel(320, 240));

		edit = open(hub, R.id.border, MZEffectEdit.class);
		swipe(edit.findViewById(R.id.preview), 200);
		tap(titleButton(edit));
		assertColor(0xFFCC1F6F, decode(back(hub, edit)).getPixel(4, 240));
	}

	/** The scene frame is drawn over the photo where the user moved it. */
	@Test
	public void sceneFrameOverTheMovedPhoto() throws Exception {
		MZPhotoEditMain hub = hub(picture(PHOTO, PHOTO));
		MZSceneEdit scene = open(hub, R.id.scene, MZSceneEdit.class);
		tap(((ViewGroup) scene.findViewById(R.id.layoutsBar)).getChildAt(1));
		ViewGroup layout = (ViewGroup) scene.findViewById(R.id.freeLayout);
		assertEquals(View.VISIBLE, layout.getVisibility());
		swipe(layout.getChildAt(0), 50);
		tap(titleButton(scene));
		Bitmap out = decode(back(hub, scene));
		assertEquals(640, out.getWidth());
		assertEquals(640, out.getHeight());
		assertColor(0xFFB36836, out.getPixel(20, 320));
		// the photo, moved 50 px of a 320-px screen to the right, leaves 100 px of the frame's window empty
		assertColor(Color.BLACK, out.getPixel(70, 320));
		assertColor(PHOTO, out.getPixel(320, 320));
	}

	/** A text written in PXEffectsText, in its colour, bubble style and place, and a pendant are drawn on the picture where they were placed. */
	@Test
	public void textBubbleAndPendantDrawnOnThePicture() throws Exception {
		MZPhotoEditMain hub = hub(picture(PHOTO, PHOTO));
		PendantSelect select = open(hub, R.id.pendant, PendantSelect.class);
		ViewGroup bar = (ViewGroup) select.findViewById(R.id.layoutsBar);
		PXEffectsText text = open(select, bar.getChildAt(0), PXEffectsText.class);
		type(text, R.id.edit_text, "你好");
		// the bubble styles: swiped right from the first, the last one
		tap(text.findViewById(R.id.selectbtn));
		swipe(text.findViewById(R.id.edit_bk), 200);
		tap(text.findViewById(R.id.selectbtn));
		tap(((ViewGroup) text.findViewById(R.id.color)).getChildAt(6));
		((VerticalSeekBar) text.findViewById(R.id.textPosition)).setProgress(80);
		tap(titleButton(text));
		int file = shadowOf(text).getResultIntent().getIntExtra("file", 0);
		Bitmap bubble = decode(PXUtil.getFilePath("/pendant", String.valueOf(file), ".png"));
		assertColor(0xFFFFBFF6, bubble.getPixel(bubble.getWidth() / 2, bubble.getHeight() * 3 / 4));
		// the text, in the red picked, moved down by the position bar to 80 * 2 - 10 = 150 px
		assertTrue(reds(bubble, 150, bubble.getHeight()) > 0);
		assertEquals(0, reds(bubble, 0, 140));
		back(select, text);
		tap(bar.getChildAt(1));
		assertEquals(2, ((ViewGroup) select.findViewById(R.id.pendants)).getChildCount());
		tap(titleButton(select));
		Bitmap out = decode(back(hub, select));
		// the picture was shown at 320 px, so what was placed on it is twice as large on the 640-px picture
		assertColor(0xFFD9C436, out.getPixel(64, 64));
		int x = bubble.getWidth() * 3 / 4, y = bubble.getHeight() * 3 / 4;
		assertColor(bubble.getPixel(x, y), out.getPixel(2 * x, 2 * y));
		assertColor(PHOTO, out.getPixel(620, 460));
	}

	/** Five pendants at most; delete takes the last one off, and asks for a selection when there is none. */
	@Test
	public void fivePendantsAtMostAndDeleteTakesTheLastOff() throws Exception {
		MZPhotoEditMain hub = hub(picture(PHOTO, PHOTO));
		PendantSelect select = open(hub, R.id.pendant, PendantSelect.class);
		ViewGroup bar = (ViewGroup) select.findViewById(R.id.layoutsBar), placed = (ViewGroup) select.findViewById(R.id.pendants);
		for (int i = 1; i <= 6; i++) {
			tap(bar.getChildAt(i));
		}
		assertEquals(5, placed.getChildCount());
		assertEquals(app.getString(R.string.pendant_more_than_five), ShadowToast.getTextOfLatestToast());
		tap(bar.getChildAt(0));
		assertNull(shadowOf(select).getNextStartedActivityForResult());
		View delete = select.findViewById(R.id.delete);
		tap(delete);
		assertEquals(4, placed.getChildCount());
		tap(delete);
		assertEquals(4, placed.getChildCount());
		assertEquals("您现在没有选中挂件，无法删除。", ShadowToast.getTextOfLatestToast());
		tap(titleButton(select));
		assertColor(0xFF3687D9, decode(back(hub, select)).getPixel(64, 64));
	}

	/** Turned right and cut square, the crop is saved 640 px wide and becomes the hub's version. */
	@Test
	public void cropTurnedAndSquared() throws Exception {
		MZPhotoEditMain hub = hub(picture(RED, BLUE));
		PhotoCropActivity crop = open(hub, R.id.cropBtn, PhotoCropActivity.class);
		tap(crop.findViewById(R.id.rotateRight));
		tap(crop.findViewById(R.id.scaleBtn));
		tap(crop.findViewById(R.id.scaleItem1));
		assertEquals("比例：1:1", text(crop, R.id.scaleBtn));
		tap(titleButton(crop));
		waitFor("the crop saved", () -> shadowOf(crop).getResultIntent() != null);
		String saved = back(hub, crop);
		Bitmap out = decode(saved);
		assertEquals(640, out.getWidth());
		assertEquals(640, out.getHeight());
		// turned right, the left half is on top
		assertColor(RED, out.getPixel(320, 100));
		assertColor(BLUE, out.getPixel(320, 540));
		assertShows(hub, saved);
	}

	/** The pan-and-zoom crops: a 150-px head saved for its caller, a 640-px square left in PXSystem. */
	@Test
	public void headCropAndCropBySource() throws Exception {
		String photo = picture(RED, BLUE);
		ImageCropHead head = Robolectric.buildActivity(ImageCropHead.class,
				new Intent(app, ImageCropHead.class).putExtra("path", photo)).setup().get();
		tap(head.findViewById(R.id.rotateBtn));
		tap(titleButton(head));
		Bitmap face = decode(shadowOf(head).getResultIntent().getStringExtra("path"));
		assertEquals(150, face.getWidth());
		assertEquals(150, face.getHeight());
		assertColor(RED, face.getPixel(75, 20));
		assertColor(BLUE, face.getPixel(75, 130));

		ImageCropViewBySrc bySrc = Robolectric.buildActivity(ImageCropViewBySrc.class,
				new Intent(app, ImageCropViewBySrc.class).putExtra("path", photo)).setup().get();
		tap(titleButton(bySrc));
		assertEquals(Activity.RESULT_OK, shadowOf(bySrc).getResultCode());
		assertEquals(640, app.xiangeBm.getWidth());
		assertEquals(640, app.xiangeBm.getHeight());
		assertColor(RED, app.xiangeBm.getPixel(20, 320));
		assertColor(BLUE, app.xiangeBm.getPixel(620, 320));
	}

	/** The older editor turns the photo in MZCropView for the picture it shares, opens pendants on what it shows, and the collage at the layout it keeps. */
	@Test
	public void olderEditorTurnsForShareAndOpensCollageAtItsLayout() throws Exception {
		logIn(newUser("older"));
		MZPhotoEdit edit = olderEditor(picture(RED, BLUE));
		MZCropView crop = open(edit, R.id.photoReset, MZCropView.class);
		tap(crop.findViewById(R.id.rotateBtn));
		tap(titleButton(crop));
		back(edit, crop);
		assertEquals(90f, app.uploadTask.getRotateTask().rotate, 0f);
		PendantSelect pendants = open(edit, R.id.photoPendant, PendantSelect.class);
		Bitmap shown = decode(pendants.getIntent().getStringExtra("fileName"));
		assertColor(RED, shown.getPixel(shown.getWidth() / 2, 10));
		tap(titleButton(edit));
		Intent share = nextStarted();
		assertEquals(SharePhoto.class.getName(), share.getComponent().getClassName());
		ArrayList<PhotoItem> items = share.getParcelableArrayListExtra("selectedPathes");
		// the picture SharePhoto makes for the upload
		Bitmap out = BitmapUtil.createUploadBitmap(app, app.uploadTask, items);
		assertEquals(640, out.getWidth());
		assertColor(RED, out.getPixel(320, 40));
		assertColor(BLUE, out.getPixel(320, out.getHeight() - 40));

		MZPhotoEdit collage = olderEditor(picture(RED, RED), picture(BLUE, BLUE));
		tap(collage.findViewById(R.id.photoReset));
		Intent layout = shadowOf(collage).getNextStartedActivityForResult().intent;
		assertEquals(0, layout.getIntExtra("index", -1));
		// a layout index handed back on request 2, where MZPhotoEdit reads it
		shadowOf(collage).receiveResult(layout, Activity.RESULT_OK,
				new Intent().putExtra("path", picture(RED, BLUE)).putExtra("index", 2));
		tap(collage.findViewById(R.id.photoReset));
		layout = shadowOf(collage).getNextStartedActivityForResult().intent;
		MZXiangeView xiange = Robolectric.buildActivity(MZXiangeView.class, layout).setup().get();
		assertEquals(2, ((StaticXiangeLayout) xiange.findViewById(R.id.staticLayout)).getCurrentTime());
	}

	/** The hub as the camera starts it, with the picture it took. */
	private MZPhotoEditMain hub(String path) {
		return Robolectric.buildActivity(MZPhotoEditMain.class,
				new Intent(app, MZPhotoEditMain.class).putExtra("path", path)).setup().get();
	}

	/** MZPhotoEdit with the photos of the given files. */
	private MZPhotoEdit olderEditor(String... paths) {
		ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		for (String path : paths) {
			PhotoItem item = new PhotoItem();
			item.path = path;
			item.width = 640;
			item.height = 480;
			items.add(item);
		}
		return Robolectric.buildActivity(MZPhotoEdit.class,
				new Intent(app, MZPhotoEdit.class).putParcelableArrayListExtra("selectedPathes", items)).setup().get();
	}

	/** Taps the button and creates the screen it started for a result, laid out and shown. */
	private <T extends Activity> T open(Activity from, int button, Class<T> type) {
		return open(from, from.findViewById(button), type);
	}

	private <T extends Activity> T open(Activity from, View button, Class<T> type) {
		tap(button);
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Hands a finished screen's result to the one that started it; the file it names. */
	private static String back(Activity from, Activity screen) {
		Intent data = shadowOf(screen).getResultIntent();
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), data);
		return data == null ? null : data.getStringExtra("lastFileName");
	}

	/** Fill light at the given progress, from the hub's version shown; the new version. */
	private String light(MZPhotoEditMain hub, int progress) {
		MZPhotoFillLight light = open(hub, R.id.fillLight, MZPhotoFillLight.class);
		((SeekBar) light.findViewById(R.id.lights)).setProgress(progress);
		tap(titleButton(light));
		return back(hub, light);
	}

	/** Clicks the view of a screen drawn as the user sees it. */
	private static void tap(View v) {
		shadowOf(Looper.getMainLooper()).idle();
		draw(v.getRootView());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger moved across the view, dx to the right, within 50 ms. */
	private static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f - dx / 2, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * i / 5, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Pixels of the bubble's red text between the rows. */
	private static int reds(Bitmap b, int top, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				if (Color.alpha(c) == 255 && Color.red(c) > 180 && Color.green(c) < 120) {
					n++;
				}
			}
		}
		return n;
	}

	private static Bitmap decode(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** The hub's preview is the file's picture at half size. */
	private static void assertShows(MZPhotoEditMain hub, String path) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) hub.findViewById(R.id.preview)).getDrawable()).getBitmap();
		Bitmap file = decode(path);
		assertEquals(file.getWidth() / 2, shown.getWidth());
		assertColor(file.getPixel(file.getWidth() / 4, file.getHeight() / 4), shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 4));
	}

	private static void assertColor(int expected, int actual) {
		int[] shifts = { 16, 8, 0 };
		for (int s : shifts) {
			if (Math.abs((expected >> s & 0xFF) - (actual >> s & 0xFF)) > 4) {
				assertEquals(String.format("#%06X", expected & 0xFFFFFF), String.format("#%06X", actual & 0xFFFFFF));
			}
		}
	}

	/** A 640x480 photo as the camera leaves it in /Upload: its left half in one colour, its right half in another. */
	private static String picture(int left, int right) throws Exception {
		Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bm.eraseColor(left);
		Canvas canvas = new Canvas(bm);
		canvas.clipRect(320, 0, 640, 480);
		canvas.drawColor(right);
		File file = PXUtil.getFileByPath("/Upload", "photo" + System.nanoTime(), ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** A 1:1 crop of a photo wider than 640 px is saved 640 px square, not stretched by the photo's width. */
	@Test
	public void cropOfAWidePhotoIsSquare() throws Exception {
		Bitmap wide = Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888);
		wide.eraseColor(PHOTO);
		File file = PXUtil.getFileByPath("/Upload", "wide" + System.nanoTime(), ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		wide.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		MZPhotoEditMain hub = hub(file.getAbsolutePath());
		PhotoCropActivity crop = open(hub, R.id.cropBtn, PhotoCropActivity.class);
		tap(crop.findViewById(R.id.scaleBtn));
		tap(crop.findViewById(R.id.scaleItem1));
		tap(titleButton(crop));
		waitFor("the crop saved", () -> shadowOf(crop).getResultIntent() != null);
		Bitmap saved = decode(back(hub, crop));
		assertEquals(640, saved.getWidth());
		assertEquals(640, saved.getHeight());
	}

	/** Two photos shared from the older editor without a layout chosen: the picture is white around the cells, to its right and bottom edges too. */
	@Test
	public void collageSharedWithoutLayoutIsWhiteAround() throws Exception {
		logIn(newUser("plain"));
		MZPhotoEdit collage = olderEditor(picture(RED, RED), picture(BLUE, BLUE));
		tap(titleButton(collage));
		Intent share = nextStarted();
		Bitmap out = BitmapUtil.createUploadBitmap(app, app.uploadTask, share.<PhotoItem>getParcelableArrayListExtra("selectedPathes"));
		assertColor(RED, out.getPixel(160, 320));
		assertColor(BLUE, out.getPixel(480, 320));
		assertColor(Color.WHITE, out.getPixel(5, 5));
		assertColor(Color.WHITE, out.getPixel(637, 320));
		assertColor(Color.WHITE, out.getPixel(320, 637));
	}
}
