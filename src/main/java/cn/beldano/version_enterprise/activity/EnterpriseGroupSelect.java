/*
 * Lets the user move through an enterprise's department tree and pick one department. The tree is
 * read from the local database. Taps in the list call selectGroup, which updates the
 * selectedGroups breadcrumb path and then calls loadGroups to list the chosen node's children. The
 * horizontal scroll view shows that path. The activity is also reachable through the static
 * instance field.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.toolKits.GroupSortComparator;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.GroupListAdapter;
import cn.beldano.version_enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnterpriseGroupSelect extends BaseActivity {
	Context context;
	/**
	 * Set in onCreate, onResume and onActivityResult, and cleared in onDestroy, so it is null once
	 * the activity is destroyed.
	 */
	public static EnterpriseGroupSelect instance = null;
	private GroupListAdapter adapter;
	private boolean footerAdded;
	private TitleBar titleBar = null;
	private int requestCode;
	private View footerView;
	private ListView listView;
	private CenterLockHorizontalScrollview horizontalScrollView;
	/**
	 * Breadcrumb path of departments, from the top level down to the current node; it is created
	 * in initViews and must exist before selectGroup or scrollToGroup runs.
	 */
	List<GroupInfoBean> selectedGroups;
	public GroupInfoBean selectedGroup;
	int fromWhichActivity;
	private boolean isAddGroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		setContentLayout(R.layout.activity_select_group);
		selectedGroup = (GroupInfoBean) getIntent().getSerializableExtra("EnterpriseGroupSelect");
		fromWhichActivity = getIntent().getIntExtra("fromWhichActivity", 0);
		isAddGroup = getIntent().getBooleanExtra("EnterpriseGroupSelect_isAddGroup", false);
		initViews();
		// When the caller passes a starting department, the path is seeded with that department
		// and drawn at once; onResume then loads its children.
		if(selectedGroup != null){
			selectedGroups.clear();
			selectedGroups.add(selectedGroup);
			selectedGroups.add(selectedGroup);
			scrollToGroup(selectedGroup);
		}
	}
    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // A null selection lists the top-level departments; otherwise it lists the children of the
        // selected department, so resuming keeps the user at the same tree level.
        loadGroups(selectedGroup, selectedGroup == null);
        int count = selectedGroups == null ? 0 : selectedGroups.size();
        setScrollVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		instance = null;
	}
	private void initViews() {
		titleBar = new TitleBar(this);
		listView = findViewById(R.id.enterpriselist);
		horizontalScrollView = findViewById(R.id.myhorizonstalscrollview);
		selectedGroups = new ArrayList<GroupInfoBean>(4);
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// In add mode the confirm button is hidden. Otherwise confirming returns the current
		// selectedGroup under "groupbean" with RESULT_OK, which may be null if nothing was chosen.
		if(isAddGroup){
			titleBar.setRightButtonVisible(false);
			titleBar.setTitle("添加部门");
		}else{
			titleBar.setRightText("确定");
			titleBar.setTitle("选择部门");
			titleBar.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra("groupbean", selectedGroup));  
					finish();
				}
			});
			
		}
	}
	/**
	 * 选择组
	 * @param group
	 * @param isroot 是否是顶层组
	 */
	public void selectGroup(GroupInfoBean group ,boolean isroot) {
		// Choosing the root clears the path and hides the breadcrumb bar. Any other choice either
		// truncates the path back to that department, if it is already on it, or appends the
		// department.
		if(isroot){
			selectedGroups.clear();
			setScrollVisibility(View.GONE);
		}else{
			boolean isin = false;
			if (selectedGroups.size() == 0) {
				selectedGroups.add(group);
				selectedGroups.add(group);
			} else {
				int length = selectedGroups.size();
				int index = 0;
				// The loop does not break, so if a department appears more than once, index ends
				// on its last occurrence.
				for (int i = 0; i < length; i++) {
					GroupInfoBean bean = selectedGroups.get(i);
					if (group.getNo().equals(bean.getNo())) {
						isin = true;
						index = i;
					}
				}
				if (isin) {
					// Removes every entry after index. With [A,A,B,C] and B chosen, index is 2:
					// entry 3 is removed, giving [A,A,B], and the next pass stops because 3 >= 3.
					// Choosing A instead leaves [A,A].
					while (true) {
						int size = selectedGroups.size();
						index++;
						if (index >= size) {
							break;
						}
						selectedGroups.remove(index);
						--index;
					}
				} else {
					selectedGroups.add(group);
				}
			}
			setScrollVisibility(View.VISIBLE);
			scrollToGroup(group);
		}

		loadGroups(group ,isroot);
	}
	private void setScrollVisibility(int visibility) {
	     horizontalScrollView.setVisibility(visibility);  
	}
	/**
	 * Records the group as the current selection, then queries departments of the current
	 * enterprise whose parentNode is '' for the root or the group's number otherwise. It sorts
	 * them with GroupSortComparator and replaces the list adapter.
	 */
	private void loadGroups(GroupInfoBean group ,boolean isroot) {
		selectedGroup = group;
		List<GroupInfoBean> groups = new ArrayList<GroupInfoBean>();
		if(isroot){
			List<GroupInfoBean> groups1 = MyApp.db.findAllByWhere(GroupInfoBean.class,new StringBuffer("enterpriseId=").append(getEnterpriseId()).append(" and parentNode=''").toString());
			Collections.sort(groups1, new GroupSortComparator());
			groups.addAll(groups1);
            @SuppressLint("InflateParams") View group_add = LayoutInflater.from(ctx).inflate(R.layout.group_add_view, null);
			footerView = group_add;
			bindAddButton(footerView);
		}else{
			List<GroupInfoBean> groups2 = MyApp.db.findAllByWhere(GroupInfoBean.class,new StringBuffer("enterpriseId=").append(getEnterpriseId())
                    .append(" and parentNode='").append(group.getNo()).append("'").toString());
			Collections.sort(groups2, new GroupSortComparator());
			groups.addAll(groups2);
            @SuppressLint("InflateParams") View group_add = LayoutInflater.from(ctx).inflate(R.layout.group_add_view, null);
			footerView = group_add;
			bindAddButton(footerView);
		}
		// The flag makes sure a footer view is attached to the list only once per activity
		// instance, even though a new footer is inflated on each load.
		if(!footerAdded){
			listView.addFooterView(footerView);
			footerAdded = true;
		}
		// callers that pass 4102 as fromWhichActivity get the list without the add footer
		if(fromWhichActivity == 4102){
			if(footerAdded){
				listView.removeFooterView(footerView);
			}
		}
		
		// The adapter receives the opposite of isAddGroup, so add mode and select mode build it
		// differently.
		adapter = new GroupListAdapter(groups, context, !isAddGroup);
		listView.setAdapter(adapter);
	}
	/**
	 * 注册点击监听
	 * @param addLayout
	 */
	private void bindAddButton(View addLayout){
		((RelativeLayout) addLayout.findViewById(R.id.rl_group_add)).setOnClickListener(new GroupAddClickListener(this));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
	    // On a matching result that carries data, the returned "groupbean" becomes the selection
	    // and the list is reset to the sorted top-level departments; the breadcrumb path is left
	    // unchanged.
	    if (requestCode == this.requestCode) {
			instance = this;
	        if (data != null) {  
	            Bundle bundle = data.getExtras(); 
	            GroupInfoBean bean = (GroupInfoBean) bundle.get("groupbean");
	            instance.selectedGroup = bean;
				List<GroupInfoBean> groups1 = MyApp.db.findAllByWhere(GroupInfoBean.class,
                        new StringBuffer("enterpriseId=").append(getEnterpriseId()).append(" and parentNode=''").toString());
				Collections.sort(groups1, new GroupSortComparator());
				adapter = new GroupListAdapter(groups1, context, !isAddGroup);
				instance.listView.setAdapter(adapter);
	        } 
	    }
	}
	/**
	 * Rebuilds the breadcrumb adapter from the whole selectedGroups list, so the bar always
	 * mirrors the current path.
	 */
	private void scrollToGroup(GroupInfoBean group) {
		horizontalScrollView.setAdapter(context, new GroupPathAdapter(this, selectedGroups));
	}
}
