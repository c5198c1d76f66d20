package cn.beldano.enterprise.activity;

import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;

/**
 * The delete item (index 0) drops the enclosure from the record being written; nothing is
 * stored until the record is saved.
 */
public class EnclosureMenuItemListener implements SwipeMenuListView.OnMenuItemClickListener {
	private AddCrmRecordActivity activity;

	public EnclosureMenuItemListener(AddCrmRecordActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			activity.enclosures.remove(position);
			activity.handler.sendEmptyMessage(4);
			break;
		}
		// false closes the menu
		return false;
	}
}
