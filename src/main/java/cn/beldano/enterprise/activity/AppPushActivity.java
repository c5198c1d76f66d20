/*
 * Lists work-reminder push records for the current org and user, newest first, with
 * swipe-to-delete, clear-all, and a tap that opens a screen chosen by record type. Every reload
 * goes through message 1 on the handler hd. That message is sent from onResume, after a clear-all
 * and after each single delete; it requeries the records, re-sorts them and replaces both the list
 * and the adapter. When everything is cleared, or the last record is deleted, message what=14 with
 * obj=1 is also sent to MessageActivity_Ver3's handler, if that activity exists. The static act is
 * set in onCreate and onResume and cleared in onPause.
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

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.adapter.AppPushAdapter;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.AppPushBeanDao;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.ui.notepad.LXActivityLogDetail;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail;
import cn.beldano.umlx.ui.todo.LXActivityTodoDetail;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppPushActivity extends BaseActivity{
	public static AppPushActivity act;

	private String clsName=null;
	private TitlePanel tp;

	private SwipeMenuListView listView;
	private ArrayList<AppPushBean> list;
	/**
	 * A new adapter is built on each reload, so this always wraps the latest sorted list.
	 */
	private AppPushAdapter adapter;
	private FrameLayout fl_no_app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_push_activity);
		act=this;

		initview();
		setAction();

		setlistToRightDel();
	}

	private void setAction() {
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppPushActivity.this,R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle(R.string.prompt);
				builder.setMessage("确定清除全部数据吗？");
				builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The stored records are deleted first, then the message screen is
						// notified, then message 1 reloads this screen into its empty state.
						AppPushBeanDao.deleteAllApp();
						if(MessageActivity_Ver3.act1!=null){
							Message msg=new Message();
							msg.what=14;
							msg.obj=1;
							MessageActivity_Ver3.act1.myHandler.sendMessage(msg);
						}
						hd.sendEmptyMessage(1);
					}
				} );
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long arg3) {

				// The position indexes the list the handler last sorted, which is the same list
				// the adapter shows.
				AppPushBean appPushBean = list.get(position);
				
				// Types 7, 0, 1, 2, 5, 8 and 9 each open their own screen; any other type does
				// nothing.
				switch (appPushBean.getType()) {
				case 7:
					Intent intent = new Intent(context,LiveMainActivity.class);
					startActivity(intent);
					break;

				case 0:
					try {
						// Doubling single quotes keeps objectid inside the SQL string literal, so
						// O'x is written as 'O''x'. With no matching row, get(0) throws and the
						// catch below swallows it, so nothing opens.
						List<AgendaBean> alist = MyApp.db.findAllByWhere(AgendaBean.class,"agendaId='"+appPushBean.getObjectid().replace("'", "''")+"'");
						Intent intent1 = new Intent(act, See.class);
						intent1.putExtra("See_data",alist.get(0));
						context.startActivity(intent1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					Intent intent2 = new Intent(context,LXActivityProjectPlanDetail.class);
					// Usertype 0 opens the plan as executor. Any other value opens it as reader
					// and also adds projectType 1.
					if(appPushBean.getUsertype()==0){
						intent2.putExtra("LXActivityProjectPlanDetailTYPE",LXActivityProjectPlanDetail.DetailType.Exector);
					}else{
						intent2.putExtra("LXActivityProjectPlanDetailTYPE",LXActivityProjectPlanDetail.DetailType.Reader);
						intent2.putExtra("projectType", 1);
					}
					// Types 1 and 2 parse objectid as an int, so it must be numeric for these
					// types; there is no catch on these paths.
					intent2.putExtra("id", Integer.parseInt(appPushBean.getObjectid()));
					context.startActivity(intent2);
					break;
				case 2:
					List<LXTodoBean> templist = MyApp.db.findAllByWhere(LXTodoBean.class, "jobid ==" +Integer.parseInt(appPushBean.getObjectid()));
					if(null!= templist && templist.size()>0){
						Intent intent3 = new Intent (context,LXActivityTodoDetail.class);
						intent3.putExtra("LXActivityTodoDetailTYPE" ,  LXActivityTodoDetail.DetailType.Exector);
						intent3.putExtra("lxtodobean", templist.get(0));
						context.startActivity(intent3);
					}
					break;

				case 5:
					// Status 3 is written for this record before the browser opens at the record's
					// own address.
					AppPushBeanDao.updatestatus(3, appPushBean.getObjectid());
					Intent intent6 = new Intent(context,UMWebBowser.class);
					Recommend recommend = new Recommend();
					recommend.setUrlStr(appPushBean.getAddress());
					UMTaxBean bean = new UMTaxBean();
					bean.setEditmode(0);
					intent6.putExtra("Recommend", recommend);
					intent6.putExtra("bean", bean);
					context.startActivity(intent6);
					break;
				case 8:
					Intent inviteintent = new Intent(context,UMWebBowser.class);
					Recommend inviterec = new Recommend();
					// The invite type ignores the record's address and opens the configured invite
					// address instead.
					inviterec.setUrlStr(MConfiguration.getInstance().getInviteAddress());
					UMTaxBean invitetax = new UMTaxBean();
					invitetax.setEditmode(0);
					inviteintent.putExtra("Recommend", inviterec);
					inviteintent.putExtra("bean", invitetax);
					context.startActivity(inviteintent);
					break;

				case 9:
					try {
						List<LXLogBean> loglist = MyApp.db.findAllByWhere(LXLogBean.class, "dailylogid = '"+ appPushBean.getObjectid().replace("'", "''") +"'");
						if(null!= loglist && loglist.size()>0){
							Intent intent5 = new Intent(context, LXActivityLogDetail.class);
							intent5.putExtra("LXActivityLogEdit_TYPE",1);
							intent5.putExtra("data",loglist.get(0));
							context.startActivity(intent5);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		});
	}
	/**
	 * This converts dp to pixels using the screen density; at density 2.0, 90 dp becomes 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	private void setlistToRightDel() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Each row gets a single swipe item, so index 0 in the click handler is always
				// delete.
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						AppPushActivity.this);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 63, 37)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setIcon(R.drawable.del_icon_normal);
				menu.addMenuItem(deleteItem);
			}
		};

		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

				AppPushBean appPushBean = list.get(position);
				switch (index) {
				case 0:
					// The size check runs before the delete, so the message screen is notified
					// only when the record being removed is the last one.
					if(list.size()==1){
						if(MessageActivity_Ver3.act1!=null){
							Message msg=new Message();
							msg.what=14;
							msg.obj=1;
							MessageActivity_Ver3.act1.myHandler.sendMessage(msg);
						}
					}
					// Only the database row is removed here; the list and adapter are rebuilt by
					// message 1.
					MyApp.db.delete(appPushBean);
					hd.sendEmptyMessage(1);
					break;
				}
				return false;
			}
		});
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// act is set again because onPause cleared it; it is non-null only while this screen is in
		// front.
		act=this;
		hd.sendEmptyMessage(1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		act=null;
	}

	private void initview() {
		tp=new TitlePanel(act);
		tp.setTtile("工作提醒");
		tp.setRightTitle("清空");
		listView=(SwipeMenuListView) findViewById(R.id.lv_list);
		fl_no_app=(FrameLayout) findViewById(R.id.fl_no_app);
		// This empty list only serves until the first message 1 replaces it.
		list=new ArrayList<AppPushBean>();

	}
	public Handler hd=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The query uses the orgid and umid fields. A null or empty result shows the
				// empty-state frame, and the old adapter is left attached but hidden.
				list = (ArrayList<AppPushBean>) AppPushBeanDao.queryAllBynine(orgid, umid);
				if(list!=null){
					if(list.size()==0){
						setcanseewhat(false);
					}else{
						setcanseewhat(true);
						// The list is sorted before the adapter is built, so adapter positions and
						// list positions match for the click handlers.
						Collections.sort(list, new AppPushComparator());
						adapter=new AppPushAdapter(context,list);
						listView.setAdapter(adapter);
					}
				}else{
					setcanseewhat(false);
				}
				break;
			}
		};
	};

	private void setcanseewhat(boolean see) {
		if (see) {
			listView.setVisibility(View.VISIBLE);
			fl_no_app.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			fl_no_app.setVisibility(View.VISIBLE);
		}

	}

	// Newest first
	private class AppPushComparator implements Comparator{
		/**
		 * A larger editdate sorts first: for editdates 9 and 5, compare(9, 5) returns -1, so 9
		 * comes first.
		 */
		public int compare(Object c1, Object c2) {
			AppPushBean cMsg1=(AppPushBean)c1;
			AppPushBean cMsg2=(AppPushBean)c2;
			if (cMsg1.getEditdate()==cMsg2.getEditdate()) {
				return 0;
			}
			return (cMsg1.getEditdate()>cMsg2.getEditdate()?-1:1);
		}
	}
}
