/*
 * Lists EnterpriseSimpleBean organisations in rows from item_register_orglist, each showing an
 * IconPanel, short name, creator and organisation number. Views are cached in an OrgInfoHolder in
 * the row tag. The observer overrides skip null observers rather than passing them to BaseAdapter.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class RegisterOrgListAdapter extends BaseAdapter {

	private List<EnterpriseSimpleBean> list = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	public RegisterOrgListAdapter(List<EnterpriseSimpleBean> list, Context context) {
		this.list = list;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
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
	public View getView(int position, View view, ViewGroup parent) {
		OrgInfoHolder h = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_register_orglist, null);
			h = new OrgInfoHolder();
			h.icon = new IconPanel(view);
			h.orgName = (TextView) view.findViewById(R.id.orgName);
			h.createName = (TextView) view.findViewById(R.id.createName);
			h.orgId = (TextView) view.findViewById(R.id.orgId);
			view.setTag(h);
		} else {
			h = (OrgInfoHolder) view.getTag();
		}
		EnterpriseSimpleBean e = list.get(position);
		setIcon(h.icon, "", position);
		h.orgName.setText(e.getShortName());
		// Creator and id get fixed prefixes; an org id of 1024, for instance, renders as 组织号:1024.
		h.createName.setText("创建人:" + e.getCreateName());
		h.orgId.setText("组织号:" + e.getOrgId());
		return view;
	}

	/**
	 * A blank name selects the launcher drawable and returns; otherwise IconPanel builds the icon
	 * from the name. The position argument is not read.
	 */
	private void setIcon(IconPanel icon, String userName, int position) {
		if (StringToolKit.isBlank(userName)) {
			icon.setIcon(R.drawable.ic_launcher);
			return;
		}
		icon.setIcon(userName);
	}

	private static class OrgInfoHolder {
		public IconPanel icon;
		public TextView orgName;
		public TextView createName;
		public TextView orgId;
	}

}
