/*
 * Builds a swipe menu with a single item for an enclosure row, and the click listener reads index
 * 0 of that menu as delete.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.umlxe.R;

/**
 * The swipe menu of an enclosure row: one red "删除" item, 90 dp wide.
 */
public class EnclosureMenuCreator implements SwipeMenuCreator {
	private Context context;

	public EnclosureMenuCreator(Context context) {
		this.context = context;
	}

	@Override
	public void create(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(context);
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		// Converts 90 dp to pixels for the current screen density; for example, a density of 2.0
		// gives 180 px.
		deleteItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
				context.getResources().getDisplayMetrics()));
		deleteItem.setTitle("删除");
		deleteItem.setTitleSize(14);
		deleteItem.setTitleColor(Color.WHITE);
		deleteItem.setIcon(R.drawable.del_icon_normal);
		// Added after every property is set and as the only item, so it sits at index 0.
		menu.addMenuItem(deleteItem);
	}
}
