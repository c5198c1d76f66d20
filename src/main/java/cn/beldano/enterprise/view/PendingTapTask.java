package cn.beldano.enterprise.view;

import android.widget.ListView;

/**
 * MessageListView's pending tap: once the tap timeout has passed, the list shows its pressed
 * state.
 */
public class PendingTapTask implements Runnable {
	private ListView list;

	public PendingTapTask(ListView list) {
		this.list = list;
	}

	@Override
	public void run() {
		list.setPressed(true);
		list.refreshDrawableState();
	}
}
