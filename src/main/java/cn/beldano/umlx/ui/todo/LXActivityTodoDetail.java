/*
 * Shows one work task in detail: the title, content, dates, level, reminders, source and recipient
 * chips, progress history, attachments and location. The task bean comes from the intent and is
 * replaced by the locally stored copy when one exists. The progress list is first read from the
 * local database. On each resume the activity asks the server for progress records, saves them and
 * rebuilds the list. The activity registers itself with four protocol handlers in onResume and
 * onCreate and removes itself in onPause. Network replies, re-enable and delete requests are
 * turned into Handler messages, so dialogs, toasts and list rebuilds run in one place.
 */
package cn.beldano.umlx.ui.todo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.CrmAddressWatchActivity;
import cn.beldano.enterprise.activity.CrmAddressWatchTwoActivity;
import cn.beldano.enterprise.activity.ExecutorView;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.EnclosureUtil;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.todo.Protocol_CommitToDoExecute;
import cn.beldano.umlx.protocol.todo.Protocol_CommitViewToDo;
import cn.beldano.umlx.protocol.todo.Protocol_GetToDoExecuteDetail;
import cn.beldano.umlx.protocol.todo.Protocol_ToDo_Manager;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlx.ui.adapter.LXTodoDetailAdapter;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LXActivityTodoDetail extends BaseActivity implements Protocol_GetToDoExecuteDetail.IGetToDoExecuteDetail, Protocol_CommitViewToDo.IViewToDo, Protocol_CommitToDoExecute.ICommitToDoExecute, Protocol_ToDo_Manager.IToDo_Manager {
	/**
	 * Intent extra key holding a DetailType. Creator gets the popup menu on the right title
	 * button, and Exector gets the "管理" button that opens the treat screen.
	 */
	public static final String TYPE = "LXActivityTodoDetailTYPE";
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
	 * activity is in the foreground.
	 */
	public static LXActivityTodoDetail self;
	private FinalDb db;
	private LinearLayout linelayout_uppart;
	private LinearLayout linelayout_downpart;
	private Panel p = null;
	private TitlePanel tp = null;
	private PopupMenu menu = null;
	
	private LXTodoDetailAdapter adapter = null;
	private DetailType type = DetailType.Exector;
	private List<LXToDoCommitDetailBean> detailList = new ArrayList<LXToDoCommitDetailBean>();
	/**
	 * Static and shared with the other screens. It is cleared in onDestroy, and many methods guard
	 * against it being null.
	 */
	public static LXTodoBean ltb = null;
	/**
	 * Checked on every resume after the first. When true, initPanel redraws the header from ltb
	 * and the flag is reset to false.
	 */
	public static boolean isLtbChanged=false;
	private String myuserid="";
	private int myUmid=0;
	private TextView addflag;
	private ProgressDialog progressDialog;
	private StaffInfoBean myEnterpriseBean;
	private boolean isfirstload=false;
	/**
	 * Becomes false when the task status is 1 or 3. It is passed to the list adapter and decides
	 * whether the status label is shown.
	 */
	private boolean canTreat=true;//当前工作任务执行人是否可处理
	/**
	 * Incremented on each resume. buildData scrolls back to the top only while it equals 1.
	 */
	private int onResumeCount=0;
    private List<LXLogEnclosureBean> mListDataEnclosure;
    public DialyLogEnclosureAdapter mEnclosureAdapter;
    /**
     * Read from the task's extra JSON. Latitude and longitude both at 0 make the location click
     * open the single-address map screen.
     */
    private double longitude,latitude,height;
    private String addr="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A wrong extra type throws here, and the code falls back to Exector.
		try {
			type = (DetailType) this.getIntent().getSerializableExtra(
					LXActivityTodoDetail.TYPE);
		} catch (Exception e) {
			e.printStackTrace();
			type = DetailType.Exector;
		}
		// A missing extra gives null. The screen then runs in Exector mode and shows an error
		// toast.
		if (type == null) {
			type = DetailType.Exector;
			UIToolKit.showToastShort(context, "详情模式错误!");
		}
		self=this;
		// The layout must be set before Panel is built, because Panel's field initializers look up
		// views in this layout.
		this.layout(R.layout.lx_activity_todo_detail);
		addflag = (TextView) this.findViewById(R.id.tv_status_label_plus);
		ltb = (LXTodoBean) this.getIntent().getSerializableExtra("lxtodobean");
		mListDataEnclosure = new ArrayList<LXLogEnclosureBean>();
		// The adapter is created before Panel because Panel's constructor attaches it to the
		// attachment list.
		mEnclosureAdapter = new DialyLogEnclosureAdapter(this, 0, mListDataEnclosure);
		p = new Panel(this);
		tp = new TitlePanel(this);
		linelayout_uppart = (LinearLayout) this.findViewById(R.id.uppart);
		linelayout_downpart = (LinearLayout) this.findViewById(R.id.down_part);
		tp.setTtile("工作任务");
		switch (type) {
		case Exector:
			tp.setRightTitle("管理");
			tp.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpTreat();
				}
			});
			break;
		case Creator:
			tp.setRight(R.drawable.x_bg_btn_more);
			tp.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.showAsDropDown(v);
				}
			});
			break;
		}
		db = MyApp.db;
		if(ltb!=null){
			// The row with the same id in the local database replaces the intent copy, so the
			// locally stored fields are shown. The intent copy is kept when no row matches.
			List<LXTodoBean> l=db.findAllByWhere(LXTodoBean.class, "id="+ltb.getId());
			if(l!=null&&l.size()>0)
				ltb=l.get(0);
			// Status 1 or 3 disables treatment and the right title button.
			if(ltb.getStatus()==1||ltb.getStatus()==3){
				canTreat=false;
				tp.doRight(false);
			}
		}
		// Order matters. init builds the popup menu before any click can reach it, and buildData
		// needs p, canTreat and ltb already set.
		init();
		buildData(true);
		initPanel();
		addProtocol();
		// myUmid has to be set before getMyUserIdString, which looks up the staff record by it.
		myUmid = DataManager.getInstance().mySelf().UMId();
		getMyUserIdString();
		// The reply arrives in onViewToDo, which marks the local task as viewed.
		if(ltb!=null&&ltb.getCreateumid()!=myUmid)  //创建人不进行设置查阅
			app.ToDoEntrance.commitViewToDo.ViewToDo(ltb.getOrgid(), myUmid, 4, ltb.getJobid(),myuserid);
		// This flag makes the first onResume skip the header redraw, because initPanel has just
		// run.
		isfirstload=true;
        initEnclosureInfo();
		// Without a task there is no attachment or location data to load. The attachment click
		// handler is still wired above.
		if (ltb == null) return;
		// Fills mListDataEnclosure through the adapter and returns the parsed extra JSON. Missing
		// keys default to 0 or "".
		JSONObject jObj = EnclosureUtil.loadEnclosureData(ltb.getExtra(), mListDataEnclosure, mEnclosureAdapter);
		p.setListViewHeightBasedOnChildren(p.mListEnclosure);
        longitude = jObj.optDouble("longitude", 0);
        latitude = jObj.optDouble("latitude", 0);
        height = jObj.optDouble("height", 0);
        addr = jObj.optString("addr", "");
        // The location label stays hidden unless an address string was stored.
        if (addr.length() > 0) {
            p.mTextLocation.setVisibility(View.VISIBLE);
            p.mTextLocation.setText(addr);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here stops protocol replies from calling into a paused screen. Dismissing
		// the dialog avoids leaving a window attached.
		removeProtocol();
		dismissProgress();
		self = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		self = this;
		onResumeCount++;
		// Only on later resumes, for example after returning from the edit screen, the header is
		// redrawn if another screen raised isLtbChanged.
		if(!isfirstload){
			if(isLtbChanged){
				initPanel();
				isLtbChanged=false;
			}
		}
		if(isfirstload){
		  isfirstload=false;
		}
		// Listeners are registered again because onPause removed them. The progress request's
		// reply comes back through onGetToDoExecuteDetail.
		if(ltb!=null){
			addProtocol();
			app.ToDoEntrance.getTodoExecuteDetail.GetToDoExecuteDetail(0, ltb.getOrgid(),2, ltb.getJobid(),"");
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clears the shared bean so no later code reads this instance's task.
		ltb=null;
		onResumeCount=0;
	}

	/**
	 * With isquerydb true and a task present, this reloads detailList from the database. Otherwise
	 * it only rebuilds the adapter over the current list. For example, the Handler's message 0
	 * with arg1 1 calls buildData(true).
	 */
	public void buildData(boolean isquerydb) {
		Logger.log("buildData+>>>>>>>>>>>isquerydb:"+isquerydb);
		if(isquerydb&&ltb!=null){
			if(canTreat)
			 addflag.setVisibility(View.GONE);
			else addflag.setVisibility(View.VISIBLE);
			int jobid=ltb.getJobid();
			int orgid=ltb.getOrgid();
			queryLocalData(jobid,orgid);
		}
		// A new adapter is built on every call, so it always picks up the current canTreat value.
		adapter = new LXTodoDetailAdapter(context, detailList,canTreat);
		p.lv_status.setAdapter(adapter);
		p.lv_status
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						// Tapping a progress entry opens its full message text in ExecutorView.
						if(detailList!=null){
							LXToDoCommitDetailBean t=detailList.get(pos);
							if(t!=null){
                                    Intent i = new Intent(LXActivityTodoDetail.this, ExecutorView.class);
                                    i.putExtra("ExecutorViewTag", t.getMsg());
                                    startActivity(i);
							}
						}						
					}
				});
		// The ListView sits inside a ScrollView, so its height is set from its rows. The onCreate
		// call runs while onResumeCount is 0. The first server refresh runs at count 1 and scrolls
		// to the top. Later refreshes keep the scroll position.
		if (adapter.getCount() > 0){
			p.setListViewHeightBasedOnChildren(p.lv_status);
			if (onResumeCount == 1) {
				p.srcoll_detail.scrollTo(0, 0);
			}
		} else{
			p.clearListViewHeight(p.lv_status);
		}
	}

	/**
	 * Builds the Creator popup menu. Click positions 0, 1 and 2 follow the order items are added:
	 * edit, delete, progress management. Reordering the list means changing the switch as well.
	 */
	public void init() {
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>();
		PopupMenu.MenuBean m1 = new PopupMenu.MenuBean(R.drawable.pop_edit, "编辑");
		PopupMenu.MenuBean m2 = new PopupMenu.MenuBean(R.drawable.pop_del, "删除");
		PopupMenu.MenuBean m3 = new PopupMenu.MenuBean(R.drawable.pop_exchange, "进度管理");
		data.add(m1);
		data.add(m2);
		data.add(m3);

		AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
                menu.dismiss();
				switch (arg2) {
				case 0:
					jumpToEdit();
					break;
				case 1:
					showDeleteDialog();
					break;
				case 2:
					jumpTreat();
					break;
				default:
					break;
				}
			}
		};
		menu = new PopupMenu(context, data);
		menu.setOnItemClickListener(oicl);
	}

	/**
	 * Opens the treat screen only when the task exists and its status is 0.
	 */
	public void isJumpTreat(){

			if(ltb!=null&&ltb.getStatus()==0){
				Intent intent=new Intent(context, LXActivityTodoTreat.class);
				intent.putExtra("lxtodobean", ltb);
				this.startActivity(intent);
			}

	}
	
	/**
	 * Status 2 blocks treatment. A Creator is offered re-enabling, and an Exector only gets a
	 * toast. Any other status, or no task, opens the treat screen with ltb.
	 */
	public void jumpTreat(){
		
		if(ltb!=null&&ltb.getStatus()==2){//已中止
			if(type==DetailType.Creator){
				AlertDialog.Builder builder = new AlertDialog.Builder(context,
						R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle("提示");
				builder.setMessage("该工作任务已中止，确定重新启用吗？");
				builder.setNegativeButton("取消", null);
				builder.setNeutralButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Re-enabling needs connNotificationState 2. Otherwise only a
								// no-connection toast is shown.
								if(app.connNotificationState != 2){
									UIToolKit.showToastShort(context, getString(R.string.no_connected_prompt));
								}else{
									initProgress("","正在启用...");
									progressDialog.show();
									// A 30-second timeout message 2 is queued after the request.
									// onCommitToDoExecute removes it when a reply arrives, so only
									// a missing reply shows the timeout toast.
									app.ToDoEntrance.commitToDoExecute.CommitExecutedToDo(ltb.getOrgid(), 0, 3, ltb.getJobid(),myuserid, "重新启用", 0, 0, 0, "");
									mhandle.sendEmptyMessageDelayed(2, 30000);
								}
							}

							
						});
				builder.show();
			}else {
				UIToolKit
						.showToastShort(context, "该工作任务已中止，无法进行操作");
			}
			
		}else {
			Intent intent=new Intent(context, LXActivityTodoTreat.class);
			intent.putExtra("lxtodobean", ltb);
			this.startActivity(intent);
		}
	}
	
	/**
	 * Asks for confirmation with the task name, then sends the delete request through
	 * deleteOneItem.
	 */
	public void showDeleteDialog() {
		if (ltb == null) {
			UIToolKit.showToastShort(context, "数据错误");
			return;
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context,
					R.style.Theme_AppCompat_Light_Dialog);
			builder.setTitle("提示");
			builder.setMessage("确定要删除“" + ltb.getSname() + "”?");
			builder.setNegativeButton("取消", null);
			builder.setNeutralButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteOneItem(ltb, -1, false);
						}
					});
			builder.show();
		}
		
	}

	/**
	 * Every listener is keyed by the same fixed name that removeProtocol uses, so registering
	 * again on each resume does not add duplicates. File-transfer events go to the attachment
	 * adapter under this activity's name.
	 */
	private void addProtocol() {
		app.ToDoEntrance.getTodoExecuteDetail.event.put("LXActivityTodoDetail", this);
		app.ToDoEntrance.commitViewToDo.event.put("LXActivityTodoDetail", this);
		app.ToDoEntrance.commitToDoExecute.event.put("LXActivityTodoDetail", this);
		app.ToDoEntrance.managerToDo.event.put("LXActivityTodoDetail", this);
		TransFileEventHandler.getInstance().event.put(getMyName(), mEnclosureAdapter);
	}

	private void removeProtocol() {
		app.ToDoEntrance.getTodoExecuteDetail.event.remove("LXActivityTodoDetail");
		app.ToDoEntrance.commitViewToDo.event.remove("LXActivityTodoDetail");
		app.ToDoEntrance.commitToDoExecute.event.remove("LXActivityTodoDetail");
		app.ToDoEntrance.managerToDo.event.remove("LXActivityTodoDetail");
		TransFileEventHandler.getInstance().event.remove(getMyName());
	}

	/**
	 * Fills the header from ltb. Importance 1, 2 and 3 show A, B and C, and anything else shows
	 * "无". Reminder flags are joined with commas. For example, warn1 and warn3 set gives
	 * "提前3天,提前1小时". Start and end dates are epoch milliseconds.
	 */
	private void initPanel() {
		if(ltb!=null){
			p.setTitle(ltb.getSname());
			p.setContent(ltb.getSmsg());
			p.tv_content.setOnClickListener(contentListener);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
			p.setStartEnd(sdf.format(new Date(ltb.getStartdate())), sdf.format(new Date(ltb.getEnddate())));
			String tag="无";
			switch (ltb.getImportant()) {
			case 1:
				tag="A";
				break;
			case 2:
				tag="B";
				break;
			case 3:
				tag="C";
				break;
			default:
				tag="无";
				break;
			}
		   p.setLevel(tag);
		   StringBuilder warnBulider=new StringBuilder("");
		   boolean hasWarn1=false;
		   boolean hasWarn2=false;
		   if(ltb.getWarn1()>0){
			   hasWarn1=true;
			   warnBulider.append("提前3天");
		   }
		   if(ltb.getWarn2()>0){
			   hasWarn2=true;
			   warnBulider.append(hasWarn1?",提前1天":"提前1天");
		   }
		   if(ltb.getWarn3()>0){
			   warnBulider.append((hasWarn1||hasWarn2)?",提前1小时":"提前1小时");
		   }
		   p.setWarn(warnBulider.toString());
		   // The data source string fills the source chips, and the recipient list fills the
		   // recipient chips.
		   p.parse(ltb.getDatasource(), p.fl_from);
		   p.parse(ltb.getCommittelist(), p.fl_to);
		}
	}


	public enum DetailType {
		Creator, Exector
	}

	/**
	 * A null or empty list changes nothing. Otherwise the records are cached first and message 0
	 * is posted with arg1 1. The rebuild then reads the database on the Handler's thread, which is
	 * the UI thread that created the Handler.
	 */
	@Override
	public void onGetToDoExecuteDetail(List<LXToDoCommitDetailBean> list,
			int count, int jobid, int umid, int orgid) {
		Logger.log(" onGetToDoExecuteDetail count:"+count+" orgid:"+orgid+" jobid:"+jobid);
		
		if (list != null&&list.size()>0) {
			Logger.log(" onGetToDoExecuteDetail  list.size:"+list.size());
			// Saving before posting means the buildData(true) that follows already sees the new
			// rows.
			saveToDB(list);//缓存到数据库
			Message msg=mhandle.obtainMessage();
            msg.what=0;
            msg.arg1=1;
            msg.sendToTarget();
		} 
	}
	
	//已有记录则更新，否则插入
	private void saveToDB(List<LXToDoCommitDetailBean> detailList){
		if(detailList==null)return;
		for(int i=0;i<detailList.size();i++){
			LXToDoCommitDetailBean ltb=detailList.get(i);
			Logger.log("saveToDo db  userid:"+ltb.getUserid()+" orgid:"+ltb.getOrgid()+" jobid:"+ltb.getJobid());
			// Only userid is a string, so only it is quoted. For example, O'x becomes 'O''x'. A
			// null userid becomes the quoted text 'null'.
			String where="jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid()+" and userid=="+quoteSqlString(ltb.getUserid())+" and committedate=="+ltb.getCommittedate();
			List<LXToDoCommitDetailBean> ltbList=db.findAllByWhere(LXToDoCommitDetailBean.class, where);
			if(ltbList!=null&&ltbList.size()>0){
				Logger.log("db update getUserid:"+ltb.getUserid()+" ltbList.size():"+ltbList.size());
				db.update(ltb, where);
			}else {
				Logger.log("db insert name:"+ltb.getUserid());
				db.save(ltb);
			}
		}
	}

	private static String quoteSqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Rows come back sorted by id ascending and are copied in reverse, so the newest record is
	 * first. The synthetic creation entry is always appended last, so it sits at the bottom.
	 */
	private void queryLocalData(int jobid, int orgid) {
		List<LXToDoCommitDetailBean> templist = db.findAllByWhere(
				LXToDoCommitDetailBean.class, "jobid=" + jobid + " and orgid="
						+ orgid, "id");
		if (templist != null && templist.size() > 0) {
			detailList.clear();
			for (int i = templist.size() - 1; i >= 0; i--) {
				detailList.add(templist.get(i));
			}
		}
        detailList.add(getDefaultExecutor());//add the creation entry.
	}
	
	/**
	 * Builds a display-only entry for the task's creation: the creator's name, "于", the formatted
	 * create time and "新建". Its completionrate is -1. It reads ltb, so callers must have a task,
	 * as buildData's guard ensures.
	 */
	private LXToDoCommitDetailBean getDefaultExecutor(){
		int orgid=MyApp.myApp.getOrgid();
	    String createrName=StaffInforBeanDao.queryOneNameByUmid(ltb.getCreateumid(), orgid);
	    String startTime=ProjectPlanDataUtils.formatLongTime(ltb.getCreatedate());
	    LXToDoCommitDetailBean t=new LXToDoCommitDetailBean();
	    t.setCommittedate(ltb.getCreatedate());
	    t.setCompletionrate(-1);
	    t.setMsg(new StringBuilder(createrName).append("于").append(startTime).append("新建").toString());
	    t.setUserid(StaffInforBeanDao.queryUseridByUmid(ltb.getCreateumid(), orgid));
	    t.setOrgid(MyApp.myApp.getOrgid());
	    return t;
	}

	//获取我在企业中的IDString
	private void getMyUserIdString(){
		if(ltb!=null){
			myEnterpriseBean=StaffInforBeanDao.queryOneByUmid(myUmid, ltb.getOrgid());
			if(myEnterpriseBean!=null) myuserid=myEnterpriseBean.getStaffNo();
		}
	}
	
	/**
	 * Drops the whole progress-record table, not only this task's rows.
	 */
	private void dropTableBean(){
		Logger.log("dropTableBean tablename:"+LXToDoCommitDetailBean.class.getName());
		db.dropTable(LXToDoCommitDetailBean.class);
	}
	
	

	/**
	 * On result 0, the matching local task gets edittype 1 and is written back. Any other result
	 * leaves the database unchanged.
	 */
	@Override
	public void onViewToDo(int result, int orgid, int jobid) {
		Logger.log(" onViewToDo result:"+result+" orgid:"+orgid+" jobid:"+jobid);
		if(result==0){
			List<LXTodoBean>  sibList=db.findAllByWhere(LXTodoBean.class, "orgid=="+orgid+" and jobid=="+jobid);
			if(sibList!=null&&sibList.size()>0){
				LXTodoBean ltb=sibList.get(0);
				Logger.log("name:"+ltb.getSname()+" edittype:"+ltb.getEdittype()+" orgid:"+ltb.getOrgid());
				ltb.setEdittype(1);
				db.update(ltb, "jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid());
			}
		}
	}

    /**
     * Message codes: 0 rebuild the list (arg1 above 0 reloads from the database), 1 save failed, 2
     * re-enable timed out, 3 re-enabled, 4 re-enable failed, 5 deleted, 6 delete failed, 7 delete
     * timed out.
     */
    Handler mhandle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            case 0:
                int tag=msg.arg1;
                boolean isQueryDB=true;
                if(tag<=0) isQueryDB=false;
                buildData(isQueryDB);break;
            case 1: String result="保存失败";
                UIToolKit.showToastShort(context, result);break;
            // Codes 2, 3 and 4 follow a re-enable request, which has already created and shown
            // progressDialog.
            case 2: progressDialog.dismiss();
            		result="重新启用超时";
                    UIToolKit.showToastShort(context, result);break;
            // The status is set to 0 before jumpTreat, so jumpTreat opens the treat screen instead
            // of the stopped-task dialog. The local row is then updated.
            case 3: 
            	progressDialog.dismiss();
                ltb.setStatus(0);
    			jumpTreat();
                db.update(ltb, "jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid());
            	 break;
            case 4: progressDialog.dismiss();
    		 		result="重新启用失败";
                    UIToolKit.showToastShort(context, result);break;
            case 5: dismissProgress();
            		result="删除成功";
            		UIToolKit.showToastShort(context, result);
            		// Flags the main list that a delete happened here before leaving the screen.
            		LXActivityTodoMain.isdeleteFromDetail=true;
    				onBackPressed();
            		break;
            case 6: 
            		dismissProgress();result="删除失败";
    				UIToolKit.showToastShort(context, result);
					break;
            case 7: 
            		dismissProgress();result="保存超时";
            		UIToolKit.showToastShort(context, result);break;
                }
            }
        
    };

	/**
	 * A new dialog is made on each call and is not shown. Callers call show() themselves.
	 */
	public void initProgress(String title, String message) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}
	/**
	 * Null and visibility checks let this run from onPause even when no dialog was ever created.
	 */
	private void dismissProgress(){
		if(progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss();
	}


	/**
	 * The pending 30-second timeout is removed first, so a late reply cannot be followed by a
	 * timeout toast. Result 0 posts 3, and any other result posts 4.
	 */
	@Override
	public void onCommitToDoExecute(int result, int orgid, int jobid) {
		Logger.log(" LXActivityTodoDetail  onCommitToDoExecute result:"+result+" orgid:"+orgid+" jobid:"+jobid);
		mhandle.removeMessages(2);
		if(result==0)
		  mhandle.sendEmptyMessage(3);
		else mhandle.sendEmptyMessage(4);
	}

	/**
	 * Tapping the content opens the full task text in ExecutorView.
	 */
	View.OnClickListener contentListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(ltb!=null){
				  Intent i = new Intent(LXActivityTodoDetail.this, ExecutorView.class);
                  i.putExtra("ExecutorViewTag", ltb.getSmsg());
                  startActivity(i);
			}
			
		}
	};
	
	/**
	 * Opens the editor in edit mode with the current task.
	 */
	private void jumpToEdit(){
		Intent edit=new Intent(context, LXActivityTodoEdit.class);
		edit.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.edit);
		edit.putExtra("lxtodobean", ltb);
		context.startActivity(edit);
	}

	/**
	 * The 15-second delete timeout is cancelled first. On success, the task and all its progress
	 * records are removed locally before message 5 closes the screen. Any other result posts 6.
	 */
	@Override
	public void onToDo_ManagerResponse(int result, int orgid, int jobid,
			int etype) {
		Logger.log("LXActivityTodoDetail  onToDo_ManagerResponse result:"+result+" jobid:"+jobid+" etype:"+etype);
		 mhandle.removeMessages(7);
		 if(result==0){
			   //清除本地该工作任务及其进度记录
				db.deleteByWhere(LXTodoBean.class, "orgid=="+orgid+" And jobid=="+jobid);
				db.deleteByWhere(LXToDoCommitDetailBean.class, "orgid=="+orgid+" And jobid=="+jobid);
			   Message msg=mhandle.obtainMessage();
			   LXTodoBean ltb=new LXTodoBean();
			   ltb.setJobid(jobid);
			   ltb.setOrgid(orgid);
			   msg.obj=ltb;
			   msg.what=5;
			   msg.sendToTarget();
		 }else{
			 Message msg=mhandle.obtainMessage();
			 LXTodoBean ltb=new LXTodoBean();
			 ltb.setJobid(jobid);
			 ltb.setOrgid(orgid);
			 msg.obj=ltb;
			 msg.what=6;
			 msg.sendToTarget();
		 }
	}
	
	/**
	 * Without connNotificationState 2, only a toast is shown. Otherwise the delete request is sent
	 * and a 15-second timeout, message 7, is queued.
	 */
	private void deleteOneItem(LXTodoBean ltb, int pos, boolean isfinish) {
		if(app.connNotificationState != 2){
			UIToolKit.showToastShort(context, getString(R.string.no_network_prompt));
		}else{
			int umid = DataManager.getInstance().mySelf().UMId();
			app.ToDoEntrance.managerToDo.sendDeleteToDo(umid, ltb.getOrgid(), 0, 2, ltb.getJobid());
			initProgress("","正在删除...");
			progressDialog.show();
			mhandle.sendEmptyMessageDelayed(7, 15000);
		}
	}

    /**
     * Tapping an attachment shows images in the pager and hands other files to an external app.
     * Attachments with localstatus 1 are opened from the download folder instead of their stored
     * path.
     */
    public void initEnclosureInfo(){
        p.setListViewHeightBasedOnChildren(p.mListEnclosure);
        p.mListEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LXLogEnclosureBean bean = mListDataEnclosure.get(position);
                String path = bean.getEnclosurepath();
                if(bean.getLocalstatus() == 1){
                    path = FileUtils.getDownFilePath(bean.getEnclosurename());
                }
                File file = new File(path);
                final String name=file.getName();
                try {
                    if (FileUtils.isImageFile(name)) {
                        Intent intent = new Intent(context, ImagePagerActivity.class);
                        ArrayList<String> pathList=new ArrayList<String>();
                        pathList.add(file.getPath());
                        intent.putExtra("image_urls",pathList);
                        intent.putExtra("image_index", 0);
                        startActivity(intent);

                    } else {
                        FileUtils.openFile(file, context);
                    }

                } catch (ActivityNotFoundException ae) {
                    // No app can open this file type.
                    UIToolKit.showToastShort(context, "找不到应用程序打开此文件,请安装相关应用！");
                }catch(Exception e){
                    UIToolKit.showToastShort(context, "文件不存在, 或没有权限");
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * One chip view inflated from the reviewer list item layout. The delete label starts hidden.
	 */
	public class Editable {
		Context context;
		public FrameLayout mFLayoutTitle;
		public IconPanel mIconLogo;
		public RelativeLayout background;
		public TextView mTextTitle, delete;
		public View v;
		public int type;
		public boolean isHeader = false;
		public String phone = "";
		public int viewType = 0;

		public Editable(Context context) {
			this.context = context;
			this.init();
		}

		/**
		 * Shows the plain title text and hides the icon frame and delete label, turning the chip
		 * into a header row.
		 */
		public void setHeader() {
			mTextTitle.setVisibility(View.VISIBLE);
			mFLayoutTitle.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			isHeader = true;
		}

		private void init() {
			v = LayoutInflater.from(context).inflate(
					R.layout.lx_log_reviewer_list_item, null);
			background = (RelativeLayout) v
					.findViewById(R.id.background_rlayout_log_reviewer_list_item);
			mTextTitle = (TextView) v
					.findViewById(R.id.title_text_log_reviewer_list_item);
			mFLayoutTitle = (FrameLayout) v
					.findViewById(R.id.title_flayout_log_reviewer_list_item);
			mIconLogo = new IconPanel(mFLayoutTitle);
			delete = (TextView) v
					.findViewById(R.id.delete_text_log_reviewer_list_item);
			delete.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the detail screen's views. Field initializers run after super(act) and look views up
	 * in the activity layout. The constructor also reads the activity's enclosure adapter.
	 */
	private class Panel extends BasePanel {

		private TextView tv_title = loadText(R.id.tv_title), // 标题
				tv_content = loadText(R.id.tv_content),// 内容
		date_start = loadText(R.id.date_start), date_end = loadText(R.id.date_end), tv_date_end = loadText(R.id.tv_date_end), // 预计完成时间
				level = loadText(R.id.tv_todo_level_show), warn = loadText(R.id.tv_warn_show);
		private ScrollView srcoll_detail = (ScrollView) load(R.id.srcoll_detail);
		private ListView lv_status = loadList(R.id.lv_status);

        public FlowLayout fl_from = (FlowLayout) load(R.id.fl_from), fl_to = (FlowLayout) load(R.id.fl_to);

        TextView mTextLocation = loadText(R.id.location_text_activity_todo_detail);
        SwipeMenuListView mListEnclosure;


        public Panel(Activity act) {
			super(act);
            mTextLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent location = new Intent();
                    // Coordinates of 0,0 are treated as "no position". The address-only screen is
                    // opened in that case, and otherwise the screen that uses coordinates.
                    if (latitude == 0 && longitude == 0) {
                        location.setClass(context, CrmAddressWatchActivity.class);
                    } else {
                        location.setClass(context, CrmAddressWatchTwoActivity.class);
                    }
                    location.putExtra("myLatitude", latitude);
                    location.putExtra("myLongitude", longitude);
                    location.putExtra("addressinfo",addr);
                    startActivity(location);
                }
            });
            mListEnclosure = (SwipeMenuListView)act.findViewById(R.id.enclosure_list_activity_todo_detail);
            mListEnclosure.setAdapter(mEnclosureAdapter);
        }

		// 标题
		public void setTitle(String text) {
			text(tv_title, text);
		}

		// 内容
		public void setContent(String text) {
			text(tv_content, text);
		}

		// 截至
		public void setDateEnd(String text) {
			text(tv_date_end, text);
		}

		// 起止时间
		public void setStartEnd(String start, String end) {
			text(date_start, start);
			text(date_end, end);
		}

		// 提醒
		public void setWarn(String text) {
			text(warn, text);
		}

		// 等级
		public void setLevel(String text) {
			text(level, text);
		}

		/**
		 * Clears the chips, then builds one chip per ";"-separated item. A blank string leaves the
		 * layout empty.
		 */
		public void parse(String text, FlowLayout flowView) {
			flowView.removeAllViews();
			if (StringToolKit.isBlank(text)) {
				return;
			}
			String aim[] = text.split(";");
			int len = aim.length;
			if (len > 0) {
				// Source items have the form "type:id". Type 0 looks up a project name, 1 a task
				// name and 2 a user name. An unknown type or missing id leaves the name "". For
				// example, "2:abc;0:12" gives a user chip and a project chip.
				if (flowView.equals(fl_from)) {
					for (String s : aim) {
						String[] subItem = s.split(":");
						String type = subItem[0];
						String id = "";
						String name = "";
						if (subItem.length > 1) {
							id = subItem[1];
						}
						Editable ea = new Editable(context);
						if ("0".equals(type)) {
							name = ProjectPlanDataUtils.getProjectNameById(id);
						} else if ("1".equals(type)) {
							name = ProjectPlanDataUtils.getTodoNameById(id);
						} else if ("2".equals(type)) {
							name = ProjectPlanDataUtils.getNameByUserId(id);
						}
						ea.mIconLogo.setIcon(name, 14);
						ea.phone = id;
						// Source chips get type 2. Recipient chips keep the default 0.
						ea.type = 2;
						flowView.addView(ea.v);
					}

				}else {
					// Each recipient item is a bare user id.
					for (String id : aim) {
						String name = ProjectPlanDataUtils.getNameByUserId(id);
						Editable ea = new Editable(context);
						ea.mIconLogo.setIcon(name, 14);
						ea.phone = id;
						flowView.addView(ea.v);
					}
							
				}
			}
		}
	}



}
