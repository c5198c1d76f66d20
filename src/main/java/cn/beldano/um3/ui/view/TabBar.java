package cn.beldano.um3.ui.view;

import android.app.Activity;
import android.view.View;

import cn.beldano.umlxe.R;

/**
 * Two tabs on the title bar (its left and right buttons); the selected one is drawn selected.
 */
public class TabBar {

	public View leftTab;
	public View rightTab;

	public TabBar(Activity act) {
		leftTab = act.findViewById(R.id.titlebar_left_button);
		rightTab = act.findViewById(R.id.titlebar_right_button);
	}

	/** Shows both tabs with the given selected states. */
	public void init(boolean leftSelected, boolean rightSelected) {
		leftTab.setVisibility(View.VISIBLE);
		rightTab.setVisibility(View.VISIBLE);
		leftTab.setSelected(leftSelected);
		rightTab.setSelected(rightSelected);
	}

	/** Selects tab index (0 left, 1 right). */
	public void select(int index) {
		init(index == 0, index == 1);
	}
}
