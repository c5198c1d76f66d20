package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.CircleListAdapter;
import cn.beldano.um3.adapter.MessageCursorAdapter;
import cn.beldano.um3.data.ChatRecordDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.message.MessageHelper;
import cn.beldano.um3.data.message.MessageStore;
import cn.beldano.um3.protocol.circle.CircleListListener;
import cn.beldano.um3.service.ServiceEventCallback;
import cn.beldano.um3.toolKits.CircleComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.AddressBookTipBar;
import cn.beldano.um3.ui.view.AnchorPopup;
import cn.beldano.um3.ui.view.MenuItem2;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TabBar;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 消息界面，展示消息列表和沙百圈列表，并提供删除消息的功能
 * 
 */
public class MessageActivity extends Activity
		implements CircleListListener, ServiceEventCallback {

	/**
	 * instance is null between onPause and onResume. onResume relies on that null to register
	 * again.
	 */
	public static MessageActivity instance;
	MyApp app;
	Context context = this;
	RadioGroup panelGroup;
	ListView messageList;
	private ImageView createButton;

	Cursor cursor;
	MessageCursorAdapter messageAdapter;
	CircleListAdapter circleAdapter;
	PopupMenu menuPopup;
	private Object lock = new Object();

	ChatRecordDao dbHelper;
	MessageStore messageStore;

	/** 界面刷新 */
	private Handler handler = new UpdateHandler(this);

	TabBar tabs;
	int popupOffset = 0;
	/**
	 * Only onCircleListResult sets 0. Any other value, including -1, triggers a server request in
	 * refreshList.
	 */
	int circleLoadState = -1; // 沙百圈数据加载状态 -1 未初始化 | 0 服务器无数据
	MessageHelper messageHelper ;
	CircleDB circleHelper ;// 沙百圈缓存
	
	/** 若显示消息列表则为true，若显示沙百圈列表则为false */
	public boolean isMessageTab = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = MyApp.myApp;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);
		
		instance = MessageActivity.this;
		// The activity is registered under the key "MessageActivity" in both maps. onPause removes
		// the activity entry and onDestroy removes the listener.
		app.contextHolder.activities.put("MessageActivity", this);
		app.eventHub.listeners.put("MessageActivity", this);
		
		// 如果有未读消息，恢复为0
        if (app.missedMessageNum > 0){
            // The reset count is saved to "UM2config" before the tip refresh.
            // MainActivity.act must be non-null at this point.
            app.missedMessageNum = 0;
            //将未读消息数保存至本地
            SharedPreferences preferences=getSharedPreferences("UM2config", Context.MODE_PRIVATE); 
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("missedMessageNum", app.missedMessageNum);
            editor.commit();
            
            //因为在这里直接设置消息数为0，所以对应按钮上的红色提示也要隐藏
        	MainActivity.act.refreshMessageTip();
        }
		dbHelper = new ChatRecordDao(MessageActivity.this);
		messageStore = new MessageStore(MessageActivity.this);
		circleHelper = new CircleDB(MessageActivity.this);// 初始化一个沙百圈数据库缓存
		messageHelper = new MessageHelper(context);
		circleAdapter = new CircleListAdapter(MessageActivity.this);
		
		createButton = (ImageView) findViewById( R.id.create_message );
		Button deleteButton = (Button) findViewById(R.id.delete_message);

		messageList = (ListView) findViewById(R.id.messageList_message);
		{// tab切换按钮
			tabs = new TabBar(MessageActivity.this);
			tabs.init(true, false);
			tabs.select(0);
			tabs.leftTab.setOnClickListener(new TabClickListener(this));
			tabs.rightTab.setOnClickListener(new CircleTabClickListener(this));
		
		}
		
		/*由2个切换按钮的单选框组间的切换监听事件*/
		panelGroup = (RadioGroup) findViewById(R.id.r_panel);
		panelGroup.setOnCheckedChangeListener(new PanelCheckedListener(this));


		// 监听删除事件
		deleteButton.setOnClickListener(new DeleteMessageClickListener(this));

		messageList.setOnItemClickListener(new ItemClickListener(this));
		messageList.setOnItemLongClickListener(new ItemLongClickListener(this));
	}

	
	/**
	 * 销毁时取消消息监听 
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.eventHub.listeners.remove("MessageActivity");
		instance = null;
	}
	
	
	@Override
	protected void onPause() {
		Log.v("mylog", "message onPause");
		super.onPause();
		// The eventHub listener is left in place, so service events still reach the handler while
		// paused.
		app.contextHolder.activities.remove("MessageActivity");
		instance = null;
		// 友盟统计
		if(app.analyticsMode == 0){
			com.mobclick.android.MobclickAgent.onPause(this);
		}
	}

	@Override
	public void onBackPressed() {
		UIToolKit.showExitDialog(context);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {

		Log.v("mylog", "MessageActivity onResume");
		super.onResume();
		
		// 友盟统计
		if(app.analyticsMode == 0){
			com.mobclick.android.MobclickAgent.onResume(this);
		}

		MyApp.currentActivity = MessageActivity.this;

		// 注册消息监听
		if (instance == null) {
			instance = this;
			app.contextHolder.activities.put("MessageActivity", this);
			app.eventHub.listeners.put("MessageActivity", this);
		}

		// 重置提醒计数器

		app.pendingCount = 0;
		updateCreateButton();

		createButton.setFocusable(true);
		createButton.setFocusableInTouchMode(true);
		createButton.requestFocus();
		// Data loads first, and then performClick re-runs the tab listener for the current tab.
		if (isMessageTab) {
			loadMessages();
			tabs.leftTab.performClick();
		} else {
			refreshList();
			tabs.rightTab.performClick();
		}
	}
	
	

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("mylog", "MessageActivity onStop");
	}

	// ===================================================================功能函数===================================================================

	/**
	 * 重载onKeyDown事件，处理返回键和MENU键。
	 * 
	 * @param keyCode
	 *            keyCode参数
	 * @param event
	 *            event参数
	 * @return 是否消费此事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回true表示事件已经消费。
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			UIToolKit.showExitDialog(MessageActivity.this);
			return true;
		}
		// The tip bar is shown, and the event then still falls through to super. If the tip
		// throws, false is returned without calling super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			try {
				Logger.info("KeyEvent.KEYCODE_MENU");
				AddressBookTipBar tip = new AddressBookTipBar(context);
				tip.init();
				tip.show();
			} catch (Exception e) {
				Logger.info("KeyEvent.KEYCODE_MENU Exception");
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * 获得消息列表数据
	 */
	final void loadMessages() {
		dbHelper.open();
		cursor = dbHelper.queryMessages();

		messageAdapter = new MessageCursorAdapter(MessageActivity.this, cursor);
		
		cursor.close();
		dbHelper.close();
		// 设置ListView的适配器
		if (isMessageTab) {
			// The adapter is only attached when the message tab is showing.
			messageList.setAdapter(messageAdapter);
		}
	}

	

	void updateCreateButton() {
		// 可发布通知时显示“发布通知/新建消息”菜单
		if ( app.isLoggedIn &&  app.noticeEnabled) {
			showCreateMenu();
			createButton.setOnClickListener(new CreateMenuClickListener(this));
		} else {
			createButton
					.setBackgroundResource(R.drawable.x_create_message_image);
			createButton.setOnClickListener(new NewMessageClickListener(this));
		}
	}

	/*============================================================弹出pop====================================================================*/
	/**
	 * 显示更多菜单
	 * @param v
	 */
	void showMoreMenu(View v) {
		AnchorPopup popup = new AnchorPopup(context);
		popup.setListener(new PopupItemListener(this));
		popup.showAt(v, popupOffset);
	}
	

	/**
	 * 显示消息列表“新建通知/消息”menu
	 */
	void showCreateMenu() {
		createButton.setBackgroundResource(R.drawable.x_bg_btn_more);
		List<MenuItem2> items = new ArrayList<MenuItem2>();
		items.add(new MenuItem2(R.drawable.menu_icon_notice, "发布通知"));
		items.add(new MenuItem2(R.drawable.pop_newmsg, "新建消息"));
		menuPopup = new PopupMenu(context, items);
		menuPopup.setListener(new CreateMenuItemListener(this));

	}
	
	
	/*=========================================沙百圈数据加载===========================================================*/
	/**
	 * 刷新沙百圈列表
	 */
	final void refreshList() {
		if (app.isLoggedIn) {
			try {
				// The refresh request is sent before the cache is read. Results arrive later in
				// onCircleListResult, which only writes the cache.
				app.contextHolder.requestCircleList(1, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		messageStore.open();
		List<Object> message = messageStore.queryMessages();//获得消息列表
		messageStore.close();
		
		circleHelper.open();//打开沙百圈缓存
		boolean cacheHasData = circleHelper.isExsitData();
		// The cache is closed here only when it is empty. Otherwise it stays open until the merge
		// below is done.
		if (!cacheHasData) {
			circleHelper.close();
		}
		// 如果读取到缓存列表
		if (cacheHasData) {
			//加载沙百圈列表
			List circleList = circleHelper.queryCircleObjectList(message);
			// 如果已登录
			if (app.isLoggedIn) {
				// 设置沙百圈未读消息数
				for (CircleBean ll : 
					circleHelper.queryAllEnterpriseCircleData(app.currentOrg.getOrgId())) {// 合并到列表
					// Message entries are cast to CircleBean, and any other type throws
					// ClassCastException. The first entry with the same id supplies the unread
					// count and status. Every org circle is appended, matched or not.
					for (CircleBean circleBean : (List<CircleBean>) (List) message) {
						// 替换ID相同的对象
						if (ll.getId() == circleBean.getId()) {
							// 1.消息数替换
							ll.setUnreadCount(circleBean.getUnreadCount());
							ll.setStatus(circleBean.getStatus());
							break;
						}
					}
					circleList.add(ll);
				}
			} else {// 未登录移除所有商务圈
				for (Iterator iterator = circleList.iterator(); iterator.hasNext();) {
					// When logged out, circles of type 1 are dropped.
					if (((CircleBean) iterator.next()).getCircleType() == 1) {
						iterator.remove();
					}
				}
			}
			// 关闭缓存
			circleHelper.close();
			// The list is sorted after the merge, so the appended org circles take their sorted
			// place.
			Collections.sort(circleList, new CircleComparator());
			circleAdapter = new CircleListAdapter(MessageActivity.this,circleList);
			messageList.setAdapter(circleAdapter);
		}// 加载沙百圈服务器数据
		else if (circleLoadState != 0) {
			UIToolKit.showToastShort(context, "正在加载，请稍后...");
			try {
				app.contextHolder.requestCircleList(0, 0);
				if (app.isLoggedIn) {
					app.contextHolder.requestCircleList(1, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (circleLoadState == 0) {
			// With state 0, the message-store list itself backs the circle adapter.
			circleAdapter = new CircleListAdapter(MessageActivity.this,message);
			messageList.setAdapter(circleAdapter);
		}
	}
	
	/**
	 * 沙百圈
	 */
	@Override
	public void onCircleListResult(int result, int list_num, List<CircleBean> circleList) {
		// 获得沙百圈数据
		Logger.debug("result:"+result+" list.size:"+list_num+" circleList isnull:"+(circleList==null));
		try {
			if (result == 0) {
				// The cache is only written for a non-null, non-empty list. A count of 0 marks the
				// server as empty, and exceptions are swallowed.
				if (circleList != null && list_num > 0) {
					circleHelper.open();
					circleHelper.insertMoreData(circleList);// 缓存沙百圈列表
					circleHelper.close();
				} else if (list_num == 0) {
					// ok:无数据
					circleLoadState = 0;
				}
			}
		} catch (Exception e) {
		}
	
	}

	@Override
	public void onServiceEvent(int biz) {
		// Message 1 goes to the handler, which is created with the activity, so the refresh runs
		// on its looper rather than on the caller's thread.
		handler.obtainMessage(1).sendToTarget();
	}

}
