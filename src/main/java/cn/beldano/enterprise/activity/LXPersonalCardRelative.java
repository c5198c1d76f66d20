/*
 * Shows the project plans (show_tag 1) or work to-dos (show_tag 2) that involve the person whose
 * card opened this screen, chosen by the show_tag, umid and userid intent extras; show_tag 3 only
 * sets the title. Rows are first read from the local database, keeping only those whose member
 * lists contain userid, and a server refresh is then requested in onResume. Server responses are
 * written to the database and handler message 0 rebuilds the list from it. This activity listens
 * for responses only between onResume and onPause, under the key getMyName(). A 9-second timeout
 * message guards each progress dialog, and long-press deletion goes through a confirmation dialog
 * and a response callback.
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

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.protocol.todo.Protocol_GetMyToDo;
import cn.beldano.umlx.protocol.todo.Protocol_ToDo_Manager;
import cn.beldano.umlx.ui.adapter.LXAdapterProjectPlanList;
import cn.beldano.umlx.ui.adapter.LXAdapterReview;
import cn.beldano.umlx.ui.adapter.LXAdapterTodoList;
import cn.beldano.umlx.ui.project.plan.ComparatorLXProjectPlan;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail;
import cn.beldano.umlx.ui.todo.LXActivityTodoDetail;
import cn.beldano.umlx.ui.todo.LXTodoBeanComparator;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 功能: 从个人名片进入的 个人相关 项目 待办
 */
public class LXPersonalCardRelative extends BaseActivity implements Protocol_ManagerPlan.ManagerPlan ,Protocol_GetMyToDo.IGetMyToDo ,Protocol_ToDo_Manager.IToDo_Manager {

	/**
	 * Set to the current instance in onCreate and onResume and cleared in onPause, so it refers to
	 * this screen only while it is in the foreground.
	 */
	public static LXPersonalCardRelative act;

	TitlePanel tp;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Member id of the card's owner; it is sent with the to-do fetch and delete requests and
	 * compared with the signed-in user to decide whether own plans are also fetched.
	 */
	int umid;
	/**
	 * Compared against the plan and to-do member lists to decide which rows belong to this person.
	 */
	String userid;

	/** 显示项目 办公 */
	ListView detailList;
	
	LXAdapterReview adapter_log;
	List<LXLogBean> data_log;
	
	/**办公列表 界面数据*/
	LXAdapterProjectPlanList adapter_project =null;
	List<LXProjectPlanBean> data_project;
	
	/**办公待办 界面数据*/
	private LXAdapterTodoList adapter_todo;
	private List<LXTodoBean> data_todo;
	/**
	 * Filtered view of data_todo used by the popup menu; it is reused and cleared on each filter
	 * so that data_todo itself keeps every row.
	 */
	private List<LXTodoBean> data_todo_temp;
	
	/**顶标签*/
	int showDataTag;
	
	PopupMenu menu = null;
	
	/**
	 * Lock shared by initdata and updateOthers so that a rebuild of data_project and a merge of a
	 * pushed plan do not interleave.
	 */
	Object data_sync = new Object();

