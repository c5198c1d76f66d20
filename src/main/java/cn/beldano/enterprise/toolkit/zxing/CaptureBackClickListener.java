/*
 * Click listener that finishes the Activity given to its constructor, which closes that screen.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.app.Activity;
import android.view.View;

/**
 * The scanner's back button: closes the screen.
 */
public class CaptureBackClickListener implements View.OnClickListener {
	private Activity activity;

	public CaptureBackClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
