/*
 * Opens the system picker for images in external media storage. It uses
 * MipcaActivityCapture.REQUEST_CODE so the choice returns to that screen's onActivityResult.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * The scanner's album button: picks a picture whose code onActivityResult decodes.
 */
public class PickImageClickListener implements View.OnClickListener {
	private MipcaActivityCapture activity;

	public PickImageClickListener(MipcaActivityCapture activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, MipcaActivityCapture.REQUEST_CODE);
	}
}
