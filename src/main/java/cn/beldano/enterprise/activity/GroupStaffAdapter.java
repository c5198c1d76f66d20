/*
 * Keeps departments in a list and members in a map keyed by department number, and shows each
 * department as a group whose rows are the members filed under its number. addStaff and addGroup
 * replace entries that have the same number, so repeated updates do not duplicate rows, and
 * callers then call notifyDataSetChanged. The list and map are public and shared by reference with
 * the handlers that clear and refill them.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The organisation address book by department: one group per department, its members (keyed by
 * department number) under it. It also keeps which groups are open and the department selection
 * of the sort editor.
 */
public class GroupStaffAdapter extends BaseExpandableListAdapter {
	private Context context;
	public List<GroupInfoBean> groups;
	public Map<String, List<StaffInfoBean>> staffsByGroup;
	/**
	 * Positions of open groups, kept by the expand and collapse callbacks; they are positions, not
	 * department numbers, so they shift if groups is reordered.
	 */
	public Set<Integer> expandedGroups = new HashSet<Integer>();
	public List<GroupInfoBean> selectedDepartments = new ArrayList<GroupInfoBean>();
	public int selectedDepartmentCount = 0;
	public int selectedGroupIndex = -1;
	public int selectedStaffIndex = -1;
	/** Set for admins: groups are opened again when the list is refreshed. */
	public boolean isActivityLive = false;

	public GroupStaffAdapter(Context context, List<GroupInfoBean> groups,
			Map<String, List<StaffInfoBean>> staffsByGroup) {
		this.context = context;
		this.groups = groups;
		this.staffsByGroup = staffsByGroup;
	}

	/** Adds a member under its department, or replaces the one with the same staff number. */
	public void addStaff(StaffInfoBean staff) {
		// A member with no department number is filed under the key "" instead of a null key.
		String groupNo = staff.getGroupNo() == null ? "" : staff.getGroupNo();
		List<StaffInfoBean> staffs = staffsByGroup.get(groupNo);
		if (staffs == null) {
			staffs = new ArrayList<StaffInfoBean>();
			staffsByGroup.put(groupNo, staffs);
		}
		// Removal runs over every department's list, so a member who moved departments leaves the
		// old one. It must come before the add, or the new entry would be removed too.
		removeStaff(staff);
		staffs.add(staff);
	}

	public void removeStaff(StaffInfoBean staff) {
		for (List<StaffInfoBean> staffs : staffsByGroup.values()) {
			removeFrom(staffs, staff);
		}
	}

	private static void removeFrom(List<StaffInfoBean> staffs, StaffInfoBean staff) {
		for (int i = staffs.size() - 1; i >= 0; i--) {
			// Staff numbers are compared as text through String.valueOf, and the loop runs
			// backwards so that removing index i does not skip the next element.
			if (String.valueOf(staffs.get(i).getStaffNo()).equals(String.valueOf(staff.getStaffNo()))) {
				staffs.remove(i);
			}
		}
	}

	/** Adds a department, or replaces the one with the same number. */
	public void addGroup(GroupInfoBean group) {
		removeGroup(group);
		groups.add(group);
	}

	public void removeGroup(GroupInfoBean group) {
		// Runs backwards for the same reason, and every department with a matching number is
		// removed, not only the first.
		for (int i = groups.size() - 1; i >= 0; i--) {
			if (String.valueOf(groups.get(i).getNo()).equals(String.valueOf(group.getNo()))) {
				groups.remove(i);
			}
		}
	}

	private List<StaffInfoBean> staffOf(int groupPosition) {
		// Members are looked up by the department's getNo; a department with none gets a new empty
		// list, so its count shows 0 instead of failing.
		List<StaffInfoBean> staffs = staffsByGroup.get(groups.get(groupPosition).getNo());
		return staffs == null ? new ArrayList<StaffInfoBean>() : staffs;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return staffOf(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return staffOf(groupPosition).get(childPosition);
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
		// Positions serve as ids, so they are not stable across changes to groups.
		return false;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		expandedGroups.add(groupPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		expandedGroups.remove(groupPosition);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		GroupInfoBean group = groups.get(groupPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(
				group.getName() + " (" + getChildrenCount(groupPosition) + ")");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		StaffInfoBean staff = staffOf(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(staff.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(staff.getPhone());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
