package com.telsaren;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera (CameraTest, GifTest): the shot delivers a real JPEG, as a camera does, and a
 * one-shot preview callback waits for the next frame, which the test feeds.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	static Camera last;
	static byte[] picture;
	static volatile Camera.PreviewCallback oneShot;
	@RealObject
	Camera real;

	@Implementation
	protected void startPreview() {
		super.startPreview();
		last = real;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		jpeg.onPictureTaken(picture, real);
	}

	@Implementation
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		oneShot = callback;
	}
}
