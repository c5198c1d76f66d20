/*
 * Lists departments for selection in EnterpriseGroupSelect and shares the selected group through
 * the static EnterpriseGroupSelect.act.selectedGroup. With isShowCheck set, each row shows a
 * checked background when it matches the selection. Tapping a row whose group has no children (per
 * StaffInforBeanDao) toggles the selection, while tapping a group with children calls
 * refreshCurrenPage to move into it. With isShowCheck off, tapping a row always navigates.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.activity.EnterpriseGroupSelect;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.umlxe.R;

import java.util.List;

public class EGroupSelectAdapter extends BaseAdapter {
	/**
	 * Holds the most recently constructed instance, assigned in the constructor.
	 */
	public static EGroupSelectAdapter act;
	private List<GroupInfoBean> l = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private boolean isShowCheck = true;

	public EGroupSelectAdapter(List<GroupInfoBean> list, Context context,boolean isShowCheck) {
		EGroupSelectAdapter.act=this;
		this.l = list;
		this.mContext = context;
		this.isShowCheck=isShowCheck;
		mInflater = LayoutInflater.from(mContext);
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

	/**
	 * Only non-null observers reach the superclass.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
		if (observer != null)
			super.registerDataSetObserver(observer);
	}

	/**
	 * Mirrors registerDataSetObserver, so a null observer is ignored.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}

	public View getView(int pos, View v, ViewGroup parent) {

		ViewHolder h;
		
		if (v == null) {
			h = new ViewHolder();
			v = mInflater.inflate(R.layout.item_multilevel_select_group, null);		
			h.title = (TextView) v.findViewById(R.id.title);
			h.groupCheck= (TextView) v.findViewById(R.id.checkImage);
			v.setTag(h);
		}else{
			h = (ViewHolder) v.getTag();
		}
		
		 final GroupInfoBean g = l.get(pos);
		
		 h.title.setText(g.getName());
		
		 if(isShowCheck){
			// Groups are matched by number when both numbers are non-null, and otherwise by
			// remark. Example: a selected number "12" and a row number "12" give the checked
			// background.
			if(EnterpriseGroupSelect.act!=null && EnterpriseGroupSelect.act.selectedGroup!=null){
				if(g.getNo()!=null&&EnterpriseGroupSelect.act.selectedGroup.getNo()!=null){
					h.groupCheck.setBackgroundResource(EnterpriseGroupSelect.act.selectedGroup.getNo().equals(g.getNo())?R.drawable.invite_check_checked_bg:R.drawable.invite_check_bg);
				}else {
					h.groupCheck.setBackgroundResource(EnterpriseGroupSelect.act.selectedGroup.getRemark().equals(g.getRemark())?R.drawable.invite_check_checked_bg:R.drawable.invite_check_bg);
				}
			}else {
				h.groupCheck.setBackgroundResource(R.drawable.invite_check_bg);
			}
		}
		
		// setPadding takes pixels, so this is 10 px above and below regardless of screen density.
		v.setPadding(0, 10, 0, 10);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isShowCheck){
					//先看当前部门节点是否有子节点
					List<GroupInfoBean> childGroup =StaffInforBeanDao.queryChildGroupByGroupNo(g.getNo(),MyApp.myApp.getOrgid()); 
					// With no children the row is a leaf, and tapping it toggles the selection.
					// The check is by reference, so tapping the already selected bean clears it.
					if(childGroup==null||childGroup.size()<=0){
						if (EnterpriseGroupSelect.act.selectedGroup!=null&&EnterpriseGroupSelect.act.selectedGroup==g) {
							EnterpriseGroupSelect.act.selectedGroup=null;
						} else {
							EnterpriseGroupSelect.act.selectedGroup=g;
						}
						// Redraws every row, because the previously checked row must lose its
						// mark.
						notifyDataSetChanged();
					}else {
						EnterpriseGroupSelect.act.refreshCurrenPage(g, false);
					}
				}else {
					if(EnterpriseGroupSelect.act!=null){
						EnterpriseGroupSelect.act.refreshCurrenPage(g, false);
					}
				}
			}
		});
		
		// The check view toggles the selection directly, without the child-group lookup, and is
		// wired even when isShowCheck is false.
		h.groupCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EnterpriseGroupSelect.act.selectedGroup!=null&&EnterpriseGroupSelect.act.selectedGroup==g) {
					EnterpriseGroupSelect.act.selectedGroup=null;
				} else {
					EnterpriseGroupSelect.act.selectedGroup=g;
				}
				notifyDataSetChanged();
			}
		});
		return v;
	}


	private static class ViewHolder {
		TextView title;
		TextView groupCheck;
	}
}