	private final String tag = "LXPersonalCardRelative";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_rel_list);
		act = this;
		// 1 selects project plans, 2 to-dos and 3 the work log; every switch in this class
		// branches on this value.
		showDataTag = getIntent().getIntExtra("show_tag", 0);
		umid = getIntent().getIntExtra("umid", 0);
		userid = getIntent().getStringExtra("userid");

		Logger.i(tag, "LXPersonalCardRelative"+"showDataTag:"+showDataTag+" userid:"+userid);

		if(userid == null){
			UIToolKit.showToastShort(context, "数据异常");
			finish();
		}
		
		// Order matters: initView needs the ListView, initdata creates the adapters and lists, and
		// setListAdapter attaches the adapter that initdata built.
		initView(showDataTag);
		initdata(showDataTag);
		setListAdapter(showDataTag);
	}

	@Override
	protected void onResume() {
		act = this;
		// Listeners must be registered before the requests below are sent, or their responses
		// would have nowhere to go.
		addProtocol();
		if (showDataTag == 1) {
			if (data_project.size() == 0) {
				showProgress("提示", "正在获取数据..");
			}
			app.projectplan.getMyviewplan.getMyViewPlan();
			// The card owner's own plans are fetched only when the card belongs to the signed-in
			// user; other people's cards only get the viewable-plan request.
			if(umid == DataManager.getInstance().mySelf().UMId()){
				app.projectplan.getMyplan.getMyOwnPlan();
			}
		} else if (showDataTag == 2) {
			if (data_todo.size() == 0) {
				showProgress("提示", "正在获取数据..");
			}
			getMyToDo(umid);
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		act = null;		
		// Drops any pending 9-second timeout so that it cannot show a toast after the screen has
		// left the foreground.
		hd.removeMessages(3);
		removeProtocol();
		dismissProgress();
		super.onPause();
	}

	private void initView(int tag) {
		tp = new TitlePanel(this);
		detailList = (ListView) load(R.id.detail_list);
		String title = "项目计划";
		if(tag == 2){
			title = "工作任务";
			init();
			tp.setRight(R.drawable.x_bg_btn_more);
			tp.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.showAsDropDown(v);
				}
			});
		} else if(tag == 3){
			title = "工作日志";
		}
		tp.setTtile(title);
		detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Plans are read from data_project by position, while to-dos are read through the
				// adapter, because the popup menu may have switched the adapter to the filtered
				// data_todo_temp.
				switch (showDataTag) {
				case 1:
					LXProjectPlanBean bean = data_project.get(position);
					int umid = DataManager.getInstance().mySelf().UMId();
					Intent edit = new Intent(LXPersonalCardRelative.this.context,LXActivityProjectPlanDetail.class);
					// 利用状态去区分是创建者还是执行者
					if(umid == bean.getCreateumid()){
						edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Creator);
					}else{
						edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Exector);
					}
					edit.putExtra("id", bean.getProjectid());
					LXPersonalCardRelative.this.context.startActivity(edit);
					break;

				case 2:
					Intent edit2 = new Intent(LXPersonalCardRelative.this.context,LXActivityTodoDetail.class);
					LXTodoBean ltb = (LXTodoBean) adapter_todo.getItem(position);
					if(ltb.getCreateumid() == DataManager.getInstance().mySelf().UMId()){
						edit2.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
					}else if(ltb.getCreateumid() != DataManager.getInstance().mySelf().UMId()){
						edit2.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
					}
					edit2.putExtra("lxtodobean", ltb);
					LXPersonalCardRelative.this.context.startActivity(edit2);
					break;

				}
			}
		});
		detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Plans can be deleted only by their creator, whereas to-dos always get the
				// confirmation dialog. Returning true consumes the long press so that the item
				// click does not fire as well.
				switch (showDataTag) {
				//删除计划
				case 1:

					if(LXPersonalCardRelative.this.data_project.get(position).getCreateumid() == DataManager.getInstance().mySelf().UMId()){
						deletePlan(LXPersonalCardRelative.this.data_project.get(position));
					}

					break;
				//删除待办
				case 2:
					deleteToDo((LXTodoBean)adapter_todo.getItem(position));
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Rebuilds the list and its adapter from the local database for the given tag. For plans, rows
	 * of the current org are read newest-edited first, kept only if userid is in their committee
	 * or refer list, de-duplicated by projectid and then sorted. For to-dos, only the committee
	 * list is checked. Because a new to-do adapter is built on data_todo each time, any menu
	 * filter is reset to "all" after a reload.
	 */
	private void initdata(int tag) {
		
		int orgid = getCurOrgid_Base();
		
		switch (tag) {
		case 1:
			synchronized (data_sync) {
				adapter_project = new LXAdapterProjectPlanList(context);
				data_project = new ArrayList<LXProjectPlanBean>();
				List<LXProjectPlanBean> prolist = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "orgid==" + orgid,"lasteditdate desc");
				// A null query result is treated as an empty list.
				int size = prolist == null ? 0 : prolist.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						LXProjectPlanBean p = prolist.get(i);
						if (p == null) {
							continue;
						}
						if(p.getCommittelist().contains(userid) || p.getReferlist().contains(userid)){
							addProject(p);
						}
					}
				}
				if (data_project.size() > 0) {
					ComparatorLXProjectPlan copm = new ComparatorLXProjectPlan();
					Collections.sort(data_project, copm);
				}
				adapter_project.setData(data_project);
				adapter_project.notifyDataSetChanged();	
			}
			break;

		//待办
		case 2:
			data_todo = new ArrayList<LXTodoBean>();
			List<LXTodoBean> todolist = MyApp.db.findAllByWhere(LXTodoBean.class, " orgid==" + orgid, "createdate desc");
			for(int i=0;i<todolist.size();i++){
				LXTodoBean to =todolist.get(i);
				if(to.getCommittelist().contains(userid)){
					data_todo.add(to);
				}
			}
			if (data_todo.size() > 0) {
				Collections.sort(data_todo, new LXTodoBeanComparator());
			}
			adapter_todo = new LXAdapterTodoList(context, data_todo);
			break;

		}
	}

	/**
	 * Must run after initdata, because initdata replaces the adapter instances that this method
	 * attaches.
	 */
	private void setListAdapter(int tag) {
		switch (tag) {
		case 1:
			detailList.setAdapter(adapter_project);
			break;
		case 2:
			detailList.setAdapter(adapter_todo);
			break;
		}
	}

	/**
	 * Registers this activity in each protocol's event map under getMyName(); removeProtocol must
	 * remove the same keys for the same tag.
	 */
	public void addProtocol() {
		if(showDataTag == 1){
			app.projectplan.managerPlan.event.put(getMyName(), this);
		}else if(showDataTag == 2){
			app.ToDoEntrance.getMyToDo.event.put(getMyName(), this);
			app.ToDoEntrance.managerToDo.event.put(getMyName(), this);
		}else if(showDataTag == 3){
			
		}
	}
	
	public void removeProtocol(){
		if(showDataTag == 1){
			app.projectplan.managerPlan.event.remove(getMyName());
		}else if(showDataTag == 2){
			app.ToDoEntrance.getMyToDo.event.remove(getMyName());
			app.ToDoEntrance.managerToDo.event.remove(getMyName());
		}
	}
	
	/**
	 * Handles only successful deletions (etype 2): the plan and its commit details are removed
	 * from the database, and message 0 posts the reload to the handler's thread. Other results and
	 * types are only logged.
	 */
	@Override
	public void onManagerPlanResponse(int result, int orgid, int projectid, int etype) {
		Logger.i(tag, "result:" + result + ",orgid:" + orgid + ",projectid:"+ projectid + ",etype:" + etype);
		if (result == 0) {
			switch (etype) {
			//删除
			case 2:
				MyApp.db.deleteByWhere(LXProjectPlanBean.class, "orgid==" + orgid + " and projectid==" + projectid);
				MyApp.db.deleteByWhere(LXProjectPlanCommitDetail.class, "orgid==" + orgid + " and projectid==" + projectid);
				hd.sendEmptyMessage(0);
				break;

			default:
				break;
			}

		}
	}
	
	/**
	 * Type 0 or 1 merges or adds the pushed plan, type 2 removes it, and any other type is
	 * ignored.
	 */
	public void MemOthersData(int type, LXProjectPlanBean bean) {
		switch (type) {
		case 0:
		case 1:
			updateOthers(bean);
			break;
		case 2:
			deleteOthers(bean);
			break;
		}
	}
	
	/**
	 * Looks up the plan by projectid. If it is found, the pushed bean is merged into the existing
	 * row through TaxLoader.superCopyIn and the list is not re-sorted. If it is not found, the
	 * plan is added and the list is re-sorted through buildRightData.
	 */
	public void updateOthers(LXProjectPlanBean bean) {
		synchronized (data_sync) {
			if (bean != null) {
				Logger.d(tag, "updateOthers:" + TaxLoader.superToString(bean));
				boolean isExist = false;
				for (LXProjectPlanBean p : data_project) {
					if (bean.getProjectid() == p.getProjectid()) {
						TaxLoader.superCopyIn(bean, p);
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					addProject(bean);
					buildRightData();
				}
			}
		}
	}
	
	/**
	 * A row is removed only when both id and projectid match the pushed bean.
	 */
	public void deleteOthers(LXProjectPlanBean bean) {
		if (bean != null) {
			Logger.e(tag, "deleteOthers:" + TaxLoader.superToString(bean));
			LXProjectPlanBean delBean = null;
			for (LXProjectPlanBean p : data_project) {
				if (bean.getId() == p.getId()
						&& bean.getProjectid() == p.getProjectid()) {
					delBean = p;
					break;
				}
			}
			if (delBean != null) {
				data_project.remove(delBean);
				buildRightData();
			}
		}
	}
	
	/**
	 * Creates and attaches the plan adapter if none exists yet, then re-sorts data_project and
	 * pushes it to the adapter.
	 */
	public void buildRightData(){
		if (adapter_project == null) {
			adapter_project = new LXAdapterProjectPlanList(this);
			detailList.setAdapter(adapter_project);
		}
		ComparatorLXProjectPlan copm = new ComparatorLXProjectPlan();
		Collections.sort(data_project, copm);
		adapter_project.setData(data_project);
		adapter_project.notifyDataSetChanged();
	}

	private void reloadData() {
		initdata(showDataTag);
		setListAdapter(showDataTag);
	}

	/**
	 * Confirming only sends the delete request; the list changes once onManagerPlanResponse
	 * reports success.
	 */
	public void deletePlan(final LXProjectPlanBean bean) {
		if (bean != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("确定要删除“" + bean.getSname() + "”?");
			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					app.projectplan.managerPlan.deletePlan(bean);
				}
			});

			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}
	
	private void deleteToDo(final LXTodoBean ltb) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("确定要删除“" + ltb.getSname() + "”吗?");
		builder.setNegativeButton("取消", null);
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request is sent with the card owner's umid; the outcome arrives in
				// onToDo_ManagerResponse.
				app.ToDoEntrance.managerToDo.sendDeleteToDo(umid, ltb.getOrgid(), 0, 2, ltb.getJobid());
			}
		});
		builder.show();
	}
	
	/**
	 * The fetch is sent only when app.connNotificationState equals 2. Otherwise a toast is shown,
	 * and any progress dialog stays open until the 9-second timeout or onPause closes it.
	 */
	private void getMyToDo(int umid) {
		if (app.connNotificationState == 2) {

			if (data_todo.size() == 0) {

			}
			app.ToDoEntrance.getMyToDo.sendGetMyToDo(umid,getCurOrgid_Base(), 1, 0, 0);
		} else {
			UIToolKit.showToastShort(act,getString(R.string.net_contect_timeout));
		}
	}
	
	/**
	 * Inserts new to-dos and updates existing ones, matched on jobid and orgid. The locally stored
	 * haswarn1–3 flags are copied onto the incoming bean before the update so that server data
	 * does not reset them. A null list is skipped.
	 */
	private void saveToDo(List<LXTodoBean> todoList) {
		if (todoList != null) {
			for (int i = 0; i < todoList.size(); i++) {
				LXTodoBean ltb = todoList.get(i);
				List<LXTodoBean> ltbList = MyApp.db.findAllByWhere(LXTodoBean.class, "jobid==" + ltb.getJobid() + " and orgid==" + ltb.getOrgid());
				if (ltbList != null && ltbList.size() > 0) {
					LXTodoBean localBean = ltbList.get(0);
					ltb.setHaswarn1(localBean.getHaswarn1());
					ltb.setHaswarn2(localBean.getHaswarn2());
					ltb.setHaswarn3(localBean.getHaswarn3());
					MyApp.db.update(ltb, "jobid==" + ltb.getJobid()+ " and orgid==" + ltb.getOrgid());
				} else {
					MyApp.db.save(ltb);
				}
			}
		}
	}
	
	/**
	 * Bound to the thread that created the activity, so database reloads and UI updates run there.
	 * Message 0 reloads from the database, 1 and 2 apply pushed plans, 3 is the request timeout,
	 * and -1 shows an error text.
	 */
	public Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				reloadData();
				break;

			case 1:
				hd.removeMessages(3);
				dismissProgress();
				Logger.i(tag, "LXPersonalCardRelativehandle 1>>>>>>>>>>>>" + "type:"+ msg.arg1);
				
				LXProjectPlanBean lxpro = (LXProjectPlanBean)msg.obj;
				// Message 1 applies a pushed plan only if userid is in its refer list; message 2
				// checks the committee list instead.
				if(lxpro!=null && lxpro.getReferlist().contains(userid)){
					MemOthersData(msg.arg1, lxpro);
					adapter_project.notifyDataSetChanged();
				}
				
				break;
			case 2:
				hd.removeMessages(3);
				dismissProgress();
				Logger.i(tag, "LXPersonalCardRelativehandle 2>>>>>>>>>>>>" + "type:"+ msg.arg1);
				
				LXProjectPlanBean lxp = (LXProjectPlanBean)msg.obj;
				// When msg.obj is null, as sent by onToDo_ManagerResponse on failure, this case
				// only cancels the timeout and closes the progress dialog.
				if(lxp!=null && lxp.getCommittelist().contains(userid)){
					MemOthersData(msg.arg1, lxp);
					adapter_project.notifyDataSetChanged();
				}
				
				break;
			case 3:
				Logger.i(tag, "LXPersonalCardRelativehandle 2>>>>>>>>>>>>" );
				UIToolKit.showToastShort(
						LXPersonalCardRelative.this.context, "请求超时");
				dismissProgress();
				break;
			case -1:
				hd.removeMessages(-11);
				String str = msg.obj.toString();
				// A blank error text falls back to a generic "删除失败" toast.
				if (StringToolKit.notBlank(str)) {
					UIToolKit.showToastShort(context, str);
				} else {
					UIToolKit.showToastShort(context, "删除失败");
				}
				break;
			}
		}
	};
	
	@Override
	public void onToDo_ManagerResponse(int result, int orgid, int jobid,int etype) {
		Logger.i(tag, "LXPersonalCardRelative onToDo_ManagerResponse"+" result:"+result + " jobid:" + jobid+ " etype:" + etype);
		hd.removeMessages(6);
		// On success, the to-do and its commit details are deleted locally and message 0 rebuilds
		// the list; on failure, message 2 closes the progress state.
		if (result == 0) {
			MyApp.db.deleteByWhere(LXTodoBean.class, "orgid==" + orgid+ " And jobid==" + jobid);
			MyApp.db.deleteByWhere(LXToDoCommitDetailBean.class, "orgid==" + orgid+ " And jobid==" + jobid);
			hd.sendEmptyMessage(0);
		} else {
			Message msg = hd.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		}
	}
	
	@Override
	public void onGetMyToDoresponse(List<LXTodoBean> list0,	List<LXTodoBean> list1, int count, int orgid, double lasteditdate) {
		hd.removeMessages(3);
		dismissProgress();
		saveToDo(list0);
		saveToDo(list1);
		hd.sendEmptyMessage(0);
	}
	
	/**
	 * Builds the to-do filter menu. Position 0 keeps rows whose status is not 1, position 1 keeps
	 * rows whose status is 1, and position 2 restores the full list. For example, with statuses
	 * [0, 1, 2], position 0 shows the rows with 0 and 2, and position 1 shows only the row with 1.
	 */
	public void init() {
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>();
		PopupMenu.MenuBean m1 = new PopupMenu.MenuBean(R.drawable.pop_edit, "待办理");
		PopupMenu.MenuBean m2 = new PopupMenu.MenuBean(R.drawable.pop_exchange, "已办理");
		PopupMenu.MenuBean m3 = new PopupMenu.MenuBean(R.drawable.pop_del, "全部");
		data.add(m1);
		data.add(m2);
		data.add(m3);
		AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
				LXPersonalCardRelative.this.menu.dismiss();
				switch (position) {

				case 0:
					if (data_todo_temp == null) {
						data_todo_temp = new ArrayList<LXTodoBean>();
					} else {
						data_todo_temp.clear();
					}
					for (int i = 0; i < data_todo.size(); i++) {
						LXTodoBean to = data_todo.get(i);
						if (to.getStatus() != 1) {
							data_todo_temp.add(to);
						}

					}

					adapter_todo.setData(data_todo_temp);
					adapter_todo.notifyDataSetChanged();

					break;
				case 1:
					if (data_todo_temp == null) {
						data_todo_temp = new ArrayList<LXTodoBean>();
					} else {
						data_todo_temp.clear();
					}
					for (int i = 0; i < data_todo.size(); i++) {
						LXTodoBean to = data_todo.get(i);
						if (to.getStatus() == 1) {
							data_todo_temp.add(to);
						}

					}
					adapter_todo.setData(data_todo_temp);
					adapter_todo.notifyDataSetChanged();

					break;

				case 2:
					adapter_todo.setData(data_todo);
					adapter_todo.notifyDataSetChanged();
					break;
				}
			}
		};
		menu = new PopupMenu(context, data);
		menu.setOnItemClickListener(oicl);
	}
	
	/**
	 * Skips null beans and beans whose projectid is already in data_project, so the same project
	 * is never listed twice.
	 */
	private void addProject(LXProjectPlanBean project) {
		if (project != null) {
			boolean exist = false;
			for (int i = 0; i < data_project.size(); i++) {
				LXProjectPlanBean p = data_project.get(i);
				if (p.getProjectid() == project.getProjectid()) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				data_project.add(project);
			}
		}
	}

	private void showProgress(String title, String message) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
		// If no response cancels message 3 within 9000 ms, the handler shows "请求超时" and closes
		// this dialog.
		hd.sendEmptyMessageDelayed(3, 9000);		
		progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
