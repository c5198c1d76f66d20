package cn.beldano.enterprise.activity;

import android.widget.ExpandableListView;

/**
 * Remembers that the device group was closed, so a rebuilt list keeps it closed.
 */
public class DeviceGroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
	private AddressbookEMultiLevel activity;

	public DeviceGroupCollapseListener(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		activity.expandOnLoad = false;
	}
}
