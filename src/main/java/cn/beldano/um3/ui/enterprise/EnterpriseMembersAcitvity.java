/*
 * Lists the staff of one group, found by the "no" extra within the current organization, and lets
 * the user add members, edit them, or delete them after confirmation. The list reloads from the
 * local store on every resume, so changes made on the screens it opens appear on return. Deletes
 * go through the staff-edit protocol, registered in onResume and removed in onPause and onDestroy.
 * A successful reply removes the row locally and posts messages to hd that toast and reload. A
 * letter side bar scrolls to the first member matching the touched letter.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.InvateBar;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

public class EnterpriseMembersAcitvity extends BaseActivity implements MySideBar.OnTouchingLetterChangedListener,Protocol_EditStaff.ModifyStaffListener
{
	InvateBar ib;
	TitlePanel tp;
	FinalDb db ;
	
	GroupInfoBean group;
	EnterpriseMemberAdapter adapter;
	ListView list;
	List<StaffInfoBean> slist;
	String gNo;
	StaffInfoBean opBean = null;//即将被删除的bean
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		db = DBWorker.getInstance().initAfinalDB(context);

		gNo = getIntent().getStringExtra("no");
		// A blank group number finishes the activity, and the else branch keeps the rest of the
		// setup from running.
		if(StringToolKit.isBlank(gNo))
		{
			UIToolKit.showToastShort(context, "数据异常");
			this.finish();
		}else
		{
			// Single quotes in the group number are doubled so the value stays inside the SQL
			// string literal; the first matching row is used.
			List<GroupInfoBean> blist = db.findAllByWhere(GroupInfoBean.class, "enterpriseId=="+getCurOrgid_Base()+" and no=='"+gNo.replace("'", "''")+"'");
			if(blist.size() > 0)
			{
				GroupInfoBean bean = blist.get(0);
				if(bean != null)
				{
					group = bean;
				}else
				{
					Logger.e("bean is nil");
					UIToolKit.showToastShort(context, "数据异常");
					this.finish();
					return;
				}
			}else
			{
				UIToolKit.showToastShort(context, "数据异常");
				this.finish();
				return;
			}
			// The layout is set only after the group is found, and the title below reads the
			// group's name.
			layout(R.layout.activity_enterprise_members);

			overlay = (TextView) findViewById(R.id.tvLetter);
			overlay.setVisibility(View.GONE);
			mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
			mySideBarView.setOnTouchingLetterChangedListener(this);
			
			ib = new InvateBar(this);
			
			tp = new TitlePanel(this);
			tp.setTtile(group.getName());
			tp.left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			
			tp.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			
			list = (ListView)load(R.id.list);
			
	        ib.left.setText("添加成员");
			ib.right.setText("通讯录添加");
		
			ib.left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent next = new Intent(context,NewEditStaffActivity.class);
					next.putExtra("mode", true);//添加成员
					next.putExtra("gNo", group.getNo());
					startActivity(next);
				}
			});
			ib.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent next = new Intent(context,Enterprise_AddFromContact.class);
					
					next.putExtra("gNo", group.getNo());
					startActivity(next);
				}
			});
			
			initData();
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// arg2 is the tapped row's position, which matches slist because initData
					// gives the adapter that same list.
					final StaffInfoBean u = slist.get(arg2);
					
					
					String items[] = {"编辑成员","删除成员"};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 opens the editor in edit mode, keyed by phone; item 1 asks
							// for confirmation before deleting.
							switch(which)
							{
							case 0:
							{
								Intent edit = new Intent(context,NewEditStaffActivity.class);
								edit.putExtra("mode", false);//编辑成员 
								edit.putExtra("phone", u.getPhone());
								startActivity(edit);
							}
								break;
							case 1:
								// Staff of type 0 cannot be deleted; for the others the confirmed
								// bean is kept in opBean so the server's reply can remove it
								// locally.
								if(u.getType() !=0 )
								{
									SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否要删除" + u.getName() + "?", "是", "", "否", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0,int arg1) {
											opBean = u;
											app.enterprise.editStaff.DeleteStaff(u);
										}
									}, null, null);
								}else
								{
									UIToolKit.showToastShort(context, "不允许删除管理员");
								}
								break;
							}
						}
						});
					
					builder.setNegativeButton("取消", null);
					builder.show();
				}
			});
		}
	}

	/**
	 * Queries the group's staff for the current organization and builds a fresh adapter over that
	 * list, so slist and the adapter's data start as the same list.
	 */
	void initData()
	{
		slist = StaffInforBeanDao.queryOneGroupByGroupNo(group.getNo(),getCurOrgid_Base());
		adapter = new EnterpriseMemberAdapter(context, slist);
		list.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		addProtocol();
		initData();
	}

	@Override
	protected void onDestroy() {
		removeProtocol();
		super.onDestroy();
	}
	
	/**
	 * Unregistering here as well as in onDestroy keeps replies that arrive while another screen is
	 * in front from reaching this one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
	}
	
	private TextView overlay;
	private MySideBar mySideBarView;

	private OverlayThread overlayThread = new OverlayThread();
	private Handler handler = new Handler();


	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// The pending hide is cancelled before a new one is posted, so the letter stays visible
		// until 500 ms after the last touch.
		handler.removeCallbacks(overlayThread);
		handler.postDelayed(overlayThread, 500);
		// Zero means either no match or a match in the first row, and in both cases the list is
		// not scrolled.
		if (alphaIndexer(s) > 0) 
		{

			int position = alphaIndexer(s);
			Log.i("coder", "position:" + position);
			list.setSelection(position);
		}
	}
	
	
	
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the index of the first member whose strToPinYin string starts with s, or 0 if none
	 * does. For example, if the strings for three rows are "li", "wang" and "wu" and s is "w", the
	 * loop stops at index 1. The match is case-sensitive, and a null string is skipped.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < adapter.data.size(); i++) {
			StaffInfoBean u = adapter.data.get(i);
			String name = u.getName();
			Im im = new Im();
			String pinyin = im.strToPinYin(name);
			if (pinyin!=null&&pinyin.startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	String clsName = getClass().getSimpleName();
	
	void addProtocol()
	{
		app.enterprise.editStaff.event.put(clsName, this);
	}
	void removeProtocol()
	{
		app.enterprise.editStaff.event.remove(clsName);
	}
	/**
	 * Messages are handled on the thread that created the activity, where toasts and adapter
	 * changes belong.
	 */
	Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 1:
				initData();
				break;
			}
		}
	};

	@Override
	public void onModifyStaffResponse(int type, int result, int orgid,
			int version,int umid) {
		// Only result and opBean decide what happens next; type is only logged.
		Logger.O("onModifyStaffResponse type:"+type+" result:"+result+" orgid:"+orgid+" version:"+version);
		
		
		
		// opBean is the row last confirmed for deletion. On success it is removed from both local
		// stores and cleared, so a later response finds nothing to delete.
		if(result == 0 && opBean != null)
		{
			db.delete(opBean);
			UnityContactDAO unitidao = new UnityContactDAO(EnterpriseMembersAcitvity.this.context);
			unitidao.deleteOne(opBean);
			opBean = null;
			hd.obtainMessage(0,"删除成功").sendToTarget();
			hd.obtainMessage(1).sendToTarget();
			
		}
	}
	
}
