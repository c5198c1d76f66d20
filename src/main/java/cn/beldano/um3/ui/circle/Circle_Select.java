/*
 * Lets the user pick circle members from a checkbox list of contacts or type in one extra person,
 * and sends them to the server through myApp.repaircirclemember. The activity registers itself as
 * that protocol's event handler under "Circle_Select" while it exists. The result arrives in
 * onRepairCircleMember and is passed through myhandler, which shows a toast and closes the screen
 * on success. Checked state lives in adapter.posMap, keyed by user id. On confirm, each checked
 * contact with a positive id becomes a card string paired with its UM id. The target circle comes
 * from the "circleId" extra, or from Circle_Name.circleIdResult when that extra is 0.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import cn.beldano.um3.adapter.CircleSelectAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.AddContactDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * (创建圈子)选择圈子成员
 */
public class Circle_Select extends Activity implements Protocol_RepairCircleMember.EventHandler{

	public CircleSelectAdapter adapter;

	TitlePanel tp;
	ListView member;
	Button bar_add, bar_select;
	AddContactDialog acd;
	Context context = this;
	/**
	 * True while the select-all button reads as "cancel all"; each press flips it and the label.
	 */
	boolean isAllSelected;
	MyApp myApp;
	/**
	 * Scratch list of checked users, filled and then replaced on each confirm.
	 */
	List<User> addedUserlist = new ArrayList<User>();
	/**
	 * 0 means no circle id was passed, and the code falls back to Circle_Name.circleIdResult when
	 * sending.
	 */
	int circleId = 0;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.circle_select);
		myApp = (MyApp) getApplication();
		// Registered under the same key that onDestroy removes, so callbacks stop once the screen
		// is gone.
		myApp.repaircirclemember.ehMap.put("Circle_Select", this);
		circleId = getIntent().getIntExtra("circleId", 0);
		init();
		if (Circle_Name.isCreateCircleSuccess) {
			Circle_Name.isCreateCircleSuccess = false;
		}
	}
	
	private void init(){
		
		tp = new TitlePanel(Circle_Select.this);
		tp.setTtile("选择成员");
		tp.setRightTitle("确定");
		tp.left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tp.right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDataToServer(context);
			}
		});

		bar_add = (Button) findViewById(R.id.circle_add);
		bar_select = (Button) findViewById(R.id.circle_select_all);

		member = (ListView) findViewById(R.id.list);
		member.setCacheColorHint(0);
		adapter = new CircleSelectAdapter(context,0);
		member.setAdapter(adapter);
		member.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the row's own checkbox and stores the new state in posMap by user id,
				// not by list position.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.data);
				checkBox.toggle();
				User user = adapter.allUserList.get(position);
				if(checkBox.isChecked()){
					adapter.posMap.put(user.id(),true);
				}else{
					adapter.posMap.put(user.id(),false);
				}
			}
		});
		
		bar_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				acd = new AddContactDialog(context,1);
				AddContactDialog.ContactListener c = new AddContactDialog.ContactListener() {
					@Override
					public void onCancel() {
						
					}
					@Override
					public void onApply(final AddContactDialog.AddContactBean result) {
						addOnePeopleToServer(result);
					}
				};
				acd.setContactListener(c);
				acd.show();
				
			}
		});
		bar_select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isAllSelected){
					// Marks every listed user as checked and redraws; the next press runs the else
					// branch and unchecks them all.
					for (int i = 0; i < adapter.getCount(); i++) {
						int contactId = adapter.allUserList.get(i).id();
						adapter.posMap.put(contactId,true);
					}
					adapter.notifyDataSetChanged();
					isAllSelected = true;
					bar_select.setText("取消全选");
				}else{
					for (int i = 0; i < adapter.getCount(); i++) {
						int contactId = adapter.allUserList.get(i).id();
						adapter.posMap.put(contactId, false);
					}
					adapter.notifyDataSetChanged();
					isAllSelected = false;
					bar_select.setText("全部选择");
				}
			}
		});
	}
	
	/**
	 * Created on the activity's thread, so the toast and finish run there whatever thread sends
	 * the result. arg1 is 0 for success and 1 for failure.
	 */
	Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				Toast.makeText(Circle_Select.this, "添加成员成功", Toast.LENGTH_SHORT).show();
                finish();
                
				break;
			case 1:
				Toast.makeText(Circle_Select.this, "添加成员失败", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}

	};
	
	@Override
	public void onRepairCircleMember(int result,int circleid,int type) {
		// Any non-zero result is reported as failure.
		if(result==0){
			Message msg = myhandler.obtainMessage();
			msg.arg1 = 0;
			msg.sendToTarget();
		}else{
			Message msg = myhandler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}
	}
	
	@Override
	protected void onDestroy() {
		myApp.repaircirclemember.ehMap.remove("Circle_Select");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void sendDataToServer(Context context) {
		List<String> contentlist = null;
		List<Integer> umidlist = null;
		// Needs a posMap entry for every listed user id, since each one is read as a boolean.
		for (int j = 0; j < adapter.allUserList.size(); j++) {
			User user = adapter.allUserList.get(j);
			if (adapter.posMap.get(user.id())) {
				addedUserlist.add(adapter.allUserList.get(j));
			}
		}
		// The lists are created only when something is checked, so with no selection contentlist
		// stays null and no request is made below.
		if(addedUserlist.size()>0){
			contentlist = new ArrayList<String>();
			umidlist = new ArrayList<Integer>();
		}
		for (int i = 0; i < addedUserlist.size(); i++) {
			User user = addedUserlist.get(i);
			// Only contacts with positive ids are read from the phone. Entries whose card content
			// is empty are skipped together with their UM id, so both lists stay the same length.
			if (user.id() > 0) {
				// 根据id从手机中取出联系人
				PersonalInfor personalInfor = SysContactToolkit
						.QueryDataTableInforByContactId(user.id(), context);
				String content = PersonalCardToolKit.getPersonalInforEntity(
						personalInfor, context);
				Logger.O("createCircle add contact sendDataToServer content:"
						+ content);
				if (content != null && content.length() > 0) {
					contentlist.add(content);
					umidlist.add(user.defaultUmer().UMId());
				}
			}
		}
		if(circleId == 0) circleId = Circle_Name.circleIdResult;
		if(contentlist != null){
			myApp.repaircirclemember.RepairCircleMember(0, circleId,
				contentlist, umidlist, 0);
		}
		System.out.println("circleId:"+circleId);
		// Starts the next confirm with an empty selection list.
		addedUserlist=new ArrayList<User>();
	}
	
	/**
	 * Builds a contact from the dialog's name and phone, sends its card to the circle with UM id
	 * 0, and then saves it to the phone's contacts if asked and the number is not already there.
	 */
	void addOnePeopleToServer(final AddContactDialog.AddContactBean result){
		List<String> contentlist = new ArrayList<String>();
		List<Integer> umidlist = new ArrayList<Integer>();
		PersonalInfor personalInfor=new PersonalInfor();
		personalInfor.setName(result.getName());
		personalInfor.setMobile(result.getPhone());
		String content = PersonalCardToolKit.getPersonalInforEntity(personalInfor, context);
		if(content==null||content.length()==0){
			UIToolKit.showToastShort(context, "内容不能为空");
			return;
		}
		contentlist.add(content);
		// Pairs the typed person with UM id 0, keeping both lists the same length.
		umidlist.add(0);
		if(circleId == 0) circleId = Circle_Name.circleIdResult;
		
		myApp.repaircirclemember.RepairCircleMember(0, circleId,
				contentlist, umidlist, 0);
		
		
		if(result.isSave()){
			// A null contact id means no phone contact has this number, so a new one is inserted;
			// otherwise the number is reported as existing.
			String contactid=SysContactToolkit.getContactId(context, personalInfor.getMobile());
			if(contactid==null){
				SysContactToolkit.InsertContacts(context, personalInfor);
				UIToolKit.showToastShort(context, "保存成功");
			}else{
				UIToolKit.showToastShort(context, "号码已存在");
			}
		}
		
	}
}
