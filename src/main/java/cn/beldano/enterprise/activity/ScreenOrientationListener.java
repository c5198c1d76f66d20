package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Follows how the card camera is held: the last orientation in degrees (0-359), or -1 while the
 * device lies flat.
 */
public class ScreenOrientationListener extends OrientationEventListener {
	int orientation = -1;

	public ScreenOrientationListener(Activity activity) {
		super(activity);
	}

	@Override
	public void onOrientationChanged(int orientation) {
		this.orientation = orientation == ORIENTATION_UNKNOWN ? -1 : orientation;
	}
}
