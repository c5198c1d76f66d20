/*
 * Lets a logged-in user pick staff of the current organization from a group tree and hands the
 * picked people to whichever screen or action the mode asks for. The mode comes from the "mode"
 * intent extra, or is MODE_DATA_SHARE when the activity is opened by an ACTION_SEND share. The
 * selection lives in selectedChids, keyed by umid, and selectedGroups, keyed by group number;
 * allChids and allGroups hold the full organization for select-all. The list shows one tree level
 * at a time, a breadcrumb strip tracks the path, and a horizontal strip shows selected people, who
 * can be removed by tapping. Adding circle members runs a chain of handler messages and protocol
 * callbacks that save members, refresh local circle and member tables, and then open the chat or
 * finish.
 */
package cn.beldano.um3.ui.enterprise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.tpl.TaxTplUploadActivity;
import cn.beldano.business.lytax.tpl.TaxTplUploadListActivity;
import cn.beldano.enterprise.activity.AddCrmFromInput;
import cn.beldano.enterprise.activity.AddVoIpMainActivity;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.CreateLiveActivity;
import cn.beldano.enterprise.activity.CrmCardActivity;
import cn.beldano.enterprise.activity.EditCrmMemberActivity;
import cn.beldano.enterprise.activity.VideoMeetRoomActivity;
import cn.beldano.enterprise.adapter.HorizontalListViewAdapter;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.CircularImageView;
import cn.beldano.enterprise.view.HorizontalListView;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.um3.adapter.EnterpriseSelectMultiLevelAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.protocol.circle.Protocol_SaveCircle;
import cn.beldano.um3.service.FileUploader;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.StaffComparator;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.CreateMessageActivity_New2;
import cn.beldano.um3.ui.message.SendPersonalCard;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlx.ui.notepad.LXActivityLogEdit;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanEdit;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Implements the event handlers of four circle protocols; the instance registers itself for them
 * in onResume and unregisters in onPause, under the key clsName.
 */
