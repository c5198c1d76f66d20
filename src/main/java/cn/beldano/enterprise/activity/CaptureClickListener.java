/*
 * Forwards the shutter tap to the card photo screen, which takes the picture through its
 * takePicture method.
 */
package cn.beldano.enterprise.activity;

import android.view.View;

/**
 * The card camera's shutter button.
 */
public class CaptureClickListener implements View.OnClickListener {
	private AddressbookCardPhotoAdd activity;

	public CaptureClickListener(AddressbookCardPhotoAdd activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.takePicture();
	}
}
