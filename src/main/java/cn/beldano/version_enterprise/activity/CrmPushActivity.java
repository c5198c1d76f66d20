/*
 * Shows stored push reminders from AppDataManager in reverse of their stored order, with a
 * swipe-to-delete menu on each row and a clear-all button. Every refresh goes through handler
 * message 1, which re-reads the store, rebuilds the adapter and toggles the empty layout; onResume
 * sends it, and so does each delete. Tapping a row opens CrmWarnAlter with the row's first extra
 * value as "identifyPushCode".
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;

import cn.beldano.um3.data.AppDataManager;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.PushListAdapter;
import cn.beldano.version_enterprise.db.bean.AppPushBean;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * @function 推送消息界面
 */
public class CrmPushActivity extends BaseActivity{
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is null while the screen is not
	 * in front.
	 */
	public static CrmPushActivity instance = null;
	private TitleBar titleBar;
	SwipeMenuListView listView;
	PushListAdapter adapter;
	ArrayList<AppPushBean> pushList;
	private FrameLayout emptyLayout;
	/**
	 * Assigned only in handler message 1, which onResume sends; the delete and clear actions rely
	 * on it being set by then.
	 */
	AppDataManager dataStore;
	private String activityName = null;
	/**
	 * 消息handler
	 */
	public Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				dataStore = AppDataManager.getInstance();
				pushList = (ArrayList<AppPushBean>) dataStore.getInforFromAppPush();
				if (pushList==null) {
					pushList = new ArrayList<AppPushBean>();
				}
				// Reverses in place the list the adapter then holds, so click positions index
				// pushList in display order.
				Collections.reverse(pushList);
				adapter = new PushListAdapter(pushList, instance);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Shows the list when it has rows, otherwise the empty layout.
				setEmptyState(adapter.getCount()!=0);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_push_activity);
		// Must come before initViews, which builds the title bar with instance.
		instance = this;
		initViews();
		bindListeners();
		/**
		 * 构造menu
		 */
		initSwipeMenu();
	}
	/* 计算像素 
	 * 像素 = densityDPI / 160 * dp
	 */
	private int dpToPx(int dp) {
		// Converts dp to pixels using the display density: 78 dp at density 2.0 gives 156 px, and
		// the cast drops any fraction.
		return(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	private void initSwipeMenu(){
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(p);
				deleteItem.setWidth(dpToPx(78));
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,0x25)));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the only menu item, the delete button added by the creator.
				switch (index) {
				case 0:
					// Deletes by the row's push ID, then reloads through message 1.
					String checkId = pushList.get(position).getAppPush_ID();
					dataStore.deleteInforFromCustomerWarn(checkId);
					handler.sendEmptyMessage(1);
					// The message runs after this returns, so its setEmptyState(count != 0) call
					// replaces this true once the list is re-read.
					setEmptyState(true);
					break;
				}
			}
		});
	listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
		@Override
		public void onSwipeStart(int position) {
		}
		@Override
		public void onSwipeEnd(int position) {
		}
	});
	}
	/**
	 * 绑定监听器
	 */
	private void bindListeners(){
		titleBar.rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears every stored reminder, then reloads through message 1.
				dataStore.deleteAllInforFromCustomerWarn();
				handler.sendEmptyMessage(1);
				// Overridden in the same way when message 1 runs and finds no rows.
				setEmptyState(true);
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppPushBean bean  = pushList.get(position);
				String identityCode = bean.getAppPush_Extra_1();
				Intent intent = new Intent(p, CrmWarnAlter.class);
				intent.putExtra("identifyPushCode", identityCode);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 刷新推送列表
	 */
	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		// Reloads on each return, so changes made while the screen was hidden appear.
		handler.sendEmptyMessage(1);
	}
	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
	}
	
	/**
	 * 初始化界面元素
	 */
	private void initViews(){
		titleBar = new TitleBar(instance);
		titleBar.setTitle("客户提醒");
		titleBar.setRightText("清空");
		listView = (SwipeMenuListView) findViewById(R.id.lv_list);
		pushList = new ArrayList<AppPushBean>();
		emptyLayout = (FrameLayout) findViewById(R.id.fl_no_crm);
	}
	private void setEmptyState(boolean state){
		if(state){
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}else{
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

}
