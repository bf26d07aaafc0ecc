/*
 * Drives GIF making through the app's screens in Robolectric: camera capture, frame choice,
 * animated preview, sharing and upload, plus choosing frames and sharing with nobody logged in.
 * The PreviewJpeg shadow turns the NV21 frames the test feeds the camera into real JPEG bytes, so
 * saved frames can be decoded and compared. The capture test reads the camera the activity opened
 * and its pending one-shot preview callback from DeviceCamera. It answers each request with a
 * synthetic frame, then checks the saved files, the selection count, the played order and delay,
 * and the zip stored on the server.
 */
package com.telsaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsaren.entity.UploadTask;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.LoginFilter;
import com.telsaren.ui.MainTool;
import com.telsaren.ui.SharePhoto;
import com.telsaren.ui.gif.AnimationShow;
import com.telsaren.ui.gif.CameraGifCapture;
import com.telsaren.ui.gif.GifPicSelectUI;
import com.telsaren.ui.gif.ImageEncoder;
import com.telsaren.view.UploadPhotoBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import server.Store;

@Config(shadows = {DeviceCamera.class, GifTest.PreviewJpeg.class})
public class GifTest extends AppTestBase {

	/** The device's JPEG encoder of NV21 preview frames, which Robolectric lacks. */
	@Implements(YuvImage.class)
	public static class PreviewJpeg {
		/**
		 * Gives access to the shadowed image's own size and NV21 bytes.
		 */
		@RealObject
		YuvImage real;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			// One ARGB int per pixel; the rect argument is ignored, so the whole image is always
			// encoded.
			int[] argb = new int[real.getWidth() * real.getHeight()];
			ImageEncoder.decodeYUV420SP(argb, real.getYuvData(), real.getWidth(), real.getHeight());
			Bitmap bm = Bitmap.createBitmap(argb, real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
			// The compress result is returned as is, so the caller sees whether encoding
			// succeeded.
			return bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	@Before
	public void mountCard() {
		// Runs before each test, so any storage-state check in the code under test finds external
		// storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void gifFromTheCameraToTheUpload() throws Exception {
		Store.User me = newUser("gif");
		logIn(me);
		ActivityController<MainTool> tool = startToToolBox();
		tool.get().findViewById(R.id.gif).performClick();
		CameraGifCapture capture = next(CameraGifCapture.class);
		SurfaceView surface = capture.findViewById(R.id.surface_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake holder does not call its callbacks itself; they are driven by hand with a
		// 320x480 surface.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
		}
		// The preview size comes from the camera the activity configured; its width should match
		// the 320 surface width passed above.
		Camera.Size size = DeviceCamera.last.getParameters().getPreviewSize();
		assertEquals(320, size.width);
		capture.findViewById(R.id.start).performClick();
		// k runs from 0 to 21, which is 22 frames. Luma is 80 + 8k, from 80 up to 248, so it never
		// wraps past 255 and every frame has a different brightness.
		for (int k = 0; k <= 21; k++) { // 21 frames, and the one after them hands on
			waitFor("the camera asked for a frame", () -> DeviceCamera.oneShot != null);
			Camera.PreviewCallback callback = DeviceCamera.oneShot;
			// Cleared before answering, so the next wait only passes once the activity asks for
			// another frame.
			DeviceCamera.oneShot = null;
			callback.onPreviewFrame(nv21(size.width, size.height, 80 + 8 * k), DeviceCamera.last);
			waitFor("the frame shown", () -> true);
		}
		assertTrue(capture.isFinishing());
		GifPicSelectUI select = next(GifPicSelectUI.class);
		ArrayList<String> frames = select.getIntent().getStringArrayListExtra("names");
		assertEquals(21, frames.size());
		Bitmap first = BitmapFactory.decodeFile(frames.get(0));
		assertEquals(240, first.getWidth()); // turned upright: the left of the frame is at its top
		assertEquals(320, first.getHeight());
		// The bright left half of the preview ends up at the top once turned upright, so the blue
		// channel near y=40 must beat the one near y=280 by more than 20.
		assertTrue((first.getPixel(120, 40) & 0xff) > (first.getPixel(120, 280) & 0xff) + 20);

		GridView grid = select.findViewById(R.id.list);
		grid.getChildAt(1).findViewById(R.id.select).performClick();
		grid.getChildAt(2).findViewById(R.id.select).performClick();
		// Unselecting grid cells 1 and 2 leaves 21 - 2 = 19 frames.
		assertTrue(text(select, R.id.gifInfo).startsWith("已选择了19张"));
		titleButton(select).performClick();
		AnimationShow show = next(AnimationShow.class);
		ArrayList<String> chosen = new ArrayList<String>(frames);
		// Index 2 is removed before 1 so the earlier removal doesn't shift the later one.
		chosen.remove(2);
		chosen.remove(1);
		assertEquals(chosen, show.getIntent().getStringArrayListExtra("names"));
		show.findViewById(R.id.reverse).performClick();
		SeekBar delay = show.findViewById(R.id.durantionController);
		// The touch lands at four ninths of the track between the paddings. The playback check
		// below expects that position to give a 500 ms delay.
		float x = delay.getPaddingLeft() + (delay.getWidth() - delay.getPaddingLeft() - delay.getPaddingRight()) * 4 / 9f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 20 ms apart, make a tap on the bar.
		delay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, delay.getHeight() / 2f, 0));
		delay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, delay.getHeight() / 2f, 0));
		// Mirrors the reverse button clicked above.
		Collections.reverse(chosen);
		assertPlays(chosen, 500, (ImageView) show.findViewById(R.id.show));

		titleButton(show).performClick();
		SharePhoto share = next(SharePhoto.class);
		assertFalse(share.findViewById(R.id.savePicBtn).isEnabled()); // a GIF isn't saved to the phone
		type(share, R.id.editor, "会动的照片");
		titleButton(share).performClick();
		Intent upload = nextStarted();
		assertEquals(MainTool.class.getName(), upload.getComponent().getClassName());
		// The upload intent goes to the running MainTool as a new intent instead of starting
		// another instance.
		tool.newIntent(upload);
		UploadPhotoBar bar = tool.get().findViewById(R.id.upload_bar);
		uploaded(bar);

		byte[] zip;
		// Reads the store under its lock, as every other access in these tests does.
		synchronized (store) {
			Store.Photo gif = store.photos.values().stream().filter(p -> p.userId.equals(me.id)).findFirst().get();
			assertTrue(gif.gif);
			assertEquals(500, gif.delay);
			assertEquals("会动的照片", gif.name);
			zip = store.files.get(gif.gifPath);
		}
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Entries must be named 0.jpg, 1.jpg and so on in play order, each byte-identical to
			// its frame file.
			for (int i = 0; i < chosen.size(); i++) { // the frames in the order they play
				assertEquals(i + ".jpg", in.getNextEntry().getName());
				assertArrayEquals(Files.readAllBytes(new File(chosen.get(i)).toPath()), in.readAllBytes());
			}
			assertNull(in.getNextEntry());
		}
	}

	@Test
	public void choosingFramesAndSharingWithoutLogin() {
		ArrayList<String> frames = new ArrayList<String>();
		// One dark and one light opaque grey, so the frames can be told apart by a single pixel.
		for (int gray : new int[] {0xff202020, 0xffe0e0e0}) {
			Bitmap bm = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
			bm.eraseColor(gray);
			frames.add(PXUtil.savePictureByBitmap(bm, "/gif", "f" + frames.size()));
		}
		GifPicSelectUI select = Robolectric.buildActivity(GifPicSelectUI.class,
				new Intent(app, GifPicSelectUI.class).putExtra("names", frames)).setup().get();
		TextView info = select.findViewById(R.id.gifInfo);
		// Whole kilobytes by integer division of the two sizes; for example, 3000 + 2500 bytes
		// gives 5500 / 1024 = 5.
		long size = new File(frames.get(0)).length() + new File(frames.get(1)).length();
		assertEquals("已选择了2张，大小大约" + size / 1024 + "KB", info.getText().toString());
		View second = ((GridView) select.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.select);
		second.performClick();
		assertTrue(info.getText().toString().startsWith("已选择了1张"));
		titleButton(select).performClick(); // one frame makes no animation
		assertEquals(app.getString(R.string.gif_select_warn), ShadowToast.getTextOfLatestToast());
		// The warning must not be followed by any started activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		second.performClick();
		titleButton(select).performClick();

		AnimationShow show = next(AnimationShow.class);
		// With the delay bar untouched, each frame plays for 100 ms.
		assertPlays(frames, 100, (ImageView) show.findViewById(R.id.show));
		titleButton(show).performClick(); // nobody logged in: the login comes first, the share after it
		Intent login = nextStarted();
		assertEquals(LoginFilter.class.getName(), login.getComponent().getClassName());
		// The share intent travels inside the login intent, to be started after login.
		Intent share = login.getParcelableExtra("filter");
		assertEquals(SharePhoto.class.getName(), share.getComponent().getClassName());
		assertEquals(1, share.getIntExtra("pictureKind", 0));
		UploadTask task = (UploadTask) share.getSerializableExtra("uploadTask");
		assertTrue(task.isGif());
		assertEquals(100, task.getGifDelay());
		assertEquals(frames, task.getGifDatas());
	}

	/** The view plays the frames of these files in this order, each for so many ms. */
	private static void assertPlays(ArrayList<String> files, int ms, ImageView view) {
		// Advances the main looper 100 ms so that work posted by the activity runs before the
		// drawable is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AnimationDrawable anim = (AnimationDrawable) view.getDrawable();
		assertTrue(anim.isRunning());
		assertEquals(files.size(), anim.getNumberOfFrames());
		for (int i = 0; i < files.size(); i++) {
			assertEquals(ms, anim.getDuration(i));
			Bitmap frame = ((BitmapDrawable) anim.getFrame(i)).getBitmap();
			// One pixel at (120, 40) identifies a frame, because every frame in both tests has a
			// distinct brightness there.
			assertEquals(BitmapFactory.decodeFile(files.get(i)).getPixel(120, 40), frame.getPixel(120, 40));
		}
	}

	/** A grey preview frame: its left half of brightness y, its right half black. */
	private static byte[] nv21(int w, int h, int y) {
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes. For 320x480 that
		// is 153600 + 76800 = 230400 bytes.
		byte[] data = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			data[i] = (byte) (i % w < w / 2 ? y : 16);
		// A chroma value of 128 is neutral, which leaves the frame grey.
		Arrays.fill(data, w * h, data.length, (byte) 128);
		return data;
	}
}
