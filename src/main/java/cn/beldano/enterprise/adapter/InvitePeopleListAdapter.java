package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.InvitePeopleReviewBean;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class InvitePeopleListAdapter extends BaseAdapter {

	/**
	 * Held by reference from the constructor or setList, not copied; getCount and getView read it
	 * directly.
	 */
	private List<InvitePeopleReviewBean> list;
	private LayoutInflater mInflater;
	private Context mcontext;

	public InvitePeopleListAdapter(List<InvitePeopleReviewBean> list,
			Context mcontext) {
		this.list = list;
		this.mcontext = mcontext;
		mInflater = LayoutInflater.from(mcontext);
	}

	public void setList(List<InvitePeopleReviewBean> list){
		this.list=list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the element typed as Object, so callers cast it to InvitePeopleReviewBean.
	 */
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
			final InvitePeopleReviewBean bean = list.get(position);
			ViewHolder viewHolder = null;
			// Views are looked up only when a new row is inflated; a recycled row reuses the
			// holder from its tag. Every text and visibility below is set again, so no values from
			// the previous record remain.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.invitepeople_list_item,
						null);
				viewHolder = new ViewHolder();

				viewHolder.iconPanel = new IconPanel(convertView);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
				viewHolder.tv_agree = (TextView) convertView.findViewById(R.id.tv_agree);
				viewHolder.tv_refuse = (TextView) convertView.findViewById(R.id.tv_refuse);
				viewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				viewHolder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
				viewHolder.tv_company = (TextView) convertView.findViewById(R.id.tv_company);
				viewHolder.tv_inviter = (TextView) convertView.findViewById(R.id.tv_inviter);
				viewHolder.tv_invitereason = (TextView) convertView.findViewById(R.id.tv_invitereason);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_name.setText(bean.getName());
			viewHolder.tv_phone.setText(bean.getMobile());
			viewHolder.tv_position.setText("职务："+bean.getPosition());
			viewHolder.tv_company.setText("单位："+bean.getCompany());
			viewHolder.tv_inviter.setText("邀请人："+bean.getUmid());
			viewHolder.tv_invitereason.setText("邀请理由："+bean.getRemark());
			
			// Type 0 shows agree and refuse and hides the status. Other types hide agree and
			// refuse and show the status.
			switch (bean.getType()) {
			case 0:
				viewHolder.tv_agree.setVisibility(View.VISIBLE);
				viewHolder.tv_refuse.setVisibility(View.VISIBLE);
				viewHolder.tv_status.setVisibility(View.GONE);
				break;
			default:
				viewHolder.tv_agree.setVisibility(View.GONE);
				viewHolder.tv_refuse.setVisibility(View.GONE);
				viewHolder.tv_status.setVisibility(View.VISIBLE);
				break;
			}
			setAction(viewHolder);
			
		return convertView;
	}
	
	private void setAction(final ViewHolder viewHolder){
		// Listeners are set on every bind and replace the ones a recycled row held for its earlier
		// record.
		viewHolder.tv_agree.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		viewHolder.tv_refuse.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	private class ViewHolder {
		public IconPanel iconPanel;
		public TextView tv_agree,tv_refuse,tv_status,tv_name,tv_phone,tv_position,tv_company,tv_inviter,tv_invitereason;
	}

}
