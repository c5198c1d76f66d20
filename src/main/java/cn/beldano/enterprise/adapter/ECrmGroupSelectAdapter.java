/*
 * Shows one level of CRM departments and lets the user pick one. The pick is held in the static
 * EnterpriseCrmGroupSelect.act.selectedGroup, not in the adapter. A tap on a row queries the local
 * CRM table for children to choose between picking the department and opening its level. The check
 * mark always goes through pick, which toggles the choice and redraws every row, so at most the
 * matching row is checked.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.activity.EnterpriseCrmGroupSelect;
import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.enterprise.db.dao.CrmDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * The CRM departments of one level in EnterpriseCrmGroupSelect, as EGroupSelectAdapter does for
 * the org's departments: a department without children is picked (tapping it again clears the
 * pick), one with children opens its level; the check mark picks any department.
 */
public class ECrmGroupSelectAdapter extends BaseAdapter {
	/**
	 * Held by reference and may be null, which reads as zero rows in getCount.
	 */
	private List<CrmGroupBean> l = null;
	private LayoutInflater mInflater = null;

	public ECrmGroupSelectAdapter(List<CrmGroupBean> list, Context context) {
		this.l = list;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return l == null ? 0 : l.size();
	}

	public Object getItem(int pos) {
		return l == null ? null : l.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View v, ViewGroup parent) {
		ViewHolder h;
		if (v == null) {
			h = new ViewHolder();
			v = mInflater.inflate(R.layout.item_multilevel_select_group, null);
			h.title = (TextView) v.findViewById(R.id.title);
			h.groupCheck = (TextView) v.findViewById(R.id.checkImage);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}
		final CrmGroupBean g = l.get(pos);
		h.title.setText(g.getName());
		final EnterpriseCrmGroupSelect act = EnterpriseCrmGroupSelect.act;
		// Departments match by deptNo, not by object, so a pick still shows on a fresh bean of the
		// same department. A null deptNo never matches.
		boolean checked = act != null && act.selectedGroup != null && g.getDeptNo() != null
				&& g.getDeptNo().equals(act.selectedGroup.getDeptNo());
		h.groupCheck.setBackgroundResource(checked ? R.drawable.invite_check_checked_bg : R.drawable.invite_check_bg);
		v.setPadding(0, 10, 0, 10);
		// Listeners are set again on every bind, so a recycled row acts on the department it now
		// shows.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// act is null once the screen is gone, and the tap is then ignored.
				if (EnterpriseCrmGroupSelect.act == null) {
					return;
				}
				List<CrmGroupBean> child = CrmDao.queryChildGroupByDeptNo(MyApp.myApp.getOrgid(), g.getDeptNo());
				// A null or empty child list counts as a leaf, which is picked instead of opened.
				if (child == null || child.size() <= 0) {
					pick(g);
				} else {
					EnterpriseCrmGroupSelect.act.refreshCurrenPage(g, false);
				}
			}
		});
		h.groupCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EnterpriseCrmGroupSelect.act != null) {
					pick(g);
				}
			}
		});
		return v;
	}

	/**
	 * Reads act without a null check; both callers test it first.
	 */
	private void pick(CrmGroupBean g) {
		EnterpriseCrmGroupSelect act = EnterpriseCrmGroupSelect.act;
		// The same object, or an equal non-null deptNo, counts as the current pick. Example: with
		// A picked, tapping A sets selectedGroup to null, while tapping B replaces A with B.
		boolean same = act.selectedGroup == g || (act.selectedGroup != null && g.getDeptNo() != null
				&& g.getDeptNo().equals(act.selectedGroup.getDeptNo()));
		act.selectedGroup = same ? null : g;
		// Every row is redrawn so that the previous pick's row also loses its mark.
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's two views in its tag, so findViewById runs once for each inflated row.
	 */
	private static class ViewHolder {
		TextView title;
		TextView groupCheck;
	}
}
