/*
 * Closes the pull-to-refresh header of whichever screen this runnable was built for; each
 * constructor sets one activity field. Only the EnterpriseAddressbook_Ver1 path also clears its
 * isRefreshing flag.
 */
package cn.beldano.enterprise.activity;

/**
 * Closes the pull-to-refresh header of the address book (AddressbookEMultiLevel or
 * EnterpriseAddressbook_Ver1).
 */
public class RefreshCompleteRunnable implements Runnable {
	private AddressbookEMultiLevel multiLevel;
	private EnterpriseAddressbook_Ver1 addressbookVer1;

	public RefreshCompleteRunnable(AddressbookEMultiLevel activity) {
		this.multiLevel = activity;
	}

	public RefreshCompleteRunnable(EnterpriseAddressbook_Ver1 activity) {
		this.addressbookVer1 = activity;
	}

	@Override
	public void run() {
		// The null check picks the screen, because the other field stays null.
		if (multiLevel != null) {
			multiLevel.pullRefreshView.onHeaderRefreshComplete();
		} else {
			addressbookVer1.pullRefreshView.onHeaderRefreshComplete();
			addressbookVer1.isRefreshing = false;
		}
	}
}
