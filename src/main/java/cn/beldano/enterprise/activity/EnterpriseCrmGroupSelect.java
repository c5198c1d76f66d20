/*
 * Lets the user walk down the CRM department tree and confirm a department, either returning it to
 * the caller or opening the add-from-contact screen. The list shows the child groups of the
 * current level, which are read from CrmDao. A horizontal breadcrumb bar, backed by
 * scrollviewData, records the path that was taken. refreshCurrenPage is the single entry point for
 * changing level: it edits the path, shows or hides the bar, and rebuilds both adapters. Tapping a
 * crumb or releasing a touch on the bar calls it to go back up.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.ECrmGroupSelectAdapter;
import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.enterprise.db.dao.CrmDao;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.Enterprise_AddFromContact;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseCrmGroupSelect extends BaseActivity{
	public static EnterpriseCrmGroupSelect act;
	// CRM_ID 所属部门
	public static final String Group_Str = "EnterpriseCrmGroupSelect";
	private TitlePanel tp = null;

	// views
	private ListView mListView = null;

	// multilevel scrollview
	private CenterLockHorizontalScrollview mHorizontalScrollview = null;
	/**
	 * Breadcrumb path. When not empty, index 0 and index 1 hold the same first-level group: 0 is
	 * drawn as the back arrow and 1 as its name. Each later entry is one level deeper, and the
	 * last entry is the level whose children are listed.
	 */
	private List<CrmGroupBean> scrollviewData = new ArrayList<CrmGroupBean>(4);

	// data
	private LinearLayout btnLayout = null;
	/**
	 * Filled from the Group_Str extra and sent back unchanged by the confirm button; browsing in
	 * this class never reassigns it.
	 */
	public CrmGroupBean selectedGroup = null;

	private Context mContext;

	/**
	 * 0, which is also the value when the extra is missing, means return a result; any other value
	 * opens the add-from-contact screen.
	 */
	private int activityMark; // 标记
	public static final String TAG = "fromWhichActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static handle to this instance, cleared in onPause and not set again in onResume.
		act=this;
		mContext = this;
		layout(R.layout.activity_enterprise_multiselect);
		selectedGroup = (CrmGroupBean) this.getIntent().getSerializableExtra(
				Group_Str);
		activityMark = this.getIntent().getIntExtra(TAG, 0);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume lists the children of the current breadcrumb level again.
		boolean atRoot = scrollviewData.isEmpty();
		refreshListView(atRoot ? null : scrollviewData.get(scrollviewData.size() - 1), atRoot);
	}

	@Override
	protected void onPause() {
		super.onPause();
		act=null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	private void initViews() {
		tp= new TitlePanel(this);
		mListView = (ListView) this.findViewById(R.id.enterpriselist);
		btnLayout = (LinearLayout) this.findViewById(R.id.btn_bar);
		btnLayout.setVisibility(View.GONE);
		mHorizontalScrollview = (CenterLockHorizontalScrollview) this
				.findViewById(R.id.myhorizonstalscrollview);
		mHorizontalScrollview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each ACTION_UP steps up one level. With [A, A, B, C], gridCount is 4, so B is
				// reopened and the path becomes [A, A, B]. With [A, A], gridCount is 2, so the
				// root is shown.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (scrollviewData != null) {
						int gridCount = scrollviewData.size();
						if (gridCount > 2) {
							refreshCurrenPage(
									scrollviewData.get(gridCount - 2), false);
						} else {
							refreshCurrenPage(null, true);
						}
					}
				}
				// Returning false leaves the event to the scroll view, so dragging the bar still
				// scrolls it.
				return false;
			}
		});
		tp.setRightTitle("确定");
		tp.setTtile("选择部门");
		tp.right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.putExtra(Group_Str, selectedGroup);
				if (activityMark == 0) {
					mIntent.setClass(EnterpriseCrmGroupSelect.this,
							NewCrmActivity.class);
					setResult(RESULT_OK, mIntent);
				}
				else {// 添加crm 
					mIntent.setClass(EnterpriseCrmGroupSelect.this.context,
							Enterprise_AddFromContact.class);
					// selectedGroup is dereferenced here, so it must be non-null whenever
					// activityMark is not 0.
					mIntent.putExtra("gNo", selectedGroup.getDeptNo());
					mIntent.putExtra("isCrmGroup", true);
					EnterpriseCrmGroupSelect.this.startActivity(mIntent);
				}
				finish();
			}
		});
	}

	// 刷新当前 activity 所有显示的内容isHorizonViewRoot 水平滚动条是否是根目录 否 则重刷
	public void refreshCurrenPage(CrmGroupBean groupInfo,
			boolean isHorizonViewRoot) {
		// At the root groupInfo may be null; the path is emptied and the bar is hidden.
		if (isHorizonViewRoot) {
			scrollviewData.clear();
			setHorizonViewVisible(View.GONE);
		} else {
			// The first step down stores the group twice, which creates the back-arrow slot and
			// the first named crumb.
			if (scrollviewData.size() == 0) {
				scrollviewData.add(groupInfo);
				scrollviewData.add(groupInfo);
			} else {
				boolean isExist = false;
				int groupPosition = 0;
				int count = scrollviewData.size();
				// The loop does not stop at a match, so the last matching index wins. For the
				// duplicated first group that index is 1, which keeps both copies.
				for (int i = 0; i < count; i++) {
					if (groupInfo.getDeptNo().equals(
							scrollviewData.get(i).getDeptNo())) {
						isExist = true;
						groupPosition = i;
					}
				}
				if (isExist) {
					// remove(i) followed by i-- keeps deleting at groupPosition + 1 until the list
					// ends at the match. With [A, A, B, C] and B, groupPosition is 2 and only C is
					// removed.
					for (int i = groupPosition + 1; i < scrollviewData.size(); i++) {
						scrollviewData.remove(i);
						i--;
					}
				} else {
					scrollviewData.add(groupInfo);
				}
			}
			setHorizonViewVisible(View.VISIBLE);
			refreshGridView(groupInfo);
		}
		refreshListView(groupInfo, isHorizonViewRoot);
	}

	/**
	 * 刷新多级联动的是否显示
	 * @param visibility
	 */
	public void setHorizonViewVisible(int visibility) {
		mHorizontalScrollview.setVisibility(visibility);
	}

	private void refreshListView(CrmGroupBean groupInfo,
			boolean isHorizonViewRoot) {
		List<CrmGroupBean> data = new ArrayList<CrmGroupBean>(8);
		if (isHorizonViewRoot) {
			// An empty department number asks CrmDao for the top-level groups.
			List<CrmGroupBean> groupList = CrmDao.queryChildGroupByDeptNo(getCurOrgid_Base(), "");
			for (int i = 0; i <groupList.size(); i++) {
				CrmGroupBean groupbean = groupList.get(i);
				data.add(groupbean);
			}
		} else {
			List<CrmGroupBean> groupList = CrmDao.queryChildGroupByDeptNo(getCurOrgid_Base(), groupInfo.getDeptNo());
			for (int i = 0; i < groupList.size(); i++) {
				CrmGroupBean groupbean = groupList.get(i);
				data.add(groupbean);
			}
		}
		// A new adapter is built on every refresh rather than updating the old list in place.
		ECrmGroupSelectAdapter adapter = new ECrmGroupSelectAdapter(data, mContext);
		mListView.setAdapter(adapter);
	}
	/**
	 * 刷新多级联动的gridview
	 * @param groupInfo
	 */
	private void refreshGridView(CrmGroupBean groupInfo) {
		mHorizontalScrollview.setAdapter(mContext, new GridAdapter(
				scrollviewData));
	}

	private class GridAdapter extends BaseAdapter {
		private List<CrmGroupBean> gridViewData;

		public GridAdapter(List<CrmGroupBean> list) {
			this.gridViewData = list;
		}

		@Override
		public int getCount() {
			return this.gridViewData.size();
		}

		@Override
		public Object getItem(int position) {
			return this.gridViewData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Null observers are ignored instead of being passed to BaseAdapter.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_multilevel_detail_title, null);
			}
			final int pos = position;
			LinearLayout line_title_btn = (LinearLayout) convertView
					.findViewById(R.id.line_title_btn);
			TextView btn = (TextView) convertView.findViewById(R.id.title_btn);
			ImageView titlePoint = (ImageView) convertView
					.findViewById(R.id.title_point);
			ImageView backImg = (ImageView) convertView
					.findViewById(R.id.backImg);
			final CrmGroupBean group = this.gridViewData.get(position);
			String name = group.getName();
			// Position 0 is the back-arrow cell and shows no text.
			if (pos == 0) {

				btn.setText("");
				titlePoint.setVisibility(View.GONE);
				backImg.setVisibility(View.VISIBLE);
			} else {
				btn.setText(name);
				line_title_btn.setBackgroundResource(0);
				backImg.setVisibility(View.GONE);
				// Position 1 is the first named crumb and has no separator point; from position 2
				// on, a point precedes each name.
				titlePoint
						.setVisibility(pos == 1 ? View.GONE : View.VISIBLE);
			}
			line_title_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.i("gridAdapter setOnClickListener pos:" + pos);
					// Tapping the back arrow or the first crumb returns to the root. A deeper
					// crumb reopens its level, and the crumbs after it are dropped.
					if (pos == 0 || pos == 1) {
						refreshCurrenPage(group, true);
						return;
					}
					refreshCurrenPage(group, false);
				}
			});
			return convertView;
		}
	}
}
