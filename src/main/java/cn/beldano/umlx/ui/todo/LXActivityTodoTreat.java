package cn.beldano.umlx.ui.todo;

import android.app.Activity;
import android.app.ProgressDialog;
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

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.todo.Protocol_CommitToDoExecute;
import cn.beldano.umlx.ui.adapter.LXAdapterTodoTreatList;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.List;

//处理计划状态
public class LXActivityTodoTreat extends BaseActivity implements Protocol_CommitToDoExecute.ICommitToDoExecute {

	private Panel p = null;
	private TitlePanel tp = null;
	private LXAdapterTodoTreatList adapter = null;
	private FinalDb db;
	private LXTodoBean ltb = null;
	private RelativeLayout relative_group_checkbox;
	private StaffInfoBean myEnterpriseBean;//个人信息
	/**
	 * Staff number in the item's organization. It stays empty when no staff record matches and is
	 * still sent on save.
	 */
	private String myuserid = "";//工号
	private int myUmid = 0;
	private ProgressDialog progressDialog;
	private List<LXToDoCommitDetailBean> detailList = new ArrayList<LXToDoCommitDetailBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		layout(R.layout.lx_activity_todo_treat);

		ltb = (LXTodoBean) getIntent().getSerializableExtra("lxtodobean");
		
		p = new Panel(this);
		tp = new TitlePanel(this);
		
		relative_group_checkbox = (RelativeLayout)findViewById(R.id.group_checkbox);

		db = MyApp.db;
		myUmid = DataManager.getInstance().mySelf().UMId();
		if(ltb != null){
			myEnterpriseBean = StaffInforBeanDao.queryOneByUmid(myUmid, ltb.getOrgid());
			if(myEnterpriseBean != null){
				myuserid = myEnterpriseBean.getStaffNo();
			}
			// Users other than the item's creator do not see the status boxes; the boxes stay in
			// the layout but are invisible.
			if (ltb.getCreateumid() != DataManager.getInstance().mySelf().UMId())
				relative_group_checkbox.setVisibility(View.INVISIBLE);
		}
		init();
		buildData();
		
