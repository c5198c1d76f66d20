/*
 * Shows the current organisation's to-dos whose status is not 1, newest first, and lets the user
 * open, add or delete them. onResume registers this screen as listener on both to-do protocols
 * under its simple class name, asks the server for fresh to-dos and loads the local database copy
 * on the thread pool. Server replies are written into the database, and handler message 2 then
 * reloads the list. The handler hd is the only place the list adapter is touched: code 0 binds
 * data, 1 is the delete timeout, 3 and 4 report the delete result. onPause unregisters both
 * listeners, so replies arriving while paused are not delivered here.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.WorkTaskAdapter;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.todo.Protocol_GetMyToDo;
import cn.beldano.umlx.protocol.todo.Protocol_ToDo_Manager;
import cn.beldano.umlx.ui.todo.LXActivityTodoDetail;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 待办理页面
 */
public class WorkTaskWaitHandleActivity extends BaseActivity 
implements Protocol_ToDo_Manager.IToDo_Manager, Protocol_GetMyToDo.IGetMyToDo{

	private TitlePanel tp;
	
	/**
	 * Written by loaddata on a pool thread and read on the UI thread when message 0 binds it to
	 * the adapter.
	 */
	private List<LXTodoBean> data;
	private ListView lv_waithandle;
	
	private WorkTaskAdapter adapter;
	/**
	 * Set in onCreate and onResume and cleared in onPause.
	 */
	private WorkTaskWaitHandleActivity act;
	private ProgressDialog progressDialog;
	/**
	 * Registration key for both protocol listener tables; addProtocol and removeProtocol must use
	 * the same value.
	 */
	private String clsName = null;
	private PopupMenu popupMenu;
	private int deletepos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_waithandle_worktask);
		act = this;
		clsName = getClass().getSimpleName();
		initview();
		setAction();
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
		// Asks the server for this user's to-dos once the listener is in place. The reply lands in
		// onGetMyToDoresponse, which stores it and triggers a reload, while the next line shows
		// whatever is already stored locally.
		app.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, orgid, 1, 0, 0);
		ThreadPool.runMethod(loaddata);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		act = null;
	}
	
	private void removeProtocol() {
		app.ToDoEntrance.getMyToDo.event.remove(clsName);
		app.ToDoEntrance.managerToDo.event.remove(clsName);
	}
	
	private void addProtocol() {
		app.ToDoEntrance.getMyToDo.event.put(clsName, this);
		app.ToDoEntrance.managerToDo.event.put(clsName, this);
	}
	
	private void setAction() {
		tp.rightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu.showAsDropDown(v);
			}
		});
		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Positions follow the order of getMenuData, so position 0, 1 and 2 open the
				// editor in add mode with type 1, 2 and 3.
				switch (position) {
				case 0://重要任务
					Intent important = new Intent(context,LXActivityTodoEdit.class);
					important.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
					important.putExtra("type", 1);
					startActivity(important);
					break;
				case 1://普通任务
					Intent ordinary = new Intent(context,LXActivityTodoEdit.class);
					ordinary.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
					ordinary.putExtra("type", 2);
					startActivity(ordinary);
					break;
				case 2://一般任务
					Intent general = new Intent(context,LXActivityTodoEdit.class);
					general.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
					general.putExtra("type", 3);
					startActivity(general);
					break;
				}
			}
			
		});
		
		lv_waithandle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent edit = new Intent(context,LXActivityTodoDetail.class);
				// The position indexes data directly, which holds because the adapter was given
				// this same list.
				LXTodoBean ltb = data.get(position);
				// Opens the detail screen as Creator when the current user made the to-do,
				// otherwise as Exector.
				if (ltb.getCreateumid() == DataManager.getInstance().mySelf().UMId()) {
					edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
				}else if(ltb.getCreateumid() != DataManager.getInstance().mySelf().UMId()){
					edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
				}
				edit.putExtra("lxtodobean", ltb);
				startActivity(edit);
			}
		});
		
		lv_waithandle.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final LXTodoBean ltb = data.get(position);
				final int pos = position;
				// Only the creator gets the delete dialog; returning true consumes every long
				// press, so no click follows.
				if (ltb.getCreateumid() == umid) {//创建人长按事件
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("确定删除该工作任务吗?");
					builder.setNegativeButton("取消", null);
					builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Any connection state other than 2 stops the delete with a toast and
							// sends nothing.
							if (app.connNotificationState != 2) {
								UIToolKit.showToastShort(act, getString(R.string.no_network_prompt));
								return;
							}
							app.ToDoEntrance.managerToDo.sendDeleteToDo(umid, ltb.getOrgid(), 0, 2, ltb.getJobid());
							initProgress("", "正在删除...");
							progressDialog.show();
							deletepos = pos;
							// Starts a 15-second timeout; onToDo_ManagerResponse removes it, so
							// the timeout toast shows only if no reply arrives in time.
							hd.sendEmptyMessageDelayed(1, 15000);
						}
					});
					builder.show();
				}
				return true;
			}
		});
	}
	
	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("待办理");
		lv_waithandle = (ListView) findViewById(R.id.lv_waithandle);
		
		tp.setRightImg(R.drawable.title_add);
		// The flag argument is not read; the menu always has three entries.
		popupMenu = new PopupMenu(context, getMenuData(7));
	}
	
	public List<PopupMenu.MenuBean> getMenuData(int flag){
		List<PopupMenu.MenuBean> dataList = new ArrayList<PopupMenu.MenuBean>(7);
		PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_important, "重要任务");
		PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_ordinary, "普通任务");
		PopupMenu.MenuBean mb3 = new PopupMenu.MenuBean(R.drawable.pop_commonly, "一般任务");
		if (dataList.size()>0) {
			dataList.clear();
		}
		dataList.add(mb1);
		dataList.add(mb2);
		dataList.add(mb3);
		return dataList;
	}
	private void initProgress(String title, String message){
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}
	private void dismissProgress() {
		if (progressDialog!=null&&progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	Runnable loaddata = new Runnable() {
		@Override
		public void run() {
			// For orgid 5 this gives "status !=1 And orgid==5", ordered by createdate descending.
			String sql = "status !=1 And orgid=="+orgid;
			data = MyApp.db.findAllByWhere(LXTodoBean.class, sql, "createdate desc");
			// Binding is handed back to the UI thread through message 0, since this runs on a pool
			// thread.
			hd.sendEmptyMessage(0);
		}
	};
	public Handler hd = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The first load creates and attaches the adapter; later loads reuse it with the
				// new list.
				if (adapter!=null) {
					adapter.setData(data);
					adapter.notifyDataSetChanged();
				}else{
					adapter = new WorkTaskAdapter(context, data);
					lv_waithandle.setAdapter(adapter);
				}
				break;
			case 1:
				// Clears any further queued timeout messages before hiding the spinner.
				hd.removeMessages(1);
				dismissProgress();
				UIToolKit.showToastShort(context, "删除超时！");
				break;
			case 2:
				ThreadPool.runMethod(loaddata);
				break;
			case 3:
				UIToolKit.showToastShort(context, "删除成功！");
				// Rebinds whatever data holds now; the reload queued by message 2 posts its own
				// message 0 when it finishes.
				hd.sendEmptyMessage(0);
				break;
			case 4:
				UIToolKit.showToastShort(context, "删除失败！");
				break;
			}
		};
	};
	
	@Override
	public void onGetMyToDoresponse(List<LXTodoBean> firstList,
			List<LXTodoBean> secondList, int count, int orgid, double lasteditdate) {
		// Either list may be null; each non-null list is merged into the database separately.
		if(firstList!=null){
			saveToDo(firstList);
		}
		if (secondList!=null) {
			saveToDo(secondList);
		}
		// The sync marker moves only when the reply carried items, so an empty reply keeps the
		// previous date for this orgid.
		if (count>0) {
			Protocol_GetMyToDo.setLastDate(lasteditdate, orgid);
		}
		
		hd.sendEmptyMessage(2);
	}	
	@Override
	public void onToDo_ManagerResponse(int result, int orgid, int jobid,
			int etype) {
		
		// Any reply cancels the pending timeout and closes the spinner before the result is
		// checked.
		hd.removeMessages(1);
		dismissProgress();
		// A result of 0 is treated as success; any other value posts message 4 and leaves the
		// database untouched.
		if (result==0) {
			// Removes the to-do and its commit-detail rows, using the orgid and jobid from the
			// reply.
			MyApp.db.deleteByWhere(LXTodoBean.class, "orgid=="+orgid+" And jobid=="+jobid);
			MyApp.db.deleteByWhere(LXToDoCommitDetailBean.class, "orgid=="+orgid+" And jobid=="+jobid);
			// Message 2 reloads the list from the database, which no longer holds the deleted
			// rows, and rebinds the adapter on the UI thread.
			hd.sendEmptyMessage(2);
			hd.sendEmptyMessage(3);
		}else{
			hd.sendEmptyMessage(4);
		}
	}
	
	/**
	 * Upserts each bean by its jobid and orgid pair: an existing row is updated, otherwise the
	 * bean is inserted.
	 */
	private void saveToDo(List<LXTodoBean> todoList) {
		
		if (todoList!=null) {
			for (int i = 0; i < todoList.size(); i++) {
				LXTodoBean ltb = todoList.get(i);
				List<LXTodoBean> ltbList = MyApp.db.findAllByWhere(LXTodoBean.class, "jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid());
				if (ltbList!=null&&ltbList.size()>0) {
					// The first local match supplies the three haswarn flags. For example, if the
					// local row has haswarn1 set, the incoming bean gets it too before the update,
					// so a server refresh does not overwrite these local flags.
					LXTodoBean localBean = ltbList.get(0);
					ltb.setHaswarn1(localBean.getHaswarn1());
					ltb.setHaswarn2(localBean.getHaswarn2());
					ltb.setHaswarn3(localBean.getHaswarn3());
					MyApp.db.update(ltb, "jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid());
				}else{
					MyApp.db.save(ltb);
				}
			}
		}
	}
	
}
