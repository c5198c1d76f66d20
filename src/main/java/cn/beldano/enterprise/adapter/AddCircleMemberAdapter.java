/*
 * Backs a multi-level picker list that mixes staff rows and group rows. It keeps all chosen state
 * in maps held by AddCircleMemberActivity.act rather than in the adapter. Tapping a staff row
 * toggles that person and adjusts per-group selected counts. A group counts as complete once its
 * selected count reaches its member count (child groups plus direct staff), and that completeness
 * is carried up one level to its parent. A group checkbox calls selectOrNotOneGroup, which selects
 * or clears the group, its staff and, recursively, each child group. AddCircleMemberActivity.act
 * must be set before rows are drawn or tapped, since several paths use it without a null check.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.activity.AddCircleMemberActivity;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class AddCircleMemberAdapter extends BaseAdapter {

	/**
	 * Points at the most recently constructed adapter, assigned in the constructor.
	 */
	public static AddCircleMemberAdapter act;
	private List<Object> list = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	/**
	 * Enterprise id read once at construction and passed to every group and staff query in this
	 * adapter.
	 */
	private int orgid;
	private int plusCount = 0;

	/**
	 * Parent group numbers collected across one recursive selectOrNotOneGroup run, and emptied
	 * when a group with no child groups is reached.
	 */
	private Stack<String> parentNodeStack = new Stack<String>();

	public AddCircleMemberAdapter(List<Object> list, Context context) {
		super();
		act = this;
		this.list = list;
		this.mContext = context;
		orgid = MyApp.myApp.getOrgid();
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position); // 获得需选择联系人对象
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Null observers are ignored instead of being passed to BaseAdapter.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object obj = list.get(position);
		if (obj instanceof StaffInfoBean) {

			// A fresh row is inflated on every call and convertView is never reused, so a recycled
			// row of the other layout cannot land at this position.
			convertView = mInflater.inflate(R.layout.item_multilevel_select,
					null);

			final IconPanel icon = new IconPanel(convertView);
			TextView name = (TextView) convertView
					.findViewById(R.id.contactName_contact);
			TextView number = (TextView) convertView
					.findViewById(R.id.contactNum_contact);

			final StaffInfoBean u = (StaffInfoBean) obj;
			setIcon(icon, u, position);

			name.setText(u.getName() + "");
			number.setText(StringToolKit.notBlank(u.getJob()) ? u.getJob()
					: "成员");

			final TextView childCheck = (TextView) convertView
					.findViewById(R.id.checkImage);

			// The checked background is shown when the member's umid is a key in the shared
			// selectedChids map.
			childCheck
					.setBackgroundResource(AddCircleMemberActivity.act.selectedChids
							.get(u.getUmid()) == null ? R.drawable.invite_check_bg
							: R.drawable.invite_check_checked_bg);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String groupNo = u.getGroupNo();
					final String parenGroupNo = StaffInforBeanDao
							.queryParentGroupNode(groupNo,orgid);
					boolean isHaveParentNo = StringToolKit
							.notBlank(parenGroupNo);
					// Captured before the toggle, so the else branch below can tell whether this
					// tap turned a complete group incomplete.
					final boolean wasAllSelected = isOneGroupMemberAllSelected(groupNo);
					if (AddCircleMemberActivity.act.selectedChids.get(u
							.getUmid()) == null) {
						childCheck
								.setBackgroundResource(R.drawable.invite_check_checked_bg);
						AddCircleMemberActivity.act.selectedChids.put(
								u.getUmid(), u);
						// Moves the member's own group count by one, for example from 2 of 3
						// selected to 3 of 3.
						pushOrPullMemberToGroup(groupNo, true);
					} else {
						childCheck
								.setBackgroundResource(R.drawable.invite_check_bg);
						AddCircleMemberActivity.act.selectedChids.remove(u
								.getUmid());
						pushOrPullMemberToGroup(groupNo, false);
					}
					// Example: with 3 members and now 3 selected, 3 <= 3 makes the group complete,
					// so it is marked selected and counts as one more selected member of its
					// parent.
					if (isOneGroupMemberAllSelected(groupNo)) {
						AddCircleMemberActivity.act.selectedGroups.put(groupNo,
								AddCircleMemberActivity.act.allGroups
										.get(groupNo));
						if (isHaveParentNo) {
							pushOrPullMemberToGroup(parenGroupNo, true);
						}
					} else {
						AddCircleMemberActivity.act.selectedGroups
								.remove(groupNo);
						AddCircleMemberActivity.act.selectedGroups
								.remove(parenGroupNo);
						// Every deselect that makes a complete group incomplete decrements the
						// parent once.
						if (isHaveParentNo && wasAllSelected) {
							pushOrPullMemberToGroup(parenGroupNo, false);
						}
					}
					// The parent's completeness is checked again after its count changed, so the
					// parent's checkbox follows the child group.
					if (isHaveParentNo) {
						if (isOneGroupMemberAllSelected(parenGroupNo)) {
							AddCircleMemberActivity.act.selectedGroups.put(
									parenGroupNo,
									AddCircleMemberActivity.act.allGroups
											.get(parenGroupNo));
						} else {
							AddCircleMemberActivity.act.selectedGroups
									.remove(parenGroupNo);
						}
					}

					notifyDataSetChanged();
				}
			});
		} else if (obj instanceof GroupInfoBean) {
			convertView = mInflater.inflate(
					R.layout.item_multilevel_select_group, null);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			final TextView groupCheck = (TextView) convertView
					.findViewById(R.id.checkImage);
			final GroupInfoBean bean = (GroupInfoBean) obj;
			title.setText(bean.getName());
			groupCheck
					.setBackgroundResource(AddCircleMemberActivity.act.selectedGroups
							.get(bean.getNo()) == null ? R.drawable.invite_check_bg
							: R.drawable.invite_check_checked_bg);
			convertView.setPadding(0, 10, 0, 10);
			// Tapping the row body opens the group through refreshCurrenPage; only the checkbox
			// below changes the selection.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AddCircleMemberActivity.act != null) {
						AddCircleMemberActivity.act.refreshCurrenPage(bean
								, false);
					}
				}
			});
			groupCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectOrNotOneGroup(bean, groupCheck, false, false);
				}
			});
		}

		return convertView;
	}

	/**
	 * Selects or clears one group. Called from a checkbox with groupCheck set and both flags
	 * false, it toggles the current state. The select recursion passes null, true, true and always
	 * selects. The clear recursion passes null, false, false and always clears. isDiGui also marks
	 * a recursive select, which skips adding to the parent count.
	 */
	public void selectOrNotOneGroup(GroupInfoBean bean, TextView groupCheck,
			boolean isDiGui, boolean isToSelect) {
		plusCount = 0;
		String groupNo = bean.getNo();
		String parentNode = bean.getParentNode();
		boolean isHaveParenGroup = StringToolKit.notBlank(parentNode);
		if (isHaveParenGroup) {
			if (parentNodeStack == null) {
				parentNodeStack = new Stack<String>();
			}
			// Each call, nested ones included, pushes its parent so that the leaf call can settle
			// all of them at once.
			parentNodeStack.push(parentNode);
		}

		List<StaffInfoBean> staffList = StaffInforBeanDao
				.queryOneGroupByGroupNo(groupNo,orgid);
		List<GroupInfoBean> childGroup = StaffInforBeanDao
				.queryChildGroupByGroupNo(groupNo, orgid);

		// which: true selects the group, false deselects it
		boolean which = false;
		if ((AddCircleMemberActivity.act.selectedGroups.get(groupNo) == null && isToSelect)
				|| isDiGui) {
			which = true;
		}
		// For a checkbox click this works out which from the current state alone; for example, a
		// group already in selectedGroups gives false and is cleared.
		if (groupCheck != null
				|| (groupCheck == null && isToSelect)) {
			if (AddCircleMemberActivity.act.selectedGroups.get(groupNo) == null
					|| isDiGui) {
				which = true;
			} else {
				which = false;
			}
		}

		if (which) {
			if (groupCheck != null) {
				groupCheck
						.setBackgroundResource(R.drawable.invite_check_checked_bg);
			}
			AddCircleMemberActivity.act.selectedGroups.put(groupNo, bean);
			// Sets this group's selected count to its full member count, computing and caching the
			// member count on first use.
			selectOrCancleAll(groupNo, true);
			if (isHaveParenGroup && !isDiGui) {
				pushOrPullMemberToGroup(parentNode, true);
			}

			// Adds only staff whose groupNo equals this group; staff of child groups are added in
			// the loop below.
			for (StaffInfoBean staff : staffList) {
				if (staff.getGroupNo().equals(groupNo)) {
					AddCircleMemberActivity.act.selectedChids.put(
							staff.getUmid(), staff);
				}
			}

			if (childGroup.size() > 0) {
				for (GroupInfoBean b : childGroup) {
					AddCircleMemberActivity.act.selectedGroups.put(b.getNo(), b);
					List<StaffInfoBean> currentGroupMembers = StaffInforBeanDao
							.queryOneGroupByGroupNo(b.getNo(),orgid);
					for (StaffInfoBean s : currentGroupMembers) {
						AddCircleMemberActivity.act.selectedChids.put(
								s.getUmid(), s);
					}
					// Recursing with isDiGui true forces the child and all its descendants to be
					// selected.
					selectOrNotOneGroup(b, null, true, true);
				}
			} else {
				// Only a call on a group with no child groups refreshes the list and the
				// activity's button. First it marks every stacked parent whose counts now show it
				// complete as selected.
				while (parentNodeStack.size() > 0) {
					String parent = parentNodeStack.pop();
					if (isOneGroupMemberAllSelected(parent)) {
						AddCircleMemberActivity.act.selectedGroups.put(parent,
								AddCircleMemberActivity.act.allGroups
										.get(parent));
					}
				}
				parentNodeStack.clear();
				this.notifyDataSetChanged();
				AddCircleMemberActivity.act.refreshButtonStatus();
			}
		} else {
			if (groupCheck != null) {
				groupCheck.setBackgroundResource(R.drawable.invite_check_bg);
			}
			AddCircleMemberActivity.act.selectedGroups.remove(groupNo);
			selectOrCancleAll(groupNo, false);
			// Clearing always decrements the parent's count, and pushOrPullMemberToGroup keeps a
			// count of zero at zero.
			if (isHaveParenGroup) {
				pushOrPullMemberToGroup(parentNode, false);
			}
			for (StaffInfoBean staff : staffList) {
				if (staff.getGroupNo().equals(groupNo)) {
					AddCircleMemberActivity.act.selectedChids.remove(staff
							.getUmid());
				}
			}

			if (childGroup.size() > 0) {
				for (GroupInfoBean b : childGroup) {
					AddCircleMemberActivity.act.selectedGroups.remove(b.getNo());
					List<StaffInfoBean> currentGroupMembers = StaffInforBeanDao
							.queryOneGroupByGroupNo(b.getNo(),orgid);
					for (StaffInfoBean s : currentGroupMembers) {
						AddCircleMemberActivity.act.selectedChids.remove(s
								.getUmid());
					}
					selectOrNotOneGroup(b, null, false, false);
				}
			} else {
				// When clearing, each stacked parent is removed from selectedGroups without
				// checking its counts.
				while (parentNodeStack.size() > 0) {
					String parent = parentNodeStack.pop();
					AddCircleMemberActivity.act.selectedGroups.remove(parent);
				}
				parentNodeStack.clear();
				this.notifyDataSetChanged();
				AddCircleMemberActivity.act.refreshButtonStatus();
			}
		}
	}

	private void setIcon(IconPanel icon, StaffInfoBean u, int position) {
		Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(u.getUmid());
		if (bm_um != null) {
			icon.setIcon(bm_um);
		} else {
			icon.setIcon(u.getName());
		}
	}

	/**
	 * Compares the cached member count with the selected count. Missing entries read as 0, so a
	 * group absent from both maps reports true.
	 */
	private boolean isOneGroupMemberAllSelected(String groupNo) {
		boolean isSelected = false;
		if (AddCircleMemberActivity.act != null) {
			Integer numberInteger = AddCircleMemberActivity.act.groupMemberCount
					.get(groupNo);
			Integer selectInteger = AddCircleMemberActivity.act.groupSelectedMemberCount
					.get(groupNo);
			int number = numberInteger == null ? 0 : numberInteger;
			int selectedNumber = selectInteger == null ? 0 : selectInteger;
			Logger.e(" number:" + number + ",selectedNumber:" + selectedNumber);
			if (number <= selectedNumber) {
				isSelected = true;
			}
		}
		return isSelected;
	}

	/**
	 * Adds or removes one from a group's selected count. A missing or zero count becomes 1 on push
	 * and stays 0 on pull; for example, 3 pulled gives 2 and 0 pulled gives 0.
	 */
	private void pushOrPullMemberToGroup(String groupNo, boolean isPush) {
		if (AddCircleMemberActivity.act != null) {
			Integer groupCount = AddCircleMemberActivity.act.groupSelectedMemberCount
					.get(groupNo);
			int count = groupCount == null ? 0 : groupCount;
			if (count == 0) {
				AddCircleMemberActivity.act.groupSelectedMemberCount.put(
						groupNo, isPush ? 1 : 0);
			} else {
				AddCircleMemberActivity.act.groupSelectedMemberCount.put(
						groupNo, isPush ? count + 1 : count - 1);
			}
		}
	}

	/**
	 * The member count is child groups plus direct staff; for example, 2 subgroups and 5 staff
	 * give 7. It is read from the database once and cached in groupMemberCount.
	 */
	private void selectOrCancleAll(String groupNo, boolean isSelectAll) {
		if (AddCircleMemberActivity.act != null) {
			Integer memberCount = AddCircleMemberActivity.act.groupMemberCount
					.get(groupNo);
			int groupMemberCount = 0;
			if (memberCount == null) {
				// escape single quotes so the group number cannot break out of the SQL literal
				String escapedGroupNo = groupNo == null ? null : groupNo
						.replace("'", "''");
				List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(
						GroupInfoBean.class, "enterpriseId=" + orgid
								+ " and parentNode='" + escapedGroupNo + "'");
				List<StaffInfoBean> staffList = StaffInforBeanDao
						.queryOneGroupByGroupNo(groupNo, orgid);
				groupMemberCount = groupList.size() + staffList.size();
				AddCircleMemberActivity.act.groupMemberCount.put(groupNo,
						groupMemberCount);
			} else {
				groupMemberCount = memberCount;
			}
			// The selected count becomes either the full member count or 0, overwriting any
			// partial count.
			AddCircleMemberActivity.act.groupSelectedMemberCount.put(groupNo,
					isSelectAll ? groupMemberCount : 0);
		}
	}
}
