/*
 * Shows the CRM push records stored for the current org and user as a swipe list, newest first,
 * with per-row delete, a title-bar "清空" action that clears everything, and row taps that open a
 * customer card or a record detail. Every reload goes through message 1 on hd, which re-queries
 * AppPushBeanDao, sorts the result, builds a new adapter and switches between the list and the
 * fl_no_crm placeholder. The static act holds this instance from onCreate and onResume until
 * onPause. onCreate must run initview before setAction and setlistToRightDel, because both use the
 * views that initview assigns.
 */
package cn.beldano.enterprise.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import cn.beldano.enterprise.adapter.AppPushAdapter;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.dao.AppPushBeanDao;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CrmPushActivity extends BaseActivity{
	
	private String clsName = null;
	/**
	 * Non-null from onCreate or onResume until onPause, otherwise null. initview builds TitlePanel
	 * from it, so it has to be set before initview runs.
	 */
	public static CrmPushActivity act = null;
	/**
	 * The rows on screen. The row positions reported by the list view callbacks index into it,
	 * which holds because each reload builds the adapter from this same list.
	 */
	private ArrayList<AppPushBean> list ;
	private AppPushAdapter adapter;
	private SwipeMenuListView listView;
	private TitlePanel titlePanel;
	private FrameLayout fl_no_crm;
	private MessageDBAdapter msgDBAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_push_activity);
		// Set before initview, which passes act to TitlePanel.
		act = this;
		initview();
		setAction();
		setlistToRightDel();
		
	}
	/**
	 * Scales dp by the screen density and truncates the result, so 90 dp at density 2.0 gives 180
	 * px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	/**
	 * Gives every row's swipe menu a single red "删除" (delete) item, whose menu index is 0, and
	 * wires that item to delete the row's bean and reload.
	 */
	private void setlistToRightDel(){
		
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@Override
				public void create(SwipeMenu menu) {
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							CrmPushActivity.this);
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
							0x3F, 0x25)));
					// set item width
					deleteItem.setWidth(dp2px(90));
					// set item title
					deleteItem.setTitle("删除");
					// set item title fontsize
					deleteItem.setTitleSize(14);
					// set item title font color
					deleteItem.setTitleColor(Color.WHITE);
					// set a icon
					deleteItem.setIcon(R.drawable.del_icon_normal);
					// add to menu
					menu.addMenuItem(deleteItem);
				}
			};
			// set creator
			listView.setMenuCreator(creator);

			// listener item click event
			listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
					AppPushBean bean = list.get(position);
					switch (index) {
					case 0:
						// delete
						//删除最后一条时通知消息界面
						if(list.size() == 1 && MessageActivity_Ver3.act1 != null){
							Message ms = new Message();
	        				ms.what = 14;
	        				ms.obj = 2;
	        				MessageActivity_Ver3.act1.myHandler.sendMessage(ms);
						}
						// The row is removed from the database and the screen is then rebuilt by a
						// full reload, so list is never edited in place.
						MyApp.db.delete(bean);
						hd.sendEmptyMessage(1);
						break;
					default:
						break;
					}
					return false;
				}
			});

			listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
				
				@Override
				public void onSwipeStart(int position) {
					// swipe start
				}

				@Override
				public void onSwipeEnd(int position) {
					// swipe end
				}
			});

	
	}
	
	private void setAction(){
		titlePanel.right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CrmPushActivity.this,R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle(R.string.prompt);
				builder.setMessage("确定清除全部数据吗？");
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1){
						// The confirmed clear-all empties the CRM push data through AppPushBeanDao
						// and then calls deleteDataNew(10) on a MessageDBAdapter that is opened
						// and closed just for that call.
						AppPushBeanDao.deleteAllCrm();
						msgDBAdapter = new MessageDBAdapter(CrmPushActivity.act);
						msgDBAdapter.open();
						msgDBAdapter.deleteDataNew(10);
						msgDBAdapter.close();
						// Unlike a single delete, this notifies MessageActivity_Ver3 whenever an
						// instance exists, whatever the row count.
						if(MessageActivity_Ver3.act1 != null){
							Message ms = new Message();
            				ms.what = 14;
            				ms.obj = 2;
            				MessageActivity_Ver3.act1.myHandler.sendMessage(ms);
    					}
						
						hd.sendEmptyMessage(1);
						
					}
				});
				// A null listener lets Cancel simply dismiss the dialog.
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
				
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				AppPushBean bean = list.get(position);
				CrmMember crmber;
				// The member lookup opens, queries and closes under app.crmLock, so it does not
				// interleave with other code holding the same lock.
				synchronized(app.crmLock){
				OrgCrmUserDBSAdapter CrmUserDB = new OrgCrmUserDBSAdapter(context);
				CrmUserDB.open();
				crmber = CrmUserDB.queryCrmFromUserid(bean.getChangeid());
				CrmUserDB.close();
				}
				// Usertype 0 or 1 opens CrmCardActivity with the member alone. Usertype 2 or 3
				// also loads the CrmMessage by packid and opens CheckCrmRecordActivity with both.
				// Any other value does nothing.
				switch (bean.getUsertype()) {
				case 0:
				case 1:
					Intent card = new Intent(context,CrmCardActivity.class);
					Bundle bd1 = new Bundle();
					bd1.putSerializable("CrmMember", crmber);
					card.putExtras(bd1);
					startActivity(card);
					break;
				case 2:
				case 3:
					CrmMessage msg = null;
					synchronized(app.crmLock){
					OrgCrmMsgAdapter crmmsg = new OrgCrmMsgAdapter(CrmPushActivity.this.context);
					crmmsg.open();
					msg = crmmsg.QueryMessageFromPackid(bean.getPackid());
					crmmsg.close();
					}
					Intent detail = new Intent(CrmPushActivity.this.context,CheckCrmRecordActivity.class);
					Bundle bd2 = new Bundle();
					bd2.putSerializable("CrmMessage", msg);
					bd2.putSerializable("CrmMember", crmber);
					detail.putExtras(bd2);
					startActivity(detail);
					break;
				default:
					break;
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// Reloads on every resume, so changes made while another screen was in front show up on
		// return.
		hd.sendEmptyMessage(1);
	}
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}
	/**
	 * Created while the activity is constructed, so it runs on the main thread. Code 1 (reload) is
	 * the only message it handles.
	 */
	public Handler hd = new Handler() {  
        public void handleMessage(Message msg) {   
            switch (msg.what) {   
            case 1:
            	list = (ArrayList<AppPushBean>) AppPushBeanDao.queryAllByten(orgid, umid);
            	// On an empty or null result only visibility changes. The previous adapter stays
            	// attached but hidden.
            	if(list == null || list.size() == 0){
            		setcanseewhat(false);
                 }else{
                 	setcanseewhat(true);
                     	// Sorting comes before the adapter is built, so row positions follow the
                     	// sorted order used by the click callbacks.
                     	Collections.sort(list, new CrmPushComparator());
                     	adapter = new AppPushAdapter(context,list);
                     	listView.setAdapter(adapter);
            		}
            	break;   
            default:   
    			break;   
            }   
        }
    }; 
	private void initview(){
		titlePanel = new TitlePanel(act);
		titlePanel.setTtile("客户提醒");
		titlePanel.setRightTitle("清空");
		listView = (SwipeMenuListView) this.findViewById(R.id.lv_list);
		// Starts as an empty list so that list is not null before the first reload.
		list = new ArrayList<AppPushBean>();
		fl_no_crm = (FrameLayout)findViewById(R.id.fl_no_crm);
		
	}
	/**
	 * True shows the list and hides the placeholder, false does the reverse, so exactly one of the
	 * two is visible.
	 */
	private void setcanseewhat(boolean isSee){
		if(isSee){
			listView.setVisibility(View.VISIBLE);
			fl_no_crm.setVisibility(View.GONE);
		}else{
			listView.setVisibility(View.GONE);
			fl_no_crm.setVisibility(View.VISIBLE);
		}
		
	}
	// newest first
	private class CrmPushComparator implements Comparator { 
        /**
         * Compares by editdate, larger first. With editdates 5 and 9, compare(5, 9) returns 1, so
         * 9 sorts ahead. Equal dates return 0 and keep their query order, because Collections.sort
         * is stable.
         */
        public int compare(Object c1, Object c2) { 
            AppPushBean cMsg1 = (AppPushBean)c1; 
            AppPushBean cMsg2 = (AppPushBean)c2; 
            if (cMsg1.getEditdate() > cMsg2.getEditdate()) return -1;
            if (cMsg1.getEditdate() < cMsg2.getEditdate()) return 1;
            return 0;
        } 
    } 
	

}
