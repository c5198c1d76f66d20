package cn.beldano.enterprise.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the department path goes up one level (to the root from the first level).
 */
public class ScrollTouchListener implements View.OnTouchListener {
	private AddressbookEMultiLevel activity;

	public ScrollTouchListener(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int size = activity.groupStack.size();
			// The path starts with the first department twice (the root marker and itself).
			if (size > 2) {
				activity.showGroup(activity.groupStack.get(size - 2), false);
			} else {
				activity.showGroup(null, true);
			}
		}
		return false;
	}
}
