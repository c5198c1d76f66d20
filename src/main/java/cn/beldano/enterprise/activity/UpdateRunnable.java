package cn.beldano.enterprise.activity;

/**
 * Brings EnterpriseAddressbook_Ver1's member list up to date with the grouped list.
 */
public class UpdateRunnable implements Runnable {
	private EnterpriseAddressbook_Ver1 activity;

	public UpdateRunnable(EnterpriseAddressbook_Ver1 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.syncStaffFromAdapter();
	}
}
