/*
 * Renders a staff directory as list rows: each row binds a StaffInfoBean to name, job, company,
 * avatar and online-state views, and shows a group heading above the first row of each run of
 * equal group numbers, with the heading text taken from the supplied group map. Rows are recycled
 * through a ViewHolder stored in the row's tag. Tapping a row's staff area clears
 * MessageActivity_Ver3.curDeviceUuid and hands an intent for that staff member to
 * MultiCardUtils.go. Headings come from comparing each item with the one before it, so items of
 * the same group must sit next to each other in the list.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.OrgInfo;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnterpriseSortAdapter extends BaseAdapter {

	/**
	 * Assigned by reference in the constructor, not copied; getCount and getView read it directly,
	 * so the caller's changes show after notifyDataSetChanged.
	 */
	private List<StaffInfoBean> allcurData = new ArrayList<>();
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Maps a group number to the heading text shown above that group's first row.
	 */
	private HashMap<String, String> groupidmap = new HashMap<String, String>();

	public EnterpriseSortAdapter(Context _mContext, List<StaffInfoBean> data,
			HashMap<String, String> _map) {
		mContext = _mContext;
		mInflater = LayoutInflater.from(mContext);
		allcurData = data;
		groupidmap = _map;
	}

	@Override
	public int getCount() {
		return allcurData.size();
	}

	@Override
	public StaffInfoBean getItem(int arg0) {
		return allcurData.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids stay stable only while the list order is
		// unchanged.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final StaffInfoBean bean = getItem(position);
		ViewHolder viewHolder = null;
		// A fresh row is inflated and gets a new holder; a recycled row reuses the holder from its
		// tag, so every field below is set again to replace the previous item's values.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.orginfo_enterprise_item, null);
			viewHolder = new ViewHolder(convertView);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.name.setText(bean.getName());
		viewHolder.job.setText(bean.getJob());

		setCompanyStatus(viewHolder.company, bean);
		setIcon(viewHolder.iconPanel, bean.getUmid(), bean.getName(), position);
		setOnlineStatus(viewHolder, bean);

		if (position == 0) {
			// The first row shows a heading unless its group number is empty or the literal of two
			// single quotes, both treated as having no group.
			if (!getItem(position).getGroupNo().equals("''")
					&& !getItem(position).getGroupNo().equals("")) {
				viewHolder.tv_str.setVisibility(View.VISIBLE);
				viewHolder.tv_str.setText(groupidmap.get(getItem(position)
						.getGroupNo()));
			} else {
				viewHolder.tv_str.setVisibility(View.GONE);
			}
			// A umid of 0 hides the staff layout, so the row shows at most its heading.
			if (getItem(position).getUmid() == 0) {
				viewHolder.layout.setVisibility(View.GONE);
			} else {
				viewHolder.layout.setVisibility(View.VISIBLE);
			}
		} else {
			String last = getItem(position - 1).getGroupNo();
			String current = getItem(position).getGroupNo();
			// A heading appears only where the group differs from the previous item's. Example:
			// group numbers A, A, B give headings at positions 0 and 2 and none at 1.
			if (!current.equals(last)) {
				viewHolder.tv_str.setText(groupidmap.get(getItem(position)
						.getGroupNo()));
				viewHolder.tv_str.setVisibility(View.VISIBLE);
			} else {
				viewHolder.tv_str.setVisibility(View.GONE);
			}
			if (getItem(position).getUmid() == 0) {
				viewHolder.layout.setVisibility(View.GONE);
			} else {
				viewHolder.layout.setVisibility(View.VISIBLE);
			}
		}

		viewHolder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Cleared before every card is opened, so no device uuid set earlier carries over.
                MessageActivity_Ver3.curDeviceUuid = "";
                clickStaff(bean);
			}
		});
		return convertView;
	}

	/**
	 * Packs the bean, phone, group number and the address-book tab name into a Personal_Card
	 * intent, then passes it with name, phone and umid to MultiCardUtils.go as a Card of the
	 * enterprise type.
	 */
	private void clickStaff(StaffInfoBean u) {
        Intent pcard = new Intent(mContext, Personal_Card.class);
        pcard.putExtra(Personal_Card.TARGET, "enterprise");
        pcard.putExtra("phone", u.getPhone());
        pcard.putExtra("clickgroupno", u.getGroupNo());
        pcard.putExtra("staff", u);

        //LXMultiCard标签页路径
        pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
        MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card, u.getName(), u.getPhone(), u.getUmid(), "enterprise", false);
    }

	private void setOnlineStatus(ViewHolder h, StaffInfoBean u) {
		// Code 0 shows the PC and phone icons by the bean's flags and hides the offline image;
		// codes 2 and 3 share one label, and they and every other code hide both device icons and
		// show the offline image.
		switch (u.getOnline()) {
			case 2:
			case 3:
				h.pcImg.setVisibility(View.GONE);
				h.phoneImg.setVisibility(View.GONE);
				h.onlineTxt.setText("[未开通]");
				h.offlineImg.setVisibility(View.VISIBLE);
				break;
			case 0:
				h.pcImg.setVisibility(u.isPcOnline() ? View.VISIBLE : View.GONE);
				h.phoneImg.setVisibility(u.isPhoneOnline() ? View.VISIBLE : View.GONE);
				h.onlineTxt.setText("[在线]");
				h.offlineImg.setVisibility(View.GONE);
				break;
			default:
				h.pcImg.setVisibility(View.GONE);
				h.phoneImg.setVisibility(View.GONE);
				h.onlineTxt.setText("[离线]");
				h.offlineImg.setVisibility(View.VISIBLE);
				break;
		}
	}

	private void setIcon(IconPanel view, int umid, String name, int position) {
		// Sets the icon only while OrgInfo.act is non-null; a cached bitmap for the umid wins,
		// otherwise the panel draws from the name.
		if (OrgInfo.act != null) {
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);

			if (bm != null) {
				view.setIcon(bm);
			} else {
				view.setIcon(name);
			}
		}
	}

	private void setCompanyStatus(TextView view, StaffInfoBean u) {
		// Only org types 1, 3 and 4 show the company, and only when it is not blank; every other
		// type hides the view.
		switch (MyApp.curOrgType) {
			case 1:
			case 3:
			case 4:
				if (StringToolKit.notBlank(u.getScompany())) {
					view.setText(u.getScompany());
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				break;
			default:
				view.setVisibility(View.GONE);
				break;
		}
	}

	class ViewHolder extends BasePanel {
		public RelativeLayout layout;
		public IconPanel iconPanel;
		public ImageView offlineImg, pcImg, phoneImg;
		public TextView name, onlineTxt, company, job, tv_str;

		public ViewHolder(View v) {
			super(v);
			init(v);
		}

		public void init(View v) {
			layout = (RelativeLayout) v.findViewById(R.id.staffLayout);

			iconPanel = new IconPanel(v);
			offlineImg = (ImageView) v.findViewById(R.id.offlineImg);
			pcImg = (ImageView) v.findViewById(R.id.pcImg);
			phoneImg = (ImageView) v.findViewById(R.id.phoneImg);
			name = (TextView) v.findViewById(R.id.name);
			onlineTxt = (TextView) v.findViewById(R.id.onlineTxt);
			company = (TextView) v.findViewById(R.id.company);
			job = (TextView) v.findViewById(R.id.job);
			tv_str = (TextView) v.findViewById(R.id.tv_str);
		}
	}
}