public class EnterpriseMultiSelect extends BaseActivity implements
		Protocol_SaveCircle.EventHandler, Protocol_RepairCircleMember.EventHandler, 
		Protocol_GetCirclesInfor.EventHandler, 
		Protocol_GetOneCircleAllMember.EventHandler {
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
	 * screen is in the foreground; dismissDialog, showTips and pushOrPullMemberToGroup check it
	 * before acting.
	 */
	public static EnterpriseMultiSelect act = null;

	/**
	 * Mode values are read from the "mode" int extra and decide the title in initViews and what
	 * the confirm button does with the selection.
	 */
	public static final int MODE_NOTICE = 0;

	/**
	 * Requires an "id" extra of zero or more naming the circle; otherwise initViews shows an error
	 * toast and finishes.
	 */
	public static final int MODE_CHAT = 1;

	public static final int MODE_CHAT_MEMBER = 2;

	/**
	 * Both tax modes deliver the picked list to the upload screen that is currently open, through
	 * its static act reference.
	 */
	public static final int MODE_TAX_UPLOAD = 4;
	public static final int MODE_TAX_UPLOADLIST = 5;

	public static final int MODE_TODO_SELECT = 6;
	
	public static final int MODE_PROJECT_SELECT = 7;
	
	public static final int MODE_PROJECT_READ = 8;
	
	public static final int MODE_TODO_FROM = 9;
	
	public static final int MODE_PROJECT_FROM = 10;

	public static final int MODE_NOTICE_SELECT = 11;
	
	public static final int MODE_EMULTI_SENDMSG_SELECT = 12;
	
	public static final int MODE_MESSAGE_SELECT = 13;
	
	public static final int MODE_SENDCARD_SELECT = 14;
	
	public static final int MODE_CALLMEETING_SELECT = 15;
	
	public static final int MODE_TRANSMIT_MESSAGE = 16;
	
	public static final int MODE_TRANSMIT_MESSAGE_Circle = 17;
	
	public static final int MODE_AGENDA_SELECT = 18;
	
	public static final int MODE_CRMCARD = 19;
	
	public static final int MODE_ADDCRM = 20;
	
	public static final int MODE_EDITCRM = 21;
	
	public static final int MODE_SCANADDCRM = 22;
	
	public static final int MODE_ADDCIRCLEMEMBER = 23;
	
	public static final int MODE_LXLOG_SELECT = 24;
		
	/**
	 * Confirms at most 10 minus the "size" extra people, that extra being read in onCreate into
	 * meetsize.
	 */
	public static final int MODE_VOIP_SELECT = 25;
	
	public static final int MODE_LIVE_SELECT = 32;
	
	public static final int MODE_VIDEOMEET_SELECT = 33;
	
	/**
	 * Chosen automatically for an ACTION_SEND intent, never from the "mode" extra.
	 */
	public static final int MODE_DATA_SHARE = 34;
	

	private Context mContext;
	private TitlePanel tp = null;
	
	/**
	 * Stays -1 when the extra is missing; no case in either switch then matches, so the title is
	 * unset and confirming does nothing after the selection check.
	 */
	private int mode;
	/**
	 * Target circle for member additions; read from the "id" extra in the circle modes and
	 * overwritten by onSaveCircleToServer.
	 */
	private int circleId;	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Key under which this screen's handlers are stored in the protocol ehMap tables.
	 */
	private String clsName = getMyName();

	private ListView mListView = null;

	private HorizontalListView horizon_listview;

	private CenterLockHorizontalScrollview mHorizontalScrollview = null;

	/**
	 * Groups marked as fully selected, keyed by group number; refreshButtonStatus reads it to
	 * label the title button inside a group.
	 */
	public HashMap<String, GroupInfoBean> selectedGroups = new HashMap<String, GroupInfoBean>(16);
	
	/**
	 * Picked people keyed by umid, so picking the same person twice keeps one entry; every
	 * hand-off list is built from these values.
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, StaffInfoBean> selectedChids = new HashMap<Integer, StaffInfoBean>(64);
	
	/**
	 * Every group and every staff member of the organization, filled by keepUnSelectedData and
	 * copied whole into the selection by select-all.
	 */
	public HashMap<String, GroupInfoBean> allGroups = new HashMap<String, GroupInfoBean>(16);
	
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, StaffInfoBean> allChids = new HashMap<Integer, StaffInfoBean>(64);
	
	/**
	 * Per group number, the number of subgroups plus staff shown when that group was last opened,
	 * written by refreshListView.
	 */
	public HashMap<String, Integer> groupMemberCount = new HashMap<String, Integer>(16);
	/**
	 * Per group number, a running count of selected members, raised and lowered by
	 * pushOrPullMemberToGroup.
	 */
	public HashMap<String, Integer> groupSelectedMemberCount = new HashMap<String, Integer>(16);
	
	/**
	 * Tracks the root-level select-all toggle; the title button flips it and refreshButtonStatus
	 * resets it from the selection size.
	 */
	private boolean isSelectedAll = false;
	
	private TextView tv_sure;
	
	/**
	 * Snapshot of allChids.size(); refreshButtonStatus treats the selection as complete only when
	 * its size equals this number.
	 */
	private int allChildSize = 0;
	
	/**
	 * Null at the tree root and set to the opened group otherwise; it decides whether the title
	 * button acts on the whole organization or on one group.
	 */
	private GroupInfoBean currentGroupInfoBean = null;
	
	/**
	 * Upper bound used by most confirm branches; 150 people pass and 151 are rejected.
	 */
	public static final int SELECT_MAX_COUNT = 150;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EnterpriseMultiSelect.act = this;
		mContext = this;

		Intent intent = getIntent();
		if (MyApp.isLogin) {
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				mode = MODE_DATA_SHARE;
				MyApp.myApp.gShareIntent = intent;
			} else {
				mode = intent.getIntExtra("mode", -1);
				if(mode == MODE_VOIP_SELECT)
					meetsize = getIntent().getIntExtra("size", 0);
				Logger.i("EnterpriseMultiSelect","mode:"+mode);
			}
			// layout is inherited from the base activity and is called before any view lookup in
			// initViews.
			layout(R.layout.activity_enterprise_multiselect);
			progressDialog = new ProgressDialog(context);
			initViews();
			
			keepUnSelectedData();
			refreshListView(null, true);
			
			getstafflist();

		} else {
			// Without a logged-in organization the screen always closes; a pending share is kept
			// in gShareIntent and ActivateMainActivity is opened so the share is not lost.
			UIToolKit.showToastShort(context, "未登录组织！");
			
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				MyApp.myApp.gShareIntent = intent;
				startActivity(new Intent(this, ActivateMainActivity.class));
			}

			
			finish();
		}
		
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// Handlers are registered only while resumed, so protocol replies are routed here only
		// while the screen is in the foreground.
		addProtocol();

	}

	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		act = null;
	}

	@Override
	protected void onDestroy() {
		// The selection maps are set to null here; refreshButtonStatus checks selectedGroups and
		// allGroups for null before using them.
		super.onDestroy();
		progressDialog = null;
		
		selectedChids = null;
		selectedGroups = null;
		
		allChids = null;
		allGroups = null;
		
		finish();
	}
	
	public void onBackPressed(){
		// Leaving by Back drops a pending share so a later screen cannot pick it up.
		if(MyApp.myApp.gShareIntent != null){
			MyApp.myApp.gShareIntent = null;
		}
		super.onBackPressed();
	}
	
	
	private void dismissDialog(){
		// Dismissal is skipped while paused, matching showTips, which only shows the dialog while
		// act is set.
		if(progressDialog != null && act != null)
			progressDialog.dismiss();
	}

	private ArrayList<StaffInfoBean> list=null;
	/**
	 * Rebuilds allGroups from every stored group and allChids from the staff of the current
	 * organization; rows sharing a key overwrite each other, so allChildSize counts distinct
	 * umids.
	 */
	private void keepUnSelectedData(){
		List<GroupInfoBean> groupList = MyApp.db.findAll(GroupInfoBean.class);
		allGroups.clear();
		for(GroupInfoBean group : groupList){
			allGroups.put(group.getNo(), group);
		}
		
		List<StaffInfoBean> staffList = StaffInforBeanDao.queryAllByOrgid(getCurOrgid_Base());
		allChids.clear();
		for(StaffInfoBean staff : staffList){
			allChids.put(staff.getUmid(), staff);
		}
		
		allChildSize = allChids.size();
	}
	
	/**
	 * Count of people already in the phone meeting; 0 when the "size" extra is absent.
	 */
	private int meetsize;
	/**
	 * Adjusts the selected-member count of one group by one. Starting from no entry or 0, a push
	 * stores 1 and a pull stores 0, so the count never goes negative; from 3, a push stores 4 and
	 * a pull stores 2.
	 */
	private void pushOrPullMemberToGroup(String groupNo, boolean isPush){
		if(act != null){
			Integer groupCount = act.groupSelectedMemberCount.get(groupNo);
			groupCount = groupCount == null ? 0 : groupCount;
			if(groupCount == 0){
				act.groupSelectedMemberCount.put(groupNo, isPush ? 1 : 0);
			}else{
				act.groupSelectedMemberCount.put(groupNo, isPush ? groupCount+1 : groupCount-1);
			}
		}
	}
	
	private void initViews() {
		tp = new TitlePanel(this);
		tp.setRightTitle("全选");
		mListView = (ListView) findViewById(R.id.enterpriselist);
		horizon_listview = (HorizontalListView) findViewById(R.id.horizon_listview);
		horizon_listview.setOnItemClickListener(new OnItemClickListener() {

			@SuppressWarnings("unused")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long pos) {
				// Tapping an icon deselects that person: the entry is removed from selectedChids
				// by umid and from the strip by position, then the person's group count is
				// lowered.
				StaffInfoBean bean = stafficonlist.get(position);
				selectedChids.remove(bean.getUmid());
				stafficonlist.remove(position);
				
				pushOrPullMemberToGroup(bean.getGroupNo(), false);
				
				// getstafflist normally creates the adapter first; this branch covers a tap that
				// arrives before it exists.
				if(hListViewAdapter==null) {
				hListViewAdapter = new HorizontalListViewAdapter(mContext, stafficonlist);
				horizon_listview.setAdapter(hListViewAdapter);
				}else {
					hListViewAdapter.notifyDataSetChanged();
				}
				
				
				// The tree list adapter is reached through its static reference so its check marks
				// follow the removal.
				if(EnterpriseSelectMultiLevelAdapter.act != null)
					EnterpriseSelectMultiLevelAdapter.act.notifyDataSetChanged();
				
				refreshButtonStatus();
				
			}

		});
		
		mHorizontalScrollview = (CenterLockHorizontalScrollview) findViewById(R.id.myhorizonstalscrollview);
		mHorizontalScrollview.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When the finger lifts on the breadcrumb, a path longer than two entries steps
				// back to the second-to-last group, and anything shorter returns to the root.
				// Returning false lets the scroll view still handle the touch.
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(scrollviewData != null){
						int size = scrollviewData.size();
						if (size > 2) {
							refreshCurrenPage(scrollviewData.get(size - 2), false);
						} else {
							refreshCurrenPage(null, true);
						}
					}
				}
				return false;
			}
		});
		tv_sure = (TextView) load(R.id.tv_sure);

		switch (mode) {
		case MODE_NOTICE:
			tp.setTtile(app.company.getShortname() + "通知");
			break;
		case MODE_CHAT:
			tp.setTtile("新建群组");
			// An id below zero means the circle is unknown, so the screen closes; the rest of
			// initViews still runs before the finish takes effect.
			circleId = getIntent().getIntExtra("id", -1);
			if (circleId < 0) {
				UIToolKit.showToastShort(context, "数据异常");
				finish();
			}
			break;
		case MODE_CHAT_MEMBER:
			tp.setTtile("新增成员");
			circleId = getIntent().getIntExtra("id", -1);
			break;
		case MODE_TAX_UPLOAD:
		case MODE_TAX_UPLOADLIST:
			tp.setTtile("选择纳税人");
			break;
		case MODE_TODO_SELECT:
			tp.setTtile("选择指派人员");
			break;
		case MODE_PROJECT_SELECT:
			tp.setTtile("选择执行人员");
			break;
		case MODE_PROJECT_READ:
			tp.setTtile("选择查阅人员");
			break;
		case MODE_PROJECT_FROM:
		case MODE_TODO_FROM:
			tp.setTtile("选择来源");
			break;
		case MODE_NOTICE_SELECT:
			tp.setTtile("通知选择人员");
			break;
		case MODE_EMULTI_SENDMSG_SELECT:
			tp.setTtile("选择群发人员");
			break;
		case MODE_MESSAGE_SELECT:
			tp.setTtile("选择群发人员");
			break;
		case MODE_SENDCARD_SELECT:
			tp.setTtile("选择接收人员");
			break;
		case MODE_CALLMEETING_SELECT:
			tp.setTtile("会议选择人员");
			break;
		case MODE_TRANSMIT_MESSAGE:
		case MODE_TRANSMIT_MESSAGE_Circle:
			tp.setTtile("选择群发人员");
			break;
		case MODE_AGENDA_SELECT:
			tp.setTtile("选择共享人员");
			break;	
		case MODE_CRMCARD:
			// The "list" extra must hold the people already sharing the customer; they are
			// preselected so the user edits the existing set.
			list =(ArrayList<StaffInfoBean>) getIntent().getSerializableExtra("list");
			selectedChids.clear();
			for(int i=0;i<list.size();i++){
				selectedChids.put(list.get(i).getUmid(), list.get(i));
			}
			tp.setTtile("共享客户人员");
			break;	
		// No break here, so MODE_ADDCRM falls into MODE_SCANADDCRM and gets the same title.
		case MODE_ADDCRM:
			tp.setTtile("共享客户人员");
		case MODE_SCANADDCRM:
			tp.setTtile("共享客户人员");
			break;	
		case MODE_EDITCRM:
			tp.setTtile("共享客户人员");
		    // Same preselection as MODE_CRMCARD, taken from the "list" extra.
		    list =(ArrayList<StaffInfoBean>) getIntent().getSerializableExtra("list");
			selectedChids.clear();
			for(int i=0;i<list.size();i++){
				selectedChids.put(list.get(i).getUmid(), list.get(i));
			}
			break;
		case MODE_ADDCIRCLEMEMBER:
			tp.setTtile("添加群組成员");
			circleId = getIntent().getIntExtra("id", -1);
			break;
		case MODE_LXLOG_SELECT:
			tp.setTtile("日志可见范围");
			break;
		case MODE_VOIP_SELECT:
			tp.setTtile("电话会议");
			break;
		case MODE_LIVE_SELECT:
			tp.setTtile("选择直播人员") ; 
			break ; 
		case MODE_VIDEOMEET_SELECT:
			tp.setTtile("选择参会人员") ; 
			break;
		case MODE_DATA_SHARE:
			tp.setTtile("选择群发人员") ; 
			break;
			
		}
		// The counter starts at 0; refreshButtonStatus later sets it to the real selection size.
		setTipsCount(0);
		tv_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every mode except log visibility needs the network; checkNet is given the
				// context before the tap is handled.
				if (!UIToolKit.checkNet(context) && mode!=MODE_LXLOG_SELECT) {
					return;
				}
				// The selection is tested through the joined phone list, so an empty selection
				// stops here for every mode.
				String ulst = getUserList();
				if(!StringToolKit.notBlank(ulst)){
					UIToolKit.showToastShort(context, "先选择人员才能继续操作");
					return;
				}
				
				switch (mode) {
				case MODE_NOTICE:
					Intent notice = new Intent(context, EnterpriseNotice.class);
					notice.putExtra("bar", true);
					notice.putExtra("UserList", ulst);
					startActivity(notice);
					finish();
					break;
				case MODE_CHAT:
				case MODE_CHAT_MEMBER:
					CreateTempChat(ulst);
					break;
				case MODE_TAX_UPLOAD:
					// Most branches follow one pattern: reject more than SELECT_MAX_COUNT people,
					// pass the list to the waiting screen through its static act reference, show
					// an error toast if that screen is gone, and close either way.
					List<StaffInfoBean> upload_taxPayers = getStaffInfoList();
					
					if(isSelectedPersonOverflow(upload_taxPayers, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}					
					
					if(TaxTplUploadActivity.act!=null)
					{
						TaxTplUploadActivity.act.p.setUserList(upload_taxPayers);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_TAX_UPLOADLIST:
					List<StaffInfoBean> upload_list_taxPayers = getStaffInfoList();
					
					if(isSelectedPersonOverflow(upload_list_taxPayers, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}
					
					if(TaxTplUploadListActivity.act!=null)
					{
						TaxTplUploadListActivity.act.p.setUserList(upload_list_taxPayers);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_TODO_SELECT:
					List<StaffInfoBean> todo_list = getStaffInfoList();
					
					if(isSelectedPersonOverflow(todo_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}				
					
					if(LXActivityTodoEdit.act!=null)
					{
						LXActivityTodoEdit.act.p.setUserList(todo_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_PROJECT_SELECT:
					List<StaffInfoBean> project_list = getStaffInfoList();
					
					if(isSelectedPersonOverflow(project_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}	
					
					if(LXActivityProjectPlanEdit.act!=null)
					{
						LXActivityProjectPlanEdit.act.p.setUserList(project_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_PROJECT_READ:
					List<StaffInfoBean> read_list = getStaffInfoList();
					
					if(isSelectedPersonOverflow(read_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}	
					
					// Same target screen as MODE_PROJECT_SELECT, but the list goes to the readers
					// setter.
					if(LXActivityProjectPlanEdit.act!=null)
					{
						LXActivityProjectPlanEdit.act.p.setReadUserList(read_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_TODO_FROM:
					List<StaffInfoBean> todo_from_list = getStaffInfoList();
					
					if(isSelectedPersonOverflow(todo_from_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}	
					
					if(LXActivityTodoEdit.act!=null)
					{
						LXActivityTodoEdit.act.p.setFromUserList(todo_from_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_PROJECT_FROM:
					List<StaffInfoBean> project_from_list = getStaffInfoList();
					
					if(isSelectedPersonOverflow(project_from_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}	
					
					if(LXActivityProjectPlanEdit.act!=null)
					{
						LXActivityProjectPlanEdit.act.p.setFromUserList(project_from_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_MESSAGE_SELECT:
					
					List<StaffInfoBean> mesSaffInfoBeans = getStaffInfoList();
					
					if(isSelectedPersonOverflow(mesSaffInfoBeans, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}
					
					// This target receives the list through its own result callback rather than a
					// presenter.
					if(CreateMessageActivity_New2.create_new1Act != null){
						CreateMessageActivity_New2.create_new1Act.onSelectEnterprisePeopleResult(mesSaffInfoBeans);
					}else{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_EMULTI_SENDMSG_SELECT:
				case MODE_TRANSMIT_MESSAGE:
				case MODE_TRANSMIT_MESSAGE_Circle:
					List<StaffInfoBean> multiMesSaffInfoBeans = getStaffInfoList();
					
					if(isSelectedPersonOverflow(multiMesSaffInfoBeans, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}
					
					
					// These targets take User objects, so each person becomes a User whose default
					// UMer holds the umid and the phone as key.
					ArrayList<User> data = new ArrayList<User>();
					for(StaffInfoBean s : multiMesSaffInfoBeans){
						User user = new User();
						user.setName(s.getName());
						UMer um=new UMer();
						um.setUMId(ActivateMainActivity.act, s.getUmid());
						um.setKey(s.getPhone());
						user.setDefaultUmer(um);
						data.add(user);
					}
					// The bulk-send mode opens the message composer with the list and a From_TAG
					// marker; the two forward modes return the list to their caller with
					// RESULT_OK.
					if (mode==MODE_EMULTI_SENDMSG_SELECT) {
						Intent backIntent = new Intent(context, CreateMessageActivity_New2.class);
						backIntent.putExtra("data", data);
						backIntent.putExtra("From_TAG", EnterpriseMultiSelect.MODE_EMULTI_SENDMSG_SELECT);
						startActivity(backIntent);
						finish();
						break;
					}
					if(mode==EnterpriseMultiSelect.MODE_TRANSMIT_MESSAGE){
						Intent mIntent = new Intent();
						mIntent.putExtra("data", data);
						mIntent.setClass(EnterpriseMultiSelect.this,LXMultiMessageDetail.class);
						setResult(RESULT_OK,mIntent);
						finish();
					}
					if(mode==EnterpriseMultiSelect.MODE_TRANSMIT_MESSAGE_Circle){
						Intent mIntent = new Intent();
						mIntent.putExtra("data", data);
						mIntent.setClass(EnterpriseMultiSelect.this,Circle_Chat.class);
						setResult(RESULT_OK,mIntent);
						finish();
					}
					break;
				case MODE_SENDCARD_SELECT:
					List<StaffInfoBean> sendcard_list= getStaffInfoList();	
					
					if(isSelectedPersonOverflow(sendcard_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}
							
					if(SendPersonalCard.send_personalcard_act!=null)
					{
						SendPersonalCard.send_personalcard_act.onSelectEnterprisePeopleResult(sendcard_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				case MODE_CALLMEETING_SELECT:
					
					List<StaffInfoBean> list_callmeeting = getStaffInfoList();
					
					if(isSelectedPersonOverflow(list_callmeeting, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}	
					
					Intent in = new Intent();
					// The cast holds because getStaffInfoList always builds an ArrayList.
					ArrayList<StaffInfoBean> staffList_callmeeting = (ArrayList<StaffInfoBean>) list_callmeeting;
					in.putExtra("data", staffList_callmeeting);
					setResult(RESULT_OK, in);
					finish();
					break;
				case MODE_AGENDA_SELECT:
					List<StaffInfoBean> agenda_list = getStaffInfoList();
					
					if(isSelectedPersonOverflow(agenda_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}	
					
					if(CreateEdit.act!=null)
					{
						CreateEdit.act.p.setUserList(agenda_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;
				// The CRM branches apply no size limit and return the list in a "list" bundle
				// entry under result code 2.
				case MODE_CRMCARD:
					List<StaffInfoBean> addcrmlist = getStaffInfoList();
					Intent addcrm= new Intent(context, CrmCardActivity.class);
					Bundle addcrmbd = new Bundle();
					addcrmbd.putSerializable("list", (Serializable) addcrmlist);	
					addcrm.putExtras(addcrmbd);
					setResult(2, addcrm);
					finish();
					break;
					
				case MODE_ADDCRM:
					List<StaffInfoBean> list = getStaffInfoList();
					Intent intent = new Intent(context, AddCrmFromInput.class);
					Bundle bd = new Bundle();
					bd.putSerializable("list", (Serializable) list);
					intent.putExtras(bd);
					setResult(2, intent);
					finish();
					break;
				case MODE_EDITCRM:
					List<StaffInfoBean> editlist = getStaffInfoList();
					Intent editintent = new Intent(context, EditCrmMemberActivity.class);
					Bundle editbd = new Bundle();
					editbd.putSerializable("list", (Serializable) editlist);
					editintent.putExtras(editbd);
					setResult(2, editintent);
					finish();
					break;	
				case MODE_SCANADDCRM:
					List<StaffInfoBean> scancrmlist = getStaffInfoList();
					Intent scancrmintent = new Intent(context, AddCrmFromInput.class);
					Bundle scancrmbd = new Bundle();
					scancrmbd.putSerializable("list", (Serializable) scancrmlist);
					scancrmintent.putExtras(scancrmbd);
					setResult(2, scancrmintent);
					finish();
					break;
				// Member addition continues asynchronously through mHandler rather than finishing
				// here.
				case MODE_ADDCIRCLEMEMBER:
					AddCircleMember(ulst);
					break;
					
				case MODE_LXLOG_SELECT:
					List<StaffInfoBean> log_list = getStaffInfoList();
					
					if(isSelectedPersonOverflow(log_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}	
					
					if(LXActivityLogEdit.act!=null)
					{
						LXActivityLogEdit.act.p.setUserList(log_list);
					}
					else
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break;	
				case MODE_LIVE_SELECT:
					List<StaffInfoBean> live_list = getStaffInfoList() ; 
					
					if(isSelectedPersonOverflow(live_list, SELECT_MAX_COUNT)){
						UIToolKit.showToastShort(mContext, "仅限选择"+SELECT_MAX_COUNT+"人");
						return;
					}
					if(CreateLiveActivity.act1!=null)
					{
					CreateLiveActivity.act1.setUserList(live_list);
					}
					else 
					{
						UIToolKit.showToastShort(context, "程序异常！");
					}
					finish();
					break ; 
				case MODE_VIDEOMEET_SELECT:
					// getUmidList returns null only for an empty selection, which the check above
					// has already excluded; at most 3 other people may join.
					List<Integer> meetselectedUmids = getUmidList() ; 
					if(meetselectedUmids != null && meetselectedUmids.size()>3){
						UIToolKit.showToastShort(mContext, "视频会议仅限选择3人");
						return;
					}
					// Each meeting gets a fresh random upper-case UUID as its room id, passed to
					// the room screen and used in the invitation.
					String roomid=UUID.randomUUID().toString().toUpperCase();
					Intent intent1 = new Intent(context, VideoMeetRoomActivity.class);
					intent1.putExtra("roomid", roomid);
					startActivity(intent1);
					MyApp.myApp.live.createLive.createvideomeet(umid, roomid,meetselectedUmids);
					finish();
					break;
				case MODE_VOIP_SELECT:
					ArrayList<StaffInfoBean> list_meeting = getStaffInfoList();
					
					// With meetsize 4 the limit is 6 more people; the toast names the overall cap
					// of 10.
					if(isSelectedPersonOverflow(list_meeting, 10-meetsize)){
						UIToolKit.showToastShort(mContext, "电话会议仅限选择10人");
						return;
					}	
					Intent intent2 = new Intent(context, AddVoIpMainActivity.class);
					intent2.putExtra("list", list_meeting);
					setResult(RESULT_OK, intent2);
					finish();
					break ; 
				case MODE_DATA_SHARE:
					// The selection is copied into the app-wide list before any upload starts,
					// because initUploadFile reads that list from a background thread.
					MyApp.mListSelectedStaff.clear();
					MyApp.mListSelectedStaff.addAll(getStaffInfoList());
					if(MyApp.myApp.gShareIntent != null){
						Bundle bundle = MyApp.myApp.gShareIntent.getExtras();
						String strShareText = bundle.getString(Intent.EXTRA_TEXT);
						
						// Any share that is not plain text is treated as a file: its stream URI is
						// resolved to a path and uploaded off the main thread; an unresolved path
						// skips the upload silently.
						if (!MyApp.myApp.gShareIntent.getType().equals("text/plain")) {
							String strPath = getFileNameByUri((Uri) bundle.get(Intent.EXTRA_STREAM));
							if (strPath != null && strPath.length() > 0) {
								
								final String strPathTemp = strPath;								
								
								new Thread(){
									public void run(){
										initUploadFile(strPathTemp);
									}
								}.start();
								
								
							}
						}
						
						// Shared text goes to each picked person one by one; a send that throws
						// marks that message as failed for that person and the loop continues.
						if(strShareText != null && strShareText.length()>0){
							for(int i = 0;i<MyApp.mListSelectedStaff.size();i++){
								StaffInfoBean staffBean = MyApp.mListSelectedStaff.get(i);
								try {
									sendMessageToMyApp(strShareText, 0, 0, staffBean.getUmid(), staffBean.getPhone(), staffBean.getName());
								} catch (Exception e) {
									ProtocolUtil.updateMessageSendFailed(staffBean.getPhone(), strShareText, staffBean.getUmid(), -1);
									e.printStackTrace();
								}
									
							}
						}
						
						// The share intent is cleared once handled so it is not sent again.
						MyApp.myApp.gShareIntent = null;
					}
					UIToolKit.showToastShort(context, "分享已发送");	
					finish();
					break;
				}
			}

			// The phone list is not used; message 1 sends the member request with the current
			// selection, and message 7, queued 15 seconds out, reports a timeout unless a server
			// reply removes it first.
			private void AddCircleMember(String ulst) {
				mHandler.sendEmptyMessage(1);
				mHandler.sendEmptyMessageDelayed(7, 15000);
			}
		});
		
		tp.right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At the root the button toggles the whole organization, filling or clearing both
				// selection maps; inside a group the list adapter selects or clears that group.
				// Either way the icon strip is rebuilt afterwards.
				if(currentGroupInfoBean == null){
					if(isSelectedAll){
						isSelectedAll = false;
						tp.setRightTitle("全选");
						setTipsCount(0);
						selectedChids.clear();
						selectedGroups.clear();
					}else{
						isSelectedAll = true;
						tp.setRightTitle("取消全选");
						setTipsCount(allChids.size());
						
						selectedChids.clear();
						selectedGroups.clear();
						
						for(StaffInfoBean bean : allChids.values()){
							selectedChids.put(bean.getUmid(), bean);
						}
						for(GroupInfoBean bean : allGroups.values()){
							selectedGroups.put(bean.getNo(), bean);
						}
					}
					if(EnterpriseSelectMultiLevelAdapter.act != null)
						EnterpriseSelectMultiLevelAdapter.act.notifyDataSetChanged();
				}else{
					if(EnterpriseSelectMultiLevelAdapter.act != null)
						EnterpriseSelectMultiLevelAdapter.act.selectOrNotOneGroup(currentGroupInfoBean, null, false, true);
				}
				getstafflist();
			}
		});
		
	}
	
	private ArrayList<StaffInfoBean> stafficonlist;
	private HorizontalListViewAdapter hListViewAdapter;
	
	/**
	 * Rebuilds the icon strip from selectedChids; the order follows HashMap iteration, not the
	 * order people were picked.
	 */
	public void getstafflist(){
		stafficonlist = getStaffInfoList();
		if(hListViewAdapter!=null) {
			hListViewAdapter.setList(stafficonlist);
			hListViewAdapter.notifyDataSetChanged();
		}else {
		hListViewAdapter = new HorizontalListViewAdapter(mContext, stafficonlist);
		horizon_listview.setAdapter(hListViewAdapter);
		}
	} 
	
	
	/**
	 * Strictly greater than: a list of exactly maxCount passes, and a null list never counts as
	 * overflow.
	 */
	private boolean isSelectedPersonOverflow(List<StaffInfoBean> data, int maxCount) {
		if(data != null && data.size() > maxCount)
			return true;
		else
			return false;
	}
	
	private ArrayList<StaffInfoBean> getStaffInfoList() {
		ArrayList<StaffInfoBean> data = new ArrayList<StaffInfoBean>();
		for (StaffInfoBean b : selectedChids.values()) {
			data.add(b);
		}
		return data;
	}

	/**
	 * Joins the phones of the selection with commas, e.g. phones 111 and 222 give "111,222"; the
	 * final substring drops the trailing comma, and an empty selection gives "".
	 */
	private String getUserList() {
		String temp = "";
		if (selectedChids.size() < 1) {
			return "";
		} else {
			for (StaffInfoBean b : selectedChids.values()) {
				temp += b.getPhone() + ",";
			}
			temp = temp.substring(0, temp.length() - 1);
		}
		return temp;
	}
	
	/**
	 * Returns null instead of an empty list when nothing is selected, which the handler and
	 * video-meeting callers test for.
	 */
	private List<Integer> getUmidList(){
		List<Integer> list = new ArrayList<Integer>();
		if (selectedChids.size() < 1) {
			return null;
		} else {
			for (StaffInfoBean b : selectedChids.values()) {
				list.add(b.getUmid());
			}
		}
		return list;
	}
	
	/**
	 * Builds one card string per picked person; name N, job J, company C, phone P and tel T give
	 * "N::J:C::P:T::::::::". Returns null for an empty selection.
	 */
	private List<String> getContentList() {
		List<String> list = new ArrayList<String>();
		if (selectedChids.size() < 1) {
			return null;
		} else {
			for (StaffInfoBean b : selectedChids.values()) {
				//格式：姓名::职位:单位名称::手机号:电话::::::::
				String content = b.getName() + "::" + b.getJob() + ":"
						+ app.company.getName() + "::" + b.getPhone() + ":"
						+ b.getTel() + "::::::::";
				list.add(content);
			}
		}
		return list;
	}
	
		
	public void setTipsCount(int count){
		tv_sure.setText("确定("+ count +")");
	}

	/**
	 * One entry per class name, so a second instance of this screen replaces the first in each
	 * map.
	 */
	private void addProtocol() {
		app.savecircle.ehMap.put(clsName, this);
		app.repaircirclemember.ehMap.put(clsName, this);
		app.getcircleList.ehMap.put(clsName, this);
		app.getcirclemember.ehMap.put(clsName, this);
	}

	private void removeProtocol() {
		app.savecircle.ehMap.remove(clsName);
		app.repaircirclemember.ehMap.remove(clsName);
		app.getcircleList.ehMap.remove(clsName);
		app.getcirclemember.ehMap.remove(clsName);
	}

	private void showTips(String text) {
		// The dialog is rebuilt if onDestroy cleared it; an already visible dialog only gets its
		// text changed.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setMessage(text);
		if (act != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Drives the member-addition chain on the main thread: 1 sends the member list, 2 refreshes
	 * circles, 4 refreshes members, 5 opens the chat, 6 finishes, 3 and 0 report failures, and 7
	 * is the timeout.
	 */
	Handler mHandler = new Handler() {
		// Set once this screen has sent a member request, so the success toast on message 6
		// appears only after an addition made here, and is reset after it.
		boolean changeFlag = false;
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dismissDialog();
				// Message 0 must carry a non-null obj holding the text to show.
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;

			case 1:
				List<Integer> umidList = getUmidList();
				List<String> contentlist = getContentList();
				// With no selection both lists are null and nothing is sent; the pending timeout
				// message then reports a timeout after 15 seconds.
				if(umidList != null && contentlist != null){
					app.repaircirclemember.RepairCircleMember(0, circleId,
							contentlist, umidList, 0);
					changeFlag = true;
					showTips("正在添加人员...");
				}
				break;

			case 2:
				showTips("更新本地数据...");
				// 获取组织内人员的群组数据
				try {
					// A throw while requesting the circle list ends the chain with the failure
					// toast instead of waiting for a reply.
					app.getcircleList.getCirclesInfroFromServer(1, 0);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
				break;

			case 3:
				dismissDialog();
				UIToolKit.showToastShort(context, "群组创建失败！");
				break;
			case 4:
				showTips("更新本地数据...");
				try{
					app.getcirclemember.getAllCircleMember(0, circleId, 0);
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
				break;
			case 5:
			{
				// Removing the timeout keeps a late "timed out" toast from following the success
				// path; message 6 does the same.
				mHandler.removeMessages(7);
				dismissDialog();
				UIToolKit.showToastShort(context, "群组创建成功！");
				gotoChat();
				break;
			}
			case 6:
			{
				mHandler.removeMessages(7);
				dismissDialog();
				
				if(changeFlag){
					UIToolKit.showToastShort(context, "添加人员成功！");
					changeFlag = false;
				}
				
				finish();
				break;
			}
			case 7:
			{
				// The timeout only closes the dialog and warns; it neither cancels the request nor
				// closes the screen, so a late reply can still continue the chain.
				dismissDialog();
				UIToolKit.showToastShort(context, "添加人员超时！");
				break;
			}
			}
		}
	};

	/**
	 * Same start as AddCircleMember inside the confirm listener; the phone list is not used.
	 */
	private void CreateTempChat(String ulst) {
		mHandler.sendEmptyMessage(1);
		mHandler.sendEmptyMessageDelayed(7, 15000);
	}

	private void gotoChat() {

		// The circle row is read from the local table just refreshed by the chain; when it is
		// missing the chat opens with only the circle id.
		CircleDB db = new CircleDB(context);
		db.open();
		CircleBean bean = db.queryOneCircleByCircleId(circleId);
		db.close();
		
		Intent chat = new Intent(context, Circle_Chat.class);
		chat.putExtra("mode", false);
		chat.putExtra("circleid", circleId);
		if(bean != null){
			chat.putExtra("circlename", bean.getCircleName());
			chat.putExtra("circleversion", bean.getVersion());
			chat.putExtra("circletype", bean.getCircletype());
			chat.putExtra("usertype", bean.getUserType());
		}
		startActivity(chat);
		finish();
	}

	@Override
	public void onSaveCircleToServer(int type,int result, int circleId, int version) {
		Logger.v(" Save Circle Reponse :type="
				+ type + ",result=" + result + ",circleId=" + circleId
				+ ",version=" + version);

		// Result 0 queues the member request and the circle refresh and then records the new
		// circle id; result 2 means the circle already exists; anything else reports failure.
		if (result == 0) {
			mHandler.sendEmptyMessage(1);
			mHandler.sendEmptyMessage(2);
			this.circleId = circleId;
		} else if (result == 2) {
			mHandler.obtainMessage(0, "此群组已存在").sendToTarget();
		} else {
			mHandler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Longest piece sent in one message; longer text is split into pieces of this length.
	 */
	public static final int maxSendLeng = 900;
	@Override
	public void onRepairCircleMember(int result, int circleid, int type) {
		Logger.v(" Repair Circle Member Reponse :type="
				+ type + ",result=" + result + ",circleid=" + circleid );
		// Any reply, success or not, cancels the pending timeout.
		mHandler.removeMessages(7);
		if(result == 0){
			// Only type 0 continues the chain with a circle refresh; when the intent carries
			// buildcircle 1, a fixed invitation text is also posted to the new circle.
			if(type == 0){
				mHandler.sendEmptyMessage(2);
				if(getIntent().getIntExtra("buildcircle", 0) == 1){
					String content = "我创建了一个群组，邀请大家一起讨论，沟通协作！";
					multiSendCircleMsg(circleid, content);
				}
			}
		}else{
			mHandler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Splits content into 900-character pieces: 2000 characters give count 2 and remain 200, so
	 * pieces 0–900, 900–1800 and 1800–2000; 500 characters go as one piece, and exactly 900 give
	 * one piece with nothing left over.
	 */
	private void multiSendCircleMsg(int circleid, String content) {
		int length = content.length();
		int count = length / maxSendLeng;
		int remain = length % maxSendLeng;

		if (count == 0) {
			sendCircleMsg(circleid, content);
		} else {
			for (int i = 0; i < count; i++) {
				int start = i * maxSendLeng;
				int end = (i + 1) * maxSendLeng;
				String sendmsg = content.substring(start, end);
				sendCircleMsg(circleid, sendmsg);
			}
			if (remain > 0 && count > 0) {
				String sendmsg = content.substring(count * maxSendLeng,
						content.length());
				sendCircleMsg(circleid, sendmsg);
			}
		}
	}
	
	/**
	 * The message is stored locally before it is sent so that a failed send can be marked on the
	 * stored row, matched by the same send time.
	 */
	private void sendCircleMsg( int circleid, String content) {
		Logger.O("sendCircleMsg content:"+ content);

		// 发送群组数据
		int circlemsgid = MyApp.myApp.packid;
		CircleMessagesDB circleMsgDB = new CircleMessagesDB(context);
		circleMsgDB.open();
		long sendmsgtime = insertMsgTime();
		UUID uuid = UUID.randomUUID();
		circleMsgDB.insertData(sendmsgtime, content, "",
				DataManager.getInstance().mySelf().UMId(), MyApp.myApp.myName,
				circleid, MyApp.myApp.packid, 0, 0, 0, uuid, 0);
		circleMsgDB.close();
		try {
			MyApp.myApp.circleexchangeinfor.sendCircleMessageToServer(
					circleid, 0, content, circlemsgid,(byte)0, null, uuid);
		} catch (Exception e) {
			ProtocolUtil.updateCircleMessageSendFailed(
					sendmsgtime, true, content);
			e.printStackTrace();
		}
		CircleMessage cmsg = new CircleMessage();
		cmsg.setContent(content);
		cmsg.setMsgdate(sendmsgtime);
		cmsg.setUmid(DataManager.getInstance().mySelf().UMId());
		// packidMap and guidMap both point at the same CircleMessage, keyed by packet id and by
		// UUID string, so either key can find it later.
		MyApp.myApp.packidMap.put(MyApp.myApp.packid, cmsg);
		String uuidstr = uuid.toString();
		cmsg.setGuid(uuidstr);
		MyApp.myApp.guidMap.put(uuidstr, cmsg);
		MyApp.myApp.packid+=1;
	}
	
	/**
	 * 返回当前时间，用作消息时间
	 * @return 当前时间（毫秒）
	 */
	public static long insertMsgTime() {
		long requestTime = System.currentTimeMillis();
		return requestTime;
	}

	@Override
	public void onGetCirclesInfroFromServer(int result, int circlecount,
			List<CircleBean> circleList) {
		Logger.v(" Get Circle Reponse :result="
				+ result + ",circlecount=" + circlecount + ",listsize="
				+ circleList.size());
		// A count of 0 clears every local circle, and a positive count inserts the returned list;
		// only on result 0 does the chain go on to fetch members.
		if (result == 0) {
			CircleDB circledb = new CircleDB(context);
			circledb.open();
			if (circleList != null && circlecount > 0) {
				circledb.insertMoreData(circleList);
			} else if (circlecount == 0) {
				circledb.deleteAllCircle();
			}
			circledb.close();
			mHandler.sendEmptyMessage(4);
		}
	}

	@Override
	public void onGetAllCircleMember(int result, List<Object> memberlist,
			int circleId, int version) {
		System.out.println("result:" + result + " list.size"
				+ memberlist.size() + "circleId:" + circleId);
		// The circle's stored members are always deleted and, when the reply has any, replaced.
		// The mode then decides the end: a new circle opens its chat (5), while member additions
		// just close the screen (6).
		if (result == 0) {
			CircleMemberDB cmDB = new CircleMemberDB(context);
			cmDB.open();
			if (memberlist.size() > 0) {
				cmDB.deleteOneCircleData(circleId);
				cmDB.insertMoreData(memberlist);
			} else if (memberlist.size() == 0) {
				cmDB.deleteOneCircleData(circleId);
			}
			cmDB.close();
			if(mode==MODE_CHAT){
				mHandler.sendEmptyMessage(5);
			}else if(mode==MODE_CHAT_MEMBER){
				mHandler.sendEmptyMessage(6);
			}else if(mode == MODE_ADDCIRCLEMEMBER){
				mHandler.sendEmptyMessage(6);
			}
		}	
	}

	/**
	 * Breadcrumb path; the first group opened is stored twice so index 0 can draw as the back
	 * arrow and index 1 as that group's name.
	 */
	private List<GroupInfoBean> scrollviewData = new ArrayList<GroupInfoBean>(8);
	
	/**
	 * Moves the view to a group or to the root and redraws the list, title button and icon strip.
	 * Opening A from the root gives [A, A], then B gives [A, A, B], then C gives [A, A, B, C];
	 * opening B again finds it at index 2 and trims to [A, A, B].
	 */
	public void refreshCurrenPage(GroupInfoBean groupInfo, boolean isHorizonViewRoot){
		
		if(isHorizonViewRoot){
			// 上滚到根目录
			scrollviewData.clear();
			setHorizonViewVisible(View.GONE);
			
		} else {
			if (scrollviewData.size() == 0){
				scrollviewData.add(groupInfo);
				scrollviewData.add(groupInfo);
			} else {
				boolean isExist = false;
				int size = scrollviewData.size();
				int position = 0;
				for (int i = 0; i < size; i++) {
					// No break, so the last matching index wins; for the doubled first group that
					// is index 1, which keeps both copies.
					if (groupInfo.getNo().equals(scrollviewData.get(i).getNo())) {
						isExist = true;
						position = i;
					}
				}
				if(isExist){
					// The index stays fixed while items are removed, so the loop trims until the
					// list ends at position.
					for(int i = position + 1; i < scrollviewData.size(); ){
						scrollviewData.remove(i);
					}
				} else{
					scrollviewData.add(groupInfo);
				}
			}
			setHorizonViewVisible(View.VISIBLE);
			refreshGridView(groupInfo);
		}
		refreshListView(groupInfo, isHorizonViewRoot);
		refreshButtonStatus();
		
		getstafflist();
		
	}
	
	public void setHorizonViewVisible(int visibility){
		mHorizontalScrollview.setVisibility(visibility);
	}

	private void refreshListView(GroupInfoBean groupInfo, boolean isHorizonViewRoot){
		
		List<Object> data =  new ArrayList<Object>(16);
		
		// The root shows the organization's top groups (empty parentNode, type not 213) followed
		// by ungrouped staff with deleteTag 0 and version 0; inside a group it shows its child
		// groups, then its staff. Groups and staff are each sorted by their comparators.
		if (isHorizonViewRoot) {
			currentGroupInfoBean = null;
			List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class,
					"enterpriseId=" + getCurOrgid_Base() + " and parentNode='' and type <> 213");

			List<StaffInfoBean> staffList = MyApp.db.findAllByWhere(StaffInfoBean.class,
					"(groupNo is null or groupNo='') and enterpriseId=" + getCurOrgid_Base() + " and deleteTag=0 and version=0");
			Collections.sort(groupList,new GroupComparator());
			Collections.sort(staffList,new StaffComparator());
			data.addAll(groupList);
			data.addAll(staffList);
		} else {
			currentGroupInfoBean = groupInfo;
			List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class,
					"enterpriseId=" + getCurOrgid_Base() + " and parentNode='" + groupInfo.getNo() + "'");
			List<StaffInfoBean> staffList = StaffInforBeanDao.queryOneGroupByGroupNo(groupInfo.getNo(),getCurOrgid_Base());
			Collections.sort(groupList,new GroupComparator());
			Collections.sort(staffList,new StaffComparator());
			data.addAll(groupList);
			data.addAll(staffList);
			// Records the size of this level, e.g. 2 subgroups and 5 staff give 7.
			groupMemberCount.put(groupInfo.getNo(), groupList.size() + staffList.size());
		}
		
		// A new adapter is installed for each level rather than reusing the old one.
		mListView.setAdapter(new EnterpriseSelectMultiLevelAdapter(data,mContext));	
	}
	
	private void refreshGridView(GroupInfoBean groupInfo){
		// The adapter holds scrollviewData itself, so later changes to the path list show up in
		// the next draw.
		mHorizontalScrollview.setAdapter(mContext, new GridAdapter(scrollviewData));
	}
	
	/**
	 * Updates the confirm counter and the title button. At the root, the selection counts as
	 * complete when its size equals allChildSize; any groups then missing from selectedGroups are
	 * added so their check marks show. With 7 groups of which 5 are selected, 2 are added and the
	 * list is redrawn. Inside a group the label follows whether that group is in selectedGroups.
	 */
	public void refreshButtonStatus(){
		int selectSize = selectedChids.size();
		setTipsCount(selectSize);
		
		if(currentGroupInfoBean == null){
			if (selectSize != allChildSize) {
				tp.setRightTitle("全选");
				isSelectedAll = false;
			} else {
				tp.setRightTitle("取消全选");
				isSelectedAll = true;
				
				if(selectedGroups != null && allGroups != null){
				
					if(selectedGroups.size() != allGroups.size()){
						int addNum = 0;
						for(String key : allGroups.keySet()){
							if(selectedGroups.get(key) == null){
								selectedGroups.put(key, allGroups.get(key));
								addNum ++;
							}
						}
						if(addNum > 0 && EnterpriseSelectMultiLevelAdapter.act != null)
							EnterpriseSelectMultiLevelAdapter.act.notifyDataSetChanged();
					}
				}
			}
		}else{
			String groupNo = currentGroupInfoBean.getNo();
			if(StringToolKit.notBlank(groupNo)){
				tp.setRightTitle(selectedGroups.get(groupNo) == null ? "全选" : "取消全选");
			}
		}
	}
	
	
	/**
	 * Draws the breadcrumb cells from the shared path list.
	 */
	private class GridAdapter extends BaseAdapter{

		private List<GroupInfoBean> gridViewData;

		public GridAdapter(List<GroupInfoBean> list) {

			gridViewData = list;
		}

		@Override
		public int getCount() {
			return gridViewData.size();
		}

		@Override
		public Object getItem(int position) {
			return gridViewData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_multilevel_detail_title, null);
			}
		
			final int pos = position;
			LinearLayout line_title_btn = (LinearLayout) convertView.findViewById(R.id.line_title_btn);
			TextView btn = (TextView) convertView.findViewById(R.id.title_btn);
			ImageView tv = (ImageView) convertView.findViewById(R.id.title_point);
			ImageView backImg = (ImageView) convertView.findViewById(R.id.backImg);
			
			final GroupInfoBean m = gridViewData.get(position);
			String name = m.getName();

			// Cell 0 shows only the back arrow; cell 1 shows the first group's name without the
			// separator dot, and later cells show name and dot; setBackgroundResource(0) removes
			// the background from every cell but the first.
			if (pos == 0) {
				btn.setText("");
				tv.setVisibility(View.GONE);
				backImg.setVisibility(View.VISIBLE);
				
			} else {
				btn.setText(name);
				line_title_btn.setBackgroundResource(0);
				backImg.setVisibility(View.GONE);
				tv.setVisibility(pos == 1 ? View.GONE : View.VISIBLE);
			}
			line_title_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.i("gridAdapter setOnClickListener pos:" + pos);
					// Cells 0 and 1 both return to the root; any later cell reopens that group,
					// which trims the path after it.
					if(pos == 0 || pos == 1){
						refreshCurrenPage(m, true);
					} else {
						refreshCurrenPage(m, false);
					}
				}
			});
			return convertView;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Null observers are ignored instead of being passed on to the observable, which
			// rejects null.
			if (observer != null) {
				super.registerDataSetObserver(observer);
			}
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}
	}
	
	/**
	 * A holder for one member icon view; setLast turns it into a non-deletable add button, and its
	 * click listener does nothing.
	 */
	public class Editable {
		public int umid;
		public int type;
		public CircularImageView member_icon;
		public View v;
		private String content;
		public boolean canDelete = true;
		public boolean isLast = false;
		Context context;

		public Editable(Context c) {
			context = c;
			init();
			
		}

		public void setLast() {
			member_icon.setImageResource(R.drawable.add_circle_member);
			isLast = true;
			canDelete = false;
		}
		

		private void init() {
			v = LayoutInflater.from(context).inflate(R.layout.lx_item_checkmember, null);
			member_icon = (CircularImageView) v.findViewById(R.id.member_icon);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				
				}
			});
		}
		
	}
	/**
	 * A content URI is resolved through MediaStore and a file URI through its path; any path
	 * inside the app's own data directory, any other scheme, or any exception gives null, so such
	 * files are never uploaded.
	 */
	private String getFileNameByUri(Uri uri) {
		String fileName = null;
		try {
			if (uri.getScheme().toString().compareTo("content") == 0)
				fileName = uri2FilePath(uri);
			else if (uri.getScheme().compareTo("file") == 0)
				fileName = uri.getPath().toString();
			if (fileName != null && isInAppDataDir(fileName))
				fileName = null;
		} catch (Exception e) {
			fileName = null;
		}

		return fileName;
	}

	private boolean isInAppDataDir(String path) throws IOException {
		// Both paths are canonical and end in a separator, so a sibling with a longer name fails
		// the prefix test: a data directory "/d/app/" does not match "/d/app2/f/".
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
		String target = new File(path).getCanonicalPath() + File.separator;
		return target.startsWith(dataDir);
	}
	 /**
	  * Queries the DATA column of the URI through managedQuery; an empty cursor or a missing
	  * column throws and yields null.
	  */
	 private String uri2FilePath(Uri uri) {

	        String filePath = null;
	        try
	        {
                        String[] proj = {MediaStore.Images.Media.DATA};

                        Cursor actualimagecursor = ((Activity)mContext).managedQuery(uri,proj,null,null,null);
                                

                        int actual_image_column_index = actualimagecursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                        actualimagecursor.moveToFirst();

                        filePath = actualimagecursor.getString(actual_image_column_index);

                        // On API level 14 and above the cursor is left open and stays managed by
                        // the activity.
                        if (Integer.parseInt(Build.VERSION.SDK) < 14) {
                                actualimagecursor.close();
                        }
	        }catch(Exception e)
	        {
	        	filePath = null;
	        }

	        return filePath;

	}

	 /**
	  * Splits content with the same 900-character rule as multiSendCircleMsg and sends each piece
	  * to one person with this device's UUID; it throws to the caller, which marks the message as
	  * failed.
	  */
	 private void sendMessageToMyApp(String content, int type, int sign, int toId, String phone, String name) throws Exception {
			Logger.i("sendMessageToMyApp content：" + content);
			int length = content.length();
			int count = length / maxSendLeng;
			int remain = length % maxSendLeng;
			Logger.O("count:"+count);
			if (count == 0)
			{
				MyApp.myApp.sendMessage(toId, content, phone,
					     name,  type, InsertDeviceUuid(), 0);
			} else {
				for (int i = 0; i < count; i++)
				{
					int start = i * maxSendLeng;
					int end = (i + 1) * maxSendLeng;
					Logger.O("btn_send.setOnClickListener start:"+ start+ " end:" + end);
					String sendmsg = content.substring(start, end);
					MyApp.myApp.sendMessage(toId, sendmsg, phone,
						     name,  type, InsertDeviceUuid(), 0);
				}
				if (remain > 0 && count > 0)
				{
					String sendmsg = content.substring(count * maxSendLeng,
							content.length());
					MyApp.myApp.sendMessage(toId, sendmsg, phone,
						     name, type, InsertDeviceUuid(),0);
				}
			}
		}
	 
	 /**
	  * On a throw the file's state becomes -1, its hash leaves the in-progress set, and the shared
	  * upload status is set to -1.
	  */
	 public void uploadFile(String filepath, String fileMd5, String msgId, String fileName) {
		try {
			MyApp.myApp.gFileUploader.uploadFile(filepath, fileMd5, msgId,
					fileName, false, 6);
		} catch (Exception e) {
			MyApp.myApp.upfileOk.put(fileMd5, -1);
			MyApp.myApp.upfileSet.remove(fileMd5);
			FileUploader.updateShareData(null, -1);
			e.printStackTrace();
		}
	}
	/**
	 * Runs on a background thread. The file's MD5 guards against duplicates: a hash already in
	 * upfileSet is skipped, otherwise its state is set to 0 and the hash is added. Every picked
	 * person gets a text row and a file row, and then one upload serves them all.
	 */
	private void initUploadFile(String filePath) {

		File tempPic = new File(filePath);
		if (tempPic != null) {
			String fMd5 = null;
			try {
				String fPath = tempPic.getPath();
				fMd5 = MD5Checksum.getMD5Checksum(fPath);

				if (!MyApp.myApp.upfileSet.contains(fMd5)) {

					// 预存上传状态 0
					MyApp.myApp.upfileOk.put(fMd5, 0);
					MyApp.myApp.upfileSet.add(fMd5);

					// 整合文件头跟整理成字符串
					ArrayList<String> extras = FileUtils.getFileExtra(fPath);

					String fileName ;
					if(extras == null){
						fileName = "";
					}else{
						// The first extra is taken as the file name and shown in brackets, or as a
						// generic file label when it is blank.
						fileName = extras.get(0);
					}

					if (StringToolKit.isBlank(fileName)) {
						fileName = "[文件]";
					} else {
						fileName = "[" + fileName + "]";
					}

					String extraString = "";
					if (extras != null) {
						extraString = FileUtils.expandExtra(extras);
					}
					// 本地消息插入数据库
					MyApp.msgUuidMap.clear();
					MyApp.dbAdapter.open();
					for(int i = 0;i<MyApp.mListSelectedStaff.size();i++){
						StaffInfoBean staffBean = MyApp.mListSelectedStaff.get(i);
						UUID uuid = UUID.randomUUID();
						MyApp.msgUuidMap.put(staffBean.getUmid()+"_"+fMd5, uuid);
						InsertFileMessageData(0,fileName, staffBean.getName(), staffBean.getPhone(), staffBean.getUmid());
						MyApp.dbAdapter.insertFileData_Umid(4000, fMd5,
								insertMsgTime(), staffBean.getPhone(), 1, extraString,
								fPath, staffBean.getUmid(),
								InsertDeviceUuid(), (uuid == null ? MyApp.myApp.messageId++ + "" :uuid.toString()),fileName, 0, 0);
					}
					MyApp.dbAdapter.close();
					uploadFile(filePath,fMd5,UUID.randomUUID().toString(),fileName);
					
				}
			} catch (Exception e) {
				// A failure after hashing releases the hash and marks the upload failed, so the
				// same file can be shared again.
				if (fMd5 != null) {
					MyApp.myApp.upfileOk.put(fMd5, -1);
					MyApp.myApp.upfileSet.remove(fMd5);
				}
				e.printStackTrace();
			}
		}
		
	}
		
	private void InsertFileMessageData(int mode,String content, String name, String number, int id) {
		// Writes are serialized with every other holder of msgLock, since this method runs on the
		// upload thread.
		synchronized (MyApp.myApp.msgLock) {

			MessageDBAdapter messageDB = new MessageDBAdapter(this);
			messageDB.open();

			// 发送
			switch (mode) {
			// Modes 0 and 1 insert the same row; any other mode opens and closes the database
			// without writing.
			case 0:
				messageDB.insertData(name, number, content, insertMsgTime(), 0,
						id, true, 0, InsertDeviceUuid(), umid, 0);
				break;
			case 1:
				messageDB.insertData(name, number, content, insertMsgTime(), 0,
						id, true, 0, InsertDeviceUuid(), umid, 0);
				break;

			}
		
			messageDB.close();

		}

	}
	private String InsertDeviceUuid() {
		// Returns the service's device UUID, or an empty string when it is not set.
		if (StringToolKit.notBlank(UMService.mySelfDeviceUUID)) {
			return UMService.mySelfDeviceUUID;
		} else {
			return "";
		}
	}
}
