package com.telsaren.ui.camera.crop;

import java.util.Observable;

/**
 * Pan and zoom of ImageZoomView. Pan is counted in crop-square sides over the zoom: 0.5 is
 * centred, and a change of 1 / zoom moves the image by one side. Zoom 1 makes the image's
 * shorter side fill the square. Observers hear of changes through notifyObservers.
 */
public class ZoomState extends Observable {
	private float panX;
	private float panY;
	private float zoom;

	public float getPanX() {
		return panX;
	}

	public void setPanX(float panX) {
		this.panX = panX;
		setChanged();
	}

	public float getPanY() {
		return panY;
	}

	public void setPanY(float panY) {
		this.panY = panY;
		setChanged();
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
		setChanged();
	}
}
