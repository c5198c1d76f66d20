package cn.beldano.enterprise.activity;

/**
 * Reloads the address book from the server if its data has not come in by the time this runs.
 */
public class DelayRunnable implements Runnable {
	private EnterpriseAddressbook activity;

	public DelayRunnable(EnterpriseAddressbook activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.dataReady) {
			activity.reloadServerData();
		}
	}
}
