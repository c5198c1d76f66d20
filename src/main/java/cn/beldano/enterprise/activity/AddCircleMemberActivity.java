/*
 * Lets the user browse an enterprise's groups and staff level by level to pick members for a
 * circle. The top level lists groups that have no parent node and are not of type 213, then staff
 * that have no group, each list sorted by its comparator. Each call to refreshCurrenPage rebuilds
 * the list for the chosen group and updates a breadcrumb path in scrollviewData, which the
 * horizontal scroll view shows. Tapping the breadcrumb, or lifting a finger on it, moves back up.
 * Public maps hold selection state and per-group counts, and the list adapter is given this
 * activity.
 */
package cn.beldano.enterprise.activity;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.AddCircleMemberAdapter;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StaffComparator;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AddCircleMemberActivity extends BaseActivity{
	/**
	 * Set in onCreate, so it points to the most recently created instance.
	 */
	public static AddCircleMemberActivity act;
	private String clsName = null;
	private ListView mListView = null;
	private TitlePanel tp;
	private CenterLockHorizontalScrollview mHorizontalScrollview = null;//横向滑动选择组的视图
	private List<Object> data =new ArrayList<Object>(16);
	/**
	 * The first group entered is stored twice: index 0 is drawn as a back button and index 1 as
	 * its name.
	 */
	private List<GroupInfoBean> scrollviewData = new ArrayList<GroupInfoBean>(8);//多列表选择数据,从org开始,到选择中止
	private GroupInfoBean currentGroupInfoBean = null;
	private AddCircleMemberAdapter adapter = null;

	/* 已选中的组和成员 */
    public HashMap<String, GroupInfoBean> selectedGroups = new HashMap<String, GroupInfoBean>(16);
    public HashMap<Integer, StaffInfoBean> selectedChids = new HashMap<Integer, StaffInfoBean>(64);
	/* 多级目录当前显示中所有组 */
	public HashMap<String, GroupInfoBean> allGroups = new HashMap<String, GroupInfoBean>(16);
	/* 多级目录当前显示中所有成员 */
	public HashMap<Integer, StaffInfoBean> allChids = new HashMap<Integer, StaffInfoBean>(64);
	/* 多级目录当前显示中各个组成员总人数 */
	public HashMap<String, Integer> groupMemberCount = new HashMap<String, Integer>(16);
	/* 多级目录当前显示中各个组成员选中人数 */
	public HashMap<String, Integer> groupSelectedMemberCount = new HashMap<String, Integer>(16);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_circle_member_activity);
		act = this;
		clsName = this.getClass().getSimpleName();
		// initview must run before setAction, because setAction uses the scroll view that initview
		// assigns.
		initview();
		setAction();
	}

	private void setAction() {


		mHorizontalScrollview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger lift the breadcrumb goes up one level. With [A,A,B,C] (size 4) it
				// reopens B at index 2, which trims C. With two or fewer entries it returns to the
				// top level.
				if(event.getAction() == MotionEvent.ACTION_UP && scrollviewData != null){
					int size = scrollviewData.size();
					if(size > 2){
						refreshCurrenPage(scrollviewData.get(size-2),false);
					}else{
						refreshCurrenPage(null,true);
					}
				}
				// Returning false lets the scroll view still handle the touch, so scrolling and
				// item clicks keep working.
				return false;
			}
		});
	}

	private void initview() {
		tp = new TitlePanel(act);
		mListView = (ListView) findViewById(R.id.list);
		mHorizontalScrollview = (CenterLockHorizontalScrollview) findViewById(R.id.myhorizonstalscrollview);
		// The adapter keeps a reference to scrollviewData itself rather than a copy.
		mHorizontalScrollview.setAdapter(context,new GridAdapter(scrollviewData));
		querydata();
		adapter = new AddCircleMemberAdapter(data, act);
		mListView.setAdapter(adapter);
	}

	private void querydata() {
		// The organisation id is concatenated straight into the SQL condition; refreshListView
		// repeats the same two queries for the top level.
		List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="+getCurOrgid_Base()+" and parentNode='' and type <> 213");
		List<StaffInfoBean> staffList = MyApp.db.findAllByWhere(StaffInfoBean.class, "(groupNo is null or groupNo='') and enterpriseId="+getCurOrgid_Base()+" and deleteTag=0 and version=0");
		Collections.sort(groupList, new GroupComparator());
		Collections.sort(staffList, new StaffComparator());
		data.addAll(groupList);
		data.addAll(staffList);

	}
	public void setHorizonViewVisible(int value){
		mHorizontalScrollview.setVisibility(value);
	}
	//刷新当前页面数据(横向滑动列表，列表)
	public void refreshCurrenPage(GroupInfoBean b,boolean flag){//b为请求下一级目录数据的组,flag为true时返回最顶级目录
		//处理横向滑动视图的数据
		if(flag){
			// In this branch b is never read, so callers pass null or any group.
			scrollviewData.clear();
			setHorizonViewVisible(View.GONE);
		}else{
			// On first entry b is added twice to fill both the back slot and the name slot.
			if(scrollviewData.size()==0){
				scrollviewData.add(b);
				scrollviewData.add(b);
			}else{//查询是否存在此b
				// After the loop, temp holds the last index whose group number equals b's, if any.
				int temp = 0;
				boolean flag1 = false;
				int size = scrollviewData.size();
				for(int i=0;i<size;i++){
					if(b.getNo().equals(scrollviewData.get(i).getNo())){
						flag1=true;
						temp = i;
					}
				}
				if(flag1){
					// Removing at i and then decrementing keeps i at temp+1, so every later entry
					// is dropped. For example, with [A,A,B,C], reopening B (temp 2) leaves
					// [A,A,B]. Reopening A matches index 1 and leaves [A,A].
					for(int i=temp+1;i<scrollviewData.size();i++){
						scrollviewData.remove(i);
						i--;
					}
				}else{
					scrollviewData.add(b);
				}
			}
			setHorizonViewVisible(View.VISIBLE);
			refreshGridView(b);
		}
		// The list is rebuilt in both branches, after the path has been updated.
		refreshListView(b,flag);
		refreshButtonStatus();
	}
	public void refreshButtonStatus(){
	}
	//刷新list显示数据,flag = true返回到最顶级目录,false表示b目录
	private void refreshListView(final GroupInfoBean b,boolean flag) {
		// This local list shadows the field data, which keeps only the list loaded in onCreate.
		final List<Object> data = new ArrayList<Object>(16);
		if(flag){//最顶级目录
			currentGroupInfoBean = null;
			List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="+getCurOrgid_Base()+" and parentNode='' and type <> 213");
			List<StaffInfoBean> staffList = MyApp.db.findAllByWhere(StaffInfoBean.class, "(groupNo is null or groupNo='') and enterpriseId="+getCurOrgid_Base()+" and deleteTag=0 and version=0");
			Collections.sort(groupList, new GroupComparator());
			Collections.sort(staffList, new StaffComparator());
			data.addAll(groupList);
			data.addAll(staffList);
		}else{
			currentGroupInfoBean = b;
			List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="+getCurOrgid_Base()+" and parentNode='"+b.getNo()+"'");
			List<StaffInfoBean> staffList = StaffInforBeanDao.queryOneGroupByGroupNo(b.getNo(),getCurOrgid_Base());
			Collections.sort(groupList, new GroupComparator());
			Collections.sort(staffList, new StaffComparator());
			data.addAll(groupList);
			data.addAll(staffList);
			// Stores the count of direct subgroups plus direct staff of b, replacing any earlier
			// value for that group number.
			groupMemberCount.put(b.getNo(), groupList.size()+staffList.size());
		}
		// A fresh adapter is built on every navigation instead of changing the old one's data.
		adapter = new AddCircleMemberAdapter(data, this);
		mListView.setAdapter(adapter);
	}

	//刷新滑动视图的显示数据
	private void refreshGridView(GroupInfoBean b) {
		mHorizontalScrollview.setAdapter(context,new GridAdapter(scrollviewData));
	}

	//构建GroupList选择数据
	private class GridAdapter extends BaseAdapter {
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
		public void registerDataSetObserver(DataSetObserver observer) {
			// Null observers are dropped rather than passed to the base class.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_multilevel_detail_title, null);
			}
			final int pos = position;
			LinearLayout line_title_btn = (LinearLayout) convertView
					.findViewById(R.id.line_title_btn);
			TextView btn = (TextView) convertView
					.findViewById(R.id.title_btn);
			ImageView tv = (ImageView) convertView
					.findViewById(R.id.title_point);
			ImageView backImg = (ImageView) convertView
					.findViewById(R.id.backImg);
			final GroupInfoBean m = gridViewData.get(position);
			String name = m.getName();
			// Position 0 shows only the back image. Position 1 shows the name without the
			// separator point, and later positions show it with the point.
			if (pos == 0) {
				btn.setText("");
				tv.setVisibility(View.GONE);
				backImg.setVisibility(View.VISIBLE);
			} else {
				btn.setText(name);
				line_title_btn.setBackgroundResource(0);
				backImg.setVisibility(View.GONE);
				tv.setVisibility(pos==1?View.GONE:View.VISIBLE);
			}
			line_title_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.i("gridAdapter setOnClickListener pos:" + pos);
					// The back button and the first group's name both return to the top level. Any
					// deeper entry reopens that group and trims the path after it.
					if(pos==0||pos==1){
						refreshCurrenPage(m,true);
					}else{
						refreshCurrenPage(m,false);
					}
				}
			});
			return convertView;
		}

	}

}
