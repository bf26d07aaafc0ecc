package com.telsaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app (README, "Start the app"; not one of the tests): Main from the launcher intent, the services the
 * app starts, Main's 3-second timer, then each activity the app itself starts; a PNG of each screen in target/screens.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		File dir = new File("target/screens").getAbsoluteFile();
		dir.mkdirs();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int n = 1; intent != null; n++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
			draw(activity.getWindow().getDecorView(), png);
			System.out.println("screen " + n + ": " + png);
			if (type == Main.class) {
				waitFor("Main's timer", () -> shadowOf(app).peekNextStartedActivity() != null);
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("pictures of the screens: " + dir);
	}

	private static void draw(View view, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
