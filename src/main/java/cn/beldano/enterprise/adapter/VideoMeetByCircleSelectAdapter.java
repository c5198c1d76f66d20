/*
 * Lists circle members for choosing video meeting participants, with each row's check mark showing
 * and toggling membership in the selectedChids collection of the activity held in
 * VideoMeetByCircleSelect.act. getView inflates a fresh row on every call instead of reusing
 * convertView, so the icon, labels and click listener are always bound to the current member.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.activity.VideoMeetByCircleSelect;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class VideoMeetByCircleSelectAdapter extends BaseAdapter {
	private List<Object> list = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	

	public VideoMeetByCircleSelectAdapter(List<Object> list, Context mContext) {
		this.list = list;
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(this.mContext);
	}
	
	@Override
	public int getCount() {

		return this.list.size();
	}

	@Override
	public Object getItem(int position) {

		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	//注册一个观察者，观察 BaseAdapter 内容的改变。
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
         // Null observers are ignored instead of being passed to the base class.
         if(null!=observer) {
             super.registerDataSetObserver(observer);
         }
     }
     
	//取消一个注册的DataSetObserver 
     @Override
     public void unregisterDataSetObserver(DataSetObserver observer) {
         if(null!=observer) {
             super.unregisterDataSetObserver(observer);
         }
     }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Object obj = list.get(position);
	
		// Only CircleMember entries build a row; for any other entry convertView is returned as
		// passed.
		if(obj instanceof CircleMember){
			
				convertView = mInflater.inflate(R.layout.item_multilevel_select,null);
				
				final IconPanel icon = new IconPanel(convertView);
				
				TextView name = (TextView)convertView.findViewById(R.id.contactName_contact);
				
				TextView number = (TextView)convertView.findViewById(R.id.contactNum_contact);
				
				final CircleMember u = (CircleMember) obj;
				setIcon(icon, u, position);
				name.setText(""+u.getName());
				
				// User type 0 is labelled as a member, any other value as an administrator.
				number.setText(u.getUsertype() == 0?"成员":"管理员");
				
				final TextView childCheck = (TextView)convertView.findViewById(R.id.checkImage);
			
				// The selection is keyed by the member's user umid, and no entry for that key
				// means unselected.
				childCheck.setBackgroundResource(VideoMeetByCircleSelect.act.selectedChids.get(u.getUserumid()) == null
						?R.drawable.add_member_no_select
						:R.drawable.add_member_yes_select);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Each tap flips the state: an unselected member is stored and its
						// background switched to selected, a selected one is removed and switched
						// back.
						if(VideoMeetByCircleSelect.act.selectedChids.get(u.getUserumid()) == null){
							
							childCheck.setBackgroundResource(R.drawable.add_member_yes_select);
							VideoMeetByCircleSelect.act.selectedChids.put(u.getUserumid(), u);
						
						}else{
							
							childCheck.setBackgroundResource(R.drawable.add_member_no_select);
							VideoMeetByCircleSelect.act.selectedChids.remove(Integer.valueOf(u.getUserumid()));
						}
						
					}
				});
				
		}
		
		return convertView;
	}
	
	
	
	private void setIcon(IconPanel icon,CircleMember u,int position){
		// Uses the cached bitmap for the member's umid when present, otherwise an icon drawn from
		// the member's name.
		Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(u.getUserumid());
		
		if(bm_um != null){
			icon.setIcon(bm_um);
		}else{
			icon.setIcon(u.getName());
		}
		
	}
}
