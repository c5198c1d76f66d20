/*
 * Shows one customer card: it fills the detail rows from the customer passed in the intent, then
 * on each resume queues four background tasks on ThreadPool that reload the customer, its records,
 * its labels and its share list from local databases under app.crmLock. Each task posts a message
 * code to the handler hd, which updates the views on the main thread. The popup menu edits,
 * deletes or unshares the customer, imports call and SMS history as records, or opens a staff
 * picker; onActivityResult turns the picker result into add and remove share requests. Server
 * share replies come back through OnShareCrmResponse, are written to the local share table by
 * thread05, and trigger a reload of the share list.
 */
package cn.beldano.enterprise.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.adapter.CrmLableNameAdapter;
import cn.beldano.enterprise.adapter.CrmMessageAdapter;
import cn.beldano.enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.CrmShareUser;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.poisearch.PoiSearchActivity;
import cn.beldano.enterprise.protocol.crm.Protocol_ShareCrm;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmLableAdapter;
import cn.beldano.um3.data.OrgCrmLableUserAdapter;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmShareUserAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class CrmCardActivity extends BaseActivity implements View.OnClickListener, Protocol_ShareCrm.ShareCrmListener{

	private TitlePanel tp;
	private IconPanel iconPanel;
	private TextView tv_name;
	private TextView tv_part;
	private TextView tv_pos;
	private TextView tv_num;
	private TextView tv_search;
	private ImageView iv_call;
	private ImageView iv_searchpart;
	private ImageView iv_message;
	private PopupMenu popupMenu;
	private RelativeLayout rl_share;
	private RelativeLayout rl_part;
	private RelativeLayout rl_tel;
	private RelativeLayout rl_email;
	private RelativeLayout rl_remark;
	private RelativeLayout rl_num;
	private RelativeLayout rl_address;
	private View vtop;
	private RelativeLayout rl_add_newrecord;
	private View vbom;
	private TextView tv_runtime;
	private TextView tv_createname;
	/**
	 * Device id read at the end of onCreate; it prefixes every phonemsgid key so that one call or
	 * SMS is imported at most once from this device.
	 */
	String uuid;
	private ImageView iv_telrecord;
	private ImageView iv_emailrecord;
	private ImageView iv_visitrecord;
	/**
	 * Id of the last record inserted, a random UUID in upper case wrapped in braces; it is
	 * overwritten before each insert.
	 */
	String packid;
	/**
	 * Scratch values used only by the record buttons in onClick to stamp the current time.
	 */
	Calendar cal;
	long date;
	private View v_line;
	private TextView tv_address;
	private TextView tv_email;
	private TextView tv_tel;
	private TextView tv_remark;
	private RelativeLayout rl_sign;
	private GridView gv_sign;
	/**
	 * Label rows for this customer, filled by thread03 and drawn by SHOW_SIGN; onPause clears it.
	 */
	private ArrayList<CrmLableNoAndLableName> lablenamelist;
	private ArrayList<String> lablenolist;
	private CrmLableNameAdapter nameAdapter;
	
	private ListView listview;
	/**
	 * Records loaded and sorted newest first by thread02; rows in listview sit one position lower
	 * because of the header view.
	 */
	private ArrayList<CrmMessage> list;
	private CrmMessageAdapter crmmessageadapter;

	/**
	 * Message codes handled by hd; their numeric values carry no order, only the matching case
	 * matters.
	 */
	private static final int DELETE_SUCCESS = 1;
	private static final int SHOW_MESSAGE = 2;
	private static final int GET_LABLENAME = 3;
	private static final int DELETE_CRMMEMBER= 7;
	private static final int SHOW_SHARELIST = 6;
	private static final int SHOW_SIGN = 4;
	private static final int GET_SHARE_DATA = 8;
	private static final int SHOW_CRM = 9;
	private static final int ONSHARE_SUCCESS = 5;
	private static final int ON_SHARE = 10;
	/**
	 * Taken from the intent in buildData, then replaced by thread06 with the row read from the
	 * database, so later actions use the stored copy.
	 */
	private CrmMember crmMember;
	/**
	 * Last row read by thread06; SHOW_CRM reads it on the main thread.
	 */
	private CrmMember bean;
	/**
	 * Key under which this activity is registered for share replies; onDestroy removes it with the
	 * same key.
	 */
	private String clsName = null;

	/**
	 * Set in onCreate and onResume and null after onPause. initview uses it as the context.
	 */
	public static CrmCardActivity act;
	/** 保存共享 成员 字段 */
	private ArrayList<CrmShareUser> crmsharelist;
	/** 保存删除 共享成员 字段 */
	private ArrayList<CrmShareUser> deletesharelist;
	/** 保存返回的 员工 集合 */
	private ArrayList<StaffInfoBean> stafflist;
	/** 保存删除的员工 字段*/
	private ArrayList<StaffInfoBean> deletelist;
	/** 保存界面显示 */
	private ArrayList<StaffInfoBean> addlist;
	/** 保存共享员工的 姓名  */
	private ArrayList<String> namelist;
	private TextView tv_share;
	
	/**
	 * Set when onActivityResult sends share requests, so ONSHARE_SUCCESS shows its toast once for
	 * those requests and not for other reloads.
	 */
	private boolean isShare;
	private boolean isLookAll;
	/**
	 * Umids read from the share table by thread04 before they are resolved to staff rows.
	 */
	private ArrayList<Integer> umidlist;
	/** 保存共享员工的 umid 集合 */
	private ArrayList<CrmShareUser> umidlist1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lists must exist before the background tasks and the handler touch them, and act
		// must be set before initview, which passes it to TitlePanel and IconPanel.
		setContentView(R.layout.activity_enterprise_customercard);
		clsName = getClass().getSimpleName();
		lablenamelist = new ArrayList<CrmLableNoAndLableName>();
		stafflist=new ArrayList<StaffInfoBean>();
		deletelist =new ArrayList<StaffInfoBean>();
		namelist = new ArrayList<String>();
		act = this;
		initview();
		// buildData must run before setAction, because setAction reads the customer name from
		// crmMember.
		buildData();
		setAction();
		// Registers for share replies; OnShareCrmResponse is then called with the reply data.
		app.enterprise.shareCrm.event.put(clsName, this);
		// The device id obtained here becomes uuid, used only when importing call and SMS history.
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()  
		        .getSystemService(Context.TELEPHONY_SERVICE);  
		 uuid = tm.getDeviceId();
		
	}


	/** 获取通话记录里面和这个号码的相关记录，并添加到本地数据库中 */
	private void getCallRecordAndCreateRecord() {
		ContentResolver resolver = this.getContentResolver();
		Cursor cursor= resolver.query(CallLog.Calls.CONTENT_URI,null,"number=?", new String[] { "" +crmMember.getPhone() } , null);
		// The do-while reads the current row before moving, so it is entered only when at least
		// one row exists.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do {
				  long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
				 int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
				 packid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
				 String phonemsgid = uuid+crmMember.getPhone() + callDate + callType;
				 boolean isHave = false;
				 // The lock is held only for each open, query and close; the check and the insert
				 // take it separately.
				 synchronized (app.crmLock) {
						OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
						msgDB.open();
						isHave = msgDB.QueryisHaveFromPhonemsgid(phonemsgid);
						msgDB.close();
					}
				 if(!isHave)
				 {
					 // Passes the time through the StringToolKit text form and back, the same
					 // normalisation the record buttons in onClick use before inserting.
					 callDate = StringToolKit.String2long(StringToolKit.Long2Word(callDate));
					 synchronized (app.crmLock) {
							OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
							msgDB.open();
							msgDB.insertData(orgid, umid, crmMember.getUserid(), packid , "[电话]", 0, 0,
									 callDate, "", 0, 0, 0, 0, 0, 0,phonemsgid);
							msgDB.close();
						}
				 }
			} while (cursor.moveToNext());
		}
		cursor.close();
			
		ContentResolver cr = getContentResolver();  
	        Uri uri = Uri.parse("content://sms/");   
	        Cursor c = cr.query(uri, null, "address=?",  
	                new String[] { "" + crmMember.getPhone() }, null);  
	        int totalSms = c.getCount();  
	  
	        if (totalSms > 0) {  
	            if (c.moveToFirst()) {  
	                for (int j = 0; j < totalSms; j++) {  // 短信类型  
	                	int smsType = 0;
	                	// A type column whose text contains "1" gives smsType 1; any other value
	                	// gives 0. That value goes into the dedupe key.
	                	if (c.getString(c.getColumnIndexOrThrow("type")).contains("1")) {
	                		smsType = 1;
	                	}
	                	long date = c.getLong(c.getColumnIndex("date"));
	                	packid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
	                    String phonemsgid = uuid+crmMember.getPhone()+date+smsType;
	                    boolean isHave = false;
	                    synchronized (app.crmLock) {
	    					OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
	    					msgDB.open();
	    					isHave = msgDB.QueryisHaveFromPhonemsgid(phonemsgid);
	    					msgDB.close();
	    				}
	                    if(!isHave)
	                    {
	                    	date = StringToolKit.String2long(StringToolKit.Long2Word(date));
	                    	synchronized (app.crmLock) {
								OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
								msgDB.open();
								msgDB.insertData(orgid, umid, crmMember.getUserid(), packid , "[短信]", 0, 0,
										 date, "", 0, 0, 0, 0, 0, 0,phonemsgid);
								msgDB.close();
						}
	                    }
	                    // The loop counts totalSms rows and advances by hand, so it reads each row
	                    // once without using the moveToNext result.
	                    c.moveToNext();  
	                }  
	            }  
	            c.close(); 
	            ThreadPool.runMethod(new UpLoadCrmThread(context,1));
	        }  
		
	}

	/**
	 * All four reloads run on every resume, so edits made in the edit, add-record or record
	 * screens show up on return. They finish in any order and each posts its own message code.
	 */
	protected void onResume() {
		super.onResume();
		act = this;
		ThreadPool.runMethod(thread02);
		ThreadPool.runMethod(thread03);
		ThreadPool.runMethod(thread04);
		ThreadPool.runMethod(thread06);
		
	}
	
	protected void onPause() {
		super.onPause();
		// Clearing act makes the ON_SHARE case in hd skip share lists that arrive while the screen
		// is covered.
		lablenamelist.clear();
		namelist.clear();
		act = null;
	};

	@Override
	protected void onDestroy() {
		// Removes the share listener so replies are no longer delivered to this finished activity.
		app.enterprise.shareCrm.event.remove(clsName);
		super.onDestroy();
	}

	/**
	 * The server took a share of this customer, sent from here or by an upload pass: hd keeps it
	 * (ON_SHARE) once the card is shown, as a share is sent while the card is still covered.
	 */
	@Override
	public void OnShareCrmResponse(int result, int count, String shareuserid, ArrayList<CrmShareUser> list) {
		// Only successful replies (result 0) for this customer are passed on; the list is handed
		// to hd so that it is processed on the main thread.
		if (result == 0 && crmMember.getUserid().equals(shareuserid)) {
			hd.obtainMessage(ON_SHARE, list).sendToTarget();
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there. Background
	 * tasks post only codes; the data they produce sits in fields such as list, bean and namelist.
	 */
	public Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_SUCCESS:
				// Removes the local customer row in the background, then closes the card without
				// waiting for it.
				ThreadPool.runMethod(thread01);
				
				UIToolKit.showToastShort(context, "删除成功");
				finish();
				break;

			case SHOW_MESSAGE:
			
				
				// The separator in the header view shows only when there are no records.
				if (list != null && list.size() != 0) {
					v_line.setVisibility(View.GONE);
				} else {
					v_line.setVisibility(View.VISIBLE);
				}
				// A new adapter is built over the freshly loaded list each time, not updated in
				// place.
				crmmessageadapter = new CrmMessageAdapter(list,
						CrmCardActivity.this.context);
				listview.setAdapter(crmmessageadapter);

				break;

			case GET_LABLENAME:
				ThreadPool.runMethod(thread03);
				
				break;
			case SHOW_SIGN:

				// The label grid is hidden when the customer has no labels.
				if (lablenamelist != null && lablenamelist.size() != 0) {
					rl_sign.setVisibility(View.VISIBLE);
					nameAdapter = new CrmLableNameAdapter(
							CrmCardActivity.this.context, lablenamelist);
					gv_sign.setAdapter(nameAdapter);
				} else {
					rl_sign.setVisibility(View.GONE);
				}

				break;
			case ONSHARE_SUCCESS:
				// The toast fires once per share action from this screen, then isShare is cleared;
				// the share list is reloaded either way.
				if(isShare)
				{
					UIToolKit.showToastShort(context, "共享客户成功");
					isShare=false;
				}
				ThreadPool.runMethod(thread04);
				break;
			// thread05 stores whom the customer is shared with, while this screen is shown.
			case ON_SHARE:
				if (act != null) {
					umidlist1 = (ArrayList<CrmShareUser>) msg.obj;
					ThreadPool.runMethod(thread05);
				}
				break;
			case SHOW_SHARELIST:
				// Joins the names with commas, for example ["Li", "Wang"] gives "Li,Wang". With no
				// names the row is hidden and the text set to empty.
				StringBuilder bd = new StringBuilder();
				if (namelist == null || namelist.size() == 0) {
					rl_share.setVisibility(View.GONE);
				} else {

					rl_share.setVisibility(View.VISIBLE);

					for (int j = 0; j < namelist.size() - 1; j++) {
						bd.append(namelist.get(j)).append(",");

					}
					bd.append(namelist.get(namelist.size() - 1));
				}
				tv_share.setText(bd);
				break;
			// This case has no break, so after queuing thread04 it also runs the GET_SHARE_DATA
			// case and reloads the labels.
			case DELETE_CRMMEMBER:
				ThreadPool.runMethod(thread04);
			case GET_SHARE_DATA:
				
				ThreadPool.runMethod(thread03);
				break;
			case SHOW_CRM:
				   // Uses the same rules as buildData: a blank name or job leaves the earlier text
				   // in place, and any other blank field hides its row.
				   if(bean!=null)
				   {
					   if(!bean.getUmname().equals(""))
					   {
						   tv_name.setText(bean.getUmname());
					   }
					   if(!bean.getJob().equals(""))
					   {
						   tv_pos.setText("｜"+bean.getJob());
					   }
					   if(!bean.getCompany().equals(""))
					   {
						   tv_part.setText(bean.getCompany());
						   rl_part.setVisibility(View.VISIBLE);
					   }else
					   {
						   rl_part.setVisibility(View.GONE); 
					   }
					   if(!bean.getPhone().equals(""))
					   {
						   tv_num.setText(bean.getPhone());
						   rl_num.setVisibility(View.VISIBLE);
					   }else
					   {
						   rl_num.setVisibility(View.GONE); 
					   }
					   if(!bean.getTelephone().equals(""))
					   {
						   tv_tel.setText(bean.getTelephone());
						   rl_tel.setVisibility(View.VISIBLE);
					   }else
					   {
						   rl_tel.setVisibility(View.GONE); 
					   }
					   if(!bean.getAddress().equals(""))
					   {
						   tv_address.setText(bean.getAddress());
						   rl_address.setVisibility(View.VISIBLE);
					   }else
					   {
						   rl_address.setVisibility(View.GONE); 
					   }
					   if(!bean.getEmail().equals(""))
					   {
						   tv_email.setText(bean.getEmail());
						   rl_email.setVisibility(View.VISIBLE);
					   }else
					   {
						   rl_email.setVisibility(View.GONE); 
					   }
					   if(!bean.getRemark().equals(""))
					   {
						   tv_remark.setText(bean.getRemark());
						   rl_remark.setVisibility(View.VISIBLE);
					   }else
					   {
						   rl_remark.setVisibility(View.GONE); 
					   }
				   }
				break;
			}
		};
	};

	/**
	 * Deletes the local customer row under the shared lock; it is queued only from the
	 * DELETE_SUCCESS case.
	 */
	Thread thread01 = new Thread() {
		public void run() {
			synchronized (app.crmLock) {
				OrgCrmUserDBSAdapter CrmUserDB = new OrgCrmUserDBSAdapter(
						CrmCardActivity.this.context);
				CrmUserDB.open();
				CrmUserDB.deleteOneCrmMember(crmMember.getUserid());
				CrmUserDB.close();
			}
		}
	};
	
	/**
	 * Loads every record for the customer under the lock, sorts them newest first outside the
	 * lock, then posts SHOW_MESSAGE so the list is drawn on the main thread.
	 */
	public Thread thread02 = new Thread() {

		@Override
		public void run() {

			synchronized (app.crmLock) {
				OrgCrmMsgAdapter msgAdapter = new OrgCrmMsgAdapter(
						CrmCardActivity.this.context);
				msgAdapter.open();
				list = msgAdapter.QueryAllMsg(crmMember.getUserid());
				msgAdapter.close();
			}
			Collections.sort(list, new CrmMessageComparator());
			hd.sendEmptyMessage(SHOW_MESSAGE);

		}

	};

	// 通过 crmuserid 来得到 lable_no 的集合

	Thread thread03 = new Thread() {
		@Override
		public void run() {
			// Cleared in place before reloading, so label names already loaded are not added
			// twice.
			lablenamelist.clear();
			synchronized (app.crmLock) {
				OrgCrmLableUserAdapter LableUser = new OrgCrmLableUserAdapter(
						CrmCardActivity.this.context);
				LableUser.open();
				lablenolist = LableUser
						.QueryLableno(crmMember.getUserid());
				LableUser.close();
			}

			// Opens the label table once per label number and adds one name for each number found.
			for (int j = 0; j < lablenolist.size(); j++) {
				synchronized (app.crmLock) {
					OrgCrmLableAdapter Lable = new OrgCrmLableAdapter(
							CrmCardActivity.this.context);
					Lable.open();
					lablenamelist
							.add(Lable.QueryLablename(lablenolist.get(j)));
					Lable.close();
				}
			}
			// SHOW_SIGN is posted only when at least one label name was found.
			if (lablenamelist != null && lablenamelist.size() != 0) {
				hd.sendEmptyMessage(SHOW_SIGN);
			}
		}
	};

	
	
	/** 查找出共享员工 */
	public Thread thread04 = new Thread() {
		
		// Rebuilds three lists from the share table. stafflist and deletelist get the same staff
		// rows, and namelist their names. deletelist keeps the set as it was before the picker
		// opens, and onActivityResult uses it to work out removals.
		public void run() {
			stafflist.clear();
			namelist.clear();
			deletelist.clear();
			synchronized (app.crmLock) {
				OrgCrmShareUserAdapter share = new OrgCrmShareUserAdapter(
						CrmCardActivity.this.context);
				share.open();
				umidlist = share.QueryShareUmid(crmMember.getUserid(), orgid);
				share.close();
				}
			for (int i = 0; i < umidlist.size(); i++) {
				boolean ishave = false;
				
				StaffInfoBean bean = StaffInforBeanDao.queryOneByUmid(
						umidlist.get(i), orgid);
				String name = "";
				// A umid with no staff row makes bean null; the catch leaves the name empty, and
				// the null check below then skips that umid.
				try {
					name = bean.getName();
				} catch (Exception e) {
					name = "";
					e.printStackTrace();
				}
				
				if (bean != null) {
					// Skips duplicate umids: [5, 5, 9] from the table gives staff 5 and 9 once
					// each.
					for (int j = 0; j < stafflist.size(); j++) {
						if (bean.getUmid() == stafflist.get(j).getUmid()) {
							ishave = true;
							break;
						}
					}
					if (!ishave) {
						stafflist.add(bean);
						deletelist.add(bean);
						namelist.add(name);
					}
				}

			}
			// Posted even when nothing was found, so SHOW_SHARELIST can hide the share row.
			hd.sendEmptyMessage(SHOW_SHARELIST);
		}
	};

	/** 把添加的员工 存到本地 */
	
	Thread thread05 = new Thread() {
		// Replaces the customer's share rows with the list from the reply: it first deletes every
		// row for the customer, then inserts one row per entry with that entry's edit type. The
		// delete and the inserts take the lock separately.
		public void run() {

			synchronized (MyApp.myApp.crmLock) {

				OrgCrmShareUserAdapter share = new OrgCrmShareUserAdapter(
						CrmCardActivity.this.context);
				share.open();
				share.deleteDataFromUserid(crmMember.getUserid());
				share.close();
			}
			synchronized (MyApp.myApp.crmLock) {

				OrgCrmShareUserAdapter share = new OrgCrmShareUserAdapter(
						CrmCardActivity.this.context);
				share.open();
				for (int j =  0; j < umidlist1.size(); j++) {
					share.insertData(orgid, umidlist1.get(j)
							.getUmid(), crmMember.getUserid(), 0, umidlist1
							.get(j).getEdittype(), 0, 1);
				}
				share.close();
			}
			// ONSHARE_SUCCESS reloads the share list from the rows just written.
			hd.sendEmptyMessage(ONSHARE_SUCCESS);
		}
	};
	
	/** 查询出客户信息*/
	
	Thread thread06 = new Thread() {
		// Rereads the customer by id. After this, crmMember refers to the database copy, so later
		// edits and share requests use it.
		public void run() {

			synchronized (app.crmLock) {
				OrgCrmUserDBSAdapter CrmUserDB = new OrgCrmUserDBSAdapter(
						CrmCardActivity.this.context);
				CrmUserDB.open();
				bean = CrmUserDB.queryCrmFromUserid(crmMember.getUserid());
				CrmUserDB.close();
			}
			crmMember = bean;
			hd.sendEmptyMessage(SHOW_CRM);

		}

	};



	/** 处理选择共享员工后的返回结果 */

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 2)
		{	
			stafflist = (ArrayList<StaffInfoBean>) data
					.getSerializableExtra("list");

				crmsharelist = new ArrayList<CrmShareUser>();
				deletesharelist = new ArrayList<CrmShareUser>();

				// Every picked staff member becomes an add entry with edit type 0.
				for (int i = 0; i < stafflist.size(); i++) {

					CrmShareUser bean = new CrmShareUser();
					bean.setEdittype(0);
					bean.setUmid(stafflist.get(i).getUmid());
					crmsharelist.add(bean);
				}
				// Every member shared before the picker opened becomes a remove entry with edit
				// type 2.
				for(int j = 0;j<deletelist.size();j++){
					CrmShareUser bean = new CrmShareUser();
					bean.setEdittype(2);
					bean.setUmid(deletelist.get(j).getUmid());
					deletesharelist.add(bean);
				}
				// Drops umids found in both lists, so only real changes remain. Example: before
				// {5, 9}, picked {9, 12}. The match on 9 is removed from both lists, leaving add
				// [12] and remove [5].
				for (int i = 0; i < crmsharelist.size(); i++) {
					for (int j = 0; j < deletesharelist.size(); j++) {
						if (crmsharelist.get(i).getUmid() == deletesharelist
								.get(j).getUmid()) {
							crmsharelist.remove(i);
							deletesharelist.remove(j);
							// Stepping i back re-examines the entry that shifted into slot i after
							// the removal.
							i--;
							break;
						}
						// Stops as soon as either list is empty, since no more matches can exist.
						if (crmsharelist.size() < 1 || deletesharelist.size() < 1) {
							break;
						}
					}
				}
				isShare=true;
				// Adds and removes go out as separate requests, and each is sent only when its
				// list is not empty.
				if (crmsharelist.size() > 0) {
					app.enterprise.shareCrm.sendShareCrmRequest(umid,
							orgid, crmMember.getUserid(), crmsharelist);
				}
				if(deletesharelist.size()>0)
				{
					app.enterprise.shareCrm.sendShareCrmRequest(umid,
							orgid, crmMember.getUserid(), deletesharelist);
				}
				
		}
	}

	/** 获取 值 并且 显示 */

	private void buildData() {

		crmMember = (CrmMember) this.getIntent().getSerializableExtra(
				"CrmMember");
		if (crmMember != null) {
		if(!crmMember.getUmname().equals(""))
		{
			tv_name.setText(crmMember.getUmname());
		}
			if (!crmMember.getJob().equals("")) {
				tv_pos.setText("｜" + crmMember.getJob());
			}
			if (!crmMember.getCompany().equals("")) {
				tv_part.setText(crmMember.getCompany());
				rl_part.setVisibility(View.VISIBLE);
			}else
			{
				rl_part.setVisibility(View.GONE);
			}
			if (!crmMember.getPhone().equals("")) {
				tv_num.setText(crmMember.getPhone());
				rl_num.setVisibility(View.VISIBLE);
			}else
			{
				rl_num.setVisibility(View.GONE);
			}
			if(!crmMember.getTelephone().equals(""))
			{
				tv_tel.setText(crmMember.getTelephone());
				rl_tel.setVisibility(View.VISIBLE);
			}else
			{
				rl_tel.setVisibility(View.GONE);
			}
			   if(!crmMember.getAddress().equals(""))
			   {
				   tv_address.setText(crmMember.getAddress());
				   rl_address.setVisibility(View.VISIBLE);
			   }else
			   {
				   rl_address.setVisibility(View.GONE);
			   }
			   if(!crmMember.getEmail().equals(""))
			   {
				   tv_email.setText(crmMember.getEmail());
				   rl_email.setVisibility(View.VISIBLE);
			   }else
			   {
				   rl_email.setVisibility(View.GONE);
			   }
			   if(!crmMember.getRemark().equals(""))
			   {
				   tv_remark.setText(crmMember.getRemark());
				   rl_remark.setVisibility(View.VISIBLE);
			   }else
			   {
				   rl_remark.setVisibility(View.GONE);
			   }
			tv_runtime.setText(StringToolKit.Long2Word2(crmMember.getCreatedate()));
			tv_createname.setText(StaffInforBeanDao.queryNameByUmid(crmMember.getCreateumid()));
		}

	}

	/** 设置监听事件 */
	private void setAction() {
		// A null name gives the icon an empty string.
		iconPanel.setIcon(crmMember.getUmname() == null ? ""
				: crmMember.getUmname());

		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Positions follow the order in getMenuList: 0 edit, 1 delete, 2 import call and
				// SMS history, 3 share.
				switch (position) {

				case 0:
					Intent intent = new Intent(CrmCardActivity.this.context,
							EditCrmMemberActivity.class);
					Bundle bd = new Bundle();
					bd.putSerializable("CrmMember", crmMember);
					intent.putExtras(bd);
					startActivity(intent);
					break;
				case 1:
					// Only the creator can delete the customer, after a confirmation dialog.
					// Anyone else sends a share request with their own umid and edit type 2, which
					// is the same form onActivityResult uses for removals.
					if(umid==crmMember.getCreateumid())
					{
						SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否要删除本客户?", "是", "", "否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendDeleteProtocol(crmMember.getUserid());
							}
						}, null, null);
					}else
					{
						ArrayList<CrmShareUser> templist = new ArrayList<CrmShareUser>();
						CrmShareUser bean = new CrmShareUser();
						bean.setEdittype(2);
						bean.setUmid(umid);
						templist.add(bean);
						app.enterprise.shareCrm.sendShareCrmRequest(umid,
								orgid, crmMember.getUserid(), templist);
					}
					break;
				case 2:
					
					getCallRecordAndCreateRecord();
					break;
				case 3:
					Intent intent_share = new Intent(
							CrmCardActivity.this.context,
							EnterpriseMultiSelect.class);

					// Passes the current share list to the picker; its result comes back through
					// onActivityResult with result code 2.
					intent_share.putExtra("mode", 19);
					intent_share.putExtra("list", stafflist);
					startActivityForResult(intent_share, 2);
					break;

				}
				// The menu is dismissed after any choice, including positions not handled above.
				popupMenu.dismiss();
			}
		});
		/** 监听列表 */
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Position 0 is the header and list.size()+1 is the footer, so a record sits at
				// pos-1. With 3 records, positions 1 to 3 map to indexes 0 to 2 and position 4 is
				// ignored.
				if (list != null && list.size() != 0 && pos !=0 && pos != list.size()+1) {
					CrmMessage crmMessage = list.get(pos-1);
					Intent intent = new Intent(CrmCardActivity.this.context,
							CheckCrmRecordActivity.class);
					Bundle bd = new Bundle();
					bd.putSerializable("CrmMessage", crmMessage);
					bd.putSerializable("CrmMember", crmMember);
					intent.putExtras(bd);
					startActivityForResult(intent, 1);
				}
			}
		});

		// All of these views share one listener, and onClick tells them apart by view id.
		rl_add_newrecord.setOnClickListener(this);
		tp.right.setOnClickListener(this);
		iv_call.setOnClickListener(this);
		iv_message.setOnClickListener(this);
		tv_search.setOnClickListener(this);
		iv_searchpart.setOnClickListener(this);
		// 电话自动生成记录
		iv_telrecord.setOnClickListener(this);
		iv_emailrecord.setOnClickListener(this);
		iv_visitrecord.setOnClickListener(this);
		
	}

	/**
	 * Builds a bare CrmMember carrying only the user id and sends it with the action code used by
	 * the delete menu entry.
	 */
	private void sendDeleteProtocol(String userid) {

		CrmMember crmMember = new CrmMember();
		crmMember.setUserid(userid);
		app.enterprise.manageCrmMember.sendManageCrmMemberRequest(umid,
				orgid, 2, crmMember);
	}

	private void initview() {
		// Relies on act already being set to this activity by onCreate.
		tp = new TitlePanel(act);
		tp.setTtile("查看客户");
		tp.setRight(R.drawable.x_bg_btn_more);
		iconPanel = new IconPanel(act);
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		tv_part = (TextView) this.findViewById(R.id.tv_part);
		tv_pos = (TextView) this.findViewById(R.id.tv_pos);
		tv_num = (TextView) this.findViewById(R.id.tv_num);
		tv_search = (TextView) this.findViewById(R.id.tv_search);
		iv_call = (ImageView) this.findViewById(R.id.iv_call);
		iv_searchpart = (ImageView) this.findViewById(R.id.iv_searchpart);
		iv_message = (ImageView) this.findViewById(R.id.iv_message);
		listview = (ListView) this.findViewById(R.id.lv_record);
		// The menu built here decides which position each entry gets in the onItemClick switch.
		popupMenu = new PopupMenu(context, getMenuList());
		rl_share = (RelativeLayout) this.findViewById(R.id.rl_share);
		rl_sign = (RelativeLayout) this.findViewById(R.id.rl_sign);
		rl_address = (RelativeLayout) this.findViewById(R.id.rl_address);
		rl_part = (RelativeLayout) this.findViewById(R.id.rl_part);
		rl_tel = (RelativeLayout) this.findViewById(R.id.rl_tel);
		rl_email = (RelativeLayout) this.findViewById(R.id.rl_email);
		rl_remark = (RelativeLayout) this.findViewById(R.id.rl_remark);
		rl_num = (RelativeLayout) this.findViewById(R.id.rl_num);

		vtop = LayoutInflater.from(context).inflate(
				R.layout.activity_crmmessage_top, null);
		rl_add_newrecord = (RelativeLayout) vtop
				.findViewById(R.id.rl_add_newrecord);
		v_line = vtop.findViewById(R.id.v_line);
		
		iv_telrecord = (ImageView)vtop.findViewById(R.id.iv_telrecord);
		iv_emailrecord = (ImageView)vtop.findViewById(R.id.iv_emailrecord);
		iv_visitrecord = (ImageView)vtop.findViewById(R.id.iv_visitrecord);
		
		vbom = LayoutInflater.from(context).inflate(
				R.layout.activity_crmmessage_bottom, null);
		tv_runtime = (TextView) vbom.findViewById(R.id.tv_runtime);
		tv_createname = (TextView)vbom.findViewById(R.id.tv_createname);
		// The header and footer are added here, before any adapter is set; SHOW_MESSAGE sets the
		// adapter later. Header-then-adapter order is what ListView expects on older platforms.
		listview.addHeaderView(vtop);
		listview.addFooterView(vbom);
		tv_address = (TextView) this.findViewById(R.id.tv_address);
		tv_email = (TextView) this.findViewById(R.id.tv_email);
		tv_tel = (TextView) this.findViewById(R.id.tv_tel);
		tv_remark = (TextView) this.findViewById(R.id.tv_remark);
		tv_share = (TextView) this.findViewById(R.id.tv_share);
		gv_sign = (GridView) this.findViewById(R.id.gv_sign);
	}

	private List<PopupMenu.MenuBean> getMenuList() {
		// The order of the adds fixes the positions handled in setAction; the capacity of 6 holds
		// the four entries.
		List<PopupMenu.MenuBean> menulist = new ArrayList<PopupMenu.MenuBean>(6);
		final PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_edit, "编辑客户");
		final PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_del, "删除客户");
		final PopupMenu.MenuBean mb3 = new PopupMenu.MenuBean(R.drawable.pop_telmsg, "电话短信");
		final PopupMenu.MenuBean mb4 = new PopupMenu.MenuBean(R.drawable.pop_share, "共享客户");

		menulist.add(mb1);
		menulist.add(mb2);
		menulist.add(mb3);
		menulist.add(mb4);

		return menulist;
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.iv_telrecord) {
			packid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			cal= Calendar.getInstance();
			date = cal.getTimeInMillis();
			date = StringToolKit.String2long(StringToolKit.Long2Word(date));
			 synchronized (app.crmLock) {
					OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
					msgDB.open();
					msgDB.insertData(orgid, umid, crmMember.getUserid(), packid , "[电话]", 0, 0,
							 date, "", 0, 0, 0, 0, 0, 0,"");
					msgDB.close();
				}
			 UIToolKit.showToastShort(context, "新建记录成功");
			 ThreadPool.runMethod(new UpLoadCrmThread(context,1));
			
		} else if (i == R.id.iv_emailrecord) {
			packid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			cal= Calendar.getInstance();
			date = cal.getTimeInMillis();
			date = StringToolKit.String2long(StringToolKit.Long2Word(date));
			synchronized (app.crmLock) {
				OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
				msgDB.open();
				msgDB.insertData(orgid, umid, crmMember.getUserid(), packid , "[邮件]", 0, 0,
						 date, "", 0, 0, 0, 0, 0, 0,"");
				msgDB.close();
			}
			UIToolKit.showToastShort(context, "新建记录成功");
			ThreadPool.runMethod(new UpLoadCrmThread(context,1));
			
		} else if(i == R.id.iv_visitrecord) {
			packid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			cal= Calendar.getInstance();
			date = cal.getTimeInMillis();
			date = StringToolKit.String2long(StringToolKit.Long2Word(date));
			synchronized (app.crmLock) {
				OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
				msgDB.open();
				msgDB.insertData(orgid, umid, crmMember.getUserid(), packid , "[拜访]", 0, 0,
						 date, "", 0, 0, 0, 0, 0, 0,"");
				msgDB.close();
			}
			UIToolKit.showToastShort(context, "新建记录成功");
			ThreadPool.runMethod(new UpLoadCrmThread(context,1));
			
		} else if(i == R.id.iv_searchpart) {
			// Opens the in-app browser on a web search for the company text; Uri.encode escapes
			// the text before it goes into the query.
			UMTaxBean umTaxBean = new UMTaxBean();
			umTaxBean.setSCaption("单位搜索");
			umTaxBean.setEditmode(0);
			Recommend recommend = new Recommend();
			recommend.setTitle("单位详情");
			recommend.setUrlStr("http://www.baidu.com/s?wd="+Uri.encode(tv_part.getText().toString()));
			Intent web = new Intent(context, UMWebBowser.class);
			web.putExtra("Recommend", recommend);
			web.putExtra("bean", umTaxBean);
			context.startActivity(web);
			
		} else if(i == R.id.tv_search){
			// Sends the shown address to the place search screen as its keywords.
			Intent in = new Intent(context, PoiSearchActivity.class);
			in.putExtra("keywords", tv_address.getText().toString());
			context.startActivity(in);
		}else if(i == R.id.iv_call){
			// ACTION_CALL places the call directly without a dialer step, which Android allows
			// only with the call permission granted.
			Intent intent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + tv_num.getText().toString()));
			
			startActivity(intent);
		}else if(i == R.id.iv_message){
			// The smsto URI opens a message composer addressed to the shown phone number.
			Uri uri = Uri.parse("smsto:"+tv_num.getText().toString());  
		    Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);  
		    startActivity(sendIntent);  
		} else if (i == R.id.rl_add_newrecord) {
			Intent newrecord = new Intent(context,
					AddCrmRecordActivity.class);
			Bundle bd=new Bundle();
			bd.putSerializable("CrmMember", crmMember);
			newrecord.putExtras(bd);
			startActivity(newrecord);
		} else if (i == R.id.titlebar_right_button) {
			// The title bar's right button opens the popup menu anchored under that button.
			popupMenu.showAsDropDown(v);
		}
	}

	/** 按时间倒序排列记录 */
	private class CrmMessageComparator implements Comparator {
		/**
		 * Sorts records by runtime in descending order, so the newest record comes first in the
		 * list.
		 */
		public int compare(Object c1, Object c2) {
			CrmMessage cMsg1 = (CrmMessage) c1;
			CrmMessage cMsg2 = (CrmMessage) c2;
			return cMsg1.getRuntime() > cMsg2.getRuntime() ? -1 : 1;
		}

	}
}