		// The dialog must exist before the first save, because commitExecute and the error path
		// both use it.
		initProgress("", "正在提交数据...");
		//设置状态
		if(ltb != null){
			// Same codes that commitExecute sends back: 1 for the complete box, 2 for the stop
			// box, 3 for the cancel box. Checking the complete box also moves the seek bar to 100
			// through its listener.
			switch (ltb.getStatus()) {
			case 1:
				p.cb_complete.setChecked(true);
				break;
			case 2:
				p.cb_stop.setChecked(true);
				break;
			case 3:
				p.cb_cancel.setChecked(true);
				break;
			default:
				break;
			}
		}
	}

	private void buildData(){
		// The history needs both the item and a staff record, because rows are matched on the
		// staff number.
		if(ltb!=null && myEnterpriseBean != null){
			//设置加载数据
			queryLocalData(ltb.getJobid(), ltb.getOrgid(), myuserid);
		}
		
		// The adapter is built after the query because queryLocalData replaces detailList rather
		// than filling it. An adapter made earlier would keep showing the old list.
		if(adapter == null){
			adapter = new LXAdapterTodoTreatList(context, detailList);
			p.lv_history.setAdapter(adapter);
		}
		
		// Sizes the list view to fit its rows when there are any, and clears its height when
		// empty.
		if(adapter.getCount()>0){
			p.setListViewHeightBasedOnChildren_old(p.lv_history);
		}else{	
			p.clearListViewHeight(p.lv_history);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void init() {
		tp.setTtile("工作任务");
		tp.setRightTitle("保存");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving is allowed only when the connection state is 2; any other value shows the
				// no-connection prompt.
				if (app.connNotificationState != 2) {
					UIToolKit.showToastShort(context,getString(R.string.no_connected_prompt));
					return;
				} else {
						try {
							//上传数据
							commitExecute();

						} catch (Exception e) {
							e.printStackTrace();
							// On a thrown error the pending timeout is also cancelled, so no later
							// timeout toast follows.
							progressDialog.dismiss();
							mhandle.removeMessages(2);
							UIToolKit.showToastShort(context, "提交数据出错");
							return;
						} 
				}
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		remvoeProtocol();
	}

	@Override
	protected void onResume() {
		super.onResume();
		addProtocol();
	}
	
	private void addProtocol(){
		app.ToDoEntrance.commitToDoExecute.event.put("LXActivityTodoTreat", this);
	}	
	
	private void remvoeProtocol(){
		app.ToDoEntrance.commitToDoExecute.event.remove("LXActivityTodoTreat");
	}
	
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and can touch
	 * the dialog and finish the screen.
	 */
	private Handler mhandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = "";
			
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				result = "保存成功";
				UIToolKit.showToastShort(context, result);
				finish();
				break;
			case 1:
				progressDialog.dismiss();
				result = "保存失败";
				UIToolKit.showToastShort(context, result);
				break;
			case 2:
				progressDialog.dismiss();
				result = "保存超时";
				UIToolKit.showToastShort(context, result);
				break;
			}
		}
	};
	
	
	@Override
	public void onCommitToDoExecute(int result, int orgid, int jobid) {
		Logger.log(" onCommitToDoExecute result:"+result+" orgid:"+orgid+" jobid:"+jobid);
		// The timeout is removed first, so a reply within 30 seconds produces only one outcome
		// toast.
		mhandle.removeMessages(2);
		if(result == 0){
			mhandle.sendEmptyMessage(0);
		}else{
			mhandle.sendEmptyMessage(1);
		}
	}

	private void commitExecute() throws Exception{
		
		String msg = p.et_status.getText().toString().trim();
		// An empty description stops the save before the dialog and the timeout are started.
		if (msg.length() == 0) {
			UIToolKit.showToastShort(context, "办理情况不可为空");
			return;
		}
		
		int istatus = 0;
		// Complete is tested first, then stop, then cancel; with none checked the status sent is
		// 0.
		if(p.cb_complete.isChecked() == true){
			istatus = 1;
		}else if(p.cb_stop.isChecked() == true){
			istatus = 2;
		}
		else if(p.cb_cancel.isChecked() == true){
			istatus = 3;
		}
		
		int addToLog = 0; //是否添加到日志，0否 1是
		if(p.add2log.isChecked() == true){
			addToLog = 1;
		}
		
		progressDialog.show();
		// Fires the timeout after 30000 ms unless a reply removes it first.
		mhandle.sendEmptyMessageDelayed(2,  30000);

		app.ToDoEntrance.commitToDoExecute.CommitExecutedToDo(ltb.getOrgid(), 0, 3, 
				ltb.getJobid(), myuserid, msg, p.sb_status_per.getProgress(), istatus, addToLog,"");
		return; 
	}
	
	private class Panel extends BasePanel {
		
		/**
		 * Field initializers run after BasePanel's constructor, so the views are looked up in the
		 * layout that onCreate has already set.
		 */
		SeekBar sb_status_per = (SeekBar) load(R.id.sb_status_per);
		TextView tv_status_per = (TextView) load(R.id.tv_status_per);
		private EditText et_status = loadEdit(R.id.et_status);
		private CheckBox add2log = loadCheckBox(R.id.cb_add2log);
		private CheckBox cb_complete = loadCheckBox(R.id.cb_complete);
		private CheckBox cb_cancel = loadCheckBox(R.id.cb_cancel);
		private CheckBox cb_stop = loadCheckBox(R.id.cb_stop);
		private ListView lv_history = loadList(R.id.lv_history);

		
		public Panel(Activity act) {
			super(act);
			et_status.requestFocus();
			setAction();
		}
		
		private void setAction() {
			
			cb_complete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					// Checking one status box unchecks the other two. setChecked on a box already
					// in that state does not fire its listener again, so there is no loop.
					// Unchecking complete resets the seek bar to 0.
					if(isChecked){
						sb_status_per.setProgress(100);
						cb_complete.setChecked(true);
						cb_stop.setChecked(false);
						cb_cancel.setChecked(false);
					}else{
						sb_status_per.setProgress(0);
					}
					
				}
			});
			
			cb_stop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					if(isChecked){
						cb_complete.setChecked(false);
						cb_stop.setChecked(true);
						cb_cancel.setChecked(false);
					}
					
				}
			});
			
			cb_cancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					if(isChecked){
						cb_complete.setChecked(false);
						cb_stop.setChecked(false);
						cb_cancel.setChecked(true);
					}
					
				}
			});
			
			
			sb_status_per.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Mirrors the bar as text, e.g. 40 shows as 40%.
					tv_status_per.setText(progress + "%");
				}
			});
		}
	}
	
	private void queryLocalData(int jobid,int orgid,String userid){
		// 转义单引号，避免拼接的条件被破坏
		String safeUserid = String.valueOf(userid).replace("'", "''");
		// Results are ordered by id; a query with no rows leaves detailList as it was.
		List<LXToDoCommitDetailBean> templist = db.findAllByWhere(LXToDoCommitDetailBean.class, "jobid=="+jobid + " and orgid=="+orgid + " and userid=='"+safeUserid+"'", "id");
		if (templist != null && templist.size() > 0) {
			detailList = templist;
		}
	}
	
	private void initProgress(String title,String message){
		progressDialog = new ProgressDialog(context);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}
	
}
