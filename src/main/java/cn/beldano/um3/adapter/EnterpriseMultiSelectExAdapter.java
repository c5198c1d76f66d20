/*
 * Shows a mixed list of staff members and departments as two row layouts, told apart by the item's
 * type. Staff rows show an icon, name, job (or a default label) and a check image that mirrors the
 * member's selected flag. Department rows show the name and a check image that, when a listener is
 * set, flips the department's selection and then hands the bean to that listener.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class EnterpriseMultiSelectExAdapter extends ArrayAdapter<Object>{
	/**
	 * Must match the two values getItemViewType returns, so that a recycled row always carries the
	 * matching holder type.
	 */
	private final int VIEW_TYPE = 2;
	private OnCheckViewClickListener mOnCheckViewClick = null;
    public EnterpriseMultiSelectExAdapter(Context context, int resource,
                                   List<Object> objects) {
        super(context, resource, objects);
    }
    public void setOnCheckViewClick(OnCheckViewClickListener onCheckViewClick){
        mOnCheckViewClick = onCheckViewClick;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE;
    }

    @Override
    public int getItemViewType(int position) {
    	int flag;
        // Any item that is not a StaffInfoBean gets type 1 and is cast to GroupInfoBean in
        // getView.
        if (getItem(position) instanceof StaffInfoBean){
            flag = 0;
        }else {
        	flag = 1;
        }
        return flag;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object obj =  getItem(position);
		int type = getItemViewType(position);
		StaffViewHolder staffHolder;
		GroupViewHolder groupHolder;
		switch (type) {
		
		case 0://人员
			if(convertView == null){
				// Holders are kept in the view tag so a recycled row reuses its found views;
				// type-based recycling guarantees the tag is a StaffViewHolder.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_multilevel_select, parent, false);		
	            staffHolder = new StaffViewHolder();
	            staffHolder.icon = new IconPanel(convertView);
	            staffHolder.name = (TextView) convertView.findViewById(R.id.contactName_contact);
	            staffHolder.number = (TextView) convertView.findViewById(R.id.contactNum_contact);
	            staffHolder.childCheck = (TextView) convertView.findViewById(R.id.checkImage);
	            convertView.setTag(staffHolder);
			}else
	            staffHolder = (StaffViewHolder) convertView.getTag();
			final StaffInfoBean u = (StaffInfoBean)obj;
			setIcon(staffHolder.icon, u, position);
			staffHolder.name.setText(""+u.getName());
			String job = u.getJob();
			if (StringToolKit.notBlank(job))
				staffHolder.number.setText(u.getJob());
			else
				staffHolder.number.setText("成员");
			
			staffHolder.childCheck.setBackgroundResource(u.isSelected() ? R.drawable.add_member_yes_select : R.drawable.add_member_no_select);
			break;
		case 1:
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_multilevel_select_group, parent, false);
				// The padding is set only when the group row is inflated, and recycled rows keep
				// it.
				convertView.setPadding(0, 10, 0, 10);
	            groupHolder = new GroupViewHolder();
	            groupHolder.title= (TextView) convertView.findViewById(R.id.title);
	            groupHolder.groupCheck = (TextView) convertView.findViewById(R.id.checkImage);
	            convertView.setTag(groupHolder);	
			}else
				groupHolder =  (GroupViewHolder)convertView.getTag();
			final GroupInfoBean bean = (GroupInfoBean)obj;
				groupHolder.title.setText(bean.getName());
				groupHolder.groupCheck.setBackgroundResource(bean.isSelected() ? R.drawable.add_member_yes_select : R.drawable.add_member_no_select);
				// The listener reads the bean from the tag, so a recycled row acts on the
				// department it currently shows, not one captured earlier.
				groupHolder.groupCheck.setTag(bean);
				groupHolder.groupCheck.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							// Without a listener a click changes nothing. Otherwise the count is
							// reset to 0 and, if the flag is now on, set to child groups plus
							// staff: 2 subgroups and 5 members give 7.
							if(mOnCheckViewClick != null){
								GroupInfoBean bean = (GroupInfoBean)v.getTag();
								bean.setSelected(!bean.isSelected());
								bean.setSelectedCount(0);
								v.setBackgroundResource(R.drawable.add_member_no_select);
								if(bean.isSelected()){
									bean.setSelectedCount(bean.getChildGroupsList().size()+bean.getStaffList().size());
									v.setBackgroundResource(R.drawable.add_member_yes_select);
								}
								mOnCheckViewClick.onClick(bean);
						}
					}
				});
			break;
		default:
			break;
		}
		return convertView;
	}
	
    public class GroupViewHolder {
    	TextView title;
        TextView groupCheck;
    }
    public class StaffViewHolder {
        IconPanel icon;
        TextView name;
        TextView number;
        public TextView childCheck;
    }
    /**
     * Prefers the cached picture for the member's umid and otherwise builds an icon from the name.
     */
    private void setIcon(IconPanel icon,StaffInfoBean u,int position) {
    	Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(u.getUmid());
    	if (bm_um != null)
    		icon.setIcon(bm_um);
    	else 
    		icon.setIcon(u.getName());
    }
    /**
     * Receives a department right after its selected flag and count have been updated by a check
     * click.
     */
    public interface OnCheckViewClickListener{
    	public void onClick(GroupInfoBean v);
    }
}
