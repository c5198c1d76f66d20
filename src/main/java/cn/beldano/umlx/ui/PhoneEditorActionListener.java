package cn.beldano.umlx.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's done key on the phone field acts as the activate button.
 */
class PhoneEditorActionListener implements TextView.OnEditorActionListener {
	private LXActivateActivity activity;

	PhoneEditorActionListener(LXActivateActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			activity.activateButton.performClick();
			return true;
		}
		return false;
	}
}
