/*
 * Feeds a breadcrumb-style list of GroupInfoBean entries to an Android list view, reusing rows
 * through a holder stored in each row's tag. Each getView binds the item's name and marks row 0
 * with the back image instead of the point icon. It also installs a click listener that reports
 * the clicked item's parent group to the registered OnItemClickListener, if one is set.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.umlxe.R;

import java.util.List;

public class GroupNavigateAdapter extends ArrayAdapter<GroupInfoBean>{

	/**
	 * Receives the parent group of the tapped row, not the row's own group.
	 */
	public static interface OnItemClickListener{
		public void onItemClick(GroupInfoBean groupBean);
	}
	
	public GroupNavigateAdapter(Context context, int textViewResourceId,
			List<GroupInfoBean> objects) {
		super(context, textViewResourceId, objects);
	}
	private OnItemClickListener mOnItemClick = null;
	public void setOnItemClick(OnItemClickListener itemClick){
		mOnItemClick = itemClick;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupInfoBean group = getItem(position);
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_multilevel_detail_title, null);
			viewHolder = new ViewHolder();
			viewHolder.line_title_btn = (LinearLayout) convertView
					.findViewById(R.id.line_title_btn);
			viewHolder.btn = (TextView) convertView
					.findViewById(R.id.title_btn);
			viewHolder.tv = (ImageView) convertView
					.findViewById(R.id.title_point);
			viewHolder.backImg = (ImageView)convertView.findViewById(R.id.backImg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The holder is shared by recycled rows, so the current bean must be stored on every bind.
		// The click handler reads it back from the view tag at click time, so it always sees the
		// item the row now shows.
		viewHolder.groupBean = group;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnItemClick!=null){
					mOnItemClick.onItemClick(((ViewHolder)v.getTag()).groupBean.getParentGroup());
				}
			}
		});
		// Both icons are reset first because a recycled row that was once position 0 would
		// otherwise keep the back image.
		viewHolder.tv.setVisibility(View.VISIBLE);
		viewHolder.backImg.setVisibility(View.GONE);
		viewHolder.btn.setText(group.getName());
		if(position==0){
			viewHolder.tv.setVisibility(View.GONE);
			viewHolder.backImg.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	class ViewHolder{
		LinearLayout line_title_btn;
		TextView btn;
		ImageView tv;
		ImageView backImg;
		GroupInfoBean groupBean;
	}
	
	
}
