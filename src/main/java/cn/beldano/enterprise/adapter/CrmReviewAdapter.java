/*
 * Lists CrmReviewMsg entries, one inflated row each. On every bind it looks the reviewer up in the
 * staff table by umid within the current organisation, and it formats the creation time to the
 * minute. A null list is replaced by an empty one, so count and lookups always work on a real
 * list.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmReviewMsg;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The reviews of a CRM follow-up record (CheckCrmRecordActivity, EditCrmRecordActivity): the
 * reviewer's name (the umid when not in the address book), the time and the text.
 */
public class CrmReviewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CrmReviewMsg> list;

	public CrmReviewAdapter(Context context, ArrayList<CrmReviewMsg> list) {
		this.context = context;
		// A non-null list is kept by reference, so the caller's later changes show after
		// notifyDataSetChanged.
		this.list = list == null ? new ArrayList<CrmReviewMsg>() : list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CrmReviewMsg getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the layout parameters on the row's XML root are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.crm_review_item, null);
		}
		CrmReviewMsg review = getItem(pos);
		// This database lookup runs on every bind, including while scrolling. A null result makes
		// the row show the umid's digits instead of a name. The time below reads getCreatetime as
		// epoch milliseconds in the pattern yyyy-MM-dd HH:mm, so a value at 14:05 local time ends
		// in "14:05".
		StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(review.getUmid(), MyApp.myApp.getOrgid());
		((TextView) convertView.findViewById(R.id.tv_review_name)).setText(staff != null ? staff.getName() : String.valueOf(review.getUmid()));
		((TextView) convertView.findViewById(R.id.tv_review_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(review.getCreatetime())));
		((TextView) convertView.findViewById(R.id.tv_review_msg)).setText(review.getMsg());
		return convertView;
	}
}
