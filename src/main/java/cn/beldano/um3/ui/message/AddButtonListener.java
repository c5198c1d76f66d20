/*
 * Click listener that zooms WebMapActivity's map in through changeZoom(true).
 */
package cn.beldano.um3.ui.message;

import android.view.View;

/** Zooms WebMapActivity's map in. */
public class AddButtonListener implements View.OnClickListener {
	private WebMapActivity activity;

	public AddButtonListener(WebMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.changeZoom(true);
	}
}
