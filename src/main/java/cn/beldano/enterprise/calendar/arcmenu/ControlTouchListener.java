package cn.beldano.enterprise.calendar.arcmenu;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the menu's control opens or closes the arc and turns the hint accordingly.
 */
public class ControlTouchListener implements View.OnTouchListener {
	private ArcMenu menu;

	public ControlTouchListener(ArcMenu menu) {
		this.menu = menu;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			menu.controlHint.startAnimation(ArcMenu.createRotateAnimation(menu.itemLayout.isExpanded()));
			menu.itemLayout.switchState(true);
		}
		return false;
	}
}
