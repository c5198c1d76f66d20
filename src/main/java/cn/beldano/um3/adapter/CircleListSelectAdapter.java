/*
 * Lists circles, each with a fixed icon, its name and a checkbox; clicks write the checked state
 * back into the CircleBean, so the caller reads the selection from the beans. The ViewHolder is
 * the row's tag, and the checkbox's tag is the bean it currently shows.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class CircleListSelectAdapter extends ArrayAdapter<CircleBean>{

	public CircleListSelectAdapter(Context context, int resource,
			List<CircleBean> objects) {
		super(context, resource, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final CircleBean circleBean = getItem(position);
		
		View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.circle_list_select_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mIcon = new IconPanel(view);
			viewHolder.mGroupNameText = (TextView)view.findViewById(R.id.name_text_circle_list_select_item);
			viewHolder.mCheckBox = (CheckBox)view.findViewById(R.id.checkbox_circle_list_select_item);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		viewHolder.mIcon.setIcon(R.drawable.orginfo_circle);
		viewHolder.mGroupNameText.setText(circleBean.getCircleName());
		// The checked state is reset from the bean on each bind, so a reused row does not keep the
		// previous circle's tick.
		viewHolder.mCheckBox.setChecked(circleBean.isSelected());
		// The listener reads the bean from the tag, so a recycled checkbox updates the circle it
		// now shows.
		viewHolder.mCheckBox.setTag(circleBean);
		viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((CircleBean)v.getTag()).setSelected(((CheckBox)v).isChecked());
			}
		});
		
		return view;
	}
	
	public class ViewHolder {
		IconPanel mIcon;
		TextView mGroupNameText;
		public CheckBox mCheckBox;
	}
}
