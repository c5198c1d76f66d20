/*
 * Wraps an arc menu item's own click listener. The clicked item grows away while every other child
 * of the item layout shrinks, and the control hint turns back. The wrapped listener is called
 * straight away, without waiting for the animations to end.
 */
package cn.beldano.enterprise.calendar.arcmenu;

import android.view.View;
import android.view.animation.Animation;

/**
 * Wraps an item's click: the clicked item grows away, the others shrink, the arc closes when
 * that is done, and the item's own listener runs.
 */
public class ItemClickListener implements View.OnClickListener {
	private ArcMenu menu;
	private View.OnClickListener listener;

	public ItemClickListener(ArcMenu menu, View.OnClickListener listener) {
		this.menu = menu;
		this.listener = listener;
	}

	@Override
	public void onClick(View viewClicked) {
		// Only the clicked item's animation gets an end listener, so the menu collapses when that
		// 400 ms run is over.
		Animation animation = menu.animateItem(viewClicked, true, 400);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// collapse is posted rather than called inside onAnimationEnd, so it runs after
				// the animation callback has returned.
				menu.itemLayout.post(new Runnable() {
					@Override
					public void run() {
						menu.collapse();
					}
				});
			}
		});
		int count = menu.itemLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View item = menu.itemLayout.getChildAt(i);
			if (item != viewClicked) {
				// The other items use 300 ms, so they finish before the clicked item's 400 ms run
				// ends.
				menu.animateItem(item, false, 300);
			}
		}
		menu.itemLayout.invalidate();
		// Passing true turns the hint back to its closed position, as ControlTouchListener does
		// when the arc is expanded.
		menu.controlHint.startAnimation(ArcMenu.createRotateAnimation(true));
		// With no wrapped listener, only the animations run.
		if (listener != null) {
			listener.onClick(viewClicked);
		}
	}
}
