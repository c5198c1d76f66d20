/*
 * A list adapter that shows the app's contacts, each with a checkbox, and records the checked
 * state per user id in posMap. Each constructor copies MyApp.myApp.userList and removes entries in
 * place, either by a mode or by excluding members already in a circle, so getCount and getItem see
 * only the users that remain. getView binds each row through a SelectItem holder and opens a
 * personal card when the icon is tapped. When AddVoIpFromContact.act is set, it mirrors checks
 * into that activity's meetlist, refusing duplicate numbers and more than ten entries.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.AddVoIpFromContact;
import cn.beldano.enterprise.db.bean.MeetMemberBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.toolKits.AddSearchUser;
import cn.beldano.um3.toolKits.ContactComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CircleSelectAdapter extends BaseAdapter{
	 Context context;
	 public SelectItem si;
	 /**
	  * Keys are User.id() values, not list positions; get returns false for an id never put, so
	  * such rows show unchecked.
	  */
	 public SparseBooleanArray posMap = new SparseBooleanArray();
	 /**
	  * The copy lets the removals below leave MyApp.myApp.userList untouched.
	  */
	 public ArrayList<User> allUserList = new ArrayList<User>(MyApp.myApp.userList);/*存有联系人的总数据*/
	 private int mode;
	 int name;
	 public AddSearchUser asu ;
	 

    

	public CircleSelectAdapter(Context c,int mode) {
		super();
		this.context = c;
		this.mode = mode;
		// Each remove is followed by i-- so the element shifted into slot i is tested too;
		// removing index 3 moves old index 4 to 3, and i-- plus i++ revisits 3.
		for(int i=0;i < allUserList.size();i++){
			switch(mode)
			{
			// Drops users whose default UMId(true) is 800 or whose status exceeds 2; survivors
			// start unchecked.
			case 0:
				if(allUserList.get(i).defaultUmer().UMId(true) == 800){
					allUserList.remove(i);
					i--;
				}else{
					if(allUserList.get(i).defaultUmer().status() > 2){
						allUserList.remove(i);
						i--;
					}else{
						posMap.put(allUserList.get(i).id(), false);
					}
				}
				
				break;
			// Keeps only users with status exactly 2 and a key that passes isMoblieNumber, and
			// pre-checks them; any other mode keeps every user and leaves posMap empty.
			case 2:
				if(allUserList.get(i).defaultUmer().status() == 2
				&&	StringToolKit.isMoblieNumber(allUserList.get(i).defaultUmer().key())){
					posMap.put(allUserList.get(i).id(), true);
				}else{
					allUserList.remove(i);
					i--;
				}
				break;
			default:
				break;
			}
		}
		// Mode 2 keeps the copied order; other modes sort with ContactComparator(mode).
		if(mode != 2)
			sort();
		asu = new AddSearchUser(allUserList);
	}
	
	/**
	 * Loads the members of circle id, then drops users whose default key is one of their numbers
	 * or whose UMId(true) is 800; this path never sorts.
	 */
	public CircleSelectAdapter(Context c,int id,int mode) {
		super();
		this.context = c;
		this.mode = mode;
		/*获取当前圈子里面的圈成员*/
		
		CircleMemberDB cmdb = new CircleMemberDB(c);
		List<Object> l = cmdb.queryMemberByCircleID(String.valueOf(id));
		cmdb.close();
		ArrayList<String> numList = new ArrayList<String>();
		for(int i=0;i < l.size();i++){
			CircleMember cm = (CircleMember)l.get(i);
			numList.add(cm.getNumber());
		}
		
		for(int i=0;i < allUserList.size();i++){
			if(numList.contains(allUserList.get(i).defaultUmer().key())){
				allUserList.remove(i);
				i--;
			}else{
				if(allUserList.get(i).defaultUmer().UMId(true) == 800){
					allUserList.remove(i);
					i--;
				}else{
					posMap.put(allUserList.get(i).id(), false);
				}
			}
		}
	}
	 
	
	@Override
	public int getCount() {
		return allUserList.size();
	}
	 
	@Override
	public Object getItem(int position) {
		return allUserList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_select_list_item, null);
		
		// A fresh holder is built on every call, even for recycled views, so si always points at
		// the row bound last.
		si = new SelectItem(convertView);
		final User user = allUserList.get(position);
		// The name-based icon stays unless UMId is positive and the loader returns a bitmap.
		si.iconP.setIcon(user.name(), 22);
		si.setName(user.name());
		int umid0=user.defaultUmer().UMId(true);
		if(umid0>0){
			Bitmap bm0 = MyApp.myApp.iconLoader.getIcon(umid0); 
	    	if(bm0!=null)  si.iconP.setIcon(bm0);
		}
		si.icon_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent pcard = new Intent(
						context,
						Personal_Card.class);
				pcard.putExtra(
						"data",
						user);
				pcard.putExtra(Personal_Card.TARGET,
						"addressbookactivity");
				pcard.putExtra("LXMultiCardPathName","圈子");
				MultiCardUtils.goCard(context, pcard,user.name(), user.defaultUmer().key(),user.defaultUmer().UMId(true));
			}
		});
		si.setFree(user.defaultUmer().UMId(true)<=0?false:true);
		si.setCell(user.defaultUmer().key());
		si.data.setWidth(42);
		si.data.setHeight(42);
		
		// Clearing the listener before setChecked stops a recycled row's old listener from firing
		// and changing posMap or meetlist for another user.
		si.data.setOnCheckedChangeListener(null);
		si.data.setChecked(posMap.get(user.id()));
		si.data.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Logger.log("name:"+user.name()+" userid:"+user.id());
				if(isChecked){
					if(AddVoIpFromContact.act!=null){
						// A size of 9 or less leaves room for one more: 9 entries become 10, while
						// at 10 the toast shows and the box reverts.
						if(AddVoIpFromContact.act.meetlist.size()<=9){ //多选时最大10个
							for(MeetMemberBean b :AddVoIpFromContact.act.meetlist){
								if(b.getNumber().equals(user.defaultUmer().key())){
									UIToolKit.showToastShort(context, "此号码已添加");
									// Passing this restores the same listener after the silent
									// uncheck, so the revert skips the unchecked branch and posMap
									// keeps its old value.
									uncheck(buttonView, this);
									return;
								}
							}
							MeetMemberBean bean = new MeetMemberBean();
							bean.setName(user.name());
							bean.setNumber(user.defaultUmer().key());
							bean.setUmid(0);
							AddVoIpFromContact.act.meetlist.add(bean);
							AddVoIpFromContact.act.adapter.notifyDataSetChanged();
							posMap.put(user.id(), true);
						}else{
							UIToolKit.showToastShort(context, "人数最多选择10人");
							uncheck(buttonView, this);
						}
						
					}else{
						posMap.put(user.id(), true);
					}										
				}else{
					if(AddVoIpFromContact.act!=null){
						// bean1 only supplies the number to match; the first matching entry is
						// removed and the loop breaks straight away, so iteration does not
						// continue over the changed list.
						MeetMemberBean bean1 = new MeetMemberBean();
						bean1.setName(user.name());
						bean1.setNumber(user.defaultUmer().key());
						bean1.setUmid(0);
						for(MeetMemberBean b :AddVoIpFromContact.act.meetlist){
							if(b.getNumber().equals(bean1.getNumber())){
								AddVoIpFromContact.act.meetlist.remove(b);
								break;
							}
						}
						AddVoIpFromContact.act.adapter.notifyDataSetChanged();
						posMap.put(user.id(), false);
					}else{
						posMap.put(user.id(), false);
					}
						
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Changes the box without running l, then reattaches l.
	 */
	private void uncheck(CompoundButton b, CompoundButton.OnCheckedChangeListener l) {
		b.setOnCheckedChangeListener(null);
		b.setChecked(false);
		b.setOnCheckedChangeListener(l);
	}
	
	/**
	 * Lists of zero or one entry return early; after sorting, only the last entry is checked for
	 * UMId 800 and removed, then the view refreshes.
	 */
	public void sort() {
		 		
		if ((allUserList == null) || (allUserList.size() <= 1))
			return;
		Collections.sort(allUserList, new ContactComparator(mode));
		User user = allUserList.get(allUserList.size() - 1);
		
		if ((user.defaultUmer().UMId(true) == 800) ) {
			allUserList.remove(allUserList.size() - 1);
		}
		
		this.notifyDataSetChanged();
	}

	 
	/**
	 * Row holder that finds the item layout's widgets by id once per bind.
	 */
	public static class SelectItem{
		public FrameLayout icon_layout;
		public TextView name;
		public CheckBox data;
		public TextView cell;
		View isfree;
		IconPanel iconP;
		View rootView;
		
		public SelectItem(View view){
			this.rootView = view;
			init();
		}
		
		private void init(){
			
			icon_layout = (FrameLayout)rootView.findViewById(R.id.icon_layout);
			name = (TextView)rootView.findViewById(R.id.name);
			data = (CheckBox)rootView.findViewById(R.id.data);
			cell = (TextView)rootView.findViewById(R.id.cell);
			isfree = rootView.findViewById(R.id.isFree);
			iconP = new IconPanel(rootView);
		}
		
		public void setCell(String cell){
			this.cell.setText(cell);
		}
		
		/**
		 * Hides the isFree view whatever the argument is.
		 */
		public void setFree(boolean isFree){
			if(iconP!=null){
			}
			isfree.setVisibility(View.GONE);
		}
		
		public void setName(String name){
			this.name.setText(name);
		}
	}
	 
	/**
	 * Logs each stored id with its checked value.
	 */
	private void showAllPosmap(){
		for(int i = 0 ; i< posMap.size() ; i++){
			Logger.log("id:"+ posMap.keyAt(i) +
					" value:"+ posMap.valueAt(i));
		}
	}
}
