/*
 * Browses the enterprise's groups and staff as a drill-down list, with a horizontal strip of the
 * groups chosen so far. The root level shows top-level groups (type other than 213) and ungrouped
 * staff with deleteTag 0 and version 0, groups first, each sorted by name. selectGroup updates the
 * strip list selectedGroups, rebuilds the strip adapter, reloads the list for the chosen group and
 * then calls the onSelectionChanged hook. A static instance field exposes the live activity.
 */
package cn.beldano.version_enterprise.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.GroupNameComparator;
import cn.beldano.um3.toolKits.StaffNameComparator;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.StaffGroupAdapter;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AddCircleMemberActivity extends BaseActivity{

	/**
	 * Set in onCreate; onDestroy clears it only if it still points to this activity, so a newer
	 * instance is not wiped out.
	 */
	public static AddCircleMemberActivity instance;
	private TitleBar titleBar;
	/** 类名 */
	private String className = null;
	private ListView listView = null;
	/** 办公群&成员 */
	private List<Object> items = new ArrayList<Object>(16);
	/** 滚动列表 */
	private CenterLockHorizontalScrollview scrollView = null;
	/** 滚动列表中已选的群组 */
	List<GroupInfoBean> selectedGroups = new ArrayList<GroupInfoBean>(8);
	/** 当前所在的部门 */
	private GroupInfoBean currentGroup = null;
	private StaffGroupAdapter adapter;

	public HashMap<String, GroupInfoBean> groupsByNo = new HashMap<String, GroupInfoBean>(16);
	public HashMap<Integer, StaffInfoBean> staffsById = new HashMap<Integer, StaffInfoBean>(64);
	public HashMap<String, GroupInfoBean> sharedGroupsByNo = new HashMap<String, GroupInfoBean>(16);
	public HashMap<Integer, StaffInfoBean> sharedStaffsById = new HashMap<Integer, StaffInfoBean>(64);
	/** 每个群组中子群组与成员的总数。 */
	public HashMap<String, Integer> groupCounts = new HashMap<String, Integer>(16);
	public HashMap<String, Integer> staffCounts = new HashMap<String, Integer>(16);
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_circle_member_activity);
		instance = this;

		this.className = this.getClass().getSimpleName();

		this.initViews();
		this.bindTouch();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	
	/**
	 * 绑定触摸事件
	 * <p>        
	 */
	private void bindTouch() {
		scrollView.setOnTouchListener(new TouchListener(this));
	}
	
	private void initViews() {
		// instance was set to this in onCreate before initViews runs.
		titleBar = new TitleBar(instance);
		
		//中央区
		listView = (ListView) this.findViewById(R.id.list);
		
		scrollView = (CenterLockHorizontalScrollview) this.findViewById(R.id.myhorizonstalscrollview);
		scrollView.setAdapter(context, new GroupItemAdapter(this,selectedGroups));
		
		// Must fill items before the adapter is created over the same list.
		loadRootItems();
		
		adapter = new StaffGroupAdapter(this.items, instance);
		listView.setAdapter(adapter);
	}

	/**
	 *  加载根目录的成员/群组的列表。
	 * <p>
	 */
	private void loadRootItems() {
		List<GroupInfoBean> gs = MyApp.database.findAllByWhere(GroupInfoBean.class, "enterpriseId="+this.getEnterpriseId()+" and parentNode='' and type <> 213");
		List<StaffInfoBean> sb = MyApp.database.findAllByWhere(StaffInfoBean.class, "(groupNo is null or groupNo='') and enterpriseId="+this.getEnterpriseId()+" and deleteTag="+0+" and version="+0);


		// 按名称排序
		Collections.sort(gs, new GroupNameComparator());
		Collections.sort(sb, new StaffNameComparator());

		items.addAll(gs);
		items.addAll(sb);
	}

	/**
	 * 设置滚动条可见性
	 * @param visibility
	 * @see View#VISIBLE
	 * @see View#GONE
	 * @see View#INVISIBLE
	 * <p>
	 */
	public void setScrollVisibility(int visibility){
		scrollView.setVisibility(visibility);
	}
	
	/**
	 * 选中某个群组：长按时清空已选群组，否则将该群组加入滚动条并移除其后的群组。
	 * @param groupInfo
	 * @param longClick
	 * <p> 
	 */
	public void selectGroup(GroupInfoBean groupInfo, boolean longClick) {
		
		if(longClick){
			
			//长按清除
			selectedGroups.clear();
			setScrollVisibility(View.GONE);

		}else {

			// The first selection adds the group twice, giving [A, A]. Picking B next gives [A, A,
			// B]; picking A again finds its last index, 1, and cuts the list back to [A, A].
			if (selectedGroups.size() == 0) {
				// 初次添加2个一样的群组
				selectedGroups.add(groupInfo);
				selectedGroups.add(groupInfo);

			} else {
				boolean isNoExist = true;
				int idx = 0;
				int sizeTmp = selectedGroups.size();
				// Scans the whole list and keeps the last matching index.
				for (int i = 0; i < sizeTmp; i++) {
					if (groupInfo.getNo().equals(selectedGroups.get(i).getNo())) {
						isNoExist = false;
						//相同的群组，记住最后出现的位置
						idx = i;
					}
				}
				if (isNoExist) {
					selectedGroups.add(groupInfo);
				} else {
					//索引前面相同的才能保留，后面的移除
					while (idx + 1 < selectedGroups.size()) {
						selectedGroups.remove(idx + 1);
					}
				}
			}

			setScrollVisibility(View.VISIBLE);
			refreshScroll(groupInfo);
		}

		//刷新
		this.loadChildren(groupInfo, longClick);
		
		// Runs after the list has been reloaded, so overrides see the new items.
		this.onSelectionChanged();
	}
	
	/**
	 * 选择被改变后的回调函数，子类可以重写它。
	 * <p> 
	 */
	public void onSelectionChanged(){
		
	}
	
	/**
	 * 加载下级群组和成员。
	 * @param group
	 * @param longClick 长按清除
	 * <p>
	 */
	private void loadChildren(GroupInfoBean group, boolean longClick) {
		items.clear();
		// A long click goes back to the root listing with no current group; otherwise the list
		// shows the groups whose parentNode equals this group's number, plus its staff from
		// StaffDao.
		if (longClick) {
			currentGroup = null;
			
			List<GroupInfoBean> gs = MyApp.database.findAllByWhere(GroupInfoBean.class, "enterpriseId="+this.getEnterpriseId()+" and parentNode='' and type <> 213");
			List<StaffInfoBean> sb = MyApp.database.findAllByWhere(StaffInfoBean.class, "(groupNo is null or groupNo='') and enterpriseId="+this.getEnterpriseId()+" and deleteTag="+0+" and version="+0);
			
			// 按名称排序
			Collections.sort(gs, new GroupNameComparator());
			Collections.sort(sb, new StaffNameComparator());

			items.addAll(gs);
			items.addAll(sb);
		} else {

			currentGroup = group;
			List<GroupInfoBean> gs =  MyApp.database.findAllByWhere(GroupInfoBean.class, "enterpriseId="+this.getEnterpriseId()+" and parentNode='" + group.getNo() + "'");
			List<StaffInfoBean> sb = StaffDao.findByGroup(group.getNo(), this.getEnterpriseId());


			Collections.sort(gs, new GroupNameComparator());
			Collections.sort(sb, new StaffNameComparator());

			// 记录部门中子群组与成员的数量
			items.addAll(gs);
			items.addAll(sb);
			// Overwritten on each visit, so it reflects the latest load of that group.
			groupCounts.put(group.getNo(), gs.size() + sb.size());
		}

		// Setting the same adapter again makes the list redraw from the refilled items.
		listView.setAdapter(adapter);
	}

	/**
	 * 点击刷新滚动条
	 * <p>
	 */
	private void refreshScroll(GroupInfoBean groupInfo) {
		// Builds a fresh adapter over the whole selectedGroups list.
		scrollView.setAdapter(context, new GroupItemAdapter(this,selectedGroups));
	}
}
