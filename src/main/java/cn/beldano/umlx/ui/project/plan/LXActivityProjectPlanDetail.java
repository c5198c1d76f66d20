/*
 * Shows one project plan read from the local database. The panel fills in the title, content, date
 * range, class and creator, plus three chip rows. It also shows an execution list whose first row
 * is a built creation entry, followed by stored commit records. Attachments and a location come
 * from the plan's extra JSON. The viewer role from the intent and the plan status decide which
 * title-bar action appears and whether the treat screen may be opened. While resumed, the activity
 * sits in the event maps of the detail, read-receipt and manage protocols under getMyName(); their
 * callbacks update the database and post to mHandler, which redraws the screen or finishes it.
 */
package cn.beldano.umlx.ui.project.plan;

import android.app.Activity;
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
import cn.beldano.um3.data.MyApp;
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
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.protocol.project.plan.Protocol_CommitViewPlan;
import cn.beldano.umlx.protocol.project.plan.Protocol_GetProcessDetail;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlx.ui.adapter.LXProjectPlanDetailAdapter;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three protocol callback interfaces so the protocol objects can reach this
 * activity through the event maps filled in addProtocol.
 */
public class LXActivityProjectPlanDetail extends BaseActivity implements
	Protocol_GetProcessDetail.GetProcessDetail, Protocol_CommitViewPlan.CommitViewPlan,
	Protocol_ManagerPlan.ManagerPlan {

	/**
	 * Intent extra key under which callers pass a DetailType; onCreate reads it back as a
	 * Serializable.
	 */
	public static final String TYPE = "LXActivityProjectPlanDetailTYPE";
	
	/**
	 * Viewer role. Creator gets the popup menu while the plan status is 0. Exector and Reader send
	 * the read receipt in onResume. Reader never gets a title-bar action.
	 */
	public enum DetailType{
		Creator,
		Exector,
		Reader;
	}
	
	/**
	 * 
	 * 人员/来源条目视图
	 *
	 */
	public class Editable {
		/**
		 * Only parse sets type, and only to 2, for source chips; phone is given the raw id of the
		 * person or source the chip stands for.
		 */
		public int type;
		public View v;
		public TextView delete;

		public IconPanel mIconLogo;
		public TextView mTextTitle;
		public FrameLayout mFLayoutTitle;
		public RelativeLayout background;

		public boolean isHeader = false;
		public String phone = "";
		public int viewType = 0;
		Context context;

		/**
		 * Inflates the row at once, so v and its child views are usable right after construction;
		 * the delete label starts hidden.
		 */
		public Editable(Context context) {
			this.context = context;
			init();
		}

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
	 * 
	 * 主体Panel
	 *
	 */
	public class Panel extends BasePanel {
		/**
		 * These field initializers run after super(act), so the activity's layout must already be
		 * set; onCreate calls layout before new Panel.
		 */
		TextView tv_title = loadText(R.id.tv_title);
		TextView tv_content = loadText(R.id.tv_content);
		TextView tv_date = loadText(R.id.tv_date);
		public FlowLayout fl_to = (FlowLayout) load(R.id.fl_to);
		public FlowLayout fl_read = (FlowLayout) load(R.id.fl_read);
		public FlowLayout fl_from = (FlowLayout) load(R.id.fl_from);

		TextView mTextLocation = loadText(R.id.location_text_activity_project_plan_detail);
		SwipeMenuListView mListEnclosure;
		
		TextView tv_class;
		TextView tv_create;
		public ListView lv_status;

		LinearLayout detailPanel;
		LinearLayout treatPanel;

		TextView tv_status_label;
		TextView tv_create_label;
	
		ScrollView srcoll_detail;
			
		public Panel(Activity act) {
			super(act);

			mTextLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent location = new Intent();

					// Missing coordinates in the extra JSON default to 0, so 0,0 is taken as "no
					// position" and picks the other address screen. Both screens receive the same
					// three extras.
					if(latitude == 0 && longitude == 0){
						location.setClass(LXActivityProjectPlanDetail.this.context, CrmAddressWatchActivity.class);
					}else{
						location.setClass(LXActivityProjectPlanDetail.this.context, CrmAddressWatchTwoActivity.class);
					}

					location.putExtra("myLatitude", latitude);
					location.putExtra("myLongitude", longitude);
					location.putExtra("addressinfo", addr);
					LXActivityProjectPlanDetail.this.startActivity(location);
				}
			});
			

			// mEnclosureAdapter must already exist here, which is why onCreate builds it before
			// creating the panel.
			mListEnclosure = (SwipeMenuListView) act
					.findViewById(R.id.enclosure_list_activity_project_plan_detail);
			mListEnclosure.setAdapter(mEnclosureAdapter);

			tv_class = loadText(R.id.tv_class);
			tv_create = loadText(R.id.tv_create);
			lv_status = loadList(R.id.lv_status);

			detailPanel = (LinearLayout) load(R.id.detailPanel);
			treatPanel = (LinearLayout) load(R.id.treatPanel);
			tv_status_label = loadText(R.id.tv_status_label);
			tv_create_label = (TextView) load(R.id.tv_create_label);
			
			srcoll_detail = (ScrollView) load(R.id.srcoll_detail);

			setAction();
		}
		
		/**
		 * Does nothing on null. Start and end dates are formatted separately and joined with the
		 * range word. Class and creator go through the activity field p, which is this same panel
		 * by the time loadData calls this.
		 */
		public void setData(LXProjectPlanBean bean){
			if(bean != null){
				setTitle(bean.getSname());
				setContent(bean.getSmsg());
				
				tv_content.setOnClickListener(contentListener);
				
				String startTime = ProjectPlanDataUtils.formatLongTime(bean.getStartdate());
				String endTime = ProjectPlanDataUtils.formatLongTime(bean.getEnddate());
				setDate(startTime + " 至 " + endTime);
				LXActivityProjectPlanDetail.this.p.setClass(ProjectPlanDataUtils.getClassItem(bean.getProjecttype()));
				
				// fl_to gets the committee ids, fl_read the reader ids and fl_from the data
				// sources; each parse call clears its row first.
				parse(bean.getCommittelist(),fl_to);
				parse(bean.getReferlist(),fl_read);
				parse(bean.getDatasource(),fl_from);
				
				String createString = ProjectPlanDataUtils.getCreate(bean.getCreateumid());
				LXActivityProjectPlanDetail.this.p.setCreate(createString);
			}

		}
		
		
		public void setAction(){
			// Row positions index data directly, so position 0 opens the built creation entry and
			// later rows open stored commit records, each showing its message in ExecutorView.
			lv_status.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3) {
					if(data != null){
						LXProjectPlanCommitDetail p = data.get(pos);
						
						if(p != null){
							Intent i = new Intent(LXActivityProjectPlanDetail.this,ExecutorView.class);
							i.putExtra("ExecutorViewTag", p.getSmsg());
							LXActivityProjectPlanDetail.this.startActivity(i);
						}
					}
				}
			});
			
			// The status label opens the treat screen only when canTreat is set, since it goes
			// through isjumpTreat.
			tv_status_label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isjumpTreat();
				}
			});
		}
		
		/**
		 * The this-week and next-week plan labels are both shown as the plain weekly-plan label;
		 * other values and null pass through unchanged.
		 */
		public void setClass(String text){
			if(text != null && (text.equals("本周计划") || text.equals("下周计划"))){
				text = "周计划";
			}
			text(tv_class,text);
		}
		
		public void setCreate(String text){
			text(tv_create,text);
		}
		
		public void setTitle(String text) {
			text(tv_title, text);
		}

		public void setContent(String text) {
			text(tv_content, text);
		}

		/**
		 * Entries are separated by semicolons. String.split drops trailing empty entries, so
		 * "12;34;" gives two chips, while an empty middle entry still makes a chip looked up with
		 * an empty id. Blank text leaves the row empty after the clear.
		 */
		public void parse(String text, FlowLayout flowView) {
			flowView.removeAllViews();
			if (!StringToolKit.isBlank(text)) {
				String[] aim = text.split(";");
				int len = aim.length;
				if (len > 0) {
					if (flowView.equals(fl_from)) {
						for (String s : aim) {
							String[] subItem = s.split(":");
							String type = subItem[0];
							String id = "";
							String name = "";
							if (subItem.length > 1) {
								id = subItem[1];
							}
							Editable ea = new Editable(LXActivityProjectPlanDetail.this.context);
							if ("0".equals(type)) {
								name = ProjectPlanDataUtils.getProjectNameById(id);
							} else if ("1".equals(type)) {
								name = ProjectPlanDataUtils.getTodoNameById(id);
							} else if ("2".equals(type)) {
								name = ProjectPlanDataUtils.getNameByUserId(id);
							}
							ea.mIconLogo.setIcon(name, 14);
							ea.phone = id;
							ea.type = 2;
							flowView.addView(ea.v);
						}
					} else {
						// The committee and reader rows hold plain user ids, each shown with the
						// user name looked up by that id.
						for (String id : aim) {
							String name = ProjectPlanDataUtils.getNameByUserId(id);
							Editable ea = new Editable(LXActivityProjectPlanDetail.this.context);
							ea.mIconLogo.setIcon(name, 14);
							ea.phone = id;
							flowView.addView(ea.v);
						}
					}
				}
			}
		}

		public void setDate(String text) {
			text(tv_date, text);
		}
	}

	/**
	 * Replaced in onCreate: an extra of the wrong type falls back to Exector, and a missing extra
	 * finishes the screen.
	 */
	DetailType type = DetailType.Exector;

	/**
	 * canEdit is set only by rightMenuButton. canTreat gates isjumpTreat; it starts false and
	 * becomes true only for status 0 or the Creator menu.
	 */
	boolean canEdit = false;
	boolean canTreat = false;

	Panel p = null;

	TitlePanel tp = null;

	PopupMenu menu = null;

	LXProjectPlanDetailAdapter adapter = null;

	LXProjectPlanBean bean = null;

	/**
	 * Backing list for lv_status; loadExecuteData refills it in place with the creation entry
	 * first.
	 */
	List<LXProjectPlanCommitDetail> data = new ArrayList<LXProjectPlanCommitDetail>();

	/**
	 * Set in onCreate and cleared in onDestroy. isLive() reports whether an instance is alive.
	 */
	public static LXActivityProjectPlanDetail self = null;

	public static boolean isLive() {
		return self != null;
	}

	/**
	 * Plan id from the intent. It is -1 when absent, and any negative value finishes the screen.
	 */
	int id = 0;
	private String addr = "";
	private LinearLayout ln_manage;
	private TextView tv_process;
	private TextView tv_talk;
	private double latitude;
	private double longitude;
	private double height;
	public  DialyLogEnclosureAdapter mEnclosureAdapter;
	private List<LXLogEnclosureBean> mListDataEnclosure;
	
	/**
	 * Taken from the intent. Value 0 allows the manage bar when the status is 0, value 1 shows the
	 * extra status label, and the value is also handed to the list adapter.
	 */
	private int projectType = 0;
	
	/**
	 * Counts resumes since creation; buildData scrolls to the top only when it is exactly 1.
	 */
	private int onResumeCount = 0;

	private TextView addflag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;

		try{
			// getSerializableExtra returns null when the extra is absent; a value of another type
			// throws on the cast and falls back to Exector.
			type = (DetailType) this.getIntent().getSerializableExtra(TYPE);
		}catch(Exception e){
			e.printStackTrace();
			type = DetailType.Exector;
		}
		
		
		if(type == null){
			type = DetailType.Exector;
			UIToolKit.showToastShort(context, "详情模式错误!");
			finish();
		}else{
			
			projectType = getIntent().getIntExtra("projectType", 0);

			id = getIntent().getIntExtra("id", -1);

			if (id < 0) {
				UIToolKit.showToastShort(context, "数据异常");
				finish();
			} else {
				
				// The attachment list and its adapter must exist before the Panel is built,
				// because its constructor attaches mEnclosureAdapter.
				mListDataEnclosure = new ArrayList<LXLogEnclosureBean>();
				mEnclosureAdapter = new DialyLogEnclosureAdapter(this, 0, mListDataEnclosure);
				
				layout(R.layout.lx_activity_project_plan_detail);
				p = new Panel(this);
				tp = new TitlePanel(this);
				// init must run before loadData, which touches addflag, found in init, and before
				// the role switch, whose popup menu init creates.
				init();
				loadData();
				// A plan no longer stored (deleted) has finished the screen in loadData.
				if (bean == null)
					return;
				
				// The manage bar with the process and talk buttons shows only for projectType 0
				// plans whose status is 0.
				if(projectType == 0 && bean.getStatus() == 0){
					ln_manage.setVisibility(View.VISIBLE);
				}else{
					ln_manage.setVisibility(View.GONE);
				}
				
				tp.setTtile("项目计划详情");
				
				switch(type){
				case Creator:

					if(bean.getStatus() == 0){
						Logger.i("项目计划执行中");
						rightMenuButton();
					}else{
						Logger.i("项目计划非执行中:" + bean.getStatus());
						rightOnlyButton();
					}
					
					break;
				case Exector:
					rightOnlyButton();
					break;
				case Reader:
					tp.doRight(false);
					break;
				}
				// initEnclosureInfo measures the still-empty list and attaches the click handler.
				// Once EnclosureUtil has filled the list from the extra JSON, the height is
				// measured again for the filled list.
				initEnclosureInfo();
				JSONObject jObj = EnclosureUtil.loadEnclosureData(bean.getExtra(), mListDataEnclosure, mEnclosureAdapter);
				p.setListViewHeightBasedOnChildren(p.mListEnclosure);

				// Location values come from the same JSON. Missing keys give 0 and an empty
				// address; with an empty address the location text is not made visible here.
				longitude = jObj.optDouble("longitude", 0.00);
				latitude = jObj.optDouble("latitude", 0.00);
				height = jObj.optDouble("height", 0.00);
				addr = jObj.optString("addr", "");


				if (addr.length() > 0) {
					p.mTextLocation.setVisibility(View.VISIBLE);
					p.mTextLocation.setText(addr);
				}

				// onCreate runs before onResume, so onResumeCount is still 0 and this first
				// buildData does not scroll.
				loadExecuteData();
				buildData();
			}
		}
		
		

	}

	/**
	 * Used for Creator with status 0. Both flags are set, and the title-bar button drops down the
	 * popup menu built in init.
	 */
	public void rightMenuButton() {
		
		canTreat = true;
		canEdit = true;
		
		tp.setRight(R.drawable.x_bg_btn_more);
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				menu.showAsDropDown(arg0);
			}

		});
	}
	

	/**
	 * Status 0 gives the manage button and allows treating. Status 2 leaves the title bar and
	 * canTreat as they are. Any other status hides the right button and forbids treating.
	 */
	public void rightOnlyButton() {
		
		switch(bean.getStatus()){
		case 0:
			canTreat = true;
			setRightButton();
			break;
		case 2:
			break;
		default:
			tp.doRight(false);
			canTreat = false;
			break;
		}

	}
	
	/**
	 * The manage button calls jumpTreat, which adds guidang=1 and does not check canTreat.
	 */
	public void setRightButton(){
		canTreat = true;
		tp.setRightTitle("管理");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				jumpTreat();
			}

		});
	}
	
	public void reStartPlan() {
		
		tp.setRightTitle("管理");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Only Creator gets a confirm dialog leading to the treat screen; other roles just
				// get a notice that the plan is stopped.
				if(type == DetailType.Creator){
					
					AlertDialog.Builder build = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
					build.setTitle("提示");
					build.setMessage("该计划已中止，确定重新启用吗？");
					build.setNeutralButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							jumpTreat();
						}
					});
					build.setNegativeButton("取消", null);
					build.show();
					
				}else{
					UIToolKit.showToastShort(context, "该计划已中止，无法进行操作");
				}
			}

		});
	}

	@Override
	protected void onResume() {
		// Listeners are registered before the request goes out, so the detail response can find
		// this activity in the event map. A finish called during onCreate sends the activity
		// straight to onDestroy, so bean is set whenever this runs.
		addProtocol();
		super.onResume();

		onResumeCount ++;
		
		Logger.d("send getdetail request for ProjectId:" + bean.getProjectid() + " type:" + type);
		app.projectplan.getProgressdetail.getDetail(bean.getProjectid());

		// Executors and readers send a read receipt only while referstatue is 0; Creator sends
		// none.
		switch(type){
		case Exector:
		case Reader:
			Logger.v("refer status:" + bean.getReferstatue());
			if(bean.getReferstatue() == 0){
				Logger.v("LXActivityProjectPlanDetail-" + type,"send refer");
				app.projectplan.commitViewplan.read(bean.getProjectid());
			}
			break;
		}


	}

	@Override
	protected void onPause() {
		// Entries are removed on pause. The next onResume puts them back and requests the detail
		// again.
		removeProtocol();
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		removeProtocol();
		super.onDestroy();
		onResumeCount = 0;
		// self is cleared only when it still points here, so destroying an older instance does not
		// clear a newer instance's reference.
		if (self == this) {
			self = null;
		}
	}

	private void addProtocol() {
		// Every map is keyed by getMyName(), so a later put under the same name replaces the
		// earlier listener. The file-transfer handler gets the attachment adapter, not the
		// activity.
		app.projectplan.getProgressdetail.event.put(getMyName(), this);
		app.projectplan.commitViewplan.event.put(getMyName(), this);
		app.projectplan.managerPlan.event.put(getMyName(), this);

		TransFileEventHandler.getInstance().event.put(getMyName(), mEnclosureAdapter);
	}

	private void removeProtocol() {
		app.projectplan.getProgressdetail.event.remove(getMyName());
		app.projectplan.commitViewplan.event.remove(getMyName());
		app.projectplan.managerPlan.event.remove(getMyName());
		TransFileEventHandler.getInstance().event.remove(getMyName());
	}

	public void loadData() {

		// Takes the first plan row whose projectid equals id. With none, it shows a toast and
		// finishes, leaving bean null for onCreate to check.
		List<LXProjectPlanBean> list = MyApp.db.findAllByWhere(LXProjectPlanBean.class,
				"projectid==" + id);

		if (list == null || list.size() == 0) {
			UIToolKit.showToastShort(context, "读取数据异常！");
			finish();
		} else {
			bean = list.get(0);
			if(projectType == 1){
				addflag.setVisibility(View.VISIBLE);
			}else{
				addflag.setVisibility(View.GONE);
			}
			
			// setData errors are caught and printed, so a malformed plan still lets the rest of
			// onCreate run.
			try{
				p.setData(bean);
			}catch(Exception e){
				e.printStackTrace();				
			}
		}
	}

	public synchronized void loadExecuteData() {

		if (bean == null) {
			UIToolKit.showToastShort(context, "数据异常");
			finish();
		} else {

			if (data == null) {
				data = new ArrayList<LXProjectPlanCommitDetail>();
			} else {
				data.clear();
			}

			// The built creation entry always goes to index 0; stored commit records for this plan
			// and organisation follow in the order the query returns them. With two stored records
			// the list holds three rows.
			data.add(0,getDefaultExecutor());
			
			List<LXProjectPlanCommitDetail> temp = MyApp.db.findAllByWhere(LXProjectPlanCommitDetail.class,
					"projectid="+ bean.getProjectid() +
					" and orgid="+ bean.getOrgid());

			if (temp != null && temp.size() > 0) {
				data.addAll(temp);
			}
		}

	}

	/**
	 * Builds the row describing the plan's creation from the creator's name and formatted creation
	 * date, with completion rate 0. It uses the organisation from MyApp, not the plan's orgid, and
	 * is never saved.
	 */
	private LXProjectPlanCommitDetail getDefaultExecutor(){
		int orgid = MyApp.myApp.getOrgid();
		
		String createrName = StaffInforBeanDao.queryOneNameByUmid(bean.getCreateumid(), orgid);
		String startTime = ProjectPlanDataUtils.formatLongTime(bean.getCreatedate());
		LXProjectPlanCommitDetail p = new LXProjectPlanCommitDetail();
		p.setCommittedate(bean.getCreatedate());
		p.setCompletionrate(0);
		p.setSmsg(new StringBuilder(createrName).append("于").append(startTime).append("新建").toString());
		p.setUserid(StaffInforBeanDao.queryUseridByUmid(bean.getCreateumid(), orgid));
		return p;
	}
	
	public void buildData() {
		// One adapter is kept and rebound to data on each call. After the first resume, the detail
		// response posts message 1 and this runs with onResumeCount 1, scrolling to the top; later
		// resumes keep the scroll position.
		if (adapter == null) {
			adapter = new LXProjectPlanDetailAdapter(context, projectType);
		}

		adapter.setData(data);
		p.lv_status.setAdapter(adapter);
		
		if(adapter.getCount() > 0){
			p.setListViewHeightBasedOnChildren(p.lv_status);
			if (onResumeCount == 1) {
				p.srcoll_detail.scrollTo(0, 0);
			}
		}
		else{
			p.clearListViewHeight(p.lv_status);
		}
			
	}

	public void init() {
		ln_manage = (LinearLayout)findViewById(R.id.ln_manage);
		tv_process = (TextView)findViewById(R.id.tv_process);
		tv_talk = (TextView)findViewById(R.id.tv_talk);
		addflag  = (TextView)findViewById(R.id.tv_status_label_plus);
		// This local list shadows the execution-list field. Its order matters: the click handler
		// maps position 0 to edit, 1 to the archive item, which opens the treat screen, and 2 to
		// the delete dialog.
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>();
		PopupMenu.MenuBean m1 = new PopupMenu.MenuBean(R.drawable.pop_edit, "编辑");
		PopupMenu.MenuBean m2 = new PopupMenu.MenuBean(R.drawable.pop_exchange, "归档");
		PopupMenu.MenuBean m3 = new PopupMenu.MenuBean(R.drawable.pop_del, "删除");
		data.add(m1);
		data.add(m2);
		data.add(m3);
		tv_process.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isjumpTreat();
			}
		});
		tv_talk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The talk button only shows a notice.
				UIToolKit.showToastShort(context, "标准版暂不提供支持");
			}
		});
		AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				menu.dismiss();
				switch (arg2) {
				case 0:
					jumpEdit();
					break;
				case 1:
					jumpTreat();
					break;
				case 2:
					showDeleteDialog();
					break;
				}

			}
		};

		menu = new PopupMenu(context, data);
		menu.setOnItemClickListener(oicl);

	}

	public void jumpEdit() {
		Intent edit = new Intent(context, LXActivityProjectPlanEdit.class);
		edit.putExtra("LXActivityProjectPlanEditType",
				LXActivityProjectPlanEdit.EditType.edit);
		// Passes the same id that loadData matched against projectid.
		edit.putExtra("id", id);
		context.startActivity(edit);
	}

	public void jumpTreat() {

		Intent treat = new Intent(context, LXActivityProjectPlanTreat.class);
		treat.putExtra("LXActivityProjectPlanTreatTYPE", type);
		// Unlike isjumpTreat, this path ignores canTreat and adds guidang=1; it serves the manage
		// button and the archive menu item.
		treat.putExtra("guidang", 1);
		treat.putExtra("id", bean.getProjectid());
		startActivity(treat);
		
	}

	public void isjumpTreat() {
		if(canTreat){
			Intent treat = new Intent(context, LXActivityProjectPlanTreat.class);
			treat.putExtra("LXActivityProjectPlanTreatTYPE", type);
			treat.putExtra("id", bean.getProjectid());
			startActivity(treat);
		}
	}

	public void showDeleteDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
		builder.setTitle("提示");
		builder.setMessage("确定要删除“" + bean.getSname() + "”?");
		builder.setNegativeButton("取消", null);
		// Confirming only sends the delete request; local rows are removed when
		// onManagerPlanResponse reports success.
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				app.projectplan.managerPlan.deletePlan(bean);
			}
		});
		builder.show();
	}

	/**
	 * Created as a field without a Looper argument, so it binds to the thread building the
	 * activity, and each case below runs there. What 0 reloads the plan, 1 reloads and redraws the
	 * execution list, 2 carries the receipt result in arg1, and 3 ends a delete.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case 0:
				// 加载主体details
				loadData();
				
				break;
			case 1:
				//加载流程
				loadExecuteData();
				buildData();
				break;
			case 2:
				//回执
				if (m.arg1 != 0) {
					UIToolKit.showToastShort(context, "查阅失败!");
				}
				break;
			case 3:
				//删除完毕
				
				if(LXActivityProjectPlan.isLive()){
					LXActivityProjectPlan.act.delete(bean);
				}

				finish();
				break;
			}
		}
	};
	/**
	 * Attached to the content text in setData; opens the plan's full message in ExecutorView.
	 */
	private View.OnClickListener contentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(bean != null){
				Intent i = new Intent(LXActivityProjectPlanDetail.this, ExecutorView.class);
				i.putExtra("ExecutorViewTag", bean.getSmsg());
				startActivity(i);
			}
		}
	};

	@Override
	public void onGetProcessDetailResponse(LXProjectPlanCommitDetail bean) {
		// The parameter shadows the plan field. A record counts as already stored when projectid,
		// orgid, userid and committedate all match; userid is quoted with sqlEscapeString because
		// it enters the where text as a string. A match lends its id so update overwrites that
		// row; otherwise a new row is saved.
		if(bean != null){

			List<LXProjectPlanCommitDetail> blist = MyApp.db.findAllByWhere(LXProjectPlanCommitDetail.class,
					"projectid==" + bean.getProjectid() + 
					" and orgid==" + bean.getOrgid() + 
					" and userid==" + DatabaseUtils.sqlEscapeString(String.valueOf(bean.getUserid())) +
					" and committedate==" + bean.getCommittedate());

			if(blist.size() > 0){
				bean.setId(blist.get(0).getId());
				MyApp.db.update(bean);
			}else{
				MyApp.db.save(bean);
			}

			mHandler.obtainMessage(1).sendToTarget();
		}
	}

	@Override
	public void onCommitViewPlan(int result, int orgid, int projectid) {
		// Only forwards the result; mHandler shows a failure toast when it is non-zero.
		mHandler.obtainMessage(2,result,0).sendToTarget();
	}

	@Override
	public void onManagerPlanResponse(int result,int orgid, int projectid,int etype) {
		Logger.i("result:" + result + ",orgid:" + orgid + ",projectid:" + projectid + ",etype:" + etype);
		// Only a successful result with etype 2, the delete, is acted on. The plan and all its
		// commit records for that organisation are removed from the database before message 3
		// finishes the screen.
		if(result == 0){
			switch(etype){
			case 2:

				MyApp.db.deleteByWhere(LXProjectPlanBean.class, 
						"orgid==" + orgid + 
						" and projectid==" + projectid);
				
				MyApp.db.deleteByWhere(LXProjectPlanCommitDetail.class, 
						"orgid==" + orgid + 
						" and projectid==" + projectid);
				
				mHandler.sendEmptyMessage(3);
				
				break;
			}
		}
	}
	
	/**
	 * 显示附件信息
	 */
	public void initEnclosureInfo() {

		p.setListViewHeightBasedOnChildren(p.mListEnclosure);
		
		p.mListEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				
				// Rows with localstatus 1 open the copy under the download path for their file
				// name; other rows use the stored path.
				LXLogEnclosureBean bean = mListDataEnclosure.get(position);
				String path = bean.getEnclosurepath();
				if(bean.getLocalstatus() == 1){
					path = FileUtils.getDownFilePath(bean.getEnclosurename());
				}
				
				File file = new File(path);
				String name = file.getName();
                try {
                	
                	// Images open in the pager as a one-item list at index 0, and other files go
                	// to FileUtils.openFile. A missing viewer app gets its own message; any other
                	// failure is reported as a missing file or lacking permission.
                	if(FileUtils.isImageFile(name)){
                		Intent intent = new Intent(context, ImagePagerActivity.class);
                		ArrayList<String> pathList = new ArrayList<String>();
                		pathList.add(file.getPath());
                		intent.putExtra("image_urls", pathList);
                		intent.putExtra("image_index", 0);
                		startActivity(intent);

                	}else{
                		FileUtils.openFile(file, context);
                	}

                } catch (ActivityNotFoundException e) {
                    UIToolKit.showToastShort(context, "找不到应用程序打开此文件,请安装相关应用！");
                } catch (Exception e){
                	UIToolKit.showToastShort(context, "文件不存在, 或没有权限");
                	e.printStackTrace();
                }
                
			}
		});
		
	}
	
	
	/**
	 * 获取附件列表
	 */
	private void loadEnclosureData() {
		String strJson = bean.getExtra();
		if (strJson != null && strJson.length() > 0) {
			mListDataEnclosure.clear();
			try {
				JSONArray jArray = new JSONObject(strJson).optJSONArray("filelist");
				for(int j=0; jArray != null && j< jArray.length(); j++) {
					LXLogEnclosureBean	enclosureBean  = new LXLogEnclosureBean();
					JSONObject subJObj = jArray.getJSONObject(j);
					enclosureBean.setDailylogid("{" + UUID.randomUUID().toString().toUpperCase() + "}");
					enclosureBean.setEnclosuremd5(subJObj.getString("filemd5"));
					enclosureBean.setEnclosurename(subJObj.getString("filename"));
					enclosureBean.setEnclosuresize(subJObj.getLong("filesize"));
					enclosureBean.setEnclosuretype(subJObj.getInt("filetype"));
					enclosureBean.setLocalstatus(subJObj.optInt("localstatus", 1));
					enclosureBean.setEnclosurepath(subJObj.getString("filepath"));
					mListDataEnclosure.add(enclosureBean);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		mEnclosureAdapter.notifyDataSetChanged();
		
	}
	

	

}
