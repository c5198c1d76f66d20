/*
 * Lets the user browse the enterprise department tree, pick a department and send it back to one
 * of several callers chosen by the fromWhichActivity mark. It can also start the screen that adds
 * a department. Department rows come from MyApp.db, filtered by the current organisation and
 * parent node and sorted with GroupComparator. A footer row opens InputActivity to add a
 * department under the current level. The breadcrumb bar (scrollviewData) and the back navigation
 * work the same way as in the CRM version. The difference is that refreshListView also moves
 * selectedGroup, so it always names the level being shown.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.EGroupSelectAdapter;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.Enterprise_AddFromContact;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnterpriseGroupSelect extends BaseActivity {

	public static EnterpriseGroupSelect act;

	/**
	 * Ensures the footer is added to the list only once, however often the list is refreshed.
	 */
	private boolean isHaveFootview=false;
	private EGroupSelectAdapter adapter;
	private int activityMark; // 往哪个activity跳转
	public static final String TAG = "fromWhichActivity";

	private TitlePanel tp = null;

	/**
	 * Request code compared in onActivityResult.
	 */
	private int AddGroup = 0;

	private View footView = null;
	// views
	private ListView mListView = null;
	// 传过去的group对象
	public static final String Group_Str = "EnterpriseGroupSelect";
	public static final String Group_TAG = "EnterpriseGroupSelect_isAddGroup"; // 添加部门
	private Context mContext;

	private CenterLockHorizontalScrollview mHorizontalScrollview = null;
	private List<GroupInfoBean> scrollviewData = new ArrayList<GroupInfoBean>(4);

	/**
	 * Every refreshListView overwrites this with the level being shown, null at the root. The
	 * confirm button sends it back, and the footer uses it as the parent of a new department.
	 */
	public GroupInfoBean selectedGroup = null;
	/**
	 * True when opened only to add departments. The confirm button is then not wired, and the list
	 * adapter is created with its flag off.
	 */
	private boolean isAddGroup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		mContext = this;
		this.layout(R.layout.activity_select_group);
		selectedGroup = (GroupInfoBean) this.getIntent().getSerializableExtra(
				Group_Str);
		activityMark = this.getIntent().getIntExtra(TAG, 0);
		// 添加部门
		isAddGroup = this.getIntent().getBooleanExtra(Group_TAG, false);
		initViews();
		// A department passed in is seeded as [g, g] so the bar starts with a back arrow and its
		// name. The list itself is filled in onResume.
		if (selectedGroup != null) {
			scrollviewData.clear();
			scrollviewData.add(selectedGroup);
			scrollviewData.add(selectedGroup);
			refreshGridView(selectedGroup);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// Lists the children of selectedGroup, or the top-level departments when it is null, so
		// returning from InputActivity reloads rows that were just added.
		refreshListView(selectedGroup, selectedGroup == null ? true : false);
		int visibility = View.VISIBLE;
		int size = scrollviewData == null ? 0 : scrollviewData.size();
		// The bar is hidden whenever the path is empty, for example at the root.
		if (size <= 0) {
			visibility = View.GONE;
		}
		setHorizonViewVisible(visibility);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		act = null;
	}

	private void initViews() {
		tp = new TitlePanel(this);
		mListView = (ListView) this.findViewById(R.id.enterpriselist);
		mHorizontalScrollview = (CenterLockHorizontalScrollview) this
				.findViewById(R.id.myhorizonstalscrollview);
		mHorizontalScrollview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each ACTION_UP steps up one level. With three or more crumbs the second-to-last
				// one is reopened; otherwise the root is shown.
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
				return false;
			}
		});
		if (isAddGroup) {
			tp.doRight(false);
			tp.setTtile("添加部门");
		} else {
			tp.setRightTitle("确定");
			tp.setTtile("选择部门");
			tp.right.setOnClickListener(new OnClickListener() {
				// / 选中上级部门点确定
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(); // 以什么方式回去 唯一键值GroupBean
					intent.putExtra(Group_Str, selectedGroup);
					// 1 opens the add-from-contact screen. 4101, 4102 and any other mark return
					// RESULT_OK with the group in Group_Str; 4102 also adds gNo. Every branch then
					// finishes this screen.
					switch (activityMark) {// 哪里来
					case 1:// 从加员工回去
						intent.setClass(EnterpriseGroupSelect.this.context,
								Enterprise_AddFromContact.class);
						// An empty string is sent as gNo when the top level is current.
						intent.putExtra(
								"gNo",
								selectedGroup == null ? "" : selectedGroup
										.getNo());
						EnterpriseGroupSelect.this.startActivity(intent);
						break;
					case 4101:// 添加员工回去
						intent.setClass(EnterpriseGroupSelect.this.context,
								NewAddStaffActivity.class);
						EnterpriseGroupSelect.this.setResult(RESULT_OK, intent);
						break;
					case 4102:// 修改部门回去
						intent.setClass(EnterpriseGroupSelect.this.context,
								InputActivity.class);
						intent.putExtra(
								"gNo",
								selectedGroup == null ? "" : selectedGroup
										.getNo());
						EnterpriseGroupSelect.this.setResult(RESULT_OK, intent);
						break;
					default:// 修改员工回去
						intent.setClass(EnterpriseGroupSelect.this,
								NewEditStaffActivity.class);
						EnterpriseGroupSelect.this.setResult(RESULT_OK, intent);
						break;
					}
					finish();
				}
			});
		}
	}

	public void refreshCurrenPage(GroupInfoBean groupInfo,
			boolean isHorizonViewRoot) {
		// At the root groupInfo may be null; the path is cleared and the bar is hidden.
		if (isHorizonViewRoot) {
			scrollviewData.clear();
			setHorizonViewVisible(View.GONE);
		} else {
			// The first step down stores the group twice, once for the back arrow and once for the
			// first crumb.
			if (scrollviewData.size() == 0) {
				scrollviewData.add(groupInfo);
				scrollviewData.add(groupInfo);
			} else {
				boolean isExist = false;
				int groupPosition = 0;
				int count = scrollviewData.size();
				// The last matching index is kept, so the duplicated first group matches at index
				// 1 and both copies survive.
				for (int i = 0; i < count; i++) {
					if (groupInfo.getNo()
							.equals(scrollviewData.get(i).getNo())) {
						isExist = true;
						groupPosition = i;
					}
				}
				if (isExist) {
					// Each remove shifts the tail left, and i-- retries the same index, so every
					// entry after groupPosition is dropped. With [A, A, B, C] and B, only C goes.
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

	private void setHorizonViewVisible(int visibility) {
		mHorizontalScrollview.setVisibility(visibility);
	}

	private void refreshListView(GroupInfoBean g, boolean isHorizonViewRoot) {
		// Keeping selectedGroup in step with the listed level is what lets the confirm button and
		// the footer act on the current level.
		selectedGroup = g;
		List<GroupInfoBean> data = new ArrayList<GroupInfoBean>();
		if (isHorizonViewRoot) {
			// Top-level departments are those whose parentNode is an empty string.
			List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(
					GroupInfoBean.class, new StringBuffer("enterpriseId=")
							.append(this.getCurOrgid_Base())
							.append(" and parentNode=''").toString());
			Collections.sort(groupList, new GroupComparator());
			data.addAll(groupList);
			// A fresh footer is inflated on every refresh, but only the first one is attached.
			// That attached footer still works because its listener reads selectedGroup when
			// clicked.
			footView = LayoutInflater.from(context).inflate(
					R.layout.group_add_view, null);
			setChildViewAction(footView);

		} else {

			// sqlEscapeString wraps the parent number in single quotes and doubles any quote
			// inside it.
			List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class, new StringBuffer(
					"enterpriseId=").append(this.getCurOrgid_Base())
					.append(" and parentNode=")
					.append(DatabaseUtils.sqlEscapeString(String.valueOf(g.getNo())))
					.toString());
			Collections.sort(groupList, new GroupComparator());
			data.addAll(groupList);

			footView = LayoutInflater.from(context).inflate(
					R.layout.group_add_view, null);
			setChildViewAction(footView);

		}
		if(!isHaveFootview){
		 mListView.addFooterView(footView);
		   isHaveFootview=true;
		}
		// For mark 4102 the footer added on the first refresh is removed at once, so no add row is
		// ever shown.
		if(activityMark == 4102&&isHaveFootview){
			mListView.removeFooterView(footView);
		}
		// The third argument is false in add-department mode.
		adapter = new EGroupSelectAdapter(data, mContext,!isAddGroup); // 部门的编辑按钮
		mListView.setAdapter(adapter);

	}

	private void setChildViewAction(View v) {
		RelativeLayout addGroup = (RelativeLayout) v
				.findViewById(R.id.rl_group_add);
		// 添加部门
		addGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, InputActivity.class);
				// At the root no parent extras are sent.
				if (selectedGroup != null) {
					intent.putExtra("parentNode", selectedGroup.getNo());
					intent.putExtra("parentName", selectedGroup.getName());
				}
				startActivity(intent);
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result's groupbean becomes selectedGroup and the top-level list is reloaded. The
		// breadcrumb path is left as it was.
		if (requestCode == AddGroup) {// 添加部门
			act = this;
			if (data != null) {
				Bundle b = data.getExtras();
				GroupInfoBean bean = (GroupInfoBean) b.get("groupbean");
				// act was just set to this, so this assigns this activity's own field.
				this.act.selectedGroup = bean;
				List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class, new StringBuffer(
						"enterpriseId=").append(this.getCurOrgid_Base())
						.append(" and parentNode=''").toString());
				Collections.sort(groupList, new GroupComparator());
				adapter = new EGroupSelectAdapter(groupList, mContext,
						!isAddGroup);
				mListView.setAdapter(adapter);
			}
		}
	}

	private void refreshGridView(GroupInfoBean groupInfo) {
		mHorizontalScrollview.setAdapter(mContext, new GridAdapter(
				scrollviewData));
	}

	private class GridAdapter extends BaseAdapter {
		private List<GroupInfoBean> gridViewData;

		public GridAdapter(List<GroupInfoBean> list) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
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
			final GroupInfoBean group = this.gridViewData.get(position);
			String name = group.getName();
			// Position 0 is drawn as the back arrow with no text. Position 1 shows a name without
			// a point, and later positions show a point before the name.
			if (pos == 0) {

				btn.setText("");
				titlePoint.setVisibility(View.GONE);
				backImg.setVisibility(View.VISIBLE);
			} else {
				btn.setText(name);
				line_title_btn.setBackgroundResource(0);
				backImg.setVisibility(View.GONE);
				titlePoint
						.setVisibility(pos == 1 ? View.GONE : View.VISIBLE);
			}
			line_title_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back arrow and the first crumb both return to the root; any deeper crumb
					// truncates the path to itself.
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
