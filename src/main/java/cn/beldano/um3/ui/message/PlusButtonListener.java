package cn.beldano.um3.ui.message;

import android.view.View;

/** Zooms WebMapActivity's map out (the button beside the zoom-in one). */
public class PlusButtonListener implements View.OnClickListener {
	private WebMapActivity activity;

	public PlusButtonListener(WebMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.changeZoom(false);
	}
}
