/*
 * Lists the plans of the current orgid that have type 0 and any status other than 0, newest
 * lasteditdate first, and lets the user open them or, as creator, delete them. loading,
 * registration and deletion work as in the in-progress list: loadData posts rows as message 0 to
 * hd, onResume registers this screen in managerPlan.event, onPause unregisters it, and a
 * successful etype 2 response deletes the local rows and triggers a reload through message 1.
 * There is no add menu; the title button only receives a background.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.ProjectPlanDoneAdapter;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail;
import cn.beldano.umlxe.R;

import java.util.List;

public class ProjectPlanDoneActivity extends BaseActivity implements Protocol_ManagerPlan.ManagerPlan {
	
	
	public static ProjectPlanDoneActivity act = null;
	
	private ListView lv_done;
	
	private ProjectPlanDoneAdapter adapter;
	private List<LXProjectPlanBean> data;
	
	/**
	 * The status <> 0 condition keeps this list disjoint from the status 0 list in
	 * ProjectPlanDoingActivity, although both query the same table and type.
	 */
	private Runnable loadData = new Runnable() {

		@Override
		public void run() {
			// 从数据库加载数据
			List<LXProjectPlanBean> loaded = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "orgid="+orgid+" and type=0 and status <> 0", "lasteditdate desc");
			hd.obtainMessage(0, loaded).sendToTarget();
		}
	};
	public Handler hd = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://开始刷新  list
				data = (List<LXProjectPlanBean>) msg.obj;
				if(adapter!=null){
					adapter.setData(data);
					adapter.notifyDataSetChanged();
				}
				else{
					adapter = new ProjectPlanDoneAdapter(context, data);
					lv_done.setAdapter(adapter);
				}
				break;
			case 1: 
				ThreadPool.runMethod(loadData);
				break;
			}
		};
	};
	private TitlePanel tp;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_projectplandone);
		// act must be set before initview, because initview passes it to TitlePanel.
		act = this;
		initview();
		setAction();
		app.projectplan.getMyplan.getMyOwnPlan();//请求自己的项目列表
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// A plan deleted or changed on a screen opened from here shows as it is now stored.
		ThreadPool.runMethod(loadData);
		addProtocol();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		act = null;
	}
	
	private void setAction() {
		
		lv_done.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				LXProjectPlanBean bean = data.get(position);
				Intent edit = new Intent(context,LXActivityProjectPlanDetail.class);
				if (umid == bean.getCreateumid()) {
					edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Creator);
				} else {
					edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Exector);
				}
				
				edit.putExtra("id", bean.getProjectid());
				// Only status 1 is passed as projectType 1. Every other nonzero status shown here,
				// such as 2, is passed as 0.
				edit.putExtra("projectType", bean.getStatus() == 1 ? 1 : 0);
				context.startActivity(edit);
			}
		});
		
		lv_done.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				LXProjectPlanBean lxPlanBean = data.get(position);
				// Only the creator gets the delete dialog. Returning true consumes the long press
				// so no short click follows.
				if(umid == lxPlanBean.getCreateumid()){
					deletePlan(data.get(position));
				}
				return true;
			}
		});
		
	}
	
	/**
	 * The toast is shown as soon as the request is sent. The list changes only after
	 * onManagerPlanResponse reports result 0 for etype 2.
	 */
	public void deletePlan(final LXProjectPlanBean bean) {
		if(null != bean) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示");
            builder.setMessage("确定删除该项目计划吗?");       
            builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	app.projectplan.managerPlan.deletePlan(bean);
                	UIToolKit.showToastShort(context, "删除成功");
                }
            });   
            builder.setNegativeButton("取消", null);
            builder.show();
		}
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("已归档");
		lv_done = (ListView) findViewById(R.id.lv_done);
		tp.rightImg.setBackgroundResource(R.drawable.x_bg_btn_more);
		ThreadPool.runMethod(loadData);
	}

	public void addProtocol() {
		app.projectplan.managerPlan.event.put(getMyName(), this);
	}
	
	public void removeProtocol() {
		app.projectplan.managerPlan.event.remove(getMyName());
	}

	@Override
	public void onManagerPlanResponse(int result,int orgid,int projectid,int etype) {
		// A failed response (nonzero result) leaves the stored rows and the list as they are.
		if(result != 0) return;
		switch(etype){
		case 2:
			//删除计划
			MyApp.db.deleteByWhere(LXProjectPlanBean.class, "orgid=="+orgid+" and projectid=="+projectid);
			MyApp.db.deleteByWhere(LXProjectPlanCommitDetail.class, "orgid=="+orgid+" and projectid=="+projectid);
			// The reload goes through hd message 1 rather than calling ThreadPool from the
			// response thread directly.
			hd.sendEmptyMessage(1);
			break;
		}
		
	}
	
}
