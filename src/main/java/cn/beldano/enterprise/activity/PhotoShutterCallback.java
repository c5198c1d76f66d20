package cn.beldano.enterprise.activity;

import android.hardware.Camera;

/**
 * The shutter moment of the card camera; the system plays its own shutter sound, nothing more
 * is done.
 */
public class PhotoShutterCallback implements Camera.ShutterCallback {
	private AddressbookCardPhotoAdd activity;

	public PhotoShutterCallback(AddressbookCardPhotoAdd activity) {
		this.activity = activity;
	}

	@Override
	public void onShutter() {
	}
}
