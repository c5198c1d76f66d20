package cn.beldano.enterprise.activity;

/**
 * Closes the pull-to-refresh header of the address book.
 */
public class RefreshCompleteRunnable implements Runnable {
	private AddressbookEMultiLevel multiLevel;

	public RefreshCompleteRunnable(AddressbookEMultiLevel activity) {
		this.multiLevel = activity;
	}

	@Override
	public void run() {
		multiLevel.pullRefreshView.onHeaderRefreshComplete();
	}
}
