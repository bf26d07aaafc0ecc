/*
 * Robolectric tests drive the photo capture screen from the tool box, the main tab and the
 * registration form into MZCameraCapture, then through shots and their saved files to the editor,
 * collage or crop screen that follows. DeviceCamera is installed as a shadow, and the tests read
 * the camera it last opened from DeviceCamera.last. A test opens the camera with openCamera, which
 * registers an orientation sensor and raises the preview surface. Then tilt sets the phone's roll
 * and shoot takes a picture. tilt must follow openCamera, because it sends events for the sensor
 * that openCamera stores.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsaren.ui.MainTool;
import com.telsaren.ui.Register;
import com.telsaren.ui.camera.CameraTranslate;
import com.telsaren.ui.camera.MZCameraCapture;
import com.telsaren.ui.camera.MZPhotoEditMain;
import com.telsaren.ui.camera.MZXiangeView;
import com.telsaren.ui.camera.PhotoItem;
import com.telsaren.ui.camera.crop.ImageCropHead;
import com.telsaren.ui.tab.MZMainTab;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = DeviceCamera.class)
public class CameraTest extends AppTestBase {
	/**
	 * Set by openCamera and read by tilt; it stays null in tests that never call openCamera, so
	 * tilt can't be used there.
	 */
	private Sensor orientation;

	@Before
	public void mountCard() {
		// Runs before every test because the capture flow won't start without mounted storage, as
		// noCardNoPhotoNoNextStep shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The saved files the tests decode are checked against this 800×600 red-and-blue JPEG's
		// size and colours.
		DeviceCamera.picture = jpeg(800, 600);
	}

	@Test
	public void takeOnePhoto() {
		MainTool tool = Robolectric.buildActivity(MainTool.class).setup().get();
		MZCameraCapture capture = openCamera(tool);
		Camera camera = DeviceCamera.last;
		assertTrue(shadowOf(camera).isPreviewing());
		View flash = capture.findViewById(R.id.flashMode);
		assertEquals(View.VISIBLE, flash.getVisibility());
		// Each tap moves the flash mode one step: the first gives auto, the second on.
		flash.performClick();
		assertEquals("auto", camera.getParameters().getFlashMode());
		flash.performClick();
		assertEquals("on", camera.getParameters().getFlashMode());

		tilt(10); // held upright: the photo is turned a quarter
		shoot(capture);
		capture.findViewById(R.id.nextBtn).performClick();
		Intent edit = nextStarted();
		assertEquals(MZPhotoEditMain.class.getName(), edit.getComponent().getClassName());
		String path = edit.getStringExtra("path");
		assertTrue(path.startsWith(uploadFolder().getPath()));
		Bitmap saved = BitmapFactory.decodeFile(path);
		// Worked size: the 800×600 landscape shot turned a quarter is 600×800, and scaled to 640
		// wide its height is 800 × 640 / 600 = 853.33, kept as 853. The red left half now lies on
		// top, so the pixel at y 100 is red and the one at y 750 is blue.
		assertEquals(640, saved.getWidth());
		assertEquals(853, saved.getHeight());
		assertTrue(Color.red(saved.getPixel(320, 100)) > 200);
		assertTrue(Color.blue(saved.getPixel(320, 750)) > 200);
	}

	/** The camera rings its shutter by the ringer, which its sound box switches; leaving it puts the phone's mode back. */
	@Test
	public void ringerPutBackOnLeaving() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate is set first so that a put-back mode differs from the normal mode the camera
		// switches to on start.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ActivityController<MZCameraCapture> camera = Robolectric.buildActivity(MZCameraCapture.class).setup();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		camera.get().findViewById(R.id.volumnMode).performClick();
		camera.get().findViewById(R.id.cancel).performClick();
		// The ringer is checked only once the lifecycle has run down to destroy.
		camera.pause().stop().destroy();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void fourPhotosAtMostGoToTheCollage() {
		logIn(newUser("cam"));
		MZMainTab tab = mainTab().get();
		tab.findViewById(R.id.cameraBtn).performClick();
		MZCameraCapture capture = openCamera(tab);
		// The tests use the bar's slots 0 to 3, one for each of the four photos allowed.
		LinearLayout bar = (LinearLayout) capture.findViewById(R.id.previewBar);
		tilt(10);
		shoot(capture);
		tilt(90); // turned sideways: kept as shot
		shoot(capture);
		// thumbnails fill from the last slot
		assertNotNull(((ImageView) bar.getChildAt(3).findViewById(R.id.imgPreview)).getDrawable());
		assertNotNull(((ImageView) bar.getChildAt(2).findViewById(R.id.imgPreview)).getDrawable());
		assertEquals(View.GONE, bar.getChildAt(1).findViewById(R.id.delete).getVisibility());
		assertEquals(2, uploadFolder().list().length);

		// Deleting the newest thumbnail also removes its file from the upload folder, and
		// afterwards slot 2 shows no delete button.
		bar.getChildAt(3).findViewById(R.id.delete).performClick();
		assertEquals(1, uploadFolder().list().length);
		assertEquals(View.GONE, bar.getChildAt(2).findViewById(R.id.delete).getVisibility());
		shoot(capture);
		shoot(capture);
		shoot(capture);
		// With four photos held, a further tap on the shutter leaves no autofocus request pending
		// and writes no fifth file.
		capture.findViewById(R.id.captureBtn).performClick();
		assertFalse(shadowOf(DeviceCamera.last).hasRequestedAutoFocus());
		assertEquals(4, uploadFolder().list().length);

		capture.findViewById(R.id.nextBtn).performClick();
		Intent collage = nextStarted();
		assertEquals(MZXiangeView.class.getName(), collage.getComponent().getClassName());
		ArrayList<PhotoItem> items = collage.getParcelableArrayListExtra("selectedPathes");
		assertEquals(4, items.size());
		assertEquals(0f, items.get(0).rotate, 0);
		assertEquals(800, items.get(0).width); // the largest 3:4 size the camera has
		assertEquals(600, items.get(0).height);
		// Files handed to the collage keep the camera's full 800-pixel width, whereas the single
		// photo sent to the editor in takeOnePhoto is scaled to 640.
		for (PhotoItem item : items)
			assertEquals(800, BitmapFactory.decodeFile(item.path).getWidth());
	}

	@Test
	public void headPhotoReturnsItsPath() {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		// The camera item of the form's context menu starts the capture screen for a result, and
		// the test builds that screen from the same intent.
		register.onContextItemSelected(new RoboMenuItem(R.id.camera));
		Intent intent = shadowOf(register).getNextStartedActivityForResult().intent;
		MZCameraCapture capture = Robolectric.buildActivity(MZCameraCapture.class, intent).setup().get();
		openSurface(capture);
		assertEquals(View.GONE, capture.findViewById(R.id.previewBar).getVisibility());
		// Started for a head photo, the camera shows no preview bar and asks for a 320-wide
		// picture size, yet the file checked below is 800 wide, the width of the JPEG set in
		// mountCard.
		assertEquals(320, DeviceCamera.last.getParameters().getPictureSize().width);
		shoot(capture);
		// One shot ends the head-photo capture: the screen finishes itself and returns RESULT_OK
		// with the file's path.
		assertTrue(capture.isFinishing());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		String path = result.getStringExtra("path");
		assertEquals(800, BitmapFactory.decodeFile(path).getWidth());
		// Feeding that result back to Register makes it open ImageCropHead on the same path.
		shadowOf(register).receiveResult(intent, Activity.RESULT_OK, result);
		Intent crop = nextStarted();
		assertEquals(ImageCropHead.class.getName(), crop.getComponent().getClassName());
		assertEquals(path, crop.getStringExtra("path"));
	}

	@Test
	public void noCardNoPhotoNoNextStep() {
		MainTool tool = Robolectric.buildActivity(MainTool.class).setup().get();
		// Storage is removed only after the tool screen is built, so the refusal happens at the
		// capture tap: nothing starts and an alert shows the camera_sd_disable text.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tool.findViewById(R.id.capture).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.camera_sd_disable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MZCameraCapture capture = openCamera(tool);
		// With no photo taken, the next button only shows the no_capture toast.
		capture.findViewById(R.id.nextBtn).performClick();
		assertEquals(app.getString(R.string.no_capture), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The welcome picture in front of the camera hands over to it after a second. */
	@Test
	public void welcomeLeadsToTheCamera() {
		Intent intent = new Intent(app, CameraTranslate.class).putExtra("from", 1);
		Robolectric.buildActivity(CameraTranslate.class, intent).setup();
		// The hand-over comes after a delay, so the test polls until an activity has started, and
		// that activity must be MZCameraCapture.
		waitFor("camera started", () -> shadowOf(app).peekNextStartedActivity() != null);
		next(MZCameraCapture.class);
	}

	/** Taps the capture button of the tool box or the community and opens the camera's surface. */
	private MZCameraCapture openCamera(Activity from) {
		from.findViewById(R.id.capture).performClick();
		MZCameraCapture capture = next(MZCameraCapture.class);
		// The sensor is added to the shadow SensorManager once the capture screen exists, and it
		// is kept in the field so tilt can address it.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors()).addSensor(orientation);
		openSurface(capture);
		return capture;
	}

	private SensorManager sensors() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	/** The phone's roll, as the orientation sensor reports it. */
	private void tilt(float roll) {
		// Only the third value, the roll, is non-zero; in these tests 10 counts as upright, so the
		// photo is turned, and 90 as sideways, so it is kept as shot.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] { 0, 0, roll }).build());
	}


	/** The surface comes up as on a device: created, then sized. */
	private void openSurface(MZCameraCapture capture) {
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Every registered callback gets both calls in turn, at a 480 by 800 RGBA_8888 size,
		// before the next callback is called.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		}
	}

	/** A tap on the shutter; the camera focuses and takes the picture. */
	private void shoot(MZCameraCapture capture) {
		// a photo's file is named by the millisecond of the shot, and no hand shoots twice in one
		long now = System.currentTimeMillis();
		// Without this wait, two quick shots could write the same file, and the folder counts in
		// fourPhotosAtMostGoToTheCollage would fall short.
		waitFor("the next millisecond", () -> System.currentTimeMillis() > now);
		capture.findViewById(R.id.captureBtn).performClick();
		Camera camera = DeviceCamera.last;
		// The tap alone asks for focus, and reporting a successful focus on that same camera lets
		// the shot go on.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
	}

	/** A landscape JPEG: red left half, blue right half. */
	static byte[] jpeg(int width, int height) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// At 800 wide, width / 2 splits the picture into two halves of 400 columns each.
		canvas.drawRect(0, 0, width / 2, height, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(width / 2, 0, width, height, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 keeps the halves' colours strong enough for the channel checks above 200 in
		// takeOnePhoto.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
