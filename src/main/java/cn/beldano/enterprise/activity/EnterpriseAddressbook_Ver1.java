/*
 * Shows the enterprise address book as a searchable staff ListView with a header row and a grouped
 * ExpandableListView inside a PullToRefreshView. onCreate builds the views, registers the edit and
 * DataBus listeners, then builds the group adapter and posts message 1 to reloadHandler. Server
 * callbacks (onStaffResponse, onGroupResponse, onModifyGroupResponse, onModifyStaffResponse) do
 * not touch views directly; they turn each reply into a numbered message for responseHandler or
 * searchHandler. The deletingStaff and deletingGroup fields carry a pending delete from the
 * request to its modify response.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.StaffMerger;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.protocol.enterprise.Protocol_GetOrgUpdate;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.data.backstage.ChangeNotifier;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataListener;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class EnterpriseAddressbook_Ver1 extends BaseActivity implements Protocol_EditStaff.ModifyStaffListener, Protocol_EditGroup.ModifyGroupListener, OnHeaderRefreshListener
{

	/**
	 * Set in onCreate (and again in onResume if it was null) and cleared in onDestroy.
	 */
	public static  EnterpriseAddressbook_Ver1 instance    = null;
	
	public final String TAG = "EAddressbook";
	
	private String simpleName;
	
	/**
	 * Read in onResume: with isFlatList it notifies groupAdapter, otherwise it runs
	 * syncStaffFromAdapter; it is only cleared once the adapter it needed was non-null.
	 */
	public boolean needsRefresh;

	/**
	 * Set after a successful staff modify with no pending delete and cleared by either response
	 * callback; while it is true, every onResume re-sends message 11.
	 */
	public boolean awaitingStaffResponse;

	/**
	 * Starts empty; loadStaffList replaces it and sets the new one on listView.
	 */
	public EnterpriseMemberAdapter staffAdapter  = new EnterpriseMemberAdapter(this, new ArrayList<StaffInfoBean>());

	public ContactSearch contactSearch;
	
	VoiceEditTextForAddressbook searchBox;

	Button deleteButton;

	/**
	 * Guards rebuildAdapter, which swaps groupList, staffMap and groupAdapter together.
	 */
	Object lock = new Object();

	public GroupStaffAdapter groupAdapter;

	
	/**
	 * Set before a staff delete request; onModifyStaffResponse consumes it on success and clears
	 * it on failure.
	 */
	StaffInfoBean deletingStaff = null;
	
	/**
	 * Replaced by rebuildAdapter and handed to GroupStaffAdapter, so after a rebuild this field
	 * and the adapter share the same list.
	 */
	List<GroupInfoBean> groupList = new ArrayList<>();//保存组信息
	
	private Hashtable<String, List<StaffInfoBean>> staffMap = new Hashtable<>();//保存人员信息
	
	String groupNo;
	
	String groupName;
	
	private MenuDialog menuDialog = null; //按惨弹出菜单页面
	
	private View headerView;
	
	private Context context = null;
		
	private ListView listView;
	
	private ExpandableListView expandableListView;

	PullToRefreshView pullRefreshView;
	
	/**
	 * Read once when the activity object is constructed, not refreshed on later logins.
	 */
	int orgId = MConfiguration.getInstance().getLoginOrgid();

	public boolean isActivityLive = false;	
	
	public boolean isFlatList = true;
	
	/**
	 * The first onResume follows onCreate, which already started a load, so only later resumes run
	 * the reload and focus logic.
	 */
	private boolean firstResume = true;
	
	boolean isNormalMode = true;

	boolean isFirstLoad;
	
	boolean isLoaded;
	
	int groupPosition = 0;
	
	int childPosition = 0;
	
	public boolean isRefreshing;
	
	public boolean isLoadingMore;
	

	public final int requestCode = 123;
	
	Dialog progressDialog;

		
	public EnterpriseAddressbook_Ver1(){
		isFirstLoad = true;
		isRefreshing = false;
		isLoadingMore = false;
	}

	
	/**
	 * initViews must run before initPullRefresh and rebuildAdapter because both use
	 * expandableListView. Loading only starts when a company is present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterprise_addressbook_org_ver1);
		instance = this;
		isActivityLive = true;
		context = this;
		simpleName = getClass().getSimpleName();
		initViews();
		initPullRefresh();
		setupDataBus();//处理响应数据;接收服务更新;
        
        if (MyApp.myApp.company != null) {
            rebuildAdapter();
            if(MyApp.myApp.isEnterpriseAdmin){
    			groupAdapter.isActivityLive = true;
    		}
            // Same message that refreshEnterprise and reloadServerData send to start a load.
            reloadHandler.sendEmptyMessage(1);
        }
	    
	}
	
	
	
	@Override
	protected void onResume() {		
		if (instance == null)
		{
			instance = this;
		}
		isActivityLive = true;
		if(!firstResume){
			// An empty group list on a later resume triggers a full reload with the progress
			// dialog.
			if(groupList!=null&&groupList.size()==0){
				reloadServerData();
			}
			if(!isFlatList&&listView!=null){
				listView.requestFocus();
			}
			showPageTips();
		}else{
			firstResume=false;
		}
		
		if(MyApp.myApp.isEnterpriseAdmin&&groupAdapter!=null){
			groupAdapter.isActivityLive = true;
		}
		
		// needsRefresh stays set if the adapter it needs is still null, so a later resume retries.
		if (needsRefresh) {
			if (isFlatList){  
				if ( groupAdapter != null ){
					groupAdapter.notifyDataSetChanged();
					needsRefresh = false;
				}
			}else{
				if ( staffAdapter != null ){
					syncStaffFromAdapter();
					needsRefresh = false;
				}
			}
		}
		// A staff modify that succeeded without a reply yet is re-signalled to responseHandler
		// each time the page comes back.
		if (awaitingStaffResponse)
		{
			responseHandler.sendEmptyMessage(11);
		}
		
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		isActivityLive = false;
		super.onPause();
	}

	
	/**
	 * Removes the edit-event entries keyed by simpleName and the three DataBus types added in
	 * registerListeners.
	 */
	@Override
	protected void onDestroy() {
		instance = null;
		unregisterListeners();
		super.onDestroy();
	}
	
	/**
	 * The menu key opens a MenuDialog on AddressbookVMain.act when it exists; super.onKeyDown is
	 * never called and every key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU))
		{
			try{
			if(AddressbookVMain.act != null){
				menuDialog = new MenuDialog(AddressbookVMain.act);
				menuDialog.init();
				menuDialog.show();				
				MainActivity.act.ismenuShow =true;
			}
			}catch(Exception e){e.printStackTrace();}
			return false;
		}
		return false;
	}

	
	/**
	 * Pending delayed searches are removed first so none runs against the cleared data.
	 */
	public void exitActivity() {
		searchHandler.removeMessages(0);
		clearCachedData();
		MobileToolKit.exitEnterprise(context, null);
		finish();
	}

	/**
	 * groupAdapter is dereferenced without a check, so rebuildAdapter must have run first.
	 */
	public void clearCachedData() {
		if ( staffAdapter != null ){
			staffAdapter.data.clear();			
		}
		
		MessageActivity_Ver3.isHaveNew = true;
		staffMap.clear();
		groupList.clear();
		groupAdapter.staffsByGroup.clear();
		groupAdapter.groups.clear();
	}

	/**
	 * The header (search box, delete button, net tips) is added only while listView has no adapter
	 * yet, then staffAdapter is set.
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.elist);
		expandableListView = (ExpandableListView)findViewById(R.id.addressbook_expandlistview);
		
		headerView = LayoutInflater.from(this).inflate(R.layout.plus_address_list_header, null);
		searchBox = (VoiceEditTextForAddressbook) headerView.findViewById(R.id.searchBox_addressBook);
		deleteButton = (Button) headerView.findViewById(R.id.btn_del);
		searchBox.setContext(AddressbookVMain.act);
		
		bindListeners();
		
		hide(deleteButton);
		hide(headerView.findViewById(R.id.net_tips));

		if (listView.getAdapter() == null) {
			listView.addHeaderView(headerView);
		}
		listView.setAdapter(staffAdapter);
	}
	
	/**
	 *加载联系人列表 
	 * 
	 */
	public void loadStaffList(){
        // Reads non-deleted staff of the current company from the local DB, overlays pending
        // changes, indexes them and shows the search result. An empty or null list returns early
        // and leaves the current adapter in place.
        if (MyApp.myApp.company != null && MyApp.myApp.isEnterprise) {
        	
			List<StaffInfoBean> staffList =  MyApp.db.findAllByWhere(StaffInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId() +" and deleteTag==0" );
    		
			if(staffList!=null)
			{
				staffList = mergeStaff(staffList);
			}
        	if(staffList==null||staffList.size()==0)
        	{
        		return ;
        	}
        	//建立联系人的查找索引
        	buildSearchIndex(staffList);
			
			//找到所有联系人
        	List<StaffInfoBean> staffs = searchAllStaff();
        	// Falls back to the DB list when the search yields nothing or failed.
        	if( staffs == null || staffs.size() <= 0 ){staffs = staffList;}//搜索结果为空时使用原列表
        		
        	// A new adapter replaces the old one, so anything still holding the previous
        	// staffAdapter no longer reaches the list.
        	staffAdapter = new EnterpriseMemberAdapter(this, staffs);
        	listView.setAdapter(staffAdapter);
    		//点击联系人
    		listView.setOnItemClickListener(new StaffItemClickListener(this));
                                    
            //长按联系人
            listView.setOnItemLongClickListener(new StaffItemLongClickListener(this));
        	
        } else {
			Logger.debug("没有初始化企业单列表部分");
        }
	}

	
	/**
	 * Replaces each staff whose staffNo matches a pending entry and appends the unmatched rest.
	 * Example: staff [A, B], pending [B', C] gives [A, B', C]. staffList is changed in place, and
	 * matched entries are removed from the list getPendingStaff returned; k-- keeps the index on
	 * the element that moved into the removed slot.
	 */
	private List<StaffInfoBean> mergeStaff(List<StaffInfoBean> staffList)
	{
		List<StaffInfoBean> mergeList = ChangeNotifier.getPendingStaff();
		for(int i = 0;i < staffList.size();i++)
		{
			StaffInfoBean staff  = staffList.get(i);
			for(int k = 0;k < mergeList.size();k++)
			{
				StaffInfoBean temp = mergeList.get(k);
				if(staff.getStaffNo().equals(temp.getStaffNo()))
				{
					staffList.set(i, temp);
					mergeList.remove(k);
					k--;
				}
			}
		}
		if(mergeList.size() > 0)
		{
			staffList.addAll(mergeList);
		}
		return staffList;
	}
	
	private void bindListeners() {
		searchBox.addTextChangedListener(new SearchTextWatcher(this));
		// delete onclick listener
		deleteButton.setOnClickListener(new ClearSearchClickListener(this));

	}
	
	/**
	 * Message 0 fires after 200 ms; each call queues another one without removing earlier ones.
	 */
	public void scheduleSearch() {
		searchHandler.sendEmptyMessageDelayed(0, 200);
	}
	
	/**
	 * 建立联系人姓名、座机号码的查找索引
	 * @param allStaff:根据所有联系人建立查找索引
	 */
	private void buildSearchIndex(List<StaffInfoBean>  allStaff){
		// Rebuilds the index from scratch, dropping earlier entries.
		contactSearch = new ContactSearch(3);
		for (int i = 0 ;i < allStaff.size();i++){
			StaffInfoBean staff = allStaff.get(i);
			String searchName = staff.getName();
			String searchPhoneNo = staff.getPhone();
			ContactSearch.Contact entry = contactSearch.new Contact();
			// gid is the staff's position in allStaff.
			entry.gid = i;
			entry.infos.add(searchName);
			entry.infos.add(searchPhoneNo);
			// The extra info string "um" is added only for staff with a positive umid.
			if (staff.getUmid() > 0){
				entry.infos.add("um");
			}
			// user_data carries the bean back out; searchAllStaff casts it to StaffInfoBean.
			entry.user_data = staff;
			// An entry whose add throws is skipped with a stack trace; the loop continues.
			try {
				contactSearch.add(entry);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 返回所有符合条件的联系人列表
	 * @return list of StaffInfoBean
	 */
	private List<StaffInfoBean>  searchAllStaff() {
		
		// Needs contactSearch from buildSearchIndex. On an encoding error it returns whatever was
		// collected, possibly an empty list, which loadStaffList then replaces with the DB list.
		ArrayList<StaffInfoBean> staffList = new ArrayList<>();
		ArrayList<ContactSearch.Contact> result = new ArrayList<>();
		
		try {
			result = contactSearch.search("", 0);
			
			for (int i = 0 ;i < result.size();i++){
				staffList.add((StaffInfoBean)result.get(i).user_data);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return staffList;
	}
	 
	 
	 /**
	  * 操作后刷新到staffAdapter中
	  */
	 public void syncStaffFromAdapter()
	 {
		 // Copies every staff of every group list in groupAdapter.staffsByGroup into staffAdapter
		 // through upsertStaff, skipping null or empty groups; groupAdapter must be non-null.
		 if ( staffAdapter != null ){
			 
			 Iterator<Map.Entry<String, List<StaffInfoBean>>> it = groupAdapter.staffsByGroup.entrySet().iterator();
			 while(it.hasNext())				 
			 {
				 Map.Entry<String, List<StaffInfoBean>> m = it.next();
				 List<StaffInfoBean> staffs = m.getValue();
				 
				 if ( staffs == null || staffs.size() <= 0 ) continue;
				 
				 for(StaffInfoBean staff:staffs)
				 {
					 upsertStaff( staff );
				 }
				 
			 }
			 
		 }
	 }

	 
	 /**
	  * Ignores null beans and beans of another enterprise, and needs MyApp.myApp.company set. Each
	  * item with the same getId is merged with StaffMerger.merge(bean, item); with no match the
	  * bean is appended. The adapter is notified on each call.
	  */
	 private void upsertStaff(StaffInfoBean bean)
		{
			if (bean == null || bean.getEnterpriseId() != MyApp.myApp.company.getOrgId()){return;}
			boolean exists = false;
			if (staffAdapter != null)
			{
				for (StaffInfoBean item : staffAdapter.data)
				{
					if (bean.getId() == item.getId())
					{
						exists = true;
						StaffMerger.merge(bean, item);
					}
				}
			}
			else
			{
				staffAdapter = new EnterpriseMemberAdapter(this, new ArrayList<StaffInfoBean>());
			}
			if (!exists)
			{
				staffAdapter.data.add(bean);
			}
			staffAdapter.notifyDataSetChanged();
		}
	 
	 /**
	  * Same rebuild-and-load steps as onCreate, also marking that the first load is over.
	  */
	 public void refreshEnterprise() {
		 Logger.log("EAddressbook","EAddressbook refreshEnter>>>>>>");
		 	if (MyApp.myApp.company != null) {
	            rebuildAdapter();
	            reloadHandler.sendEmptyMessage(1);
	        }
	        isFirstLoad = false;
	 }
	 
	 /**
	  * Builds the shared dialog once; later calls keep the existing one.
	  */
	 final void createProgressDialog() {
			// 只有原来没创建的时候才创建
			if (progressDialog == null && AddressbookVMain.act != null) {

				progressDialog = new Dialog(AddressbookVMain.act, R.style.Dialog_Fullscreen);
				progressDialog.setContentView(R.layout.fullscreenprogressbar);
			}
		}
	 
	 /**
	  * Always builds a new dialog and overwrites progressDialog; the tip text is shown only when
	  * not blank.
	  */
	 private void showProgressTip(String tips) {
			if (AddressbookVMain.act != null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.fullscreenprogressbar, null);
				progressDialog = new Dialog(AddressbookVMain.act, R.style.Dialog_Fullscreen);
				progressDialog.setContentView(view);
				if (StringToolKit.notBlank(tips)) {
					TextView tipsView = (TextView) (view.findViewById(R.id.progressTip));
					tipsView.setVisibility(View.VISIBLE);
					tipsView.setText(tips);
					Logger.log("EAddressbook", "initProgressbar tips:" + tips);
				}
			}
		}
	 
	 /**
	  * Also cancels the pending auto-dismiss so it cannot fire later.
	  */
	 public void dismissProgress() {
			if (progressDialog != null ) {
				progressDialog.dismiss();
				reloadHandler.removeMessages(MSG_DISMISS_PROGRESS);
			}
		}
	 
	 /**
	  * Shows only while the activity is live and the dialog is hidden. Any earlier timeout is
	  * removed so just one MSG_DISMISS_PROGRESS is queued, 12000 ms out.
	  */
	 final void showProgress() {
			if (progressDialog != null && !progressDialog.isShowing() && isActivityLive) {
				progressDialog.show();
				reloadHandler.removeMessages(MSG_DISMISS_PROGRESS);
				reloadHandler.sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS, 1000 * 12);
			}
		}
	 
	 
	 /**
	  * Message codes on reloadHandler: 9 is the progress timeout, 5 is cancelled by
	  * onGroupResponse.
	  */
	 final static int MSG_DISMISS_PROGRESS = 9;
	 final static int MSG_EDIT_DELAY_COMMIT = 5;
	 
		/**
		 * Fresh list and map objects give the new GroupStaffAdapter data that the old adapter does
		 * not share. While sort editing is on, every group is collapsed and sort editing ends.
		 */
		private void rebuildAdapter()
		{
			synchronized (lock)
			{
				groupList = new ArrayList<GroupInfoBean>();
				staffMap = new Hashtable<String, List<StaffInfoBean>>();
				
				groupAdapter = new GroupStaffAdapter(this, groupList, staffMap);
				
				expandableListView.setGroupIndicator(null);
				expandableListView.setAdapter(groupAdapter);
				
				if(isEditingSortNo){
					final int orgLength = groupAdapter.getGroupCount();
					for(int j = 0;j < orgLength;j++){
						collapseGroupAt(j);
					}	
					isEditingSortNo = false;
				}
			}
		}
		
		private void expandGroupAt(int i)
		{
			// Locks the staffMap object current at call time; rebuildAdapter swaps it for a new
			// one.
			synchronized (staffMap){
				expandableListView.expandGroup(i);
				expandableListView.setSelectedChild(i, -1, true);
			}
		}
		
		final void collapseGroupAt(int i)
		{
			expandableListView.collapseGroup(i);
		}
	
		/**
		 * With no cached icon the holder keeps its current image.
		 */
		public void loadAvatar(IconPanel avatarHolder, StaffInfoBean staffBean)
		{		
			Bitmap bmp = null;
			bmp	= MyApp.myApp.iconLoader.getIcon(staffBean.getUmid());
			if (bmp != null)
			{
				avatarHolder.setIcon(bmp);
			}
		}
		
		/**
		 * When no staff matches the umid, the value from the previous call is returned, or null if
		 * none.
		 */
		public String getGroupNo(int id)  //获取groupNo;
		{
			StaffInfoBean staffBean = StaffInforBeanDao.queryOneByUmid(id, MConfiguration.getInstance().getLoginOrgid());
			if(staffBean !=null)
				groupNo = staffBean.getGroupNo();
			return groupNo;
		}

		/**
		 * Edit events are keyed by simpleName, the same key unregisterListeners removes. DataBus
		 * listeners are added only when UMService.dataBus exists.
		 */
		public void registerListeners()
		{			
			MyApp.myApp.enterprise.editGroup.event.put(simpleName, this);
			MyApp.myApp.enterprise.editStaff.event.put(simpleName, this);
			if (UMService.dataBus != null)
			{
				UMService.dataBus.register(DataBus.Type.AddressGetStaff, staffListener);
				UMService.dataBus.register(DataBus.Type.AddressGetGroup, groupListener);
				UMService.dataBus.register(DataBus.Type.ReceiveEditStaff, editStaffListener);				
			}
		}
		
		private void unregisterListeners()
		{
			MyApp.myApp.enterprise.editGroup.event.remove(simpleName);
			MyApp.myApp.enterprise.editStaff.event.remove(simpleName);
			if (UMService.dataBus != null)
			{
				UMService.dataBus.unregister(DataBus.Type.AddressGetStaff);
				UMService.dataBus.unregister(DataBus.Type.AddressGetGroup);
				UMService.dataBus.unregister(DataBus.Type.ReceiveEditStaff);
			}
		}
		
		Handler staffHandler = new StaffUpdateHandler(this);
		
		/**
		 * Edit types 0 and 1 with a bean become message 1 and type 2 becomes message 12 (bean may
		 * be null), with the version in arg1. Outside the flat list it also sends message 16 and
		 * an immediate search.
		 */
		public void onStaffResponse(int type, int result, int orgId, StaffInfoBean bean, int version, int edittype)
		{
			Logger.log("EAddressbook","onStaffReponseExecute>>>>>>bean null:"+(bean==null)+" edittype:"+edittype);
			awaitingStaffResponse = false;	
			showPageTips();
			if (bean != null && edittype>=0&&edittype<2 ) //存储staffbean
			{
				Message msg = responseHandler.obtainMessage();
				msg.what = 1;
				msg.obj = bean;
				msg.arg1 = version;
				msg.sendToTarget();
			}
			else if(edittype == 2){
				Message msg = responseHandler.obtainMessage();
				msg.what = 12;
				msg.obj = bean;
				msg.arg1 = version;
				msg.sendToTarget();
			}
			if(!isFlatList){//有修改就保存本地
				Message msg = responseHandler.obtainMessage();
				msg.what = 16;
				msg.obj = bean;
				msg.arg1 = version;
				msg.sendToTarget();
				
				searchHandler.sendEmptyMessage(0);
			}
		}

		DataListener staffListener = new StaffDataListener(this);
		
		DataListener groupListener = new GroupDataListener(this);
		
		DataListener editStaffListener = new EditStaffDataListener(this);
		
		
		
		/**
		 * The message code comes from the bean's own edit type, not the editType argument: 2 gives
		 * 14, 0 or 1 gives 2, and any other value sends the message with what left at 0. A pending
		 * MSG_EDIT_DELAY_COMMIT is cancelled first.
		 */
		public void onGroupResponse(int type, GroupInfoBean bean, int editType, int version)
		{			
			Logger.log("EAddressbook","onGroupResponseExecute>>>>>>bean  null:"+(bean==null));
			awaitingStaffResponse = false;			
			reloadHandler.removeMessages(MSG_EDIT_DELAY_COMMIT);
			if (bean != null)
			{
				Message msg = responseHandler.obtainMessage();
				if(bean.getEditType() == 2)
				{
					msg.what = 14;
				}
				else if(bean.getEditType() == 0 ||
					bean.getEditType() == 1)
				{
					msg.what = 2;
				}
				msg.obj = bean;
				msg.arg1 = version;
				msg.sendToTarget();				
			}
		}

		Handler responseHandler = new ResponseHandler(this);
		
		/**
		 * result 0 is success: a pending group delete is announced with change type 2 and its row
		 * removed, and sort editing clears the selection. Failure only drops the pending delete.
		 * Message 3 is sent either way.
		 */
		@Override
		public void onModifyGroupResponse(int type, int result, int orgId, int version)
		{
			Logger.error("eaddressbook", "onModifyGroupResponse type=" + type + ",result=" + result + ",orgid=" + orgId + ",version=" + version
					+ " isEditDepartmentSortNo:" + isEditingSortNo);
			if (result == 0)
			{
				if (deletingGroup != null)
				{
					ChangeNotifier.notifyChange(deletingGroup, 2);
					// sqlEscapeString quotes the group number for the WHERE clause.
					MyApp.db.deleteByWhere(GroupInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId() +
							" and no=="+DatabaseUtils.sqlEscapeString(String.valueOf(deletingGroup.getNo())));
					deletingGroup = null;
					responseHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
				}
				if (isEditingSortNo)
				{
					clearDepartmentSelection();
				}
			}
			else
			{
				deletingGroup = null;
			}
			responseHandler.obtainMessage(3).sendToTarget();
		}
		
		/**
		 * On success a pending delete is a soft delete: deleteTag 1 is stored, change type 2
		 * announced and the unity contact removed. Without a pending delete it waits for the staff
		 * reply through message 11. Messages 3 and 15 go out only on success.
		 */
		@Override
		public void onModifyStaffResponse(int type, int result, int orgId, int version, int action)
		{
			Logger.error("eaddressbook", "onModifyStaffResponse type=" + type + ",result=" + result + ",orgid=" + orgId + ",version=" + version
					+ " isActivityLive:" + isActivityLive + " del_staff null:" + (deletingStaff == null));
			if (result == 0)
			{
				if (deletingStaff != null)
				{
					deletingStaff.setDeleteTag(1);
					ChangeNotifier.notifyChange(deletingStaff, 2);
					MyApp.db.update(deletingStaff, "enterpriseId=="+MyApp.myApp.company.getOrgId() +
							" and staffNo=="+DatabaseUtils.sqlEscapeString(String.valueOf(deletingStaff.getStaffNo())));
					new UnityContactDAO(this).deleteOne(deletingStaff);
					deletingStaff = null;
					responseHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
				}
				else
				{
					awaitingStaffResponse = true;
					responseHandler.sendEmptyMessage(11);
				}
				responseHandler.obtainMessage(3).sendToTarget();
				if (!isFlatList)
				{
					responseHandler.obtainMessage(15).sendToTarget();
				}
			}
			else
			{
				deletingStaff = null;
			}
		}
		
		
		public static List<String> staffNameList = new ArrayList<String>();
		
		Handler searchHandler = new SearchHandler(this);

		/**
		 * Admins (either admin check) get the admin tip image, others the normal one.
		 */
		final void showPageTips() {
			try {
				if(UIToolKit.isNeedToShowPageTipsAccordingAccount(context ,  2, true)){
					if(MyApp.myApp.isEnterpriseAdmin||MobileToolKit.isAdmain()){
						UIToolKit.showPopupWindowPageTip(context, R.layout.enterprise_page_tips, R.drawable.addressbook_admin_tips, null, MainActivity.mView);
					}else{
						UIToolKit.showPopupWindowPageTip(context, R.layout.enterprise_page_tips, R.drawable.addressbook_normal_tips, null, MainActivity.mView);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		/**
		 * 重新连接到服务器后重新加载数据
		 */
		final void reloadServerData()
		{
			Logger.debug("EAddressbook","ReLoadServerData>>>");
			// Resets the last update date to 0, so the next update fetches everything.
			Protocol_GetOrgUpdate.setLastDate(0);
			// The local DB is reinitialised only for that DB name and only with a company present.
			if ("INTEWORK_UM2.db".equals(MyApp.DB_NAME) && MyApp.myApp.company != null)
			{
				DBWorker.getInstance().initDB(MyApp.myApp.company.getOrgId(), umid);
			}
			// Starts the load, then shows the progress dialog with its 12-second timeout.
			reloadHandler.sendEmptyMessage(1);
			createProgressDialog();
			showProgress();
			
		}
		
		private void setupDataBus()
		{
			registerListeners();
		}

		
		Handler reloadHandler = new ReloadHandler(this);
		
		Runnable loadRunnable = new LoadRunnable(this);
		
		Runnable updateRunnable = new UpdateRunnable(this);
		
		
		GroupInfoBean deletingGroup = null;
		
		public boolean isEditingSortNo = false; //是否在编辑部门排序
		
		
		/** 清除部门编辑状态 */
		private void clearDepartmentSelection() {
			// Resets the selection set, count and both indexes to their unselected values (-1 for
			// indexes).
			Logger.log("EAddressbook","ClearDepartMentSelectedCount isEditDepartmentSortNo:"+isEditingSortNo);
			groupAdapter.selectedDepartments.clear();
			groupAdapter.selectedDepartmentCount = 0;
			groupAdapter.selectedGroupIndex = -1;
			groupAdapter.selectedStaffIndex = -1;
			
		}
		
		/***************  PullToRefresh start ****************/
		@Override
		public void onHeaderRefresh(PullToRefreshView view) {
			// Resets the last date so the refetch covers everything. The refresh-complete runnable
			// is posted after 5000 ms whatever the server does.
			Logger.log("EAddressbook","onHeaderRefresh >>>>>>>>>");
			Protocol_GetOrgUpdate.setLastDate(0);
			refreshEnterprise();			
			pullRefreshView.postDelayed(new RefreshCompleteRunnable(this), 5000);
		}
		
		/**
		 * Needs expandableListView from initViews; pull-to-load-more is turned off so only the
		 * header refresh fires.
		 */
		private void initPullRefresh() {
			pullRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
			Logger.log("EAddressbook","setPullRefresh mPullToRefreshView null:" + (pullRefreshView == null));
			pullRefreshView.setOnHeaderRefreshListener(this);
			pullRefreshView.setExpandnableListView(expandableListView);
			pullRefreshView.setEnablePullLoadMoreDataStatus(false);
		}
		/***************  PullToRefresh end ****************/
}
