/*
 * Shows conversations and circles in one ListView, switched by tabs and the panel radio group.
 * isMessageTab picks the loader: loadMessages binds rows from MessageDBAdapter, while refreshList
 * merges the CircleDB cache with CircleMessagesDB entries and, when the cache is empty, asks
 * app.getcircleList for server data. The server callback only fills the cache or marks the server
 * empty, so new circles appear on a later refresh, for example through onUpdate and UpdateHandler.
 * The activity is registered in app.getcircleList.ehMap from onCreate or onResume until onPause.
 * Deletes run under one lock and then reload the conversations.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.CircleListAdapter;
import cn.beldano.um3.adapter.MessageCursorAdapter;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.service.ServiceEventCallback;
import cn.beldano.um3.toolKits.CircleComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.MsgTopMenu;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TabBar;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice_Send;
import cn.beldano.enterprise.activity.Circle_Chat;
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
		implements Protocol_GetCirclesInfor.EventHandler, ServiceEventCallback {

	/**
	 * Set in onCreate and, if cleared, again in onResume; onPause and onDestroy set it to null.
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
	/**
	 * Keeps the two delete sequences from running at the same time; loads and circle refreshes
	 * don't take this lock.
	 */
	private Object lock = new Object();

	MessageDBAdapter dbHelper;
	CircleMessagesDB messageStore;

	/** 界面刷新 */
	private Handler handler = new UpdateHandler(this);

	TabBar tabs;
	/**
	 * The index last chosen in MsgTopMenu, reused as the offset when the menu shows again; starts
	 * at 0.
	 */
	int popupOffset = 0;
	/**
	 * Only the server callback sets it, to 0, and nothing here resets it. After one empty answer,
	 * refreshList stops requesting when the cache is empty and shows the message entries instead.
	 */
	int circleLoadState = -1; // 沙百圈数据加载状态 -1 未初始化 | 0 服务器无数据
	MessageDetailDBAdapter messageHelper ;
	CircleDB circleHelper ;// 沙百圈缓存
	
	/** 若显示消息列表则为true，若显示沙百圈列表则为false */
	public boolean isMessageTab = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the static MyApp.myApp rather than getApplication(), so that field must already be
		// set when this screen starts.
		app = MyApp.myApp;

		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);
		
		instance = MessageActivity.this;
		// The activity is registered for circle lists under the key "MessageActivity"; onPause
		// removes it.
		app.getcircleList.ehMap.put("MessageActivity", this);
		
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
        	MainActivity.act.setUnreadCallAndMsgNum();
        }
		// The helpers are created once; every use opens and closes them around its own query.
		dbHelper = new MessageDBAdapter(MessageActivity.this);
		messageStore = new CircleMessagesDB(MessageActivity.this);
		circleHelper = new CircleDB(MessageActivity.this);// 初始化一个沙百圈数据库缓存
		messageHelper = new MessageDetailDBAdapter(context);
		circleAdapter = new CircleListAdapter(MessageActivity.this);
		
		createButton = (ImageView) findViewById( R.id.create_message );
		Button deleteButton = (Button) findViewById(R.id.delete_message);

		messageList = (ListView) findViewById(R.id.messageList_message);
		{// tab切换按钮
			tabs = new TabBar(MessageActivity.this);
			tabs.init(true, false);
			// Tab 0 matches the initial true value of isMessageTab.
			tabs.select(0);
			tabs.leftTab.setOnClickListener(new TabClickListener(this));
			tabs.rightTab.setOnClickListener(new CircleTabClickListener(this));
		
		}
		
		/*由2个切换按钮的单选框组间的切换监听事件*/
		panelGroup = (RadioGroup) findViewById(R.id.r_panel);
		panelGroup.setOnCheckedChangeListener(new PanelCheckedListener(this));


		// 监听删除事件
		deleteButton.setOnClickListener(new DeleteMessageClickListener(this));

		// The item listeners check each row's type, since the same ListView holds either
		// conversations or circles.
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
		instance = null;
	}
	
	
	@Override
	protected void onPause() {
		Log.v("mylog", "message onPause");
		super.onPause();
		// Removed under the same key used to register it; onResume puts it back when instance is
		// null.
		app.getcircleList.ehMap.remove("MessageActivity");
		instance = null;
		// 友盟统计
		com.mobclick.android.MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Back shows the exit dialog instead of finishing this screen.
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
		com.mobclick.android.MobclickAgent.onResume(this);

		MyApp.currentActivity = MessageActivity.this;

		// 注册消息监听
		if (instance == null) {
			// Re-registration happens only after onPause has cleared instance; on the first
			// resume, onCreate has already done it.
			instance = this;
			app.getcircleList.ehMap.put("MessageActivity", this);
		}

		// 重置提醒计数器

		app.missedMessageNum = 0;
		// Rebuilt on each resume, so a login or enterprise change shows at the next resume.
		updateCreateButton();

		createButton.setFocusable(true);
		createButton.setFocusableInTouchMode(true);
		createButton.requestFocus();
		if (isMessageTab) {
			// performClick then runs TabClickListener, which selects tab 0 and calls loadMessages
			// again; the circle branch likewise refreshes twice.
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
			// Consuming back here skips the platform's default key handling, which would otherwise
			// lead to onBackPressed; both paths show the same exit dialog.
			UIToolKit.showExitDialog(MessageActivity.this);
			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			// After the menu dialog is shown, the key still goes to super.onKeyDown; only an
			// exception returns false.
			try {
				Logger.info("KeyEvent.KEYCODE_MENU");
				MenuDialog tip = new MenuDialog(context);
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
		cursor = dbHelper.queryAll();

		messageAdapter = new MessageCursorAdapter(MessageActivity.this, cursor);
		
		// The cursor is closed right after MessageCursorAdapter's constructor returns, so any
		// reading of rows has to happen inside that constructor.
		cursor.close();
		dbHelper.close();
		// 设置ListView的适配器
		if (isMessageTab) {
			// The adapter is rebuilt on every call but attached only when the message tab is in
			// front, so a call while circles are shown leaves that list in place.
			messageList.setAdapter(messageAdapter);
		}
	}

	

	void updateCreateButton() {
		// 可发布通知时显示“发布通知/新建消息”菜单
		if ( app.isLoginSuccess &&  app.isEnterprise) {
			// Logged-in enterprise users get the notice/message popup; everyone else gets the
			// plain create image, which opens a new message directly.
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
		MsgTopMenu popup = new MsgTopMenu(context);
		popup.setChangeListener(new PopupItemListener(this));
		// popupOffset carries the last chosen index into show.
		popup.show(v, popupOffset);
	}
	

	/**
	 * 显示消息列表“新建通知/消息”menu
	 */
	void showCreateMenu() {
		createButton.setBackgroundResource(R.drawable.x_bg_btn_more);
		List<PopupMenu.MenuBean> items = new ArrayList<PopupMenu.MenuBean>();
		items.add(new PopupMenu.MenuBean(R.drawable.menu_icon_notice, "发布通知"));
		items.add(new PopupMenu.MenuBean(R.drawable.pop_newmsg, "新建消息"));
		// CreateMenuItemListener relies on this order: position 0 publishes a notice, and any
		// other position writes a new message.
		menuPopup = new PopupMenu(context, items);
		menuPopup.setOnItemClickListener(new CreateMenuItemListener(this));

	}
	
	
	/*=========================================沙百圈数据加载===========================================================*/
	/**
	 * 刷新沙百圈列表
	 */
	final void refreshList() {
		if (app.isLoginSuccess) {
			try {
				// When logged in, a request with arguments (1, 0) is sent on every call, before
				// the cache is read; any exception is only printed.
				app.getcircleList.getCirclesInfroFromServer(1, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		messageStore.open();
		// These entries are used both to fill unread counts into circles and, after an empty
		// server answer, as the list itself.
		List<Object> message = messageStore.queryMsgData();//获得消息列表
		messageStore.close();
		
		circleHelper.open();//打开沙百圈缓存
		// An empty cache is closed at once; otherwise it stays open for the queries below and is
		// closed before sorting.
		boolean cacheHasData = circleHelper.isExsitData();
		if (!cacheHasData) {
			circleHelper.close();
		}
		// 如果读取到缓存列表
		if (cacheHasData) {
			//加载沙百圈列表
			List circleList = circleHelper.queryCircleObjectList(message);
			// 如果已登录
			if (app.isLoginSuccess) {
				// 设置沙百圈未读消息数
				for (CircleBean ll : 
					circleHelper.queryAllEnterpriseCircleData(app.getOrgid())) {// 合并到列表
					// Message entries are cast to CircleBean, and any other type throws
					// ClassCastException. The first entry with the same id supplies the unread
					// count and the last message date. Every org circle is appended, matched or not.
					for (CircleBean circleBean : (List<CircleBean>) (List) message) {
						// 替换ID相同的对象
						if (ll.getCircleid() == circleBean.getCircleid()) {
							// 1.消息数替换
							ll.setUnreadmsgcount(circleBean.getUnreadmsgcount());
							ll.setLastmsgdate(circleBean.getLastmsgdate());
							break;
						}
					}
					circleList.add(ll);
				}
			} else {// 未登录移除所有商务圈
				// When logged out, circles of type 1 are removed through the iterator, which
				// avoids ConcurrentModificationException. Example: types 0, 1, 0 leave the two
				// type 0 circles.
				for (Iterator iterator = circleList.iterator(); iterator.hasNext();) {
					if (((CircleBean) iterator.next()).getCircletype() == 1) {
						iterator.remove();
					}
				}
			}
			// 关闭缓存
			circleHelper.close();
			// Sorting after the merge puts the appended org circles in CircleComparator's order
			// with the rest.
			Collections.sort(circleList, new CircleComparator());
			circleAdapter = new CircleListAdapter(MessageActivity.this,circleList);
			messageList.setAdapter(circleAdapter);
		}// 加载沙百圈服务器数据
		else if (circleLoadState != 0) {
			// Empty cache and server not known to be empty: a toast, then requests (0, 0) and,
			// when logged in, (1, 0). When logged in, the top of the method has already sent (1,
			// 0) once.
			UIToolKit.showToastShort(context, "正在加载，请稍后...");
			try {
				app.getcircleList.getCirclesInfroFromServer(0, 0);
				if (app.isLoginSuccess) {
					app.getcircleList.getCirclesInfroFromServer(1, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (circleLoadState == 0) {
			// The server answered with no circles, so the message entries are shown as the list.
			circleAdapter = new CircleListAdapter(MessageActivity.this,message);
			messageList.setAdapter(circleAdapter);
		}
	}
	
	/**
	 * 沙百圈
	 */
	@Override
	public void onGetCirclesInfroFromServer(int result, int list_num, List<CircleBean> circleList) {
		// 获得沙百圈数据
		Logger.debug("result:"+result+" list.size:"+list_num+" circleList isnull:"+(circleList==null));
		try {
			if (result == 0) {
				// With result 0, a non-null list with list_num above 0 goes to the cache only, and
				// list_num 0 sets circleLoadState to 0. Any other result changes nothing, and
				// exceptions are dropped. Example: result 0 with list_num 0 marks the server
				// empty.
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
	public void onUpdate(int biz) {
		// onUpdate may arrive on another thread. Posting message 1 makes the reload run on the
		// Handler's thread, which is the main thread because the Handler is created while the
		// activity is constructed.
		handler.obtainMessage(1).sendToTarget();
	}

	/** Message 1 (a service event) reloads the tab in front. */
	static final class UpdateHandler extends Handler {
		final MessageActivity act;

		UpdateHandler(MessageActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what != 1)
				return;
			if (act.isMessageTab)
				act.loadMessages();
			else
				act.refreshList();
		}
	}

	/** The message tab shows the conversations. */
	static final class TabClickListener implements View.OnClickListener {
		final MessageActivity act;

		TabClickListener(MessageActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// isMessageTab is set first because loadMessages attaches its adapter only when it is
			// true.
			act.isMessageTab = true;
			act.tabs.select(0);
			act.loadMessages();
		}
	}

	/** The circle tab shows the circles. */
	static final class CircleTabClickListener implements View.OnClickListener {
		final MessageActivity act;

		CircleTabClickListener(MessageActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.isMessageTab = false;
			act.tabs.select(1);
			act.refreshList();
		}
	}

	/** The first button of the panel group is the message tab, any other the circle tab. */
	static final class PanelCheckedListener implements RadioGroup.OnCheckedChangeListener {
		final MessageActivity act;

		PanelCheckedListener(MessageActivity act) {
			this.act = act;
		}

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// checkedId is compared with the first child's id; an empty group counts as the circle
			// tab.
			if (group.getChildCount() > 0 && group.getChildAt(0).getId() == checkedId)
				act.tabs.leftTab.performClick();
			else
				act.tabs.rightTab.performClick();
		}
	}

	/** Deletes every conversation and its messages after a confirmation. */
	static final class DeleteMessageClickListener implements View.OnClickListener {
		final MessageActivity act;

		DeleteMessageClickListener(MessageActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			new AlertDialog.Builder(act).setTitle("删除消息").setMessage("确定删除全部消息吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							synchronized (act.lock) {
								act.dbHelper.open();
								Cursor c = act.dbHelper.queryAll();
								// Each conversation row is deleted by its number and log type
								// while the cursor on the same table is iterated; afterwards all
								// detail rows are removed in one call.
								while (c.moveToNext()) {
									act.dbHelper.deleteData(c.getString(c.getColumnIndex(MessageDBAdapter.NUMBER)),
											c.getInt(c.getColumnIndex(MessageDBAdapter.LOGTYPE)));
								}
								c.close();
								act.dbHelper.close();
								act.messageHelper.open();
								act.messageHelper.deleteAll();
								act.messageHelper.close();
							}
							// The reload runs after the lock is released.
							act.loadMessages();
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/** A conversation opens its chat; a circle opens the circle chat. */
	static final class ItemClickListener implements AdapterView.OnItemClickListener {
		final MessageActivity act;

		ItemClickListener(MessageActivity act) {
			this.act = act;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			if (item instanceof cn.beldano.um3.data.Message) {
				cn.beldano.um3.data.Message m = (cn.beldano.um3.data.Message) item;
				int umid = 0;
				try {
					// A null or non-numeric umid makes parseInt throw, so umid stays 0.
					umid = Integer.parseInt(m.umid());
				} catch (Exception e) {
					e.printStackTrace();
				}
				act.app.jumpToMessageAct(act, m.number(), m.name(), umid, m.getMsgType(), "消息");
			} else if (item instanceof CircleBean) {
				CircleBean cb = (CircleBean) item;
				// Circle_Chat receives the circle's id, name, version, type and user type as
				// extras.
				Intent next = new Intent(act, Circle_Chat.class);
				next.putExtra("circleid", cb.getCircleid());
				next.putExtra("circlename", cb.getCircleName());
				next.putExtra("circleversion", cb.getVersion());
				next.putExtra("circletype", cb.getCircletype());
				next.putExtra("usertype", cb.getUserType());
				act.startActivity(next);
			}
		}
	}

	/** A long press on a conversation deletes it and its messages after a confirmation. */
	static final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		final MessageActivity act;

		ItemLongClickListener(MessageActivity act) {
			this.act = act;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			// Only conversations can be deleted; circles leave the long press unconsumed.
			if (!(item instanceof cn.beldano.um3.data.Message))
				return false;
			final cn.beldano.um3.data.Message m = (cn.beldano.um3.data.Message) item;
			new AlertDialog.Builder(act).setTitle(m.name()).setMessage("确定删除该会话吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							synchronized (act.lock) {
								act.dbHelper.open();
								// Conversation rows are deleted by number and type, detail rows by
								// number only.
								act.dbHelper.deleteData(m.number(), m.getMsgType());
								act.dbHelper.close();
								act.messageHelper.open();
								act.messageHelper.deleteData(m.number());
								act.messageHelper.close();
							}
							act.loadMessages();
						}
					}).setNegativeButton("取消", null).show();
			return true;
		}
	}

	/** With notices allowed the create button opens the "notice / message" menu. */
	static final class CreateMenuClickListener implements View.OnClickListener {
		final MessageActivity act;

		CreateMenuClickListener(MessageActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// menuPopup exists because updateCreateButton calls showCreateMenu before it sets this
			// listener.
			act.menuPopup.showAsDropDown(v);
		}
	}

	/** The create button opens a new message. */
	static final class NewMessageClickListener implements View.OnClickListener {
		final MessageActivity act;

		NewMessageClickListener(MessageActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.startActivity(new Intent(act, CreateMessageActivity_New2.class));
		}
	}

	/** Keeps the filter chosen in the message filter and reloads the list. */
	static final class PopupItemListener implements MsgTopMenu.ChangeListener {
		final MessageActivity act;

		PopupItemListener(MessageActivity act) {
			this.act = act;
		}

		public void onIndexChange(int index) {
			// A negative index keeps the previous offset, but the list still reloads.
			if (index >= 0)
				act.popupOffset = index;
			act.loadMessages();
		}
	}

	/** Item 0 publishes a notice, item 1 writes a new message. */
	static final class CreateMenuItemListener implements AdapterView.OnItemClickListener {
		final MessageActivity act;

		CreateMenuItemListener(MessageActivity act) {
			this.act = act;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The popup closes before the next screen starts.
			act.menuPopup.dismiss();
			if (position == 0)
				act.startActivity(new Intent(act, EnterpriseNotice_Send.class));
			else
				act.startActivity(new Intent(act, CreateMessageActivity_New2.class));
		}
	}
}
