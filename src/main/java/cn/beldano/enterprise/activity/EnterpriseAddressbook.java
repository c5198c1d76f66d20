/*
 * An Android activity that shows the enterprise address book in two forms: an expandable
 * group-and-staff list backed by GroupStaffAdapter, and a flat staff list with a search header
 * backed by EnterpriseMemberAdapter. Server results come in through DataBus listeners and the
 * edit-group and edit-staff listener maps, which are registered in onCreate and removed in
 * onDestroy. The callbacks turn each result into a "what" code on messageHandler, progressHandler
 * or reloadHandler, so the lists change only through those handlers. Deletes are two-step:
 * selectedGroup or selectedStaff is set first, then a modify response with result 0 removes or
 * flags that record in the database and clears the selection.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.content.Context;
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
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@Deprecated()
public class EnterpriseAddressbook extends BaseActivity implements Protocol_EditGroup.ModifyGroupListener, Protocol_EditStaff.ModifyStaffListener {

	/**
	 * Set in onCreate, restored in onResume if it was cleared, and nulled in onDestroy, so it
	 * points at the live page or at nothing.
	 */
	public static EnterpriseAddressbook instance;

	private ExpandableListView expandableListView;
	private ListView listView;
	private View headerView;
	
	/**
	 * Flat-list adapter, created with an empty list; upsertStaff merges server and cached staff
	 * into its data.
	 */
	public EnterpriseMemberAdapter listAdapter = new EnterpriseMemberAdapter(MyApp.myApp, new ArrayList<StaffInfoBean>());

	public GroupStaffAdapter adapter;
	/**
	 * Guards setupGroupAdapter so the group adapter and its backing collections are built only
	 * once.
	 */
	Object lock = new Object();

	VoiceEditTextForAddressbook searchBox;
	Dialog progressDialog;

	List<GroupInfoBean> groups = new ArrayList<GroupInfoBean>();
	/**
	 * Handed to GroupStaffAdapter and replaced when that adapter is first built; expandGroupAt
	 * locks on it while it changes the expansion.
	 */
	private Hashtable<String, List<StaffInfoBean>> staffMap = new Hashtable<String, List<StaffInfoBean>>();
	

	/**
	 * Targets of a pending delete; the matching modify response uses the record and then nulls it.
	 */
	GroupInfoBean selectedGroup = null;
	StaffInfoBean selectedStaff = null;

	boolean loaded;

	private MenuDialog popupMenu = null;
	private Context context = null;
	/**
	 * Read once, when the activity object is built, and passed to DBWorker in reloadServerData.
	 */
	int loginUserId = DataManager.getInstance().mySelf()
			.UMId();
	public boolean isActivityLive = false;
	public boolean isStaffView = true;

	/**
	 * The first onResume skips the empty-groups reload because onCreate has just started loading.
	 */
	private boolean firstResume = true;

	boolean firstLoad = true;
	
	int selectedGroupPosition = 0;
	int selectedStaffPosition = 0;
	String groupNo;
	String cachedName;

	public final String tag = "EAddressbook";
	public boolean needRefresh;
	/**
	 * Set when a staff delete succeeds with no selected staff; onResume resends what 11 while it
	 * stays set, and any staff or group response clears it.
	 */
	public boolean pendingStaffRetry;
	private String simpleName = null;
	public ContactSearch contactSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterprise_addressbook_org);
		EnterpriseAddressbook.instance = this;
		isActivityLive = true;
		context = this;
		simpleName = this.getClass().getSimpleName();
		initViews();
		initListeners();
		// Without a company the group adapter is never built and no load message is sent, so both
		// lists stay empty.
		if (MyApp.myApp.company != null) {
			setupGroupAdapter();
			if (MyApp.myApp.isEnterpriseAdmin == true) {
				adapter.isActivityLive = true;
			}
			progressHandler.sendEmptyMessage(1);
		}
	}

	// message "what" used to remove a deleted staff from the list view
	public final int staffDeleteWhat = 123;

	@Override
	protected void onResume() {
		if (instance == null)
			instance = this;
		isActivityLive = true;

		if (firstResume) {
			firstResume = false;
		} else {
			// On later resumes an empty group list means nothing has loaded yet, so a full server
			// reload starts.
			if (groups != null && groups.size() == 0) {
				reloadServerData();
			}

			if (this.isStaffView == false) {
				if (listView != null) {
					listView.requestFocus();
				}
			}
		}
		if (MyApp.myApp.isEnterpriseAdmin == true && adapter != null) {
			adapter.isActivityLive = true;
		}
		// In the group view a repaint is enough; in the flat view the flat list is rebuilt from
		// the group cache. The flag is cleared only when the adapter exists, so a skipped refresh
		// is tried again on the next resume.
		if (needRefresh) {
			if (isStaffView) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					needRefresh = false;
				}
			} else {
				if (listAdapter != null) {
					reloadStaffFromCache();
					needRefresh = false;
				}
			}
		}
		if (pendingStaffRetry) {
			messageHandler.sendEmptyMessage(11);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		isActivityLive = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EnterpriseAddressbook.instance = null;
		unregisterListeners();
		super.onDestroy();
	}

	Button del;

	private void initViews() {
		listView = (ListView) findViewById(R.id.elist);
		expandableListView = (ExpandableListView) findViewById(R.id.addressbook_expandlistview);
		headerView = LayoutInflater.from(this).inflate(
				R.layout.plus_address_list_header, null);
		searchBox = (VoiceEditTextForAddressbook) headerView
				.findViewById(R.id.searchBox_addressBook);
		del = (Button) headerView.findViewById(R.id.btn_del);
		// The search box gets the host AddressbookVMain activity as its context, not this
		// activity.
		searchBox.setContext(AddressbookVMain.act);
		bindViewListeners();
		hide(del);
		hide(headerView.findViewById(R.id.net_tips));
		// The header must go in before setAdapter on ListView; the null-adapter check keeps that
		// order and stops a second header.
		if (this.listView.getAdapter() == null) {
			this.listView.addHeaderView(headerView);
		}
		listView.setAdapter(this.listAdapter);
	}

	private void bindViewListeners() {
		searchBox
				.addTextChangedListener(new SearchTextWatcher(this));

		del.setOnClickListener(new DeleteClickListener(this));
	}

	final Handler dataHandler = new DataHandler(this);

	final Handler reloadHandler = new ReloadHandler(this);

	/**
	 * Schedules reload message 0 after 200 ms; each call posts another message, because none are
	 * removed first.
	 */
	public void postReload() {
		reloadHandler.sendEmptyMessageDelayed(0, 200);
	}

	/**
	 * Goes through every group's list in adapter.staffsByGroup and upserts each staff into the
	 * flat list. Entries already in the flat list that are gone from the cache are not removed.
	 */
	public void reloadStaffFromCache() {
		if (listAdapter != null) {
			Iterator iterator = adapter.staffsByGroup
					.entrySet().iterator();
			for (; iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				List<StaffInfoBean> list = (List<StaffInfoBean>) entry.getValue();
				if (list != null && list.size() > 0) {
					for (StaffInfoBean staff : list) {
						upsertStaff(staff);
					}
				}
			}
		}
	}

	/**
	 * Staff from another org id are ignored. Matching is by id, and every match is merged with
	 * StaffMerger.merge(incoming, existing). Example: flat ids [5, 7] and incoming id 7 gives a
	 * merge and 2 rows; incoming id 9 is appended, giving 3 rows. Each call repaints the list.
	 */
	private void upsertStaff(StaffInfoBean staffInfoBean) {
		if (staffInfoBean != null
				&& staffInfoBean.getEnterpriseId() == MyApp.myApp.company
						.getOrgId()) {
			boolean isExist = false;
			if (listAdapter != null) {
				for (StaffInfoBean staff : listAdapter.data) {
					if (staffInfoBean.getId() == staff.getId()) {
						isExist = true;
						StaffMerger.merge(staffInfoBean, staff);
					}
				}
			} else {
				listAdapter = new EnterpriseMemberAdapter(
						MyApp.myApp, new ArrayList<StaffInfoBean>());
			}
			if (isExist == false) {
				listAdapter.data.add(staffInfoBean);
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same start as onCreate, but dataReady is reset to false after the load message is sent.
	 */
	public void refreshEnterprise() {
		Logger.log("EAddressbook", "EAddressbook refreshEnter>>>>>>");
		if (MyApp.myApp.company != null) {
			setupGroupAdapter();
			progressHandler.sendEmptyMessage(1);
		}
		dataReady = false;
	}

	public boolean dataReady = true;
	public boolean isRefreshing = false;
	public boolean isLoading = false;

	Runnable refreshRunnable = new RefreshRunnable(this);

	Runnable delayRunnable = new DelayRunnable(this);

	/**
	 * Builds the full-screen dialog only once, and only while the host activity exists; without a
	 * host no dialog is made.
	 */
	final void ensureProgressDialog() {
		if (progressDialog == null && AddressbookVMain.act != null) {
			progressDialog = new Dialog(
					AddressbookVMain.act,
					R.style.Dialog_Fullscreen);
			progressDialog.setContentView(R.layout.fullscreenprogressbar);
		}
	}

	/**
	 * Unlike ensureProgressDialog, this always replaces progressDialog with a new one; the tip
	 * text is shown only when it is not blank.
	 */
	private void showProgressDialog(String tip) {
		if (AddressbookVMain.act != null) {
			LayoutInflater inflater = (LayoutInflater) MyApp.myApp
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(
					R.layout.fullscreenprogressbar, null);
			progressDialog = new Dialog(
					AddressbookVMain.act,
					R.style.Dialog_Fullscreen);
			progressDialog.setContentView(dialogView);
			if (StringToolKit.notBlank(tip)) {
				TextView text = (TextView) dialogView
						.findViewById(R.id.progressTip);
				text.setVisibility(View.VISIBLE);
				text.setText(tip);
				Logger.log("EAddressbook", "initProgressbar tips:"
						+ tip);
			}
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Removes the pending what-9 message that showProgressWithTimeout queued.
			progressHandler.removeMessages(9);
		}
	}

	final static int progressDialogWhat = 9;

	/**
	 * Shows the dialog only if it exists, is hidden and the page is live. It then restarts a 12000
	 * ms what-9 message, so repeated calls keep just one pending.
	 */
	final void showProgressWithTimeout() {
		if (progressDialog != null && !progressDialog.isShowing()
				&& isActivityLive) {
			progressDialog.show();
			progressHandler.removeMessages(progressDialogWhat);
			progressHandler.sendEmptyMessageDelayed(progressDialogWhat, 12000);
		}
	}

	final Handler progressHandler = new ProgressHandler(this);

	public boolean isEditDepartmentSortNo = false;

	/**
	 * The first call makes new groups and staffMap collections and binds the adapter. Later calls
	 * keep the data, but after a department sort edit they collapse every group and clear the sort
	 * flag.
	 */
	private void setupGroupAdapter() {
		synchronized (lock) {
			if (adapter == null) {
				groups = new ArrayList<GroupInfoBean>();
				staffMap = new Hashtable<String, List<StaffInfoBean>>();
				adapter = new GroupStaffAdapter(EnterpriseAddressbook.this,
						groups, staffMap);

				expandableListView.setGroupIndicator(null);
				expandableListView.setAdapter(adapter);
			} else {
				if (isEditDepartmentSortNo) {
					int size = adapter.getGroupCount();
					for (int i = 0; i < size; i++) {
						collapseGroupAt(i);
					}
					isEditDepartmentSortNo = false;
				}
			}
		}

	}

	/**
	 * Expands the group and moves the selection to it while holding the staffMap lock.
	 */
	final void expandGroupAt(int position) {
		synchronized (staffMap) {
			expandableListView.expandGroup(position);
			expandableListView.setSelectedChild(position, -1, true);
		}
	}

	final void collapseGroupAt(int groupPosition) {

		expandableListView.collapseGroup(groupPosition);

	}

	/**
	 * Leaves the current icon in place when the loader has no bitmap cached for that UM id.
	 */
	public void loadStaffAvatar(IconPanel avatarHolder, StaffInfoBean staffInfoBean){
		Bitmap bitmap = MyApp.myApp.iconLoader.getIcon(staffInfoBean.getUmid());
		if (bitmap != null) {
			avatarHolder.setIcon(bitmap);
		}
	}
	
	/**
	 * The result is also stored in groupNo; if no staff row matches, the previous value (null at
	 * first) is returned.
	 */
	public String getGroupNo(int userId){
		StaffInfoBean staffInfoBean = StaffInforBeanDao.queryOneByUmid(userId,
				MyApp.myApp.getOrgid());
		if (staffInfoBean != null) {
			groupNo = staffInfoBean.getGroupNo();
		}
		return groupNo;
	}
	
	/**
	 * Entries are keyed by the class's simple name, so another instance of this class replaces
	 * them. DataBus registration is skipped while the service bus is null.
	 */
	public void registerListeners(){
		MyApp.myApp.enterprise.editGroup.event.put(simpleName, EnterpriseAddressbook.this);
		MyApp.myApp.enterprise.editStaff.event.put(simpleName, EnterpriseAddressbook.this);
		if (UMService.dataBus != null) {
			UMService.dataBus.register(DataBus.Type.AddressGetStaff,
					staffListener);
			UMService.dataBus.register(
					DataBus.Type.AddressGetGroup, groupListener);
			UMService.dataBus.register(
					DataBus.Type.ReceiveEditStaff,
					editStaffListener);
		}
	}
	
	/**
	 * DataBus listeners are removed by type only, so whatever listener holds each type is dropped.
	 */
	private void unregisterListeners() {
		MyApp.myApp.enterprise.editGroup.event.remove(simpleName);
		MyApp.myApp.enterprise.editStaff.event.remove(simpleName);
		if (UMService.dataBus != null) {
			UMService.dataBus
					.unregister(DataBus.Type.AddressGetStaff);
			UMService.dataBus
					.unregister(DataBus.Type.AddressGetGroup);
			UMService.dataBus.unregister(
					DataBus.Type.ReceiveEditStaff);
		}
	}

	public void onStaffResponse(int whichtype, int result, int orgId,
			final StaffInfoBean bean, int page, int type) {
		Logger.log("EAddressbook", "onStaffReponseExecute>>>>>>bean null:"
				+ (bean == null) + " edittype:" + type);
		pendingStaffRetry = false;
		showEnterpriseTips();
		// Edit type 0 or 1 with a bean goes out as what 1, type 2 as what 12 (even with a null
		// bean), and any other type posts nothing. The page number rides in arg1.
		if (bean != null && type >= 0 && type < 2) {
			Message msg = messageHandler.obtainMessage();
			msg.what = 1;
			msg.obj = bean;
			msg.arg1 = page;
			msg.sendToTarget();
		} else if (type == 2) {
			Message msg = messageHandler.obtainMessage();
			msg.what = 12;
			msg.obj = bean;
			msg.arg1 = page;
			msg.sendToTarget();
		}
		// The flat view also needs an immediate rebuild, because it does not read the group
		// adapter directly.
		if (!isStaffView) {
			reloadHandler.sendEmptyMessage(0);
		}
	}

	public void onGroupResponse(int whichtype, GroupInfoBean bean, int orgId,
			int page) {
		Logger.log("EAddressbook",
				"onGroupResponseExecute>>>>>>bean  null:" + (bean == null));
		pendingStaffRetry = false;
		// A group response cancels the pending what-5 message on progressHandler.
		progressHandler.removeMessages(5);
		if (bean != null) {
			Message msg = messageHandler.obtainMessage();
			// Edit type 2 goes out as what 14, every other edit type as what 2.
			if (bean.getEditType() == 2) {
				msg.what = 14;
			} else {
				msg.what = 2;
			}
			msg.obj = bean;
			msg.arg1 = page;
			msg.sendToTarget();
		}
	}

	@Override
	public void onModifyGroupResponse(int whichtype,
			int result, int orgId, int version) {
		Logger.error("eaddressbook", "onModifyGroupResponse type=" + whichtype
				+ ",result=" + result + ",orgid=" + orgId + ",version="
				+ version + " isEditDepartmentSortNo:" + isEditDepartmentSortNo);
		// Result 0 means success. Only then is the selected group deleted from the database and,
		// after a sort edit, the department selection reset.
		if (0 == result) {
			if (selectedGroup != null) {
				ChangeNotifier.notifyChange(selectedGroup, 2);
				// Single quotes are doubled for the SQL literal: a group number A'B becomes
				// 'A''B'.
				MyApp.db.deleteByWhere(
						GroupInfoBean.class,
						"enterpriseId==" + MyApp.myApp.company.getOrgId()
								+ " and no=='" + String.valueOf(selectedGroup.getNo()).replace("'", "''") + "'");
				selectedGroup = null;
				messageHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
			}
			if (isEditDepartmentSortNo) {
				clearDepartmentSelection();
			}
		}
		// Sent for every result, success or not.
		messageHandler.obtainMessage(3).sendToTarget();
	}

	@Override
	public void onModifyStaffResponse(int whichtype,
			int result, int orgId, int version, int oid) {
		Logger.error("eaddressbook",
				"onModifyStaffResponse type=" + whichtype + ",result=" + result
						+ ",orgid=" + orgId + ",version=" + version
						+ " isActivityLive:" + isActivityLive
						+ " del_staff null:" + (selectedStaff == null));
		// On success the staff row is not deleted but flagged with deleteTag 1 and updated by org
		// id and staff number. It is also removed from the unity contact store. Unlike the group
		// response, what 3 is sent only on success.
		if (0 == result) {
			if (selectedStaff != null) {
				if (!isStaffView) {
					// In the flat view, the staff-delete message removes the row from the list
					// before the selection is nulled below.
					messageHandler.obtainMessage(staffDeleteWhat,
							selectedStaff).sendToTarget();
				}
				selectedStaff.setDeleteTag(1);
				ChangeNotifier.notifyChange(selectedStaff, 2);
				MyApp.db.update(
						selectedStaff,
						"enterpriseId==" + MyApp.myApp.company.getOrgId()
								+ " and staffNo=='"
								+ String.valueOf(selectedStaff.getStaffNo()).replace("'", "''") + "'");
				new UnityContactDAO(MyApp.myApp).deleteOne(selectedStaff);
				selectedStaff = null;
				messageHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
			} else {
				// A success with no selected staff sets the retry flag and sends what 11 now;
				// onResume sends it again until a response clears the flag.
				pendingStaffRetry = true;
				messageHandler.sendEmptyMessage(11);
			}
			messageHandler.obtainMessage(3).sendToTarget();
		}
	}

	Handler messageHandler = new MessageHandler(this);

	DataBusListener staffListener = new StaffDataListener(this);

	DataBusListener groupListener = new GroupDataListener(this);

	DataBusListener editStaffListener = new EditStaffDataListener(this);

	private void initListeners() {
		registerListeners();
	}

	/**
	 * The Menu key opens a new MenuDialog on the host activity and marks the menu as shown; every
	 * key returns false, so the event keeps propagating.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) { // 获取按键值
		case KeyEvent.KEYCODE_MENU:
			try {
				if (AddressbookVMain.act != null) {
					popupMenu = new MenuDialog(
							AddressbookVMain.act);
					popupMenu.init();
					popupMenu.show();
					MainActivity.act.ismenuShow = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			return false;
		}
		return false;
	}

	/**
	 * Order matters: a queued reload is cancelled before the caches are cleared, so it cannot
	 * refill them before the enterprise is exited and the page closes.
	 */
	public void finishAndCleanup() {
		reloadHandler.removeMessages(0);
		clearCachedData();
		MobileToolKit.exitEnterprise(context, null);
		finish();
	}

	/**
	 * Empties both lists' data and the group adapter's caches, and sets
	 * MessageActivity_Ver3.isHaveNew to true. It needs a non-null group adapter.
	 */
	public void clearCachedData() {
		if (listAdapter != null) {
			listAdapter.data.clear();
		}
		MessageActivity_Ver3.isHaveNew = true;
		staffMap.clear();
		groups.clear();
		adapter.staffsByGroup.clear();
		adapter.expandedGroups.clear();
	}

	final void reloadServerData() {
		Logger.debug(tag, "ReLoadServerData>>>");
		// Resets the last update date to 0, so the next update fetches everything.
		Protocol_GetOrgUpdate.setLastDate(0);
		// The database is set up again only for this database name and when a company is present;
		// in every case the load message is sent and the progress dialog shown.
		if ("INTEWORK_UM2.db".equals(MyApp.DB_NAME)
				&& MyApp.myApp.company != null) {
			DBWorker.getInstance().initDB(
					MyApp.myApp.company.getOrgId(), loginUserId);
		}
		progressHandler.sendEmptyMessage(1);
		ensureProgressDialog();
		showProgressWithTimeout();
	}

	/**
	 * -1 marks no selected group or staff index; the count and the selected set start over.
	 */
	private void clearDepartmentSelection() {
		Logger.log("EAddressbook",
				"ClearDepartMentSelectedCount isEditDepartmentSortNo:"
						+ isEditDepartmentSortNo);
		adapter.selectedDepartments.clear();
		adapter.selectedDepartmentCount = 0;
		adapter.selectedGroupIndex = -1;
		adapter.selectedStaffIndex = -1;
	}
	
	/**
	 * Shows the admin tip image for enterprise or account admins and the normal image otherwise,
	 * but only when the account-based check says the page tip is due. A JSONException from that
	 * check is printed and no tip is shown.
	 */
	final void showEnterpriseTips(){
		try {
			if (UIToolKit.isNeedToShowPageTipsAccordingAccount(context, 2, true)) {
				if (MyApp.myApp.isEnterpriseAdmin
						|| MobileToolKit.isAdmain()) {
					UIToolKit.showPopupWindowPageTip(context,
							R.layout.enterprise_page_tips,
							R.drawable.addressbook_admin_tips, null, MainActivity.mView);
				} else {
					UIToolKit.showPopupWindowPageTip(context,
							R.layout.enterprise_page_tips,
							R.drawable.addressbook_normal_tips, null, MainActivity.mView);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
