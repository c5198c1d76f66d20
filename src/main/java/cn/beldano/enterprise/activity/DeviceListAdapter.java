/*
 * Adapts two parallel lists to an expandable list: groups gives each header's text, and devices,
 * at the same index, gives the rows under it. Both lists are held by reference, so changes to them
 * show once the adapter is notified.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.DeviceBean;

import java.util.List;

/**
 * The "my devices" group of the address book: one group title per list, one row per device.
 */
public class DeviceListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> groups;
	private List<List<DeviceBean>> devices;

	public DeviceListAdapter(Context context, List<String> groups, List<List<DeviceBean>> devices) {
		this.context = context;
		this.groups = groups;
		this.devices = devices;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A title with no device list at its index shows no rows instead of throwing; for example,
		// three titles and two device lists give group 2 zero children.
		return groupPosition < devices.size() ? devices.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Relies on getChildrenCount, because the list only asks for positions below that count.
		return devices.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they shift when the lists change; false tells the list not to rely
		// on them.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A view is inflated only when the list passes none to reuse, and its text is reset on
		// every call.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(groups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		DeviceBean device = devices.get(groupPosition).get(childPosition);
		String name = device.getName();
		((TextView) convertView.findViewById(android.R.id.text1)).setText(
				name == null || name.length() == 0 ? "我的设备" : name);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
