/*
 * Lists LXTodoBean items with a name and a check box. The checked state lives on each bean, not in
 * the view, so recycled rows redraw it from the bean. Clicking a box writes its new state back to
 * the bean it is tagged with and then reports that state to the listener, if one is set.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlxe.R;

import java.util.List;

public class TodoListSelectAdapter extends ArrayAdapter<LXTodoBean> {
	
	/**
	 * 勾选事件接口
	 *
	 */
	public interface ICheckEventListener{
		/**
		 * Receives the bean's new selected state after each box click.
		 */
		void onCheckListener(boolean bCheck);
	}
	
	/**
	 * May be null; clicks then only update the bean.
	 */
	public ICheckEventListener mCheckListener = null;
	
	public TodoListSelectAdapter(Context context, int textViewResourceId,
			List<LXTodoBean> objects,ICheckEventListener checkListener) {
		super(context, textViewResourceId, objects);
		mCheckListener = checkListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LXTodoBean todoBean = getItem(position); 
		ViewHolder viewHolder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.todo_list_select_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mGroupNameText = (TextView) convertView.findViewById(R.id.name_text_todo_list_select_item);
			viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_todo_list_select_item); 
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.mGroupNameText.setText(todoBean.getSname());
		viewHolder.mCheckBox.setChecked(todoBean.isSelected());
		// Tags the box with this position's bean so the click handler updates the bean the row
		// shows now, even after recycling.
		viewHolder.mCheckBox.setTag(todoBean);
		viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LXTodoBean tempBean = (LXTodoBean) v.getTag();
				tempBean.setSelected(((CheckBox)v).isChecked());
				
				if(mCheckListener != null){
					mCheckListener.onCheckListener(tempBean.isSelected());
				}
			}
		});
		return convertView;
	}
	
	/**
	 * 设置勾选事件回调
	 * @param checkListener
	 */
	public void setCheckListener(ICheckEventListener checkListener){
		// Replaces the listener given to the constructor; null turns reporting off.
		mCheckListener = checkListener; 
	}
	
	public class ViewHolder{		
		TextView mGroupNameText;
		public CheckBox mCheckBox;
		
	}

}
