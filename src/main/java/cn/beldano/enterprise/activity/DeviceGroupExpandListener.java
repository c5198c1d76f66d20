package cn.beldano.enterprise.activity;

import android.widget.ExpandableListView;

/**
 * Remembers that the device group was opened, so a rebuilt list opens it again.
 */
public class DeviceGroupExpandListener implements ExpandableListView.OnGroupExpandListener {
	private AddressbookEMultiLevel activity;

	public DeviceGroupExpandListener(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		activity.expandOnLoad = true;
	}
}
