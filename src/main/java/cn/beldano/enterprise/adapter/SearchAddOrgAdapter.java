/*
 * Renders EnterpriseInfoBean search results in rows from search_org_item: name, creator,
 * organisation number, the launcher icon and a membership status label. getView reuses views
 * through a holder in the row tag, then maps the bean's user status to one of three codes that
 * setContent turns into text, colour and background.
 */
package cn.beldano.enterprise.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class SearchAddOrgAdapter extends BaseAdapter {
	private List<EnterpriseInfoBean> list;
	private LayoutInflater mInflater;
	private Context context;

	public SearchAddOrgAdapter(List<EnterpriseInfoBean> list, Context context) {
		super();
		this.list = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Lint's ResourceAsColor check is suppressed for this method.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		viewHolder holder;
		EnterpriseInfoBean bean = (EnterpriseInfoBean) getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_org_item, null);
			holder = new viewHolder();
			holder.orgName = (TextView) convertView.findViewById(R.id.orgName);
			holder.createName = (TextView) convertView.findViewById(R.id.createName);
			holder.orgId = (TextView) convertView.findViewById(R.id.orgId);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.iv_icon = new IconPanel(convertView);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		// Null name or creator are shown as empty text rather than passed through.
		holder.orgName.setText(bean.getName() == null ? "" : bean.getName());
		holder.createName.setText(bean.getCreateName() == null ? "" : bean.getCreateName());
		// The id follows the full-width-colon prefix; for example 1024 renders as 组织号：1024.
		holder.orgId.setText("组织号：" + (bean.getOrgId() == 0 ? 0 : (bean.getOrgId() + "")));
		// Status 0 and 1 pass through unchanged; any other value, such as 5 or -1, is shown with
		// the join style, code 2.
		if (bean.getUserstatus() == 0) {
			setContent(holder.status, 0);
		} else if (bean.getUserstatus() == 1) {
			setContent(holder.status, 1);
		} else {
			setContent(holder.status, 2);
		}
		holder.iv_icon.setIcon(R.drawable.ic_launcher);
		return convertView;
	}

	private static class viewHolder {
		public IconPanel iv_icon;
		public TextView orgName;
		public TextView createName;
		public TextView orgId;
		public TextView status;

	}

	/**
	 * Each case sets background, text and colour together, so a recycled row never keeps styling
	 * from another status. Codes 0 and 1 clear the background for plain coloured text; code 2 uses
	 * the rounded corners_bg_regorg background with white text. Any other code changes nothing.
	 */
	private void setContent(TextView v, int str) {
		switch (str) {
		case 0:
			v.setBackground(null);
			v.setText("已加入");
			v.setTextColor(context.getResources().getColor(R.color.litile_blue1));
			break;
		case 1:
			v.setBackground(null);
			v.setText("审核中");
			v.setTextColor(context.getResources().getColor(R.color.litile_yellew));
			break;
		case 2:
			v.setBackgroundResource(R.drawable.corners_bg_regorg);
			v.setTextColor(context.getResources().getColor(R.color.white));
			v.setText("加入");
			break;
		}
	}
}
