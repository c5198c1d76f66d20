/*
 * Renders a mixed list of staff rows and group rows for a multi-level member picker, and keeps all
 * selection state in maps on EnterpriseMultiSelect.act: selectedChids keyed by umid,
 * selectedGroups keyed by group number, and two per-group counters, groupMemberCount (total
 * children: subgroups plus staff) and groupSelectedMemberCount. A group counts as fully selected
 * when its selected count reaches its total. Toggling a staff member moves its group's counter by
 * one, and when that group becomes or stops being complete, the parent's counter moves by one too.
 * Tapping a group checkbox goes through selectOrNotOneGroup, which recurses into subgroups using
 * DAO queries and then re-checks the ancestors it stacked in parentNodeStack. Staff toggles, and
 * the leaf level of a group toggle, finish by redrawing the list and calling refreshButtonStatus
 * and getstafflist on the screen.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * 邀请入多级菜单
 * 
 */
public class EnterpriseSelectMultiLevelAdapter extends BaseAdapter {

	/**
	 * Read once in the constructor and passed to every DAO query and SQL filter, so the adapter
	 * stays bound to the organization that was current when it was built.
	 */
	private int orgid;

	/**
	 * Static handle to the most recently constructed adapter; each new instance overwrites it.
	 */
	public static EnterpriseSelectMultiLevelAdapter act;

	/**
	 * 得到一个list
	 * @param list
	 * @param context
	 */
	public EnterpriseSelectMultiLevelAdapter(List<Object> list, Context context) {
		act = this;
		this.list = list;
		this.mContext = context;
		orgid = MyApp.myApp.getOrgid();
		mInflater = LayoutInflater.from(mContext);
	}

	/** 内容列表 */
	private List<Object> list = null;
	/** 上下文 */
	private Context mContext = null;
	/** 布局填充器 */
	private LayoutInflater mInflater = null;

