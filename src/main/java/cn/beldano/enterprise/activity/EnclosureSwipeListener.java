package cn.beldano.enterprise.activity;

import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;

/**
 * Swiping an enclosure row needs no action beyond opening its menu.
 */
public class EnclosureSwipeListener implements SwipeMenuListView.OnSwipeListener {
	private AddCrmRecordActivity activity;

	public EnclosureSwipeListener(AddCrmRecordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSwipeStart(int position) {
	}

	@Override
	public void onSwipeEnd(int position) {
	}
}
