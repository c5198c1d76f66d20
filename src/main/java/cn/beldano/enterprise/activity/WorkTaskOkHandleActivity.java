/*
 * Lists local to-do rows with status 1 for the current org, keeps them in step with the server,
 * and lets the creator delete a row with a long press. onResume registers this activity under its
 * class name in two event maps, asks the server for to-dos and loads rows from the database on a
 * pool thread; onPause removes the registrations. Background work reaches the UI only through
 * handler hd: message 0 binds data, and 2 reloads it. A server reply upserts rows and then
 * reloads. A delete shows a progress dialog and arms a 15-second timeout, which the delete reply
 * cancels.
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
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.todo.Protocol_GetMyToDo;
import cn.beldano.umlx.protocol.todo.Protocol_ToDo_Manager;
import cn.beldano.umlx.ui.todo.LXActivityTodoDetail;
import cn.beldano.umlxe.R;

import java.util.List;

public class WorkTaskOkHandleActivity extends BaseActivity  implements Protocol_GetMyToDo.IGetMyToDo,Protocol_ToDo_Manager.IToDo_Manager{
	private WorkTaskOkHandleActivity act;
	private TitlePanel tp;
	private ListView lv_waithandle;
	private List<LXTodoBean> data;
	private ProgressDialog progressDialog;
	/**
	 * Set to the tapped position each time a delete request is sent.
	 */
	private int deletepos;//要删除的位置
	private WorkTaskAdapter adapter;
	/**
	 * Key for both event maps, so the put in addProtocol and the remove in removeProtocol refer to
	 * the same entry.
	 */
	private String clsName=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waithandle_worktask);
		act=this;
		clsName=this.getClass().getSimpleName();
		initview();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again here because onPause clears it, and the no-network toast in the delete dialog
		// uses act.
		act=this;
		addProtocol();
	// The server request goes out once the listener is in place, but local rows are shown at once.
	// When the reply arrives, message 2 reloads from the database.
	app.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, orgid, 1, 0, 0);
	ThreadPool.runMethod(loaddata);
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		act=null;
	}
	private void removeProtocol() {
		app.ToDoEntrance.getMyToDo.event.remove(clsName);
		app.ToDoEntrance.managerToDo.event.remove(clsName);
	}

	private void addProtocol() {
		app.ToDoEntrance.getMyToDo.event.put(clsName, this);
		app.ToDoEntrance.managerToDo.event.put(clsName, this);
	}
	private void setAction(){
		lv_waithandle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent edit = new Intent(context,LXActivityTodoDetail.class);
				LXTodoBean ltb = data.get(position);
				if(ltb.getCreateumid()==DataManager.getInstance().mySelf().UMId()){
					//我创建的
					if(ltb.getEdittype()==0){
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
					}else{
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
					}
				}else if(ltb.getCreateumid()!=DataManager.getInstance().mySelf().UMId()){
					//别人创建的
					edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
				}
				edit.putExtra("lxtodobean", ltb);
				context.startActivity(edit);
			
			}
		});
		lv_waithandle.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
			
				final LXTodoBean ltb = data.get(position);
				final int pos = position;
				// Only rows whose creator is the current umid get a delete dialog. For other rows
				// the long press is still consumed, since true is returned, but nothing is shown.
				if(ltb.getCreateumid() == umid){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("确定要删除“"+ltb.getSname()+"”吗?");
					builder.setNegativeButton("取消", null);
					builder.setNeutralButton("确定", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The delete is sent only when connNotificationState is 2; any other
							// value shows the no-network toast and sends nothing.
							if(app.connNotificationState!=2){
								UIToolKit.showToastShort(act, WorkTaskOkHandleActivity.this.getString(R.string.no_network_prompt));
							}else{
								app.ToDoEntrance.managerToDo.sendDeleteToDo(umid, ltb.getOrgid(), 0, 2, ltb.getJobid());
								initProgress("", "正在删除...");
								progressDialog.show();
								// Only one pending delete is tracked, so a second delete before
								// the reply overwrites this position.
								deletepos = pos;
								// If no delete reply removes it first, message 1 fires after 15000
								// ms and reports a timeout.
								hd.sendEmptyMessageDelayed(1, 15000);
							}
							
						}});
					builder.show();
				}
				return true;
			}
		});	
	}
	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("已办理");
		lv_waithandle=(ListView) findViewById(R.id.lv_waithandle);
		
	}

	/**
	 * 初始化进度条
	 */
	private void initProgress(String title,String message){
		// A new dialog is built for each delete, so dismissProgress only ever closes the latest
		// one.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}
	
	/**
	 * 关闭进度条
	 */
	private void dismissProgress(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	Runnable loaddata = new Runnable(){

		@Override
		public void run() {
			// Matches status 1 rows for the current org, and results come newest createdate first.
			String sql = "status =1 And orgid=="+orgid;
			data = MyApp.db.findAllByWhere(LXTodoBean.class,sql,"createdate desc");
			// data is replaced on the pool thread, and message 0 then hands it to the adapter on
			// the handler's thread.
			hd.sendEmptyMessage(0);
		}};
	@Override
	public void onGetMyToDoresponse(List<LXTodoBean> firstList, List<LXTodoBean> secondList, int count, int orgid,double lasteditdate) {
		// Both lists are upserted, but the last-edit date is stored only when count is above 0.
		saveToDo(firstList);
		saveToDo(secondList);
		if(count>0){
			Protocol_GetMyToDo.setLastDate(lasteditdate, orgid);
		}
		hd.sendEmptyMessage(2);
	}

	@Override
	public void onToDo_ManagerResponse(int result, int orgid, int jobid,
			int etype) {
		// The timeout is cancelled first, so a reply arriving before 15 s never shows the timeout
		// toast.
		hd.removeMessages(1);
		dismissProgress();
		if(result == 0){
			// Both the to-do row and its commit-detail rows with the same orgid and jobid are
			// removed.
			MyApp.db.deleteByWhere(LXTodoBean.class,"orgid=="+orgid+" And jobid=="+jobid);
			MyApp.db.deleteByWhere(LXToDoCommitDetailBean.class,"orgid=="+orgid+" And jobid=="+jobid);
			// Message 2 reloads the list from the database, which no longer holds the deleted
			// rows, and rebinds the adapter on the UI thread.
			hd.sendEmptyMessage(2);
			hd.sendEmptyMessage(3);
		}else{
			hd.sendEmptyMessage(4);
		}
		
	}
	/**
	 * Upserts by jobid and orgid. When a local row exists, its haswarn1 to haswarn3 flags are
	 * copied onto the incoming bean before the update, so local warning flags win over the
	 * server's. A null list is skipped.
	 */
	private void saveToDo(List<LXTodoBean> todoList) {
		if(todoList!=null){
			for(int i=0;i<todoList.size();i++){
				LXTodoBean ltb = todoList.get(i);
				List<LXTodoBean> ltbList = MyApp.db.findAllByWhere(LXTodoBean.class,"jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid());
				if(ltbList!=null&&ltbList.size()>0){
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
	/**
	 * Message codes: 0 binds data, 1 is the delete timeout, 2 starts a reload, 3 reports delete
	 * success, and 4 reports failure.
	 */
	public Handler hd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The adapter is created on the first load; later loads swap its data and notify
				// it.
				if(adapter != null){
					adapter.setData(data);
					adapter.notifyDataSetChanged();
				}else{
					adapter = new WorkTaskAdapter(context,data);
					lv_waithandle.setAdapter(adapter);
				}
				break;
			case 1:
				removeMessages(1);
				dismissProgress();
				UIToolKit.showToastShort(context, "删除超时！");
				break;
			case 2:
				ThreadPool.runMethod(loaddata);
				break;
			case 3:
				UIToolKit.showToastShort(context, "删除成功！");
				// Rebinds whatever data holds now; the reload started by message 2 sends its own
				// message 0 when it finishes.
				hd.sendEmptyMessage(0);
				break;
			case 4:
				UIToolKit.showToastShort(context, "删除失败！");
				break;
			default:
				break;
			}
		}};
}