	@Override
	public int getCount() {
		// The count covers both row types, since staff and groups share one list.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * BaseAdapter's observable throws on a null observer, so a null is ignored here instead of
	 * being passed on.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Objects of any other type fall through both branches, and the incoming convertView is
		// returned unchanged.
		final Object obj = list.get(position);
		if (obj instanceof StaffInfoBean) { // 成员
			// convertView is not reused: a fresh row is inflated on every call, so the listeners
			// below always capture this position's bean.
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
			// Shows the job title when it is not blank, otherwise the fixed fallback label.
			number.setText(StringToolKit.notBlank(u.getJob()) == true ? u
					.getJob() : "成员");

			final TextView childCheck = (TextView) convertView
					.findViewById(R.id.checkImage);
			// The checkmark comes only from whether this umid is a key in selectedChids.
			childCheck
					.setBackgroundResource(EnterpriseMultiSelect.act.selectedChids
							.get(u.getUmid()) == null ? R.drawable.add_member_no_select
							: R.drawable.add_member_yes_select);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String groupNo = u.getGroupNo();
					// The parent group is looked up before the toggle; a blank result means the
					// member's group is top level, and the parent steps below are then skipped.
					String parenGroupNo = StaffInforBeanDao
							.queryParentGroupNode(groupNo, orgid); // 拿到父群组的群号
					boolean isHaveParentNo = StringToolKit
							.notBlank(parenGroupNo);
					// Captured before the counters change, so the incomplete branch below can tell
					// whether this click broke a group that was complete.
					final boolean wasAllSelected = isOneGroupMemberAllSelected(groupNo);
					if (EnterpriseMultiSelect.act.selectedChids.get(u.getUmid()) == null) { // 未被选中,单击后被选中
						childCheck
								.setBackgroundResource(R.drawable.add_member_yes_select);

						EnterpriseMultiSelect.act.selectedChids.put(
								u.getUmid(), u);
						// Example: total 3 with 2 selected becomes 3, so the check below finds the
						// group complete.
						pushOrPullMemberToGroup(groupNo, true); // 将成员加入到群里计数
					} else { // 已经被选中，单击后不选中
						childCheck
								.setBackgroundResource(R.drawable.add_member_no_select);

						EnterpriseMultiSelect.act.selectedChids.remove(u
								.getUmid());
						pushOrPullMemberToGroup(groupNo, false);
					}
					// 判断成员所在的群还有多少个成员
					if (isOneGroupMemberAllSelected(groupNo)) { // 当前群组被全选
						EnterpriseMultiSelect.act.selectedGroups.put(groupNo,
								EnterpriseMultiSelect.act.allGroups.get(groupNo));
						// 将父群组加入到计数中
						if (isHaveParentNo) {
							pushOrPullMemberToGroup(parenGroupNo, true);
						}
					} else { // 当前群组未被全选
						// When there is no parent, remove is called with a blank or null key,
						// which HashMap treats as a harmless miss.
						EnterpriseMultiSelect.act.selectedGroups
								.remove(groupNo); // 由于子群组未被全选，则父群组也就没有被全选
						EnterpriseMultiSelect.act.selectedGroups
								.remove(parenGroupNo);
						// The parent counter drops on every deselect that makes a complete group
						// incomplete.
						if (isHaveParentNo && wasAllSelected) { // 没有被全选，只会执行一次，需先判断父群组是否为空（自己为跟群组）
							pushOrPullMemberToGroup(parenGroupNo, false);
						}
					}
					// The parent is re-checked after its counter moved, so its mark follows the
					// counter in either direction.
					if (isHaveParentNo) {
						if (isOneGroupMemberAllSelected(parenGroupNo)) { // 判断父群组是否全选
							EnterpriseMultiSelect.act.selectedGroups.put(
									parenGroupNo,
									EnterpriseMultiSelect.act.allGroups
											.get(parenGroupNo));

						} else {
							EnterpriseMultiSelect.act.selectedGroups
									.remove(parenGroupNo);
						}
					}
					notifyDataSetChanged();
					EnterpriseMultiSelect.act.refreshButtonStatus();
					EnterpriseMultiSelect.act.getstafflist();
				}

			});
		} else if (obj instanceof GroupInfoBean) { // 群组
			convertView = mInflater.inflate(
					R.layout.item_multilevel_select_group, null);
			final TextView title = (TextView) convertView
					.findViewById(R.id.title);
			final TextView groupCheck = (TextView) convertView
					.findViewById(R.id.checkImage);
			final GroupInfoBean bean = (GroupInfoBean) obj;

			title.setText(bean.getName());
			groupCheck
					.setBackgroundResource(EnterpriseMultiSelect.act.selectedGroups
							.get(bean.getNo()) == null ? R.drawable.add_member_no_select
							: R.drawable.add_member_yes_select);
			convertView.setPadding(0, 10, 0, 10);
			// Tapping the row opens the group through refreshCurrenPage; the checkbox has its own
			// listener, so tapping it selects instead of navigating.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (EnterpriseMultiSelect.act != null) {
						EnterpriseMultiSelect.act.refreshCurrenPage(bean,
								false);
					}

				}
			});
			// 层级以下的所有成员
			groupCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Top-level call: because groupCheck is non-null, doSelect becomes "not yet in
					// selectedGroups", so each tap toggles the group.
					selectOrNotOneGroup(bean, groupCheck, false, false);
				}
			});
		}
		return convertView;
	}

	/**
	 * Shared across one recursive call chain: each level with a parent pushes that parent, and the
	 * level with no subgroups drains the stack.
	 */
	private Stack<String> parentNodeStack = new Stack<String>();
	private int plusCount = 0;

	/**
	 * isDiGui marks recursive calls, which force selection and skip the parent increment;
	 * isToSelect asks for selection when no checkbox view is passed.
	 */
	public void selectOrNotOneGroup(GroupInfoBean bean,
			final TextView groupCheck, boolean isDiGui, boolean isToSelect) {
		plusCount = 0;
		String groupNo = bean.getNo();
		String parentNode = bean.getParentNode(); // 得到父群组
		boolean isHaveParenGroup = StringToolKit.notBlank(parentNode);
		if (isHaveParenGroup) {
			if(parentNodeStack==null){
				parentNodeStack = new Stack<String>();
			}
			parentNodeStack.push(parentNode); // 加入到栈中
		}

		List<StaffInfoBean> staffList = StaffInforBeanDao
				.queryOneGroupByGroupNo(groupNo, orgid);
		List<GroupInfoBean> childGroup = StaffInforBeanDao
				.queryChildGroupByGroupNo(groupNo, orgid);
		// Parsed as (not selected && isToSelect) || isDiGui. For a recursive deselect (null,
		// false, false) both this and the override below are false; for a recursive select (null,
		// true, true) both are true.
		boolean doSelect = EnterpriseMultiSelect.act.selectedGroups.get(groupNo) == null && isToSelect
				|| isDiGui ? true : false;
		if (groupCheck != null || (groupCheck == null && isToSelect)) {// 设置为选中
			doSelect = EnterpriseMultiSelect.act.selectedGroups.get(groupNo) == null
					|| isDiGui ? true : false;
		}

		if (doSelect) {
			if (groupCheck != null) {
				groupCheck
						.setBackgroundResource(R.drawable.invite_check_checked_bg);
			}

			// selectOrCancleAll sets this group's selected count to its full total in one step,
			// rather than adding one per member.
			EnterpriseMultiSelect.act.selectedGroups.put(groupNo, bean);
			// 成员计数全选
			selectOrCancleAll(groupNo, true);
			// 父群全选有计数加一，只加一次
			if (isHaveParenGroup && !isDiGui) {
				// Only the top-level call bumps the parent; in recursive calls the parent was
				// already set to full by its own selectOrCancleAll.
				pushOrPullMemberToGroup(parentNode, true);
			}
			// Only staff whose group number exactly matches this group are added.
			for (StaffInfoBean staff : staffList) {
				if (staff.getGroupNo().equals(groupNo)) {
					EnterpriseMultiSelect.act.selectedChids.put(
							staff.getUmid(), staff);

				}
			}
			// Each child group and its staff are marked here first; the recursive call then still
			// selects, because isDiGui forces doSelect.
			if (childGroup.size() > 0) { // 一直递归到没有子群组
				for (GroupInfoBean b : childGroup) {
					EnterpriseMultiSelect.act.selectedGroups.put(b.getNo(), b);
					List<StaffInfoBean> childstaflist = StaffInforBeanDao
							.queryOneGroupByGroupNo(b.getNo(), orgid);
					for (StaffInfoBean s : childstaflist) {
						EnterpriseMultiSelect.act.selectedChids.put(
								s.getUmid(), s);

					}
					selectOrNotOneGroup(b, null, true, true);
				}
			} else {
				// At a group with no subgroups, the stacked ancestors are popped, and each one
				// whose counter now reads complete is marked.
				while (parentNodeStack.size() > 0) {
					String parent = parentNodeStack.pop();
					if (isOneGroupMemberAllSelected(parent)) { // 是否全选
						EnterpriseMultiSelect.act.selectedGroups
								.put(parent,
										EnterpriseMultiSelect.act.allGroups
												.get(parent));
					}
				}
				parentNodeStack.clear();
				notifyDataSetChanged();
				EnterpriseMultiSelect.act.refreshButtonStatus();
				EnterpriseMultiSelect.act.getstafflist();
			}

		} else {
			if (groupCheck != null) {
				groupCheck.setBackgroundResource(R.drawable.invite_check_bg);
			}

			EnterpriseMultiSelect.act.selectedGroups.remove(groupNo);
			// 成员计数全部取消
			selectOrCancleAll(groupNo, false);
			// 父群取消有计数减一，只减一次
			if (isHaveParenGroup) {
				// Unlike the select path, this decrement also runs on recursive calls, once for
				// each group that has a parent.
				pushOrPullMemberToGroup(parentNode, false);
			}
			for (StaffInfoBean staff : staffList) {
				if (staff.getGroupNo().equals(groupNo)) {
					EnterpriseMultiSelect.act.selectedChids.remove(staff
							.getUmid());

				}
			}
			if (childGroup.size() > 0) {
				for (GroupInfoBean b : childGroup) {
					EnterpriseMultiSelect.act.selectedGroups.remove(b.getNo());
					List<StaffInfoBean> childstaflist = StaffInforBeanDao
							.queryOneGroupByGroupNo(b.getNo(), orgid);
					for (StaffInfoBean s : childstaflist) {
						EnterpriseMultiSelect.act.selectedChids.remove(s
								.getUmid());

					}
					selectOrNotOneGroup(b, null, false, false);
				}
			} else {
				// Every stacked ancestor loses its mark, since a descendant is no longer complete.
				while (parentNodeStack.size() > 0) {
					EnterpriseMultiSelect.act.selectedGroups.remove(parentNodeStack.pop()); // 弹出栈顶的所有群
				}
				parentNodeStack.clear();
				notifyDataSetChanged();
				EnterpriseMultiSelect.act.refreshButtonStatus();
				EnterpriseMultiSelect.act.getstafflist();
			}
		}
	}

	/**
	 * 设置成员头像
	 * @param icon
	 * @param u
	 * @param position
	 */
	private void setIcon(IconPanel icon, StaffInfoBean u, int position) {
		// Uses the loader's bitmap for this umid when there is one, otherwise IconPanel is given
		// the name instead.
		Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(u.getUmid());
		if (bm_um != null) {
			icon.setIcon(bm_um);
		} else {
			icon.setIcon(u.getName());
		}
	}

	/**
	 * 判断该群的成员是否全被选中，为判断群全选的先决条件
	 * @param groupNo 群组的群号
	 * @return
	 */
	private boolean isOneGroupMemberAllSelected(String groupNo) {
		// Returns false when the screen is null. A missing entry reads as 0, so a group with no
		// recorded total passes 0 <= selected and counts as complete.
		boolean allSelected = false;
		if (EnterpriseMultiSelect.act != null) {
			Integer numberInteger = EnterpriseMultiSelect.act.groupMemberCount
					.get(groupNo);
			Integer selectInteger = EnterpriseMultiSelect.act.groupSelectedMemberCount
					.get(groupNo);
			int number = numberInteger == null ? 0 : numberInteger;
			int selectedNumber = selectInteger == null ? 0 : selectInteger;
			Logger.e(" number:" + number + ",selectedNumber:"
					+ selectedNumber);
			// Uses <= rather than ==, so a selected count above the total still reads as complete.
			if (number <= selectedNumber) {
				allSelected = true;
			}
		}
		return allSelected;
	}

	/**
	 * 给群的计数器加一或减一，该群下成员被全选或取消则加一或减一
	 * @param groupNo
	 * @param isPush true加一，false减一
	 */
	private void pushOrPullMemberToGroup(String groupNo, boolean isPush) {
		if (EnterpriseMultiSelect.act != null) {
			Integer groupCount = EnterpriseMultiSelect.act.groupSelectedMemberCount
					.get(groupNo);
			int count = groupCount == null ? 0 : groupCount;
			// At zero, an increment sets 1 and a decrement stays at 0, so the counter never goes
			// below zero here. Example: 2 pushed gives 3; 0 pulled gives 0.
			if (count == 0) {
				EnterpriseMultiSelect.act.groupSelectedMemberCount.put(
						groupNo, isPush ? 1 : 0);
			} else {
				EnterpriseMultiSelect.act.groupSelectedMemberCount.put(
						groupNo, isPush ? ++count : --count);
			}
		}
	}

	/**
	 * 群组内的成员，为全选或不全选提供数据
	 * @param groupNo
	 * @param isSelectAll
	 */
	private void selectOrCancleAll(String groupNo, boolean isSelectAll) {
		if (EnterpriseMultiSelect.act != null) {
			Integer memberCount = EnterpriseMultiSelect.act.groupMemberCount
					.get(groupNo);
			int groupMemberCount = 0;
			// The total is computed the first time it is needed and then cached: direct child
			// groups in this organization plus the group's staff. For example, 2 subgroups and 5
			// staff give 7.
			if (memberCount == null) {
				String sql = "enterpriseId=" + orgid + " and parentNode='"
						+ groupNo + "'";
				List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(
						GroupInfoBean.class, sql);
				List<StaffInfoBean> staffList = StaffInforBeanDao
						.queryOneGroupByGroupNo(groupNo, orgid);
				groupMemberCount = groupList.size() + staffList.size();

				EnterpriseMultiSelect.act.groupMemberCount.put(groupNo,
						groupMemberCount);
			} else {
				groupMemberCount = memberCount;
			}
			// The selected count is set directly to the full total or to zero, replacing whatever
			// partial count was there.
			EnterpriseMultiSelect.act.groupSelectedMemberCount.put(groupNo,
					isSelectAll ? groupMemberCount : 0);
		}
	}
}
