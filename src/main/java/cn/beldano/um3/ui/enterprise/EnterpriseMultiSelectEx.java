/*
 * An Android activity for picking members of an organisation tree, used to choose who receives a
 * notice. It loads all groups and staff into a tree, lists one level at a time, and shows the path
 * to that level as a breadcrumb bar. A strip of chosen entries sits beside the list. Selection
 * state lives on the beans themselves: each group keeps a selected flag and a count of selected
 * direct children, and the root level uses mIsRootSelected and mRootSelectedCount. Every click
 * updates the clicked item's descendants and then its ancestors, rebuilds the chosen strip, and
 * relabels the select-all button. Confirming passes the chosen groups and staff to
 * EnterpriseNotice_Send.act.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.SelectedMemAdapter;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.view.HorizontalListView;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.um3.adapter.EnterpriseMultiSelectExAdapter;
import cn.beldano.um3.adapter.GroupNavigateAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.toolKits.StaffComparator;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnterpriseMultiSelectEx extends BaseActivity {

	/**
	 * 选择联系人最大限制
	 */
	public static final int SELECT_MAX_COUNT = 150;
	
	private TitlePanel tp = null;
	private ProgressDialog mProgDialog = null;
	private CenterLockHorizontalScrollview mHorizontalScrollview = null;
	private GroupNavigateAdapter mNavigateAdapter = null;
	
	private ListView mListView = null;
	private EnterpriseMultiSelectExAdapter mMultiSelectAdapter = null;

	private HorizontalListView mSelectedlistview = null;
	private SelectedMemAdapter mSelectedAdapter = null;
	
	/**
	 * Backs the main list: the groups of the shown level first, then its staff. refreshListView
	 * refills it in place, so the adapter keeps the same list object.
	 */
	private List<Object> mMuitiSelectAdapterDataList = new ArrayList<Object>();
	/**
	 * Chosen groups followed by chosen staff, in adapter order. The strip's click handler removes
	 * by position, so this order must match what the strip displays.
	 */
	private List<Object> mSelectedDataList = new ArrayList<Object>();
	
	public List<GroupInfoBean> mRootGroupsList = new ArrayList<GroupInfoBean>();
	public List<StaffInfoBean> mRootStaffList = new ArrayList<StaffInfoBean>();
	public List<GroupInfoBean> mSelectedGroupsList = new ArrayList<GroupInfoBean>();
	public List<StaffInfoBean> mSelectedStaffList = new ArrayList<StaffInfoBean>();
	/**
	 * Root-level counterparts of a group's selected flag and selectedCount, because the root has
	 * no bean to hold them.
	 */
	public boolean mIsRootSelected = false;
	public int mRootSelectedCount = 0;
	
	/**
	 * Path from the top-level group down to the shown group. The last entry is the current level,
	 * and an empty list means the root.
	 */
	private List<GroupInfoBean> mNavigateList = new ArrayList<GroupInfoBean>(8);
	private int circleId;
	private TextView tv_sure; // 确定按钮
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page is built unless the user is both non-enterprise and has no company; only then
		// is the activity finished without a layout.
		if(!app.isEnterprise&&app.company==null){
			UIToolKit.showToastShort(context, "未登录组织！");
			finish();
		}else{
			layout(R.layout.activity_enterprise_multiselect);
			mProgDialog = new ProgressDialog(context);
			initViews();
		}
	}

	private void initViews(){
		
		tp = new TitlePanel(this);
		tp.setTtile("通知选择人员");
		tp.setRightTitle("全选");
		
		
		mListView = (ListView) findViewById(R.id.enterpriselist);
		mListView.setOnItemClickListener(new MyItemClickListener());
		mMultiSelectAdapter = new EnterpriseMultiSelectExAdapter(this, 0, mMuitiSelectAdapterDataList);
		mMultiSelectAdapter.setOnCheckViewClick(new EnterpriseMultiSelectExAdapter.OnCheckViewClickListener() {
			
			@Override
			public void onClick(GroupInfoBean groupBean) {
				// Reads groupBean's selected state as it is when the callback fires. It pushes
				// that state down to every descendant, then adjusts the parent's count by one.
				setChildListDataSelectedStatus(groupBean, groupBean.isSelected());
				setListDataSelectedStatus(groupBean.getParentGroup(), groupBean.isSelected());
				refreshSelectedListView();
				modifySelectBtnStatus(groupBean);
			}
		});
		mListView.setAdapter(mMultiSelectAdapter);
		
		mSelectedlistview = (HorizontalListView) findViewById(R.id.horizon_listview);
		mSelectedAdapter = new SelectedMemAdapter(context, 0, mSelectedDataList);
		mSelectedlistview.setAdapter(mSelectedAdapter);
       
		mSelectedlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				Object tag = parent.getAdapter().getItem(position);
				if(tag instanceof StaffInfoBean){
					StaffInfoBean bean = (StaffInfoBean) tag;
					// The strip entry is dropped here and by position below, instead of rebuilding
					// the strip.
					mSelectedStaffList.remove(bean);
					bean.setSelected(false);
					setListDataSelectedStatus(bean.getParentGroup(), bean.isSelected());
				}
				else{
					GroupInfoBean bean = (GroupInfoBean) tag;
					mSelectedGroupsList.remove(bean);
					bean.setSelected(false);
					// Resets the count so the group agrees with the descendants that are cleared
					// on the next line.
					bean.setSelectedCount(0);
					setChildListDataSelectedStatus(bean, bean.isSelected());
					setListDataSelectedStatus(bean.getParentGroup(), bean.isSelected());
				}
				mSelectedDataList.remove(position);
				mSelectedAdapter.notifyDataSetChanged();
				mMultiSelectAdapter.notifyDataSetChanged();
				// The current level is the last breadcrumb entry, or the root when there is none.
				modifySelectBtnStatus(mNavigateList.size()>0?mNavigateList.get(mNavigateList.size()-1):null);
			}
		});
		
		mHorizontalScrollview = (CenterLockHorizontalScrollview) findViewById(R.id.myhorizonstalscrollview);
		mNavigateAdapter = new GroupNavigateAdapter(context, 0, mNavigateList);
		mNavigateAdapter.setOnItemClick(new GroupNavigateAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(GroupInfoBean groupBean) {
				// A null crumb stands for the root level.
				if (groupBean == null) {
					refreshListView(groupBean, mRootGroupsList, mRootStaffList);
				}
				else {
					refreshListView(groupBean, groupBean.getChildGroupsList(), groupBean.getStaffList());
				}
				modifySelectBtnStatus(groupBean);
			}
		});
		
		
		
		
		mHorizontalScrollview.setAdapter(context, mNavigateAdapter);
		mHorizontalScrollview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// Releasing a touch anywhere on the breadcrumb bar moves up one level, to the
					// parent of the current group. It returns false so the scroll view still
					// handles the event.
					case MotionEvent.ACTION_UP:
						int count = mNavigateList.size();
						if (count > 0 ) {
							GroupInfoBean groupBean = mNavigateList.get(count-1).getParentGroup();
							if (groupBean == null) {
								refreshListView(groupBean, mRootGroupsList, mRootStaffList);
							}
							else {
								refreshListView(groupBean, groupBean.getChildGroupsList(), groupBean.getStaffList());
							}
							modifySelectBtnStatus(groupBean);
						}
						break;
					}
				return false;
			}
		});
		
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupInfoBean groupBean = null;
				if (mNavigateList.size() <= 0) {
					// At the root, the button toggles everything. When it selects, the counter is
					// set to the full root total, so the last check in setListDataSelectedStatus
					// holds.
					mIsRootSelected = !mIsRootSelected;
					mRootSelectedCount = 0;
					if(mIsRootSelected) {
						mRootSelectedCount += mRootGroupsList.size();
						mRootSelectedCount += mRootStaffList.size();
					}
					setChildListDataSelectedStatus(null, mIsRootSelected);
				}
				else {
					groupBean = mNavigateList.get(mNavigateList.size()-1);
					groupBean.setSelected(!groupBean.isSelected());
					groupBean.setSelectedCount(0);
					if (groupBean.isSelected()) {
						// Sets the count to the full number of direct children, which matches the
						// descendants being selected on the next line. Example: 2 subgroups and 3
						// staff give a count of 5.
						groupBean.setSelectedCount(groupBean.getChildGroupsList().size()
								+ groupBean.getStaffList().size());
					}
					setChildListDataSelectedStatus(groupBean, groupBean.isSelected());
					setListDataSelectedStatus(groupBean.getParentGroup(), groupBean.isSelected());
				}
				mMultiSelectAdapter.notifyDataSetChanged();
				refreshSelectedListView();
				modifySelectBtnStatus(groupBean);
			}
		});
		
		tv_sure = (TextView) load(R.id.tv_sure);
		tv_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no network nothing happens and no message is shown.
				if(UIToolKit.checkNet(context)){
					if (mSelectedDataList.size() > 0) {
						// Example: 151 entries show the over-limit toast and keep the page open; 1
						// to 150 entries hand the lists over and close.
						if (mSelectedDataList.size() > SELECT_MAX_COUNT) {
							UIToolKit.showToastShort(EnterpriseMultiSelectEx.this, "选择超过最大限制");
						}else {
							
							if (EnterpriseNotice_Send.act != null) {
								EnterpriseNotice_Send.act.p.setUserList(mSelectedGroupsList, mSelectedStaffList);
							}
							else {
								UIToolKit.showToastShort(context, "程序异常！");
							}
							finish();
					}} else {
						UIToolKit.showToastShort(context, "先选择人员才能继续操作");
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tree is loaded once. Every resume then lists the root again, which clears the
		// breadcrumb, although selections are kept on the beans.
		if (mRootGroupsList.isEmpty() && mRootStaffList.isEmpty()) {
			loadAllData();
		}
		refreshListView(null, mRootGroupsList, mRootStaffList);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void loadAllData(){
		List<GroupInfoBean> groupList = MyApp.db.findAll(GroupInfoBean.class);
		// If no staff are found, nothing is built, not even the groups.
		List<StaffInfoBean> staffList = StaffInforBeanDao.queryAllByOrgid(getCurOrgid_Base());
		if (staffList != null && staffList.size() > 0) {
			buildData(mRootGroupsList, mRootStaffList, null, groupList, staffList);
		}
	}
	
	/**
	 * Recursively attaches groups and staff under parentGroup. A null parentGroup selects entries
	 * whose parent node or group number is null or empty; otherwise the entry must match
	 * parentGroup.getNo(). Example: a group with parent node "1" goes under the group whose number
	 * is "1". Each call scans the full group and staff lists. staffList must be non-null.
	 */
	private void buildData(List<GroupInfoBean> destGroupsList, List<StaffInfoBean> destStaffList, GroupInfoBean parentGroup
			, List<GroupInfoBean> groupList, List<StaffInfoBean> staffList) {
		if (groupList != null) {
			for (GroupInfoBean gi : groupList) {
				if (parentGroup == null ? (gi.getParentNode() == null || gi.getParentNode().equals("")) 
						: (gi.getParentNode() != null && gi.getParentNode().equals(parentGroup.getNo()))) {
					// Sets the back-link that breadcrumb building and count propagation walk
					// upwards.
					gi.setParentGroup(parentGroup);
					destGroupsList.add(gi);
					buildData(gi.getChildGroupsList(), gi.getStaffList(), gi, groupList, staffList);
				}
			}
		}
		for (StaffInfoBean si : staffList) {
			if (parentGroup==null?(si.getGroupNo()==null || si.getGroupNo().equals("")):
				(si.getGroupNo() != null && si.getGroupNo().equals(parentGroup.getNo()))) {
				si.setParentGroup(parentGroup);
				destStaffList.add(si);
			}
		}
	}

	private void refreshListView(GroupInfoBean parentGroup, List<GroupInfoBean> groupsList, List<StaffInfoBean> staffList) {
		// Sorts the tree's own lists in place, so the order persists in the beans.
		Collections.sort(groupsList, new GroupComparator());
		Collections.sort(staffList, new StaffComparator());
		mMuitiSelectAdapterDataList.clear();
		mMuitiSelectAdapterDataList.addAll(groupsList);
		mMuitiSelectAdapterDataList.addAll(staffList);
		mMultiSelectAdapter.notifyDataSetChanged();
		
		mNavigateList.clear();
		GroupInfoBean gi = parentGroup;
		while (gi != null) {
			// Inserting at index 0 while walking up makes the path run root-first. Example: C
			// inside B inside A gives [A, B, C].
			mNavigateList.add(0, gi);
			gi = gi.getParentGroup();
		}
		// The bar is hidden at the root and reattached to its adapter whenever a path exists.
		mHorizontalScrollview.setVisibility(View.GONE);
		if(mNavigateList.size()>0){
			mHorizontalScrollview.setVisibility(View.VISIBLE);
			mHorizontalScrollview.setAdapter(context, mNavigateAdapter);
		}
	}
	
	
	/**
	 * Rebuilds the chosen lists from scratch by walking the whole tree. Setting the adapter again
	 * makes the strip redraw.
	 */
	private void refreshSelectedListView(){
		mSelectedDataList.clear();
		mSelectedGroupsList.clear();
		mSelectedStaffList.clear();
		refreshSelectedListView(mRootGroupsList, mRootStaffList);
		mSelectedDataList.addAll(mSelectedGroupsList);
		mSelectedDataList.addAll(mSelectedStaffList);
		mSelectedlistview.setAdapter(mSelectedAdapter);
	}
	
	/**
	 * 修改全选按钮状态
	 */
	private void modifySelectBtnStatus(GroupInfoBean parentGroup) {
		tp.setRightTitle("全选");
		if (parentGroup == null) {
			if(mIsRootSelected) {
				tp.setRightTitle("全不选");
			}
		}
		else {
			if (parentGroup.isSelected()) {
				tp.setRightTitle("全不选");
			}
		}
	}
	
	/**
	 * A fully selected group is added as a single entry, and its subtree is skipped. Otherwise the
	 * walk descends into it. Only staff at each visited level are collected.
	 */
	private void refreshSelectedListView(List<GroupInfoBean> groupsList, List<StaffInfoBean> staffList){
		for (GroupInfoBean gi : groupsList) {
			if (gi.isSelected()) {
				mSelectedGroupsList.add(gi);
			}
			else {
				refreshSelectedListView(gi.getChildGroupsList(), gi.getStaffList());
			}
		}
		for (StaffInfoBean si : staffList) {
			if (si.isSelected()) {
				mSelectedStaffList.add(si);
			}
		}
	}
	
	/**
	 * 设置列表选中状态
	 * @param groupBean 为NULL是根目录
	 * @param isSelected 是否选中
	 */
	public void setChildListDataSelectedStatus(GroupInfoBean groupBean, boolean isSelected){
		List<GroupInfoBean> groupsList = null;
		List<StaffInfoBean> staffList = null;
		if (groupBean == null) {
			groupsList = mRootGroupsList;
			staffList = mRootStaffList;
		}
		else {
			groupsList = groupBean.getChildGroupsList();
			staffList = groupBean.getStaffList();
		}
		
		for (GroupInfoBean gi : groupsList) {
			gi.setSelected(isSelected);
			gi.setSelectedCount(0);
			if (isSelected) {
				gi.setSelectedCount(gi.getChildGroupsList().size() + gi.getStaffList().size());
			}
			setChildListDataSelectedStatus(gi, isSelected);
		}
		for (StaffInfoBean si : staffList) {
			si.setSelected(isSelected);
		}
	}
	
	/**
	 * 设置列表选中状态
	 * @param parentGroup 为NULL是根目录
	 * @param isSelected 是否选中
	 */
	public void setListDataSelectedStatus(GroupInfoBean parentGroup, boolean isSelected){
		if (parentGroup != null) {
			if (isSelected) {
				parentGroup.setSelectedCount(parentGroup.getSelectedCount() + 1);
			}
			else {
				parentGroup.setSelectedCount(parentGroup.getSelectedCount() - 1);
			}
			if(parentGroup.getSelectedCount()==parentGroup.getChildGroupsList().size() + parentGroup.getStaffList().size()) {
				if (!parentGroup.isSelected()) {
					parentGroup.setSelected(true);
					setListDataSelectedStatus(parentGroup.getParentGroup(), true);
				}
			}
			else {
				if (parentGroup.isSelected()) {
					parentGroup.setSelected(false);
					setListDataSelectedStatus(parentGroup.getParentGroup(), false);
				}
			}
		}
		else {
			if (isSelected) {
				mRootSelectedCount++;
			}
			else {
				mRootSelectedCount--;
			}
			// The root counter is compared with the root totals in the same way a group's count
			// is.
			mIsRootSelected = (mRootSelectedCount == mRootGroupsList.size() + mRootStaffList.size());
		}
	}
	
	private class MyItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
			int type = parent.getAdapter().getItemViewType(position);
			// View type 0 is a staff row. Any other type is a group row, and clicking it opens
			// that group as the shown level.
			if(type==0){
				
				
				StaffInfoBean staffBean = (StaffInfoBean) parent.getAdapter().getItem(position);
				EnterpriseMultiSelectExAdapter.StaffViewHolder holder = (EnterpriseMultiSelectExAdapter.StaffViewHolder) view.getTag();
				if(staffBean.isSelected()){
					staffBean.setSelected(false);
					// The row's check image is changed directly through its holder instead of
					// notifying the adapter.
					holder.childCheck
							.setBackgroundResource(R.drawable.add_member_no_select);
				}else{
					staffBean.setSelected(true);
					holder.childCheck
							.setBackgroundResource(R.drawable.add_member_yes_select);
				}
				
				setListDataSelectedStatus(staffBean.getParentGroup(), staffBean.isSelected());
				refreshSelectedListView();
				modifySelectBtnStatus(staffBean.getParentGroup());
			}
			else{
				GroupInfoBean groupBean = (GroupInfoBean) parent.getAdapter().getItem(position);
				refreshListView(groupBean, groupBean.getChildGroupsList(), groupBean.getStaffList());
				modifySelectBtnStatus(groupBean);
			}
		}
		
	}
}
