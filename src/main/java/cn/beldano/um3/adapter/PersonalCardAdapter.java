/*
 * Backs a single-choice list of users built from a copy of the app's user list, filtered at
 * construction and indexed by AddSearchUser. Each row shows a name, number and icon, plus a status
 * icon that depends on the user's default status and isMsg. Each row also has a check box whose
 * choice is stored in PersonalCardSelectActivity.currentselectedlocation. Checking or unchecking a
 * row updates that shared index and redraws the list, so only the chosen row shows as checked.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.AddSearchUser;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.PersonalCardSelectActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalCardAdapter extends BaseAdapter{
	
	 public HashMap<Integer, Boolean> hashMap = new HashMap<Integer, Boolean>();
	/**
	 * Copied at field initialisation, before the constructor body runs, so the removals below
	 * never touch MyApp.myApp.userList.
	 */
	public ArrayList<User> personalcarduserlist = new ArrayList<User>(MyApp.myApp.userList);
	/**
	 * Placeholder shown for the own entry when the app has no name. It is replaced by myName when
	 * that is non-empty.
	 */
	String name ="未设置姓名";
	private int tag=0;
	public boolean isMsg = false;
	
	private Context context;
	
	public AddSearchUser asu;
	
	public PersonalCardAdapter(Context context,int tag){
		this.context = context;
		this.tag = tag;
		if(MyApp.myApp.myName.length()>0){
			name=MyApp.myApp.myName;
		}
        // With tag 2 the first user is dropped, so the list must then hold at least one user.
        if(tag==2){
        	personalcarduserlist.remove(0);
        }
        
        for(int i=0;i<personalcarduserlist.size();i++){
        	User user = personalcarduserlist.get(i);
        	// Stepping i back after a removal rechecks the element that shifted into slot i. For
        	// example, statuses [0,3,4,1] lose both 3 and 4 and keep [0,1].
        	if(user.defaultUmer().status()>2){
				personalcarduserlist.remove(i);
				i--;
			}
		}
        
        long begintime=System.currentTimeMillis();
       
        // Built from the filtered list after all removals, so searches cover only the kept users.
        // The elapsed build time is logged.
        asu = new AddSearchUser(personalcarduserlist);
        
        long endtime=System.currentTimeMillis();
        Logger.O("user time"+(endtime-begintime)+" 豪秒");
	}
	
	
	
	@Override
	public int getCount() {
		return personalcarduserlist.size();
	}

	@Override
	public Object getItem(int position) {
		return personalcarduserlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	final static class ViewHolder {
		TextView name;
		TextView number;
		CheckBox checkBox;
		IconPanel icon;
		ImageButton status;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		final int pos=position;
		final User user = personalcarduserlist.get(position);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and the passed-in view is ignored, so no recycled
		// state can carry over between rows.
		view = li.inflate(R.layout.personalcardlistitem, null);
		 ViewHolder viewHolder = new ViewHolder();
		 viewHolder.name =(TextView)view.findViewById(R.id.name_selection);
		 viewHolder.number =(TextView)view.findViewById(R.id.number_selection);
		 viewHolder.checkBox =(CheckBox)view.findViewById(R.id.checkBox_selection);
		 viewHolder.status=(ImageButton)view.findViewById(R.id.status_selection);
		 viewHolder.icon=new IconPanel(view);
		 
		 // With tag 1, the user with UMId 800 is shown as the device owner, using the own name and
		 // own key instead of that user's fields.
		 if(user.defaultUmer().UMId()==800&&tag==1){
			 viewHolder.name.setText(name);
			 viewHolder.icon.setIcon(name);
			 viewHolder.number.setText(DataManager.getInstance().mySelf().key());
		 }else{
			 viewHolder.name.setText(user.name());
			 viewHolder.icon.setIcon(user.name());
			 viewHolder.number.setText(user.defaultUmer().key());
		 }
		
		 
		 //remember the checkbox click states
		 viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton paramCompoundButton,
					boolean paramBoolean) {
				// Checking stores this row as the single selection, and unchecking clears it to
				// -1. The redraw then checks only the stored row.
				if(paramBoolean){
					PersonalCardSelectActivity.currentselectedlocation = pos;
					notifyDataSetChanged();
				}else{
					PersonalCardSelectActivity.currentselectedlocation = -1;
					notifyDataSetChanged();
				}
			}
		});
		 if(PersonalCardSelectActivity.currentselectedlocation==position){
			 viewHolder.checkBox.setChecked(true);
		 }
			
		 // Statuses 0 and 1 show the status icon and hide the isFree view, or hide both when isMsg
		 // is set. Status 2 only hides the icon, and other values keep the layout defaults.
		 switch(user.defaultUmer().status()){
		 case 0:
				if(isMsg){
					view.findViewById(R.id.isFree).setVisibility(View.GONE);
					viewHolder.status.setVisibility(View.GONE);
				}else{
					viewHolder.status.setImageResource(R.drawable.x_user_um);
					viewHolder.status.setVisibility(View.VISIBLE);
					view.findViewById(R.id.isFree).setVisibility(View.GONE);
				}		
			break;
		 case 1:
				if(isMsg){
					view.findViewById(R.id.isFree).setVisibility(View.GONE);
					viewHolder.status.setVisibility(View.GONE);
				}else{
					viewHolder.status.setImageResource(R.drawable.x_user_um);
					viewHolder.status.setVisibility(View.VISIBLE);
					view.findViewById(R.id.isFree).setVisibility(View.GONE);
				}		
			break;
		case 2:
			viewHolder.status.setVisibility(View.GONE);
		break;	
		}
		
		return view;
	}


}
