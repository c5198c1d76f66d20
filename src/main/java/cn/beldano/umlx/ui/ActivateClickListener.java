package cn.beldano.umlx.ui;

import android.view.View;

/**
 * LXActivateActivity's activate button: checks the number and starts the activation, once.
 */
class ActivateClickListener implements View.OnClickListener {
	private LXActivateActivity activity;

	ActivateClickListener(LXActivateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.activating) {
			activity.validatePhone();
		}
	}
}
