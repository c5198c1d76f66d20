/*
 * Shows label names, one text view per row, from a list of number and name pairs. A null list is
 * treated as empty.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class CrmLableNameAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CrmLableNoAndLableName> namelist;
	
	public CrmLableNameAdapter(Context context,ArrayList<CrmLableNoAndLableName> namelist) {
		super();
		this.context = context;
		this.namelist = namelist;
		if(this.namelist==null){
			this.namelist = new ArrayList<CrmLableNoAndLableName>();
		}
	}

	@Override
	public int getCount() {
		return namelist.size();
	}

	@Override
	public CrmLableNoAndLableName getItem(int pos) {
		return namelist.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The item id is simply the row position.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		CrmLableNoAndLableName bean = getItem(pos);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.crm_lablename_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tv_sign.setText(bean.getLablename());
		
		return convertView;
	}

	/**
	 * The holder passes the row view to BasePanel and then looks up its single text view; it is
	 * stored as the row's tag so a recycled row skips the lookup.
	 */
	static class ViewHolder extends BasePanel {
		public TextView tv_sign;

		public ViewHolder(View v) {
			super(v);
			init(v);
		}

		public void init(View v) {

			tv_sign = (TextView) v.findViewById(R.id.tv_sign);

		}

	}
}
