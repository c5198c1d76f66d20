/*
 * Shows every call record for one phone number, merging rows from the app's own call-log database
 * with rows from the Android system call log, and offers calling, messaging, deleting and contact
 * actions for that number. onCreate reads the name, number and isumer extras, loads the merged
 * list, then tries to resolve the number's umid either from a locally known User or through an
 * asynchronous part-user status query. The umid field is shared state: the status callback, the
 * message button, sendMsg and jumpToPersonal_card may each fill it in, and myhandler uses it to
 * swap the avatar once IconLoader reports an icon. Listener registrations with app.queryPartUser
 * and app.iconLoader are keyed by getMyName() and removed in onPause and onDestroy.
 */
package cn.beldano.um3.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.adapter.CallOnePeopleAllLogAdapter;
import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.PopupMenu.MenuBean;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallOnePeopleAllLogActivity extends BaseActivity implements Protocol_queryPartUserStatus.EventHandler,IconLoader.IconListener,IconLoader.LocalIconListener{
	private ListView calllog_listview;
	private Button btn_call;
	private Button btn_msg;
	private TextView tv_name;
	private TextView cell_num;
	CallLogDBAdapter callLogDB;
	/**
	 * Holds app-database rows followed by system call-log rows. refreshList and the delete-all
	 * dialog replace it with a new list, so they also hand the new reference to the adapter.
	 */
	List<Object> calList = new ArrayList<Object>();
	CallOnePeopleAllLogAdapter callogoneadapter;
	String name = "";
	/**
	 * Zero means no umid is known yet; several paths test for zero before looking one up again.
	 */
	int umid = 0;
	String number="";
	IconPanel ipl;
	boolean isumer = false;
	/**
	 * True from onCreate until the first onPause, so the first onResume does not reload a list
	 * onCreate has just built.
	 */
	boolean isFirstload = false;
	User user;
	
	private TitlePanel tp;
	PopupMenu pm;
	private final int addContact_requestCode = 0;//通讯录添加号码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		name = getIntent().getStringExtra("name");
		number = getIntent().getStringExtra("number");
		isumer = getIntent().getBooleanExtra("isumer", false);
		Logger.O("name:"+name+" number:"+number);
		layout(R.layout.callog_one_all);
		MyApp.currentActivity = this;
		callLogDB = new CallLogDBAdapter(context);		
		app.queryPartUser.ehMap.put(getMyName(),this);
		// The name gets its default before initview shows it, so the header, icon and delete-all
		// prompt never get a null name.
		if(name==null || name.length()==0){
			name = "未知联系人";
		}
		isFirstload = true;
		// The merged list and the umid lookup happen only for a non-empty number; with an empty
		// number the list stays empty and umid stays 0.
		if(number.length()>0){			
			callLogDB.open();
			calList = callLogDB.queryDataByNum(number);
			callLogDB.close();
			// System rows are appended after the app-database rows returned by queryDataByNum.
			querySysCallogByName(number);
			user = MyApp.myApp.getUserByTel(number);
			if(user!=null){
				umid = user.defaultUmer().UMId();
			}else{
				// No local User matched, so the umid arrives later through onGetPartUserStatus,
				// which reaches this activity because it was put in ehMap above.
				if(umid==0){
					app.queryPartUser.queryPartUserStatus(2, number);
				}
			}				

	    }  
		tp = new TitlePanel(this);
		tp.setTtile("通话详情");
		tp.left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		// initPopMenu needs tp, created just above. cell_num is only looked up inside initview, so
		// initview must run before the number is shown.
		initPopMenu();	
		initview();
		cell_num.setText(number);
		// Registered by name in the event map and as the icon listener so onUMIconSuccess and
		// onLocalIconSuccess reach this activity.
		app.iconLoader.event.put(getMyName(), this);
		app.iconLoader.setIconListener(this);
		
	}
	@Override
	protected void onResume() {
		app.iconLoader.event.put(getMyName(), this);
		app.iconLoader.setIconListener(this);
		// Later resumes reload the list, picking up records changed while the screen was away.
		if(!isFirstload){
			refreshList();
		}else{				
			app.queryPartUser.ehMap.put(getMyName(),this);
		}		
		
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		app.iconLoader.event.remove(getMyName());
		app.iconLoader.removeListener();
		app.queryPartUser.ehMap.remove(getMyName());
		super.onDestroy();
	}
	void initview(){
			calllog_listview = (ListView)findViewById(R.id.calllog_oneall_listview);
			calllog_listview.setCacheColorHint(0);
			tv_name = (TextView)findViewById(R.id.calllog_oneall_tv_name);
			FrameLayout icon_layout = (FrameLayout )findViewById(R.id.icon_layout);
			ipl = new IconPanel(icon_layout);
			ipl.setIcon(name, 40);
			// The handler switches on arg1, not on what, so arg1 is set to 2 to try the avatar at
			// once; it changes only if umid is already positive and getIcon returns a bitmap.
			Message msg = myhandler.obtainMessage(2);
			msg.arg1 = 2;			
			msg.sendToTarget();					
			ipl.icon.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					jumpToPersonal_card();
					
				}
			});
			tv_name.setText(name);
			cell_num = (TextView)findViewById(R.id.cell_num);
			btn_call = (Button)findViewById(R.id.btn_call);
			btn_msg = (Button)findViewById(R.id.btn_msg);
			btn_call.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					callMethod();
							
				}
			});
			btn_msg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same rule as sendMsg: the plain SMS app is used only when no umid is known
					// and the adapter does not flag the number as a um user; otherwise a non-empty
					// number opens the app's message screen.
					if (umid <= 0 && !callogoneadapter.isumuser) {
						UIToolKit.showToastLong(context, "非um用户发送普通短信");
						Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
						startActivity(it);
					}else if(number != null && number.length() > 0){
						if(umid==0){
							User user = app.getUserByTel(number);
							if(user!=null){
								umid = user.defaultUmer().UMId();
							}
						}
						app.jumpToMessageAct(CallOnePeopleAllLogActivity.this, number,
								name, umid, 0, "");
					}else{
						UIToolKit.showToastLong(context, "号码不能为空");
					}
							
				}
			}); 
			
			callogoneadapter = new CallOnePeopleAllLogAdapter(calList, context);
			calllog_listview.setAdapter(callogoneadapter);
			calllog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					showCallAndMsgDialog();			
				}
			});
			calllog_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Logger.i("callonepeople","onItemLongClick umid:"+umid);				
					// The clicked row is read from the adapter's own list, so the position matches
					// what is on screen even after refreshList has swapped the lists.
					final CallLog calllog1 = (CallLog)callogoneadapter.callLogList.get(arg2);
					 AlertDialog.Builder builder = new AlertDialog.Builder(context);
						   builder.setTitle(R.string.prompt);
						   builder.setMessage(R.string.delete_calllog_prompt);
						   builder.setPositiveButton(R.string.confirm,new android.content.DialogInterface.OnClickListener() { 
							   @Override 
							   public void onClick(DialogInterface dialog, int which) { 
								   // Records with a type above 3 are deleted from the app database
								   // by number, type and date; types 3 and below are removed from
								   // the system call log instead, so a type 2 row, for example,
								   // goes through deleteOneSysCallog.
								   if(calllog1.type()>3){
									   callLogDB.open();
									   callLogDB.deleteOneData(calllog1.num(), calllog1.type(), calllog1.date());
									   callLogDB.close();
								   }else{
									   deleteOneSysCallog(number, calllog1.type(), calllog1.date());
								   }
								   refreshList();
								}
						   }).setNegativeButton(R.string.cancel, null).show();
						
					return true;
				}
			});
	}
	/**
	 * Queries the system call log for rows whose number equals the argument exactly, in the
	 * provider's default order, and appends each as a CallLog to calList without clearing it, so
	 * calList must already hold a fresh app-database list or rows would appear twice.
	 */
	private void querySysCallogByName(String number){
		ContentResolver resolver = getContentResolver();
		Cursor cur = resolver.query(android.provider.CallLog.Calls.CONTENT_URI, 
				new String[]{android.provider.CallLog.Calls.CACHED_NAME,android.provider.CallLog.Calls.NUMBER,android.provider.CallLog.Calls.TYPE,android.provider.CallLog.Calls.DURATION,android.provider.CallLog.Calls.DATE}, 
				android.provider.CallLog.Calls.NUMBER+"=?", new String[]{number},
				android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);				
		if(cur!=null && cur.getCount()>0){							
			cur.moveToFirst();			
			// Column indexes 0 to 4 follow the projection order: cached name, number, type,
			// duration, date.
			for(int i=0;i<cur.getCount();i++){
				cur.moveToPosition(i);
				CallLog callog = new CallLog();
				callog.setName(cur.getString(0));
				callog.setNum(cur.getString(1));
				callog.setType(cur.getInt(2));
				callog.setDuration(cur.getLong(3));
				callog.setDate(cur.getLong(4));
				calList.add(callog);
			}
		}
		if(cur!=null){
			cur.close();
		}
	}
	
	/**
	 * Deletes only system call-log rows matching all three values; type and date are passed as
	 * strings in the selection arguments.
	 */
	public void deleteOneSysCallog(String number,int type,long date){
		getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, "number=? and type=? and date=?", new String[]{number,String.valueOf(type),String.valueOf(date)});
	}
	/**
	 * Removes every system call-log row with exactly this number.
	 */
	public void deleteOneRowSysCallogByNumber(String number){
		getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, "number=? ", new String[]{number});
	}

	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {
		Logger.i("callonepeople","GetPartUserStatus number:"+number+"result:"+result);
		// Only result 0 is treated as success; any other value posts arg1 1, which myhandler has
		// no case for, so the avatar is left as it is.
		if(result==0){
			if(umerMap!=null && umerMap.size()>0){
				// A direct match on the number as stored wins; the prefix stripping below runs
				// only when that left umid at 0.
				if(umerMap.get(number)!=null)
					umid = umerMap.get(number).UMId();
				if(umid==0){
					String shortNumber = number;
					// Example: "+8613800000000" matches the first test and is looked up as
					// "13800000000"; a number starting "86" drops two characters, and one starting
					// "0086" drops four.
					if(number.indexOf("+86")==0){
						// The shortened form is kept in a local, so the number field stays as
						// given for later refreshes, deletes, calls and messages.
						shortNumber = number.substring(3);
					}else if(number.indexOf("86")==0){
						shortNumber = number.substring(2);
					}else if(number.indexOf("0086")==0){
						shortNumber = number.substring(4);
					}
					if(umerMap.get(shortNumber)!=null)
						umid = umerMap.get(shortNumber).UMId();
				}
			}		
			Logger.i("callonepeople","GetPartUserStatus number:"+number+"result:"+result+" umid:"+umid);
			// Posting through myhandler runs the avatar update on the thread that created the
			// handler, whatever thread delivers this callback.
			Message msg = myhandler.obtainMessage();
			msg.arg1 = 2;
			msg.sendToTarget();
		}else{
			Message msg = myhandler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}
		
	}
	
	@Override
	protected void onPause() {
		app.queryPartUser.ehMap.remove(getMyName());
		// Clearing isFirstload makes the next onResume refresh the list.
		isFirstload = false;
		super.onPause();
	}
	/**
	 * Rebuilds the merged list in the same order as onCreate and hands the new list to the
	 * adapter, since calList is replaced rather than cleared.
	 */
	private void refreshList(){
		callLogDB.open();
		calList = callLogDB.queryDataByNum(number);
		callLogDB.close();
		querySysCallogByName(number);
		callogoneadapter.callLogList = calList;
		callogoneadapter.notifyDataSetChanged();
	}
	private void callMethod(){
		// Any connection state other than 2 falls back to a plain telephone call through
		// ACTION_CALL with a tel: URI; state 2 opens the app's own call screen with the current
		// umid, which may still be 0.
		if(app.connNotificationState != 2){
			if(number != null && number.length() > 0){
				UIToolKit.showToastLong(this, "网络连接失败，自动转为普通电话");
				Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
				startActivity(it);
			}else{
				UIToolKit.showToastShort(context, "号码不能为空");
			}
			
		}else{
			app.jumpToCallAct(this, number, name,  umid, 0);
		}
	}
	private void sendMsg(){
		Logger.O("sendMsg umid:"+umid+" callogoneadapter.isumuser:"+callogoneadapter.isumuser);
		if(umid<=0 && !callogoneadapter.isumuser){			
			UIToolKit.showToastLong(context, "非um用户发送普通短信");
			Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
			startActivity(it);
		}else if(number != null && number.length() > 0){
			// umid is looked up from a local User only now, when the user asks to message, and the
			// result is kept for later actions.
			if(umid==0){
				User user = app.getUserByTel(number);
				if(user!=null){
					umid = user.defaultUmer().UMId();
				}
			}
			app.jumpToMessageAct(this, number, name,  umid, 0, "");
		}else{
			UIToolKit.showToastLong(context, "号码不能为空");
		}
	}
	@Override
	public void onUMIconSuccess(int umid) {
		// Both icon callbacks ignore the id they receive and ask myhandler to retry the avatar
		// with this activity's umid.
		Message msg = myhandler.obtainMessage(2);
		msg.arg1 = 2;
		msg.sendToTarget();
		
	}
	@Override
	public void onLocalIconSuccess(int concactId) {
		Message msg = myhandler.obtainMessage(2);
		msg.arg1 = 2;
		msg.sendToTarget();
		
	}
	private void showCallAndMsgDialog() {
		String[] item = { "打电话", "发消息" };
		new AlertDialog.Builder(CallOnePeopleAllLogActivity.this)
				.setTitle(R.string.prompt).setItems(item, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Positions 0 and 1 follow the order of the item array.
								switch (which) {	
								case 0: // 打电话
									callMethod();						
									break;
								case 1: // 发消息
									sendMsg();						
									break;							
								}
							}
						}).setPositiveButton(R.string.cancel, null).show();
	}
	/**
	 * Created with the activity, so it handles messages on that thread. Only arg1 2 is handled: it
	 * loads the icon for umid from IconLoader and shows it when umid is positive and a bitmap
	 * comes back.
	 */
	Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 2:
				Logger.i("icon msg");
				if (user != null) {
					Logger.i("local icon msg");
					if (umid > 0) {
						Logger.i("um msg");
						final Bitmap bm = app.iconLoader.getIcon(umid);
						if (bm != null) {
							Logger.i("um icon ok");
							ipl.setIcon(bm);
						}
					}
				} else {
					if (umid > 0) {
						Logger.i("um msg");
						final Bitmap bm = app.iconLoader.getIcon(umid);
						if (bm != null) {
							Logger.i("um icon ok");
							ipl.setIcon(bm);
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * The flag chooses which entries appear and in what order, and a flag with no case gives an
	 * empty list. Order matters because oicl1 acts on the clicked position, not on the entry: flag
	 * 5 gives 删除全部 then 查看名片, so position 1 leads to the card.
	 */
	public List<MenuBean> getMenuData(int flag) {
		List<MenuBean> data = new ArrayList<MenuBean>();
		MenuBean mb1 = new MenuBean(R.drawable.pop_edit, "编辑名片");
		MenuBean mb2 = new MenuBean(R.drawable.pop_del, "删除全部");
		MenuBean mb3 = new MenuBean(R.drawable.pop_swipe, "发送名片");
		MenuBean mb4 = new MenuBean(R.drawable.pop_invate, "邀请好友");
		MenuBean mb5 = new MenuBean(R.drawable.pop_exchange, "交换名片");
		MenuBean mb6 = new MenuBean(R.drawable.pop_save, "保存联系人");

		MenuBean e1 = new MenuBean(R.drawable.pop_edit, "编辑成员");
		MenuBean e2 = new MenuBean(R.drawable.pop_swipe, "发送名片");
		MenuBean e3 = new MenuBean(R.drawable.pop_save, "保存联系人");
		MenuBean e4 = new MenuBean(R.drawable.pop_invate, "邀请开通");
		MenuBean e5 = new MenuBean(R.drawable.pop_swipe, "查看名片");

		data.clear();
		switch (flag) {
		case -3:
			data.add(mb1);
			data.add(mb2);
			data.add(mb3);
			data.add(mb4);				
			break;
		case -2:
			data.add(mb1);
			data.add(mb3);
			data.add(mb4);				
			break;
		case -1:
			data.add(mb3);
			data.add(mb4);
			data.add(mb6);				
			break;
		case 1:
			data.add(mb3);
			data.add(mb6);
			data.add(mb4);				
			break;
		case 2:
			data.add(mb1);
			data.add(mb3);
			data.add(mb4);				
			break;
		case 3:					
			data.add(mb1);
			data.add(mb2);
			data.add(mb3);
			data.add(mb4);				
			break;
		case 4:
			data.add(mb2);
			data.add(e3);				
			break;
		case 5:
			data.add(mb2);
			data.add(e5);				
			break;
		case 11:
			data.add(mb5);
			data.add(mb6);
			data.add(mb4);				
			break;
		case -11:
			data.add(mb4);
			data.add(mb6);				
			break;
		}
		return data;
	}

	private void initPopMenu() {
		// Tag 4 (delete all, save contact) is the default; tag 5 (delete all, view card) is used
		// once the number resolves to a system contact id. Both keep delete-all at position 0 and
		// the contact action at position 1, which is what oicl1 expects.
		int tag = 4;
		if (!StringToolKit.isBlank(number)) {
		String contactid = SysContactToolkit.getContactId(context, number);
			if (contactid != null) {
				tag = 5;
			}
		}
		tp.setRight(R.drawable.x_bg_btn_more);
		pm = new PopupMenu(context, getMenuData(tag));
		pm.setOnItemClickListener(oicl1);
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pm.showAsDropDown(v);
			}
		});
	}
		/**
		 * Dismisses the menu first, then acts on the position: 0 asks to delete all records, 1
		 * either starts the system contact editor with the number prefilled or, if a contact
		 * already exists, opens the personal card.
		 */
		AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			pm.dismiss();
			switch (arg2) {
			case 0:
				ShowDelAllCalllogDialog();
				Logger.O("删除全部 onClick");
				break;
			case 1:
				if (number != null && number.length() > 0) {
					String contactid = SysContactToolkit.getContactId(context,
							number);
					if (contactid == null) {
						Intent intent = new Intent(Intent.ACTION_INSERT,
								ContactsContract.Contacts.CONTENT_URI);
						if (number.length() > 0)
							intent.putExtra("phone", number);
						// The result comes back to onActivityResult with request code 0.
						startActivityForResult(intent, addContact_requestCode);
					} else {
						jumpToPersonal_card();
					}
				} else {
					UIToolKit.showToastShort(context, "号码不存在,不能保存");
				}
				Logger.O("保存到本地 onClick");
				break;
			}
		}
	};
	private void showSaveToLocalDialog(final String _name,final String _number) {
		AlertDialog.Builder buld = new AlertDialog.Builder(context);
		buld.setTitle("提示");
		buld.setMessage("是否将" + _name + "保存到本地通讯录？");
		// The insert happens only on the positive button; the neutral button just closes the
		// dialog.
		buld.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveToLocal(_name, _number);
			}
		});
		buld.setNeutralButton("否", null);
		buld.show();
	}

	private void saveToLocal(String name, String number) {
		PersonalInfor pInfor = new PersonalInfor();
		pInfor.setMobile(number);
		pInfor.setName(name);
		SysContactToolkit.InsertContacts(context, pInfor);
		// The contact id is looked up after the insert, and the contact-list refresh runs only
		// when that lookup finds it.
		String contactid_str = SysContactToolkit.getContactId(context,
				pInfor.getMobile());
		if (contactid_str != null) {
			UserListTookit.saveContactRefresh(pInfor.getMobile(),
					pInfor.getName(), contactid_str, context);
		}

	}
	private void ShowDelAllCalllogDialog(){
		new android.app.AlertDialog.Builder(context).setTitle("提示")
				.setMessage("确定删除与“" + tv_name.getText() + "”的全部通话记录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// App-database rows for the number are deleted and the list is re-read
						// from that database alone, since the system rows for the number are
						// removed next and would not be listed anyway.
						callLogDB.open();
						callLogDB.deletePartLogByNumber(number);
						calList = callLogDB.queryDataByNum(number);
						callLogDB.close();
						deleteOneRowSysCallogByNumber(number);
						callogoneadapter.callLogList = calList;
						callogoneadapter.notifyDataSetChanged();						
					}
				}).setNegativeButton("取消", null).show();
		
	}
	private void ShowNumberExistTip(final String contactid,final String number) {
		AlertDialog.Builder buld = new AlertDialog.Builder(context);
		buld.setTitle("提示");
		buld.setMessage("本地有此人的信息，是否确认要覆盖此人信息？！");
		buld.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any failure, such as a contact id that does not parse as an int, is caught and
				// printed; the dialog closes either way.
				try {
					int id = Integer.parseInt(contactid);
					PersonalInfor pInfor = SysContactToolkit
							.QueryDataTableInforByContactId(id, context);
					SysContactToolkit.UpdateContacts(context, number,
							number, pInfor);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		buld.setNeutralButton("否", null);
		buld.show();
	}
	private void jumpToPersonal_card() {
		Intent pCard = new Intent(context, Personal_Card.class);
		pCard.putExtra(Personal_Card.TARGET, "calldetail");
		pCard.putExtra("name", tv_name.getText().toString());
		pCard.putExtra("number", cell_num.getText().toString());		
		// Fills a missing umid from the first of umer1, umer2 and umer3 that is present on the
		// matching local User.
		if (umid == 0) {
			User user = MyApp.myApp.getUserByTel(number);
			if (user != null) {
				if (user.umer1() != null) {
					umid = user.umer1().UMId();
				}else if(user.umer2()!=null){
					umid = user.umer2().UMId();
				}else if(user.umer3()!=null){
					umid = user.umer3().UMId();
				}
			}
		}
		// When the screen was opened for a um user and no umid was found, a number of 1 to 9
		// characters is taken as the umid itself, so "12345" becomes 12345; a non-numeric number
		// would throw NumberFormatException here.
		if(umid==0 && isumer && number.length()>0 && number.length()<10){
			umid = Integer.parseInt(number);
		}
		pCard.putExtra("umid", umid);
		MultiCardUtils.goCard(context, pCard, name, number, umid);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.O("requestCode:" + requestCode + ",resultCode" + resultCode
				+ "data:" + data);
		// A cancelled or empty result carries no data, so nothing is done.
		if (data == null) {
			return;
		}
		// requestCode 0 is addContact_requestCode, the contact insert started from the menu; the
		// new contact id is the last path segment of the returned URI.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String contactId = uri.getLastPathSegment();

			Logger.O("contactId:" + contactId);
			try {
				int id = Integer.parseInt(contactId);
				PersonalInfor pinfor = SysContactToolkit
						.QueryDataTableInforByContactId(id, context);
				if (pinfor != null) {
					String pname = pinfor.getName();
					String number1 = pinfor.getMobile();
					String number2 = pinfor.getPhone();
					// Called before the check on number1, so the menu is rebuilt even when the new
					// contact has no mobile number; onActivityRefresh itself skips the rename when
					// either value is blank.
					onActivityRefresh(pname, number1);
					Logger.O("pname:" + pname + " number1:" + number1
							+ " number2:" + number2);
					if (number1 != null && number1.length() > 0) {
						UserListTookit.saveContactRefresh(number1, pname,
								contactId, context);
					}
				} else {
					Logger.O("Calllog_DialActivity requestCode == 0 onActivityResult>>>>>>>>>pinfor null:");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	/**
	 * Renames the header and, through updateNameByNumber, the app-database records for the number
	 * only when both name and number are non-blank, then always rebuilds the menu so it switches
	 * to tag 5 once the contact exists.
	 */
	private void onActivityRefresh(String name ,String number){
		if (!StringToolKit.isBlank(name) && !StringToolKit.isBlank(number)) {
			tv_name.setText(name);
			callLogDB.open();
			callLogDB.updateNameByNumber(name,number);
			callLogDB.close();
		}
		initPopMenu();
	}
}
