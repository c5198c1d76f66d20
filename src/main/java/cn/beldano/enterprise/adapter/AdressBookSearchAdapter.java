/*
 * Lists staff search results, one row per StaffInfoBean showing an icon, the name, and the job or
 * a fallback label when the job is blank. Rows are recycled through a ViewHolder kept in the
 * view's tag. Tapping a row builds a Personal_Card intent carrying the staff member's phone, group
 * number and bean, and passes it to MultiCardUtils.go together with the name, phone and umid.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.List;

public class AdressBookSearchAdapter extends BaseAdapter {

	private List<StaffInfoBean> list = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	public AdressBookSearchAdapter(List<StaffInfoBean> list, Context context) {
		super();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		final StaffInfoBean bean = list.get(position);
		// Only a new row is inflated and linked to a holder; a recycled row brings its holder back
		// through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_enterprise_list, null);

			holder.icon = new IconPanel(convertView);
			holder.name = (TextView) convertView
					.findViewById(R.id.contactName_contact);
			holder.number = (TextView) convertView
					.findViewById(R.id.contactNum_contact);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setIcon(holder.icon, bean, position);

		holder.name.setText(bean.getName() + "");
		holder.number.setText(StringToolKit.notBlank(bean.getJob()) ? bean
				.getJob() : "成员");

		// The listener is replaced on every bind, so a recycled row opens the card of the bean it
		// now shows, not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent pcard = new Intent(mContext, Personal_Card.class);
				pcard.putExtra(Personal_Card.TARGET, "enterprise");
				pcard.putExtra("phone", bean.getPhone());
				pcard.putExtra("clickgroupno", bean.getGroupNo());
				pcard.putExtra("staff", bean);
				pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
				MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card,bean.getName(), bean.getPhone(), bean.getUmid(), "enterprise", false);
			}
		});

		return convertView;
	}

	/**
	 * Uses the bitmap iconLoader holds for the umid when there is one, otherwise an icon built
	 * from the name.
	 */
	private void setIcon(IconPanel icon, StaffInfoBean u, int position) {
		Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(u.getUmid());
		if (bm_um != null) {
			icon.setIcon(bm_um);
		} else {
			icon.setIcon(u.getName());
		}
	}

	/**
	 * Holds a row's child views so findViewById runs only once per inflated row.
	 */
	private static class ViewHolder {
		public IconPanel icon;

		public TextView name;

		public TextView number;

	}
}
