package cn.beldano.enterprise.activity;

import android.hardware.Camera;

/**
 * The raw picture of the card camera is not kept; the JPEG is.
 */
public class RawPictureCallback implements Camera.PictureCallback {
	private AddressbookCardPhotoAdd activity;

	public RawPictureCallback(AddressbookCardPhotoAdd activity) {
		this.activity = activity;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
	}
}
