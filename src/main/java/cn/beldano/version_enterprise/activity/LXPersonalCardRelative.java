package cn.beldano.version_enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import cn.beldano.business.lytax.BeanHelper;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupItem;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.project.plan.ILXProjectPlanManagerResp;
import cn.beldano.umlx.protocol.todo.ILXTodoListResp;
import cn.beldano.umlx.protocol.todo.ILXTodoManagerResp;
import cn.beldano.umlx.ui.adapter.LXProjectPlanAdapter;
import cn.beldano.umlx.ui.adapter.LXTodoAdapter;
import cn.beldano.umlx.ui.project.plan.CmpLxPlanSort;
import cn.beldano.umlx.ui.todo.CmpLxTodoSort;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 个人相关：项目，安排
 */
public class LXPersonalCardRelative extends BaseActivity
    implements  ILXProjectPlanManagerResp, ILXTodoManagerResp, ILXTodoListResp
  {
	  /**
	   * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
	   * screen is in the foreground; requestTodoList uses it as the toast context.
	   */
	  public static LXPersonalCardRelative instance;
	 TitleBar titleBar;
	 ListView detailList;
	 int showTag;//展示数据 1项目计划，2工作任务，3工作日志
	 /**
	  * Whose data is requested from the server; long-press delete is offered only when this equals
	  * the current user's umid.
	  */
	 int umId;
	 // 通过这个参数查看谁的项目信息
	 String userId;
	 /**
	  * Holds plans in which userId appears in the committee list or the refer list, one entry per
	  * projectid; the plan adapter is given this same list, so list positions match adapter
	  * positions.
	  */
	 List<LXProjectPlanBean> planList;
	 LXProjectPlanAdapter planAdapter = null;
	 /**
	  * Only tasks whose committee list contains userId; copied-to tasks are saved to the database
	  * but left out of this list.
	  */
	 List<LXTodoBean> todoList;//工作任务
     List<LXTodoBean> otherTodoList;
	 LXTodoAdapter todoAdapter;
	 PopupMenu popupMenu = null;
	 private ProgressDialog progressDialog;
	 /** 注意：有加载和更新多个地方，需要频繁地删除和添加，所以需要线程安全的同步 **/
	 Object lock = new Object();
	 private final String logTag = "LXPersonalCardRelative";
	@Override
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		setContentView(R.layout.activity_personal_rel_list);
		instance = this;
		// A missing extra gives 0, which matches no case in the switches, so the screen stays
		// empty and no listener is registered.
		showTag =  getIntent().getIntExtra("show_tag", 0);
		umId = getIntent().getIntExtra("umid", 0);
		userId = getIntent().getStringExtra("userid");
		Logger.debug(logTag, "LXPersonalCardRelativeshowDataTag:" + showTag +" userid:" + userId);
		if(userId == null){
			ToastUtils.showToast(context, "数据异常");
			this.finish();
		}
		// initView must run first so detailList exists, and loadData must run before bindAdapter
		// because it creates the adapter that bindAdapter attaches.
		initView(showTag);
		loadData(showTag);
		bindAdapter(showTag);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		instance = this;
		// Listeners are registered here and removed in onPause, so server callbacks reach this
		// screen only while it is visible.
		register();
		switch(showTag){
		case 1:
			//加载提示语
			if(planList.size() == 0){
				showProgress("提示", "正在获取数据..");
			}
			app.projectPlan.planQuery.requestPlans();
			// Own plans are requested in addition only when the viewed user is the signed-in user.
			if(umId == DataManager.getInstance().getCurrentUser().getUmid()){
			//主动发起请求
				app.projectPlan.ownPlanQuery.requestOwnPlans();
			}
			break;
		case 2:
			//加载提示语
			if(todoList.size() == 0){
				showProgress("提示", "正在获取数据..");
			}
			requestTodoList(umId);
			//调用请求工作列表请求
			break;
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		instance = null;
		// Drops the pending 9-second auto-hide message that showProgress posted, since the dialog
		// is dismissed just below anyway.
		this.handler.removeMessages(3);
		unregister();
		hideProgress();
		super.onPause();
	}
	
	private void initView(int showDataTag){
		titleBar = new TitleBar(this);
		detailList = (ListView) findView(R.id.detail_list);
		String title = "项目计划";
		
		if(showDataTag == 2){
			//工作任务
			title = "工作任务";
			initPopupMenu();
			titleBar.setRightButtonImage(R.drawable.x_bg_btn_more);
			titleBar.rightButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// 显示popupMenu
						popupMenu.show(v);
				}
			});
		}else if(showDataTag == 3){
			//工作查看安排
			title = "工作日志";
		}
		titleBar.setTitle(title);
		detailList.setOnItemClickListener(new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position indexes the adapter's items; on a plan this opens the plan detail
			// screen with a flag saying it came from the personal card, and on a task it only
			// shows a toast.
			switch(showTag){
			case 1:
				LXProjectPlanBean curPlan = planAdapter.items.get(position);
				Intent intent = new Intent(LXPersonalCardRelative.this,LXProjectPlanDetail.class);
        	    intent.putExtra("LXProjectPlanBean", curPlan);
        	    intent.putExtra(LXProjectPlanDetail.PERSONAL_CARD_PLAN, true);
                startActivity(intent);
                break;
			case 2:
				LXTodoBean curTodo = todoAdapter.items.get(position);
				Toast.makeText(context, "跳转到该任务的处理界面:" + curTodo.getSname(), Toast.LENGTH_SHORT).show();
		        break;
			}
		     }});
		
		detailList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				if(umId == DataManager.getInstance().getCurrentUser().getUmid()){
					if(showTag == 1){
						LXProjectPlanBean plan = planList.get(position);
						confirmDeletePlan(plan);
					}else if(showTag == 2){
						LXTodoBean td = todoList.get(position);
						confirmDeleteTodo(td);
					} else if (showTag == 3) {
						
					}
				}
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
			
		});
	}
	
	/**
	 * Rebuilds the in-memory list from the database on every call (startup and each reload),
	 * replacing the previous list and, for both tags, the adapter.
	 */
	private void loadData(int showDataTag) {
		int orgId = getOrgId();
		switch(showDataTag){
		case 1:
			synchronized(lock) {
				planAdapter = new LXProjectPlanAdapter(context);
				planList =  new ArrayList<LXProjectPlanBean>();
				// Rows come newest-edited first, and addPlanIfAbsent keeps the first row for each
				// projectid, so among duplicates the one with the latest lasteditdate wins; e.g.
				// two rows for projectid 7 edited at times 5 and 9 leave only the time-9 row.
				List<LXProjectPlanBean> sysPlanList = (List<LXProjectPlanBean>) MyApp.db.findAllByWhere(LXProjectPlanBean.class,  "orgid==" + orgId, "lasteditdate desc");
				int size =  sysPlanList == null ? 0 : sysPlanList.size();
				if(size > 0){
					for(int i = 0; i < size; i++){
						LXProjectPlanBean item = sysPlanList.get(i);
						if(item != null && (item.getCommittelist().contains(userId)  || item.getReferlist().contains(userId))){
							addPlanIfAbsent(item);
							continue;
						}
						// 去掉了其他的,不再显示
					}
				}
					
				// The list is re-sorted with CmpLxPlanSort after filtering, so the database
				// ordering only decides which duplicate survives, not the display order.
				if(planList.size() > 0) {
					Comparator sort = new CmpLxPlanSort();
					Collections.sort(planList,sort);
				}
				planAdapter.setData(planList);
				planAdapter.notifyDataSetChanged();
			}
			break;
		case 2:
			todoList =  new ArrayList<LXTodoBean>();
			// Unlike the plan branch there is no null check on the query result before its size is
			// read.
			List<LXTodoBean> sysTodoList = (List<LXTodoBean>) MyApp.db.findAllByWhere(LXTodoBean.class,  " orgid==" + orgId, "createdate desc");
			for(int i = 0; i < sysTodoList.size(); i++){
				LXTodoBean bean = sysTodoList.get(i);
				// Only tasks assigned to the user are shown; entries where the user is only copied
				// are skipped.
				if(bean.getCommittelist().contains(userId)){
					todoList.add(bean);
				}
				// 去掉抄送的
			}
			if(todoList.size() > 0) {
				Comparator sort = new CmpLxTodoSort();
				Collections.sort(todoList,sort);
			}
			todoAdapter = new LXTodoAdapter(context, todoList);
			break;
		//工作日志这里先不做
		case 3:
			
			break;
		}
	}
	
	//绑定适配器
	private void bindAdapter(int showDataTag) {
		//配置适配器
		switch(showDataTag){
		case 1:
			detailList.setAdapter(planAdapter);
			break;
		case 2:
			detailList.setAdapter(todoAdapter);
			break;
		case 3:
			
			break;
		}
	}
	
	public void register(){
		//注册订阅监听器
		if(showTag == 1) {
			app.projectPlan.planManager.listeners.put(getListenerKey(), this);
		} else if (showTag == 2) {
			app.todo.todoListQuery.listeners.put(getListenerKey(), this);
			app.todo.todoManager.listeners.put(getListenerKey(), this);
		} else if (showTag == 3) {
			
		}
	}
	
	public void unregister(){
		//注销订阅监听器
		if(showTag == 1) {
			app.projectPlan.planManager.listeners.remove(getListenerKey());
		} else if (showTag == 2) {
			app.todo.todoListQuery.listeners.remove(getListenerKey());
			app.todo.todoManager.listeners.remove(getListenerKey());
		}
	}
	//------------------------实现ILXProjectPlanManagerResp的方法start---------------------------
	@Override
	public void onProjectPlanManagerResponse(int result, int orgid, int projectid, int etype) {
		Logger.debug(logTag, "result:" + result +",orgid:" + orgid +",projectid:" + projectid +",etype:" + etype);
		switch(result){
		case 0:
			// Only etype 2 with result 0 is acted on: the plan and its commit details are removed
			// from the database, and message 0 rebuilds the list from what remains.
			switch(etype){
			case 2:
				//删除成功，修改
				MyApp.db.deleteByWhere(LXProjectPlanBean.class, "orgid==" + orgid +" and projectid==" + projectid);
				MyApp.db.deleteByWhere(LXProjectPlanCommitDetail.class, "orgid==" + orgid +" and projectid==" + projectid);
				//刷新页面
				handler.sendEmptyMessage(0);
				break;
			}
			break;
		default:
			break;
		}
	}
	//新增，修改，删除
	public void onPlanChanged(int handleStage, LXProjectPlanBean lxProjectPlanBean) {
		// Stages 0 and 1 both go through updatePlan, which updates an entry with a matching
		// projectid or inserts a new one; stage 2 removes the entry.
		switch(handleStage){
		case 0:
		case 1:
			updatePlan(lxProjectPlanBean);
			break;
		case 2:
			deletePlan(lxProjectPlanBean);
			break;
		}
	}
	
	public void updatePlan(LXProjectPlanBean lxProjectPlanBean) {
		synchronized(lock){
			if(lxProjectPlanBean != null){
				Logger.info(logTag, "updateOthers:" + BeanHelper.describe(lxProjectPlanBean));
				boolean isContained = false;
				for(LXProjectPlanBean plan:planList){
					// Plans are matched on projectid alone; on a match BeanHelper.copyProperties
					// is called between the incoming bean and the listed entry and the loop stops,
					// and only when no entry matches is the plan appended and the list re-sorted
					// and redrawn.
					if(lxProjectPlanBean.getProjectid() == plan.getProjectid()){
						// 处理：1、若有记录，更新记录；2、若无记录，添加记录。
						BeanHelper.copyProperties(lxProjectPlanBean, plan);
						isContained = true;
						break;
					}
				}
				if(!isContained) {
					addPlanIfAbsent(lxProjectPlanBean);
					refreshPlanList();
				}
			}
		}
	}
	
	public void deletePlan(LXProjectPlanBean lxProjectPlanBean){
		if(lxProjectPlanBean != null){
			Logger.warn(logTag, "deleteOthers:" + BeanHelper.describe(lxProjectPlanBean));
			LXProjectPlanBean bean = null;
			for(LXProjectPlanBean plan:planList){
				// Deletion requires both id and projectid to match, a stricter test than the
				// projectid-only match used when updating.
				if(lxProjectPlanBean.getId() == plan.getId() && lxProjectPlanBean.getProjectid() == plan.getProjectid()){
					bean = plan;
					break;
				}
			}
			if(bean != null){
				planList.remove(bean);
				refreshPlanList();
			}
		}
	}
	
	public void refreshPlanList(){
		// Creates and attaches an adapter if none exists yet, then re-sorts planList in place and
		// hands it to the adapter so the change is drawn.
		if(planAdapter == null){
			planAdapter = new LXProjectPlanAdapter(this);
			detailList.setAdapter(planAdapter);
		}
		//重新排序
		Comparator sort = new CmpLxPlanSort();
		Collections.sort(planList,sort);
		planAdapter.setData(planList);
		planAdapter.notifyDataSetChanged();
	}
	
	public void confirmDeletePlan(LXProjectPlanBean bean){
		if(bean != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);  
			builder.setTitle("提示");
			builder.setMessage("确定要删除“" + bean.getSname() + "”?");
			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {
                	// The confirm button logs the request with the current phone, project id and
                	// org id; it sends no request from here.
                	final int orgid =  LXPersonalCardRelative.this.getOrgId();
                	Logger.warn(logTag, "* " + MyApp.instance.getPhone() +"请求删除计划:海报:" +  bean.getProjectid() +" orgid:" + orgid);
                }
			});
			builder.setNegativeButton("取消", null).show();
		}
	}
	
	private void confirmDeleteTodo(final LXTodoBean bean){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		builder.setTitle("提示");
		builder.setMessage("确定要删除“" + bean.getSname() + "”吗?");
		builder.setNegativeButton("取消", null);
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {
            	final int orgid =  LXPersonalCardRelative.this.getOrgId();
            	Logger.warn(logTag, "* " + MyApp.instance.getPhone() +"请求删除代办:海报:" +  bean.getSname() +" orgid:" + orgid);
            	// Sends a manage request with etype 4 for this job as the current user; the
            	// outcome comes back through onTodoManagerResponse.
            	app.todo.todoManager.requestManage(bean.getJobid(), orgid, DataManager.getInstance().getCurrentUser().getUmid(), 4);
            }
		});
		builder.show();
	}
	//请求待办
	private void requestTodoList(int umid) {
		// The list is requested only when app.netState is 2; any other state shows the
		// connection-timeout toast and leaves the list unchanged.
		if(app.netState == 2){
			if(todoList.size() == 0) {
			}
			final int orgId =  getOrgId();
		    //按照自己排序
			app.todo.todoListQuery.requestTodos(umid, orgId, 1, 0, 0);
		}else{
			ToastUtils.showToast(instance, getString(R.string.net_contect_timeout));
		}
	}

	/**
	 * Upserts each task by jobid and orgid, so a task received twice is stored once; a null list
	 * does nothing.
	 */
	private void saveTodos(List<LXTodoBean> todoList) {
		if(todoList != null) {
			for(int i = 0; i < todoList.size(); i++){
				LXTodoBean todo = todoList.get(i);
				List<LXTodoBean>  beanList = MyApp.db.findAllByWhere(LXTodoBean.class, "jobid==" + todo.getJobid() + " and orgid==" + todo.getOrgid());
				if(beanList != null && beanList.size() > 0){
					// When several rows match, only the first supplies the three warn flags, which
					// are copied onto the incoming task before it overwrites the stored rows, so
					// those flags survive a server refresh.
					LXTodoBean exist = beanList.get(0);
					// 更新已有数据，保留原有的水印状态
					todo.setHaswarn1(exist.getHaswarn1());
					todo.setHaswarn2(exist.getHaswarn2());
					todo.setHaswarn3(exist.getHaswarn3());
					MyApp.db.update(todo, "jobid==" + todo.getJobid() + " and orgid==" + todo.getOrgid());
				}else{
					MyApp.db.save(todo);
				}
			}
		}
	}
	
	//---------待办管理的回调----------
	@Override
	public void onTodoManagerResponse(int result, int orgid, int jobid, int etype) {
		Logger.debug(logTag, "LXPersonalCardRelative onToDo_ManagerResponse result:" + result +" jobid:" + jobid +" etype:" + etype);
		// Cancels any pending timeout message 6, since a reply has now arrived.
		handler.removeMessages(6);
		if(result == 0){
			//(1)删除本地
			//(2)重新请求列表或更新列表
			MyApp.db.deleteByWhere(LXTodoBean.class, "orgid==" + orgid +" And jobid==" + jobid);
			//删除近期相关数据
			MyApp.db.deleteByWhere(LXToDoCommitDetailBean.class, "orgid==" + orgid +" And jobid==" + jobid);
			handler.sendEmptyMessage(0);
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		}
	}
	//-------收到数据回调---------
	@Override
	public void onTodoListResponse(List<LXTodoBean> oldbeanList,List<LXTodoBean> oldCopyBeanList, int order, int fetchSize, double version) {
		// Cancels the 9-second auto-hide message and hides the spinner at once, because data has
		// arrived.
		handler.removeMessages(3);
		hideProgress();
		// 保存到数据库，包括抄送的
		saveTodos(oldbeanList);
		saveTodos(oldCopyBeanList);
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * 消息处理
	 */
	public Handler handler = new Handler(){
		 // Callbacks post here instead of touching views directly, so list rebuilds and toasts run
		 // on the thread that created this handler; message 0 rebuilds the list, 2 reports a
		 // failed operation, 3 hides the spinner and 6 reports a missing callback depending on
		 // network state.
		 public void handleMessage(Message msg) {
		        switch (msg.what) {
		        case 0:
		        	//刷新列表
		        	reload();
		        	break;
		        case 1:
		        	//应该toast 项目计划操作
		        	Toast.makeText(context, "应该Toast 项目计划操作", Toast.LENGTH_SHORT).show();
		        	break;
		        case 2:
		        	ToastUtils.showToast(LXPersonalCardRelative.this, "操作失败，请稍候重试");
		        	break;
        		case 3:
		        	hideProgress();
		        	break;
        		case 6:
        			//未收到回调则隐藏进度条
        			hideProgress();
        			// Message 6 picks its toast from app.isRightNetwork(): a network problem gets
        			// one message, and otherwise the callback is treated as having timed out.
        			if(!app.isRightNetwork()) {
						ToastUtils.showToast(LXPersonalCardRelative.this, "当前网络异常");
					}else{
						ToastUtils.showToast(LXPersonalCardRelative.this, "回调超时，请稍候重试");
					}
        			break;
		        }
		 }
		    
	};
	/**
	 * A full rebuild from the database followed by re-binding, used after every change the server
	 * reports.
	 */
	final void reload(){
		loadData(showTag);
		bindAdapter(showTag);
	}
	// 工作任务的筛选菜单
	public void initPopupMenu() {
	    // Three filter entries are built, but the click listener below only dismisses the menu
	    // whatever is chosen.
	    List<PopupItem> menuItem = new ArrayList<PopupItem>();
	    PopupItem jia = new PopupItem(R.drawable.pop_edit, "待办理");
	    PopupItem jian = new PopupItem(R.drawable.pop_exchange, "已办理");
	    PopupItem dingdao = new PopupItem(R.drawable.pop_del,"全部");
	    // 添加菜单项
	    menuItem.add(jia);
	    menuItem.add(jian);
	    menuItem.add(dingdao);
	    OnItemClickListener listener = new OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view,
	          int position, long rowId) {
	      popupMenu.dismiss();
	    }};
	    popupMenu = new PopupMenu(context, menuItem);
	    // 设置弹出框点击事件监听
	    popupMenu.setOnItemClickListener(listener);
	}
	
	//去重添加
	private void addPlanIfAbsent(LXProjectPlanBean plan){
		// A linear scan by projectid, so loading n plans costs on the order of n² comparisons;
		// null plans are ignored.
		boolean isExist = false;
		if(plan != null){
			for(int i = 0; i < planList.size(); i++){
				LXProjectPlanBean item = planList.get(i);
				if(item.getProjectid() ==  plan.getProjectid()){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				planList.add(plan);
			}
		}
	}
	
	private void showProgress(String titleStr, String msgStr) {
		// Each call creates a new dialog and stores it in the field, and the message 3 posted 9000
		// ms later hides the spinner even when no response arrives.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msgStr);
		progressDialog.setTitle(titleStr);
		this.handler.sendEmptyMessageDelayed(3, 9000);
		progressDialog.show();
	}

 final void hideProgress() {
	 // The null and isShowing checks let this be called from several places (onPause, callbacks,
	 // the handler) without harm when no dialog is up.
	 if(progressDialog != null && progressDialog.isShowing()){
		 progressDialog.dismiss();
	 }
  }
}
