/*
 * Records the progress or archive status of one project for the current user. onCreate reads type,
 * project id, guidang and process from the intent before super.onCreate. It then builds the
 * panels, sets the title and Save action by guidang, and loads this user's earlier commit records
 * for the project as history. Save builds a LXProjectPlanCommitDetail from the panel, submits it
 * through app.projectplan.commitExecuteplan, shows a progress dialog and schedules message 0 as a
 * 30-second timeout. onCommitExecutedPlan posts 1 or -1 to hd, which closes the dialog, cancels
 * the timeout and, on success, refreshes the plan list and finishes.
 */
package cn.beldano.umlx.ui.project.plan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.protocol.project.plan.Protocol_CommitExecutedPlan;
import cn.beldano.umlx.ui.adapter.LXAdapterProjectPlanTreat;
import cn.beldano.umlx.ui.notepad.LXActivityLogEdit;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXActivityProjectPlanTreat extends BaseActivity implements Protocol_CommitExecutedPlan.CommitExecutedPlan
{
	public static final String Type = "LXActivityProjectPlanTreatTYPE";
	
	Panel p = null;
	
	TitlePanel tp = null;
	
	LXAdapterProjectPlanTreat adapter = null;
	
	LXActivityProjectPlanDetail.DetailType type;
	
	List<LXProjectPlanCommitDetail> data = new ArrayList<LXProjectPlanCommitDetail>();
	
	ProgressDialog pd = null;
	
	int projectId = 0;
	
	/**
	 * 1 switches the screen to archive mode: archive title, archive hint and the status check
	 * panel.
	 */
	int guidang = 0;
	
	int process = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		type = (LXActivityProjectPlanDetail.DetailType) getIntent().getSerializableExtra(Type);
		projectId = getIntent().getIntExtra("id", -1);
		guidang = getIntent().getIntExtra("guidang", 0);
		process = getIntent().getIntExtra("process", 0);
		
		super.onCreate(savedInstanceState);

		// A missing id extra gives -1 and closes the screen.
		if(projectId < 0){
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
		}else{
			this.layout(R.layout.lx_activity_project_plan_treat);
			
			p = new Panel(this);
			tp = new TitlePanel(this);
			
			
			// init can call finish for a Reader type, but finish only schedules closing, so the
			// loads below still run.
			init();
			
			loadExecuteData();
			buildData();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered on resume and removed only on destroy, so results still arrive while the
		// screen is paused.
		app.projectplan.commitExecuteplan.event.put(this.getMyName(), this);
	}
	
	@Override
	protected void onDestroy()
	{
		app.projectplan.commitExecuteplan.event.remove(getMyName());
		super.onDestroy();
	}
	
	public void loadExecuteData(){
		Logger.d("load getdetail data for ProjectId:"+projectId);
		int orgId = ProjectPlanDataUtils.getOrgId();
		String userId = ProjectPlanDataUtils.getMyUserId();
		// Only rows for this project, org and the current user id (quoted as text) are loaded.
		data  = MyApp.db.findAllByWhere(LXProjectPlanCommitDetail.class, "projectid==" + projectId + " and orgid==" + orgId + " and userid==" + "'" + userId + "'");
		if(data!=null && data.size()!=0){
			// The last row returned sets the current rate; for example, rows at 20 and 50 show
			// "50%" and move the seek bar to 50.
			LXProjectPlanCommitDetail detail = data.get(data.size()- 1);
			p.tv_status_per.setText(detail.getCompletionrate() + "%");
			p.sb_status_per.setProgress(detail.getCompletionrate());
		}
		Logger.i("loadExecuteData size is " + (data == null ? 0 : data.size()));
	}
	
	public void buildData(){
		if(adapter==null){
			adapter = new LXAdapterProjectPlanTreat(context);
		}
		adapter.setData(data);
		p.lv_history.setAdapter(adapter);
		// With rows, the list height is sized to its children; with none, it is cleared.
		if(adapter.getCount()>0)
			p.setListViewHeightBasedOnChildren_old(p.lv_history);
		else
			p.clearListViewHeight(p.lv_history);
		adapter.notifyDataSetChanged();
	}
	
	public void init(){
		if(guidang == 1){
			tp.setTtile("归档管理");
			p.checkPanel.setVisibility(View.VISIBLE);
			p.et_status.setHint("请简要说明一下项目归档的情况…");
		}else{
			tp.setTtile("进度管理");
			p.checkPanel.setVisibility(View.GONE);
			p.et_status.setHint("请简要说明一下项目进度的情况…");
		}
		tp.setRightTitle("保存");
		
		tp.right.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//publish
				String content = p.getText(p.et_status);
				if(StringToolKit.isBlank(content)){
					UIToolKit.showToastShort(context, "内容不能为空");
				}else{
					LXProjectPlanCommitDetail bean = p.getData();
					// In archive mode one of complete, stop or cancel must be ticked, because
					// status 0 means none is ticked.
					if(guidang == 1 && bean.getStatus() == 0){
						UIToolKit.showToastShort(context, "请选择归档状态");
					}else if(pd == null || !pd.isShowing()){
						app.projectplan.commitExecuteplan.Execute(bean);
						buildloadDialog("正在提交进度数据...");
						// If no result arrives within 30000 ms, message 0 shows the timeout toast;
						// any handled message removes a pending 0.
						hd.sendEmptyMessageDelayed(0, 30000);
					}
				}
			}
		});
		
		switch (type)
		{
			// Reader callers get a toast and the screen closes.
			case Reader:
				UIToolKit.showToastShort(context, "没有权限访问此功能！");
				finish();
				break;
			
			default:
				break;
		}
	}
	
	
	public class Panel extends BasePanel{
		
		SeekBar sb_status_per = (SeekBar) load(R.id.sb_status_per);
		TextView tv_status_per = (TextView) load(R.id.tv_status_per);
		EditText et_status = loadEdit(R.id.et_status);
		int status = 0;
		
		/**
		 * Its checked state becomes isdailylog 1 or 0 in getData.
		 */
		CheckBox add2log = loadCheckBox(R.id.cb_add2log);
		CheckBox cb_complete = loadCheckBox(R.id.cb_complete);
		CheckBox cb_cancel = loadCheckBox(R.id.cb_cancel);
		CheckBox cb_stop = loadCheckBox(R.id.cb_stop);
		
		ListView lv_history = loadList(R.id.lv_history);
		
		RelativeLayout checkPanel = loadRelative(R.id.checkPanel);
		
		public Panel(Activity act)
		{
			super(act);
			et_status.requestFocus();
			setAction();
		}
		public void ConfCheck(boolean flag){
			if(flag){
				show(checkPanel);
			}else{
				hide(checkPanel);
			}
		}
		
		/**
		 * Opens the log editor in mode 1 and passes the typed text only if it is not blank.
		 */
		public void jumpNewLog(){
			Intent edit = new Intent(LXActivityProjectPlanTreat.this.context,LXActivityLogEdit.class);
			edit.putExtra("LXActivityLogEdit_TYPE", 1);
			String content = getText(et_status);
			if(StringToolKit.notBlank(content)){
				edit.putExtra("content", content);
			}
			LXActivityProjectPlanTreat.this.context.startActivity(edit);
		}
		
		public LXProjectPlanCommitDetail getData(){
			LXProjectPlanCommitDetail bean = new LXProjectPlanCommitDetail();

			// The progress is an int turned into text, so parsing it back gives the same value.
			String rate = String.valueOf(sb_status_per.getProgress());
			String content = getText(et_status);
			//1为关联日志，0为不关联
			boolean isAdd2Log = add2log.isChecked();
			boolean isOk = cb_complete.isChecked();
			boolean isStop = cb_stop.isChecked();
			boolean isCancel = cb_cancel.isChecked();
			
			// Status comes from the boxes in priority order complete, stop, cancel; with only
			// cb_stop ticked it is 2, and with none ticked it is 0.
			if( !isOk && !isStop && !isCancel){
				//默认为正常
				status = 0;
			}else if(isOk){
				//任务完成
				status = 1;
			}else if(isStop){
				//任务终止
				status = 2;
			}else if(isCancel){
				//作废
				status = 3;
			}
			
			int ratePer = 0;
			try
			{
				if(StringToolKit.notBlank(rate)){
					ratePer = Integer.parseInt(rate);
				}
			} catch (NumberFormatException e)
			{
				ratePer = 0;
				e.printStackTrace();
			}
			
			
			bean.setIsdailylog(( isAdd2Log ?1 :0));
			bean.setProjectid(projectId);
			bean.setSmsg(content);
			bean.setCompletionrate(ratePer);
			bean.setStatus(status);
			
			return bean;

		}
		
		public void setAction(){
			sb_status_per.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Keeps the label in step with the bar; progress 40 shows "40%".
						tv_status_per.setText(progress + "%");
					}
				});
			
			cb_complete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked){
						// Ticking one box unticks the other two, whose listeners get isChecked
						// false and do nothing, so at most one stays ticked.
						cb_complete.setChecked(true);
						cb_stop.setChecked(false);
						cb_cancel.setChecked(false);
						status = 1;
					}
				}
			});
			cb_stop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked){
						cb_complete.setChecked(false);
						cb_stop.setChecked(true);
						cb_cancel.setChecked(false);
						status = 2;
					}
				}
			});
			cb_cancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked){
						cb_complete.setChecked(false);
						cb_stop.setChecked(false);
						cb_cancel.setChecked(true);
						status = 3;
					}
				}
			});
		}
		
		
	}
	
	public void buildloadDialog(String text){
		// Each submit makes a new dialog and keeps it in pd for the pending check and dismissal.
		pd = new ProgressDialog(context);
		pd.setTitle("提示");
		pd.setMessage(text);
		pd.show();
	}
	
	Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			//判断对话框
			if(pd!=null){
				if(pd.isShowing()){
					pd.dismiss();
				}
			}
			// Cancels the pending timeout so a result that has arrived is not followed by a
			// timeout toast.
			hd.removeMessages(0);
			switch (msg.what)
			{
				case -1:
					//提交进度数据失败
					UIToolKit.showToastShort(context, "提交进度数据失败！");
					break;
				case 0:
					//提交进度数据超时
					UIToolKit.showToastShort(context, "提交进度数据超时！");
					break;
				case 1:
					//提交进度数据成功
					UIToolKit.showToastShort(context, "提交进度数据成功！");
					// The plan list screen is refreshed through its static act only while it is
					// alive.
					if(LXActivityProjectPlan.isLive()){
						LXActivityProjectPlan.act.loadData();
						LXActivityProjectPlan.act.mHandler.sendEmptyMessage(0);
					}
					//关闭本页
					finish();

				default:
					break;
			}
		}
	};
	
	
	
	
	@Override
	public void onCommitExecutedPlan(int result, int orgid, int projectid)
	{
		// Result 0 counts as success and also asks for the user's own plans again before the
		// success message is posted.
		if(result == 0){
			//获取计划
			app.projectplan.getMyplan.getMyOwnPlan();
			hd.sendEmptyMessage(1);			
		}else{
			hd.sendEmptyMessage(-1);
		}
	}

}
