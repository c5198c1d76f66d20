/*
 * Lists search results as rows with an icon and a name. Tapping a row copies the person's fields
 * into a StaffInfoBean and hands an intent aimed at Personal_Card to MultiCardUtils.go, which
 * opens the card for that staff member.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.List;

public class CrmSearchAdapter extends BaseAdapter {
	private List<CrmPersonBean> dataList = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	public CrmSearchAdapter(List<CrmPersonBean> crmSearch, Context context) {
		this.dataList = crmSearch;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {

		final CrmPersonBean p = dataList.get(position);
		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_personal_list, null);
			holder.icon=new IconPanel(view);
			holder.name = (TextView) view.findViewById(R.id.contactName_contact);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.icon.setIcon(p.getName());
		holder.name.setText(p.getName());
		// The listener is reattached on every bind so that a recycled row captures the current
		// person `p`, not the one it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only these fields are copied across. The card receives the StaffInfoBean, not
				// the CrmPersonBean.
				StaffInfoBean s = new StaffInfoBean();
				s.setName(p.getName());
				s.setTel(p.getTel());
				s.setPhone(p.getPhone());
				s.setGroupNo(p.getDeptNo());
				s.setEnterpriseId(p.getOrgId());
				s.setScompany(p.getCompany());
				s.setEmail(p.getEmail());
				s.setAddress(p.getAddress());

				
				// The intent carries the phone, the group number, the whole staff bean (so
				// StaffInfoBean must be Serializable or Parcelable for this putExtra overload) and
				// the address-book tab name. It is passed to MultiCardUtils.go rather than started
				// here.
				Intent pcard = new Intent(mContext, Personal_Card.class);
				pcard.putExtra(Personal_Card.TARGET, "enterprise");
				pcard.putExtra("phone", s.getPhone());
				pcard.putExtra("clickgroupno", s.getGroupNo());
				pcard.putExtra("staff", s);
				pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
			
				MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card, s.getName(), s.getPhone(), s.getUmid(), 
						"enterprise",false);
				
			}
		});

		return view;
	}

	/**
	 * Cached on each row's tag so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView name;
		IconPanel icon;
	}
}
