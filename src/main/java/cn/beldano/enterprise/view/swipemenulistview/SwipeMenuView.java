/*
 * Builds one clickable container per SwipeMenuItem, in list order. Each container's view id is set
 * to its index, so onClick reads the tapped item's index from v.getId(). The owning SwipeItemView
 * sets itemView from its constructor, and the adapter sets position on each getView, so a tap
 * reports the row's current position.
 */
package cn.beldano.enterprise.view.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The row of buttons of one SwipeMenu, shown behind a list row. A tap on button i reports
 * (row position, menu, i) to the list's OnMenuItemClickListener; unless that returns true, the
 * row's menu closes again.
 */
class SwipeMenuView extends LinearLayout implements View.OnClickListener {

	private final SwipeMenuListView listView;
	private final SwipeMenu menu;
	private SwipeItemView itemView;
	private int position;

	SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
		super(menu.getContext());
		this.listView = listView;
		this.menu = menu;
		setOrientation(HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			addItem(items.get(i), i);
		}
	}

	private void addItem(SwipeMenuItem item, int index) {
		LinearLayout parent = new LinearLayout(getContext());
		// Ids only need to be unique inside this menu, because onClick reads them only from this
		// view's children.
		parent.setId(index);
		parent.setGravity(Gravity.CENTER);
		parent.setOrientation(VERTICAL);
		parent.setBackgroundDrawable(item.getBackground());
		parent.setOnClickListener(this);
		// Height matches the parent, which SwipeItemView measures exactly to the row's height.
		addView(parent, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
		if (item.getIcon() != null) {
			ImageView iv = new ImageView(getContext());
			iv.setImageDrawable(item.getIcon());
			parent.addView(iv);
		}
		if (item.getTitle() != null && item.getTitle().length() > 0) {
			TextView tv = new TextView(getContext());
			tv.setText(item.getTitle());
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(item.getTitleSize());
			tv.setTextColor(item.getTitleColor());
			parent.addView(tv);
		}
	}

	void setItemView(SwipeItemView itemView) {
		this.itemView = itemView;
	}

	void setPosition(int position) {
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored until a SwipeItemView has attached itself and started opening.
		if (itemView == null || !itemView.isOpen()) {
			return;
		}
		// With no listener this is false, so the menu closes.
		boolean keepOpen = listView.menuItemClickListener != null
				&& listView.menuItemClickListener.onMenuItemClick(position, menu, v.getId());
		if (!keepOpen) {
			itemView.smoothCloseMenu();
		}
	}
}
