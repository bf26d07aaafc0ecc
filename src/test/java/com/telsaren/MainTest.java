package com.telsaren;

import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestBase {

	@Test
	public void welcomeImageShown() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ImageView image = (ImageView) main.findViewById(R.id.image);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
