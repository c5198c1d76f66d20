/*
 * Shows the message screen: device rows on top, then conversation rows for chats, circles,
 * notices, public numbers and work and customer reminders, with pinning, deletion,
 * pull-to-refresh, an organisation switcher and a title menu. Loading runs through myHandler.
 * Message 3 starts dataThread on ThreadPool, and queryMsgData appends rows from several databases
 * into MainActivity.act.msgData and then posts message 0. Message 0 copies that list into
 * tempData, sorts it, prepends the device rows and refreshes the adapter. Deletions and pin
 * changes edit the databases and msgData, then post message 0 again. The activity registers itself
 * as a listener under ProtocolTAG in onCreate and onResume and removes itself in onPause, while
 * the public static act, act1 and flags can be read and set by other classes.
 */
package cn.beldano.um3.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.enterprise.activity.AppPushActivity;
import cn.beldano.enterprise.activity.CallMeeting;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.CrmPushActivity;
import cn.beldano.enterprise.activity.PublicNumberActivity;
import cn.beldano.enterprise.activity.RegInfo;
import cn.beldano.enterprise.activity.SwitchOrgActivity;
import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.bean.DeviceBean;
import cn.beldano.enterprise.db.bean.PublicNumberBean;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.enterprise.db.bean.TopMessageBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.AccontMissNumUtil;
import cn.beldano.enterprise.db.dao.AppPushBeanDao;
import cn.beldano.enterprise.db.dao.CallMeetingContentDao;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.orginfo.Protocol_QueryPersonInfo;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.zxing.MipcaActivityCapture;
import cn.beldano.enterprise.view.MessageListView;
import cn.beldano.enterprise.view.MsgTitlePanel;
import cn.beldano.enterprise.view.PopGridMenu;
import cn.beldano.enterprise.view.SlideView;
import cn.beldano.enterprise.view.horizontalpopupwindow.ActionItem;
import cn.beldano.enterprise.view.horizontalpopupwindow.QuickAction;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshMsgView;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.adapter.MultiMsgAdapter;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterprise;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.MessageComparator;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice_Send;
import cn.beldano.um3.ui.message.Message_Request;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.PopupMenu1;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.utils.PermissionsUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles several callbacks itself: circle lists, icon loads, person queries and enterprise lists.
 * Each reaches it only while it is registered under ProtocolTAG by addProtocol.
 */
public class MessageActivity_Ver3 extends BaseActivity implements Protocol_GetCirclesInfor.EventHandler,IconLoader.IconListener
														,SlideView.OnSlideListener
														,PullToRefreshMsgView.OnHeaderRefreshListener
														,Protocol_QueryPersonInfo.QueryPersonInfoListener
														,GestureDetector.OnGestureListener
														,Protocol_GetEnterprise.EnterpriseListListener
{

	/**
	 * Key under which addProtocol puts this activity into the four listener maps and
	 * removeProtocol takes it out. It differs from TAG, which is used only for logging.
	 */
	private static final String ProtocolTAG="MessageActivity";
	private static final String TAG = "MessageActivity_Ver3";
	/**
	 * Rows behind the list, holding both cn.beldano.um3.data.Message and DeviceBean objects.
	 * Message 0 rebuilds it on myHandler's thread. The click handlers index it by row position, so
	 * its order must match the rows shown.
	 */
	public List<Object> tempData = new ArrayList<>();
	public MultiMsgAdapter adapter;
	/**
	 * Set in onCreate and onResume and never cleared here. Intents, dialogs and the permission
	 * request use it as a context, and setListAdapter and ResetUnreadMsg fill it in with this
	 * activity when it is null.
	 */
	public static MessageActivity_Ver3 act = null;
	/**
	 * Cleared in onPause and onDestroy, so initProgressbar and showProgressbar do nothing while
	 * the screen is not in the foreground.
	 */
	public static MessageActivity_Ver3 act1 = null;//监听大界面界面切换进入该页面，用来释放进度条的显示
	public MessageDBAdapter msgDBAdapter;
	public CircleMessagesDB cmsgdb;
	/**
	 * Tells the loaders whether a real type 9 (work) row was found. When it stays false, a
	 * placeholder row is added instead.
	 */
	public boolean isHavePush = false;
	/**
	 * Same role as isHavePush, for type 10 (customer) rows.
	 */
	public boolean isHavePushCrm = false;
	/**
	 * Starts true. dataThread lowers it, and onGetCirclesInfroFromServer raises it again. Message
	 * 3 reloads a non-empty list only while it is raised.
	 */
	public static boolean isHaveNew = true;
	/**
	 * Raised from outside this class. Message 6 reloads only while it is up, and queryMsgData
	 * clears msgData and lowers it.
	 */
	public static boolean isHaveDrafts = false;
	/**
	 * False only while dataThread is inside queryMsgData. Message 3 checks it so a non-empty list
	 * does not start a second overlapping reload.
	 */
	private boolean isLoadData = true;
	private MsgTitlePanel tp;
	/**
	 * Created lazily the first time message 0 runs.
	 */
	private MessageComparator msgCompare = null;//比较器
	private CircleDB circleDB;
	private ApplyMessageDetailDB amdb;
	private static boolean isTitleClickable = false;
	/**
	 * Same value as the case 11 branch of myHandler. The chat-row click posts it 300 ms after
	 * opening the chat.
	 */
	private final int Update_Msg_UnreadNum = 11;
	/**
	 * init() is called in onCreate, and onKeyDown shows it on the menu key.
	 */
	private MenuDialog menuDialog = new MenuDialog(context);
	/**
	 * refreshCallLogShow does nothing unless this is true.
	 */
	private boolean isShowCallLogEntrance = false;
	/**
	 * myHandler code that refreshCallLogShow posts with the missed-call count in arg1.
	 */
	private final int REFRESH_LEFT_TITLE = 13;
	/**
	 * Built once by initProgressbar and reused for every later show and dismiss.
	 */
	private Dialog progressBarDialog = null;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the activity. Code 0 rebuilds the list, 3 starts a reload, 4 and 12 redraw, 5 loads
	 * circles, 6 reloads drafts, 11 marks a chat read and 14 resets a reminder row.
	 */
	public  Handler myHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Replaces tempData with a copy of MainActivity.act.msgData. If MainActivity.act
				// is null the list is left empty.
				getAllMsg();
				if(msgCompare == null){
					msgCompare = new MessageComparator();
				}
				try{
					// Newest first (MessageComparator reversed). Collections.sort is stable, so the
					// second sort, pinned first, keeps that order among entries it treats as equal.
					Collections.sort(tempData, Collections.reverseOrder(msgCompare));
					Collections.sort(tempData, new timeComparator());
					Logger.i("messageactivity", "tempdata length:" + tempData.size());
					// Device rows are added after both sorts, so they always stay above the
					// conversations, and timeComparator never sees a DeviceBean. updateDeviceList
					// returns at least one row in every case.
					tempData.addAll(0,updateDeviceList(UMService.deviceList));
				}catch(Exception e){
					e.printStackTrace();
				}
				// The first call creates the adapter and installs the swipe menu and click
				// listeners. Later calls only refresh it.
				setListAdapter();
				if(MainActivity.act != null)//防止出现异常
				MainActivity.act.setUnreadCallAndMsgNum();
				break;
			case 3:
				// For example, with 5 rows and isHaveNew false nothing happens. An empty tempData
				// always starts a reload, even while another one is still running.
				if(tempData.size()>0){
					if(isHaveNew && isLoadData)
						ThreadPool.runMethod(dataThread);
				}else{
					ThreadPool.runMethod(dataThread);
				}
				break;

			case 4:
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				break;
			case 5:
				// loadCirlceInfo only sends the request, off the main thread. The reply comes to
				// onGetCirclesInfroFromServer, which is registered in getcircleList.ehMap, and
				// that posts message 3.
				ThreadPool.runMethod(new Runnable() {
					@Override
					public void run() {
						try{
							loadCirlceInfo();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
				break;
			case 6:
				// The flag stays raised until queryMsgData clears the shared list and lowers it, so
				// the reload starts from an empty list.
				if(isHaveDrafts){
					ThreadPool.runMethod(dataThread);
				}
				break;
			// msg.obj holds the chat's umid as an Integer. All of that umid's rows are marked
			// read, but only when the database reports at least one unread message. The temporary
			// notification is then dismissed.
			case 11:
				int msgUmid = (Integer)msg.obj;
				if (msgDBAdapter == null) {
					msgDBAdapter = new MessageDBAdapter(context);
				}

				// The adapter is opened and closed around each use here, as in every other method
				// of this class.
				msgDBAdapter.open();
				if (msgDBAdapter.getUnreadNumByDevice(msgUmid, null) > 0) {
					msgDBAdapter.updateReadByUmid(""+msgUmid);
				}
				msgDBAdapter.close();
				if (UMService.umService != null) {
					UMService.umService.dismissTempNotification();
				}
				break;
			case 12:
				if(adapter != null){					
					adapter.notifyDataSetChanged();
				}
				break;

			case REFRESH_LEFT_TITLE:
				if(MessageActivity_Ver3.act != null){
				}
				break;
			// obj 1 resets the work reminder (type 9) and obj 2 the customer reminder (type 10) to
			// their empty placeholder. Message 0 then rebuilds the list.
			case 14:
				if(MainActivity.act != null){//防止出现异常
					if((Integer)msg.obj== 1){//工作分配
						// Only the first row of type 9 is removed. The break stops the loop right
						// after the removal, so shifting indexes never matter.
						for(int i=0;i<MainActivity.act.msgData.size();i++){
							if(MainActivity.act.msgData.get(i).getMsgType() == 9){
								MainActivity.act.msgData.remove(i);
								break;
							}
						}
					    cn.beldano.um3.data.Message msg1 = new cn.beldano.um3.data.Message();
					    msg1.setMsgType(9);
					    msg1.setName("工作提醒");
					    msg1.setUmid("0");
					    msg1.setUnreadNum(0);
					    msg1.setLastContent("暂时没有工作分配O(∩_∩)O~~");
					    MainActivity.act.msgData.add(msg1);
					    
					    myHandler.obtainMessage(0).sendToTarget();
					}else if((Integer)msg.obj== 2){//客户提醒
						for(int i=0;i<MainActivity.act.msgData.size();i++){
							if(MainActivity.act.msgData.get(i).getMsgType() == 10){
								MainActivity.act.msgData.remove(i);
								break;
							}
						}
					    cn.beldano.um3.data.Message msg2=new cn.beldano.um3.data.Message();
					    msg2.setMsgType(10);
					    msg2.setName("客户提醒");
					    msg2.setUmid("0");
					    msg2.setUnreadNum(0);
					    msg2.setLastContent("暂时没有客戶消息O(∩_∩)O~~");
  				        if (MainActivity.act != null) {
  				        	MainActivity.act.msgData.add(msg2);
  				        }
  				        myHandler.obtainMessage(0).sendToTarget();
					}
				}
				break;
			}
			// Runs for every code, including codes with no case.
			super.handleMessage(msg);
		};
	};
	/**
	 * One listener for the four views wired in setAction, told apart by view id.
	 */
	private View.OnClickListener viewClickEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				// The banner stays hidden until setNetStatus shows it again for states 1 or 4.
				case R.id.close_exper_tip:
					if (experLayout == null) {
						experLayout = (LinearLayout) findViewById(R.id.exper_account_layout);
					}
					experLayout.setVisibility(View.GONE);
					break;
				case R.id.exper_regeister:
				case R.id.open_exper_tip:
					// API levels above 13 open the general settings screen, and older ones open
					// the wireless settings.
					if(Build.VERSION.SDK_INT>13){
						startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					}else{
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
					break;
				case R.id.restartcon:
					//重连
					showProgressbar("正在重连服务器...");
					// This dismissal 8 s later is a fallback that runs whatever happens. A status
					// change that reaches setNetStatus closes the progress dialog earlier.
					hd.sendEmptyMessageDelayed(1, 8000);
					try {
						Logger.t("click RECONNECT button in MessageActivity");
						// Stopping first means a reconnect that is already running is replaced
						// rather than doubled.
						Core.getInstance().stopReconnect();
						Core.getInstance().startReconnect();
					} catch (Exception e) {
						e.printStackTrace();
						// Dismisses the progress dialog at once. hd removes the pending 8 s
						// message 1 when it handles this one.
						hd.sendEmptyMessage(1);
						UIToolKit.showToastShort(context, "重连服务器失败,请重试！");
					}
					break;
			}
		}
	};
	private LinearLayout experLayout;
	private TextView close_exper_tip;
	private TextView exper_regeister;
	private TextView open_exper_tip;
	private TextView restartcon;
	/**
	 * Second handler, on the same thread as myHandler. Code 0 shows the network state in obj, 1
	 * closes the progress dialog, 2 receives the organisation list and 3 shows the update dialog.
	 */
	public Handler hd = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				setNetStatus((Integer)msg.obj);
				break;
			case 1:
				// Drops any still-pending delayed message 1, so a later reconnect is not cut short
				// by an old timer.
				removeMessages(1);
				dismissProgressbar();
				break;
			case 2:
				// The list comes from onEnterpriseListResponse. getMenuData reads it on each click
				// of the switch button.
				beanList = (List<EnterpriseSimpleBean>) msg.obj;
				setSwitchOrgData();
				break;
			case 3:
				checkUpdate();
				break;
			}
		};
	};
	/**
	 * Order matters: setContentView must come before the findViewById calls, and the views must be
	 * found before setAction attaches listeners. setTitleStatus must also create tp before
	 * setTitle or any title update uses it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		act = this;
		act1 = this;
		setContentView(R.layout.message_ver3);
		msgDBAdapter = new MessageDBAdapter(this);
		cmsgdb = new CircleMessagesDB(this);
		circleDB = new CircleDB(this);
		amdb = new ApplyMessageDetailDB(context);
		// Replaces the list made by the field initializer, so every new instance starts with empty
		// rows.
		tempData = new ArrayList<>();
		setPullToRefreshView();
		messageList = (SwipeMenuListView) findViewById(R.id.messageList_message);
		experLayout = (LinearLayout) findViewById(R.id.exper_account_layout);
		close_exper_tip = (TextView) findViewById(R.id.close_exper_tip);
		exper_regeister = (TextView) findViewById(R.id.exper_regeister);
		open_exper_tip = (TextView) findViewById(R.id.open_exper_tip);
		restartcon = (TextView) findViewById(R.id.restartcon);
		setAction();
		setTitleStatus();
		addProtocol();
		loadDataByPhone();
		menuDialog.init();
		try {
			// Starts the update check. The result is shown later by checkUpdate through hd message
			// 3.
			MyApp.myApp.update.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * updateStatus 1 offers an optional update with a later button, and 2 forces it. Any other
	 * value shows nothing.
	 */
	private void checkUpdate() {
		Log.i(TAG, "checkUpdate: "+MyApp.myApp.updateStatus);
		switch(MyApp.myApp.updateStatus){
			case 1://建议升级
			case 2://强制升级
				AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
				AlertDialog dialog = builder.create();

				switch(MyApp.myApp.updateStatus){
					case 1:
						dialog.setTitle(R.string.suggest_update_dialog_title);
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.update_now), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								//下载更新
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(MyApp.myApp.updatePath));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						});

						// Saving newVersion as the stored version name keeps this dialog from
						// being shown again for the same version.
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.it_later), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								MConfiguration.getInstance().saveVersionName(MyApp.myApp.newVersion);
							}
						});
						break;
					case 2:

						dialog.setTitle(R.string.force_update_dialog_title);

						dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(MyApp.myApp.updatePath));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						});
						// The forced dialog swallows the back key and cannot be closed by touching
						// outside, so only the confirm button leaves it.
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
								if(keyCode == KeyEvent.KEYCODE_BACK){
									return true;
								}
								return false;
							}
						});
						break;
				}
				dialog.setMessage(getString(R.string.version_code_colon) + MyApp.myApp.newVersion +
									"\n" + getString(R.string.new_version_changed_colon) + MyApp.myApp.newVersionChanged);
				dialog.setCanceledOnTouchOutside(false);
				String versionName = MConfiguration.getInstance().getVersionName();
				// The check covers both statuses: the dialog shows when no version was saved or
				// the saved one differs from newVersion.
				if(TextUtils.isEmpty(versionName) || !MyApp.myApp.newVersion.equals(versionName)){//用户没有点以后再说
					dialog.show();
				}
				break;
		}
	}

	/**
	 * Asks for the organisations of the last login, but only when the stored account has the form
	 * phone@orgid with exactly one '@' and a mobile-number phone part. The reply reaches
	 * onEnterpriseListResponse through getEnterprise.event.
	 */
	private void loadDataByPhone() {
		String lastLoginAccount = app.getString("LastLoginAccount");
		Log.i(TAG, "lastLoginAccount-->: "+lastLoginAccount);
		String[] account = LoginAccountUtil.query(lastLoginAccount);
		if (account != null) {
			String phoneOrgid[] = account[0].split("@");
			if (phoneOrgid != null && phoneOrgid.length==2 && StringToolKit.isMoblieNumber(phoneOrgid[0])) {
				app.enterprise.getEnterprise.getLoginAccounts(phoneOrgid[0]);//手机的
			}
		}
	}

	private void setAction() {
		exper_regeister.setOnClickListener(viewClickEvent);
		close_exper_tip.setOnClickListener(viewClickEvent);
		open_exper_tip.setOnClickListener(viewClickEvent);
		restartcon.setOnClickListener(viewClickEvent);
	}
	/**
	 * Creates the full-screen dialog only once, and only while act1 is set, that is while the
	 * screen is in the foreground.
	 */
	private void initProgressbar()
	{
		if (progressBarDialog == null && act1!=null) {
			progressBarDialog = new Dialog(act1,R.style.Dialog_Fullscreen);
			progressBarDialog.setContentView(R.layout.fullscreenprogressbar);
		}
	}
	private void showProgressbar(String str)
	{
		initProgressbar();
		// A dialog already showing is left as it is, and its tip text is not changed.
		if (progressBarDialog != null && (!progressBarDialog.isShowing()) && act1!=null) {
			progressBarDialog.show();
			
			TextView tip = (TextView) progressBarDialog.findViewById(R.id.progressTip);
			// A blank tip leaves the layout's default text in place.
			if (tip != null && StringToolKit.notBlank(str)) {
				tip.setText(str);
			}
		}
	}

	/**
	 * Unregistering here means protocol replies that arrive while the screen is paused do not
	 * reach this activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		act1=null;
	}
	protected void onDestroy() {
		super.onDestroy();
		act1=null;
	}
	/**
	 * Each removal uses ProtocolTAG. If one of them throws, the removals after it are skipped and
	 * the error is only logged.
	 */
	private void removeProtocol()
	{
		try {
			app.iconLoader.event.remove(ProtocolTAG);
			app.getcircleList.ehMap.remove(ProtocolTAG);
			app.enterprise.queryPersonInfo.event.remove(ProtocolTAG);
			app.enterprise.getEnterprise.event.remove(ProtocolTAG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Called from both onCreate and onResume, so the listeners are back in place every time the
	 * screen returns. As in removeProtocol, an exception skips the remaining puts.
	 */
	private void addProtocol()
	{
		try {
			app.getcircleList.ehMap.put(ProtocolTAG,this);
			app.iconLoader.event.put(ProtocolTAG, this);
			app.enterprise.queryPersonInfo.event.put(ProtocolTAG,this);
			app.enterprise.getEnterprise.event.put(ProtocolTAG,this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onBackPressed() {
		UIToolKit.showExitDialog(context);
	};
	/**
	 * Registers the listeners again, clears the missed-message count and posts message 3 to
	 * reload. The circle request follows 500 ms later as message 5. It then refreshes the guide,
	 * the scroll position, the call-log entry and the network banner.
	 */
	protected void onResume() {
		super.onResume();
		act = this;
		act1 = this;
		addProtocol();
		MyApp.currentActivity = this;//绑定当前activity
		app.callLogOrMessageDetailActivityFlag = 0;//返回首页
		resetMainMsgCount();
		myHandler.obtainMessage(3).sendToTarget();
		//加载团队信息
		myHandler.sendEmptyMessageDelayed(5, 500);
		showMaskLayerGuide(4,R.drawable.message_normal_tips);
		// Re-selecting the first visible row keeps the list at the scroll position it had before
		// the pause.
		messageList.setSelection(messageList.getFirstVisiblePosition());
		refreshCallLogShow();
		setNetStatus();
	}

	/**
	 * Ignores failures, null lists and empty totals. Other results go to hd message 2, so
	 * setSwitchOrgData runs on the handler's thread.
	 */
	public void onEnterpriseListResponse(int type, int result, List<EnterpriseSimpleBean> bean, int totalsize) {
		if (result == 0 && bean != null && totalsize > 0) {
			Log.i(TAG, ": "+bean.toString());
			hd.obtainMessage(2, bean).sendToTarget();
		}
	}
	private List<EnterpriseSimpleBean> beanList;

	/**
	 * Only wires the switch button. The menu is built fresh from beanList on every click, so a
	 * later organisation list takes effect without wiring it again.
	 */
	private void setSwitchOrgData() {
		tp.switch_org.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu = new PopupMenu1(context,getMenuData());
				popupMenu.showAsDropDown(findViewById(R.id.title_msg));
				popupMenu.setOnItemClickListener(new MyOnItemClickListener());
			}
		});
	}
	/**
	 * Menu rows follow saveaccountlist, and the extra last row is "创建组织", which getMenuData
	 * appends at index saveaccountlist.size().
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			popupMenu.dismiss();//消失掉
			//点击添加组织
			if(position == saveaccountlist.size()){
				startActivity(new Intent(context, RegInfo.class));
			}else{
				//item为当前
				if(saveaccountlist.get(position).getCompany().equals(app.getOrgName())){
					UIToolKit.showToastShort(context, "当前组织不需要切换");
				}else{
					AccountBean accountBean = saveaccountlist.get(position);
					// A stored password switches at once. An empty one asks for the password
					// first.
					if (accountBean != null && accountBean.getPassword().length()>0) {//存储过密码的
						switchOrgActivity(accountBean);
					} else {//没存密码的
						inputPasswordDialog(accountBean);
					}
				}
			}
		}
	}

	private void switchOrgActivity(AccountBean accountBean) {
		Intent swtich = new Intent();
		swtich.setClass(context, SwitchOrgActivity.class);
		// The whole AccountBean goes to SwitchOrgActivity as the extra "account".
		swtich.putExtra("account", accountBean);
		startActivity(swtich);
	}

	/**
	 * The dialog cannot be cancelled by back or outside touches, so only the two buttons close it.
	 */
	private void inputPasswordDialog(final AccountBean accountBean) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_switch_org_pwd, null);
		final EditText content = (EditText) view.findViewById(R.id.content);
		TextView confirm = (TextView) view.findViewById(R.id.confirm);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(accountBean.getCompany());
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyCustomDialog1);
		builder.setView(view).setCancelable(false);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Whatever was typed, even an empty string, is put into the bean before switching.
				accountBean.setPassword(content.getText().toString());
				switchOrgActivity(accountBean);
				if(alertDialog!=null && alertDialog.isShowing()){
					alertDialog.dismiss();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(alertDialog!=null && alertDialog.isShowing()){
					alertDialog.dismiss();
				}
			}
		});
	}

	private void dismissProgressbar()
	{
		if (progressBarDialog != null && progressBarDialog.isShowing()) {
			progressBarDialog.dismiss();
		}
	}
	/**
	 * Codes 0 and 2 hide the network banner and 1 and 4 show it, all closing the progress dialog.
	 * Code 3 shows the reconnect progress and 5 reports a missing UMID. Other codes change
	 * nothing.
	 */
	private void setNetStatus(int obj)
	{
		
		switch (obj) {
		case 0:
		case 2:
			if (experLayout == null) {
				experLayout = (LinearLayout) findViewById(R.id.exper_account_layout);
			}
			experLayout.setVisibility(View.GONE);
			dismissProgressbar();
			break;
		case 1:
		case 4:
			if (experLayout == null) {
				experLayout = (LinearLayout) findViewById(R.id.exper_account_layout);
			}
			experLayout.setVisibility(View.VISIBLE);
			dismissProgressbar();
			break;
		case 3:
			showProgressbar("正在重连服务器...");
			break;
		case 5:
			dismissProgressbar();
			UIToolKit.showToastLong(this,"未获取到用户UMID,请退出重新登录");
			break;
		}
	}
	//获取网络状态并显示
	public void setNetStatus()
	{
		// Reads the connection state that MyApp keeps and applies it through setNetStatus(int).
		setNetStatus(MyApp.myApp.connNotificationState);
	}
	/**
	 * Does nothing while the count is already 0. Otherwise it clears the count in memory and in
	 * the "UM2config" preferences with a synchronous commit, then refreshes the main badge.
	 */
	public void resetMainMsgCount() {
		if (app.missedMessageNum > 0) {
			app.missedMessageNum = 0;
			SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			editor.putInt("missedMessageNum", app.missedMessageNum);
			editor.commit();		
			if(MainActivity.act != null)
				MainActivity.act.setUnreadCallAndMsgNum();
		}
	}
	@Override
	public void onLongPress(MotionEvent e) {
		// Only the x position is kept. initAndShowPopupWindow uses it to place the action bar
		// under the finger.
		longPressX =  (int) e.getX();
	}

	private int longPressX ;//long点击时候的点击位置

	/**
	 * Action ids compared in the QuickAction click listener below.
	 */
	public  static final int TOP_ITEM_CODE = 0x101;//置顶
	public  static final int CANCLETOP_ITEM_CODE = 0x102;//取消置顶
	public  static final int DELETE_ITEM_CODE = 0x103;//删除

	/**
	 * Converts using the display density and truncates. For example, 90 dp at density 2.0 gives
	 * 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	/**
	 * Offers 置顶 for a row that is not pinned and 取消置顶 for a pinned one, each with 删除. Pin changes
	 * update the TopMessageBean table and the row's flag, then post message 0 so timeComparator
	 * sorts again.
	 */
	private void initAndShowPopupWindow(final Context mContext, final View mView, final cn.beldano.um3.data.Message msg) {

		ActionItem topItem = new ActionItem(TOP_ITEM_CODE, "置顶", null);
		ActionItem cancleItem = new ActionItem(CANCLETOP_ITEM_CODE, "取消置顶", null);
		ActionItem deleteItem = new ActionItem(DELETE_ITEM_CODE, "删除", null);

		QuickAction mQuickAction = new QuickAction(mContext);

		if(msg.getIstop() == 0){
			mQuickAction.addActionItem(topItem);
			mQuickAction.addActionItem(deleteItem);
		}else{
			mQuickAction.addActionItem(cancleItem);
			mQuickAction.addActionItem(deleteItem);
		}
		
		mQuickAction.show(mView,longPressX);
		
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				TopMessageBean bean = new TopMessageBean();
				switch (actionId) {
				case TOP_ITEM_CODE:
					bean.setNewumid(msg.umid());
					MyApp.db.save(bean);
					msg.setIstop(1);
					myHandler.obtainMessage(0).sendToTarget();
					break;
				case CANCLETOP_ITEM_CODE:
					// The where clause is built by string concatenation, for example
					// newumid=='123' for umid 123.
					MyApp.db.deleteByWhere(TopMessageBean.class, "newumid"+"=='"+msg.umid()+"'");
					msg.setIstop(0);
					myHandler.obtainMessage(0).sendToTarget();
					break;
				case DELETE_ITEM_CODE:
                    if(msg!=null){
                        int msgType=msg.getMsgType();
                        // Types 0 and 8 are deleted as chats, 3 and 4 as circles, and 1, 2 and 7
                        // as request lists. Any other type offers no deletion.
                        switch (msgType) {
							case 0:
								showDeleteDialog(msg,true);
								break;
							case 3:
							case 4:
								showDeleteDialog(msg,false);
								break;
							case 8://UM信数据(UMS)
								showDeleteDialog(msg,true);
								break;
							case 1:
							case 7:
								//删除圈子请求的消息
								showDelSysMsgDialog(msgType,msg);
								break;
							case 2:
								//删除名片请求的消息
								showDelSysMsgDialog(msgType,msg);
								break;

								default:
									break;
                        }
                    }

					break;

				}
			}
		});
	}

	/**
	 * Only creator1 is installed, so every swipe shows 置顶 and 删除. Index 0 decides between pinning
	 * and unpinning from the stored pin table, not from the label.
	 */
	private void setListViewCreator(){
		SwipeMenuCreator creator1 = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "top" item
				SwipeMenuItem topItem = new SwipeMenuItem(
						MessageActivity_Ver3.this);
				// set item background
				topItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				topItem.setWidth(dp2px(90));
				// set item title
				topItem.setTitle("置顶");
				// set item title fontsize
				topItem.setTitleSize(14);
				// set item title font color
				topItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(topItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(
						MessageActivity_Ver3.this);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		SwipeMenuCreator creator2 = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {

				SwipeMenuItem cancleItem = new SwipeMenuItem(
						MessageActivity_Ver3.this);
				cancleItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				cancleItem.setWidth(dp2px(90));
				cancleItem.setTitle("取消置顶");
				cancleItem.setTitleSize(14);
				cancleItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(cancleItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(
						MessageActivity_Ver3.this);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		messageList.setMenuCreator(creator1);
		// listener item click event
		messageList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Device rows have no swipe actions, so the click is ignored for them.
				if (!(tempData.get(position) instanceof cn.beldano.um3.data.Message)) {
					return false;
				}
				final cn.beldano.um3.data.Message msg = (cn.beldano.um3.data.Message) tempData.get(position);
				switch (index) {
				case 0:
					boolean istop = false;
					// Scans every stored pin for this umid. For example, if a TopMessageBean with
					// newumid "123" exists, it is deleted and the row is unpinned; otherwise a new
					// one is saved.
					List<TopMessageBean> toplist = MyApp.db.findAll(TopMessageBean.class);
					for(int i =0 ;i< toplist.size(); i++){
						if(toplist.get(i).getNewumid().equals(msg.umid())){
							istop=true;
							break;
						}
					}
					TopMessageBean bean = new TopMessageBean();

					if(istop){
						MyApp.db.deleteByWhere(TopMessageBean.class, "newumid== '"+msg.umid()+"'");
						msg.setIstop(0);
						myHandler.obtainMessage(0).sendToTarget();
					}else{
						bean.setNewumid(msg.umid());
						MyApp.db.save(bean);
						msg.setIstop(1);
						myHandler.obtainMessage(0).sendToTarget();
					}

					break;
				case 1:
                    if(msg!=null){
                        int msgType=msg.getMsgType();
                        // Same routing by type as the long-press menu.
                        switch (msgType) {
							case 0:
								showDeleteDialog(msg,true);
								break;
							case 3:
								showDeleteDialog(msg,false);
								break;
							case 4:
								showDeleteDialog(msg,false);
								break;
							case 8://UM信数据(UMS)
								showDeleteDialog(msg,true);
								break;
							case 1:
							case 7:
								//删除圈子请求的消息
								showDelSysMsgDialog(msgType,msg);
								break;
							case 2:
								//删除名片请求的消息
								showDelSysMsgDialog(msgType,msg);
								break;

								default:
									break;
                        }
                    }

					break;
				}
				return false;
			}
		});

		// a long press on a conversation shows 置顶/取消置顶 and 删除 at the touch x (onLongPress)
		messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long-press menu is only for conversation rows, so device rows return false
				// and the click is not consumed.
				if (!(tempData.get(position) instanceof cn.beldano.um3.data.Message)) {
					return false;
				}
				initAndShowPopupWindow(context, view, (cn.beldano.um3.data.Message) tempData.get(position));
				return true;
			}
		});

		// set SwipeListener
		messageList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			
			// Pull-to-refresh is turned off while a row is being swiped, so the drag is not taken
			// as a refresh. It is turned on again when the swipe ends.
			@Override
			public void onSwipeEnd(int position) {
				MessageActivity_Ver3.this.mPullToRefreshView.setEnablePullTorefresh(true);

			}
			
			@Override
			public void onSwipeStart(int position) {
				MessageActivity_Ver3.this.mPullToRefreshView.setEnablePullTorefresh(false);
			}
		});
		
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			// Conversation rows open a screen chosen by message type. Any other row is a
			// DeviceBean and opens the owner's card.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
				if(tempData.get(position) instanceof cn.beldano.um3.data.Message){
					final cn.beldano.um3.data.Message data=(cn.beldano.um3.data.Message) tempData.get(position);	
					// The unread count is cleared in memory and saved through MsgListUtils before
					// opening, so the badge is already gone when the user returns.
					data.setUnreadNum(0);
					//清除
					new MsgListUtils().setCount(false).update(data);

					adapter.notifyDataSetChanged();
					Intent next=new Intent();
					// Also serves as a do-not-start flag: it is set for a missing circle and for
					// types 0, 8 and 6, which start their own activity.
					boolean isCircleBeanNull = false;//为true时不跳转
					Log.i(TAG, "onItemClick: -->"+data.getMsgType());
					// Message in this method is android.os.Message, because the list's own message
					// class is always written fully qualified.
					switch (data.getMsgType()) {
					case 0:
					case 8:
						String msgNumber = data.number();
						String msgName = data.name();
						// The umid string must parse as an int, or this throws. Clearing
						// curDeviceUuid separates a chat opened here from one opened through a
						// device row, which sets it to the device's uuid.
						int msgUmid = Integer.parseInt(data.umid());
						curDeviceUuid = "";
						MessageListView.isJumpFormMessageAct = true;
						next.putExtra("number", msgNumber);
						next.putExtra("name", msgName);
						next.putExtra("status", data.lastStatus());
						next.putExtra("umid", msgUmid);
						next.putExtra("LXMultiCardPathName",TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.message));
						// A umid of 0 opens nothing, but message 11 is still posted for it.
						if(msgUmid != 0){
							MultiCardUtils.go(act,next, LXMultiCard.MultiCardType.Msg,msgName,msgNumber,msgUmid,"",false);
						}
						isCircleBeanNull = true; // MultiCardUtils.go has started it
						Message handlerMsg = Message.obtain();
						handlerMsg.what = Update_Msg_UnreadNum;
						handlerMsg.obj = msgUmid;
						myHandler.sendMessageDelayed(handlerMsg, 300);
						break;
					case 9:
						next.setClass(MessageActivity_Ver3.act, AppPushActivity.class);
						MessageDBAdapter messageDB = new MessageDBAdapter(context);
						messageDB.open();
						// The log for this type is updated before the push list opens.
						messageDB.updateDataFromLog(9);
						messageDB.close();
						break;
					case 10:
						next.setClass(MessageActivity_Ver3.act, CrmPushActivity.class);
						MessageDBAdapter msgDB = new MessageDBAdapter(context);
						msgDB.open();
						msgDB.updateDataFromLog(10);
						msgDB.close();
						break;
					// For circle rows, umid holds the circle id. A circle that still exists opens
					// Circle_Chat, and circle type 5 also passes mode false.
					case 3:
					case 4:
						CircleDB db = new CircleDB(act);
						db.open();
						CircleBean cb = db.queryOneCircleByCircleId(Integer.parseInt(data.umid()));
						db.close();
						if(cb != null){
							next.setClass(act, Circle_Chat.class);
							next.putExtra("circleid", cb.getCircleid());
							next.putExtra("circlename", cb.getCircleName());
							next.putExtra("circleversion", cb.getVersion());
							next.putExtra("circletype", cb.getCircletype());
							next.putExtra("usertype", cb.getUserType());							
							if(cb.getCircletype()==5){
								next.putExtra("mode", false);
							}
						}else{
							//圈子不存在时删除相应的数据
							if(cb == null){								
								// A circle that no longer exists has its messages and its list
								// entry deleted. The row is removed from tempData directly, and no
								// screen is opened.
								isCircleBeanNull = true;
								if(cmsgdb!=null){
									cmsgdb.open();
									cmsgdb.deleteOneCircleDataByCircleId(Integer.parseInt(data.umid()));
									cmsgdb.close();
									msgDBAdapter.open();
									msgDBAdapter.deleteData(data.number(),data.getMsgType());
									msgDBAdapter.close();								
									tempData.remove(position);
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 1:
					case 2:
					case 7:
						// Request types 1, 2 and 7 share one screen, which is told which list to
						// show by the "type" extra.
						next.setClass(act, Message_Request.class);
						next.putExtra("type", data.getMsgType());
						break;
					case 5:
						next.setClass(act, EnterpriseNotice.class);
						break;
					case 6:
						jumpToCallMeeting(false,false);
						isCircleBeanNull = true;
						break;
					case 11:
						next.setClass(act, PublicNumberActivity.class);
						next.putExtra("publicid", data.umid());
						next.putExtra("publicname", data.name());
						break;

					}
					// The Intent is started only when no branch has started a screen itself or
					// cancelled the jump.
					if(!isCircleBeanNull){
						act.startActivity(next);
					}
				} else {
					DeviceBean deviceBean = (DeviceBean) tempData.get(position);
					String deviceName = deviceBean.getName();
					int platform = deviceBean.getPlatform();
					// Platform -1 marks the placeholder row that updateDeviceList builds for the
					// user's own device. Its messages are marked read on a pool thread, and the
					// user's own card opens titled "我的电脑" in offline mode.
					if (platform == -1) {
						ThreadPool.runMethod(new Runnable() {
							@Override
							public void run() {
								if (msgDBAdapter == null) {
									msgDBAdapter = new MessageDBAdapter(act);
								}
								msgDBAdapter.updateReadByUmid(""+umid);
							}
						});
						StaffInfoBean u = StaffInforBeanDao.queryOneByUmid(umid,orgid);
						if (u != null) {
							Intent pcard = new Intent(context, Personal_Card.class);
							pcard.putExtra(Personal_Card.TARGET,"enterprise");
							pcard.putExtra("phone", u.getPhone());
							pcard.putExtra("clickgroupno", u.getGroupNo());
							pcard.putExtra("staff", u);
							pcard.putExtra("LXMultiCardPathName",TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.message));
							pcard.putExtra("offline", true);
							MultiCardUtils.go(context,pcard, LXMultiCard.MultiCardType.Msg,"我的电脑",u.getPhone(),u.getUmid(),"enterprise",false);
						}
					} else {
						// A real device opens its owner's card titled with the device name. The
						// statics record which device was chosen, and ResetUnreadMsg clears that
						// device's unread messages off the main thread.
						StaffInfoBean u = StaffInforBeanDao.queryOneByUmid(deviceBean.getUmid(),deviceBean.getOrgid());
						if(u != null){
							isJumpToMessagePage = true;
							curDeviceUuid = deviceBean.getUuid();
							curDeviceName = deviceName;
							ThreadPool.runMethod(new ResetUnreadMsg(deviceBean, (TextView) view.findViewById(R.id.unreadmsNum)));
							Intent pcard = new Intent(context, Personal_Card.class);
                            pcard.putExtra(Personal_Card.TARGET,"enterprise");
							pcard.putExtra("phone", u.getPhone());
							pcard.putExtra("clickgroupno", u.getGroupNo());
							pcard.putExtra("staff", u);
                            pcard.putExtra("LXMultiCardPathName",TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.message));
							MultiCardUtils.go(context,pcard, LXMultiCard.MultiCardType.Msg,curDeviceName,u.getPhone(),u.getUmid(),"enterprise",false);
						}
					}

				}
			}
		});
	}

    /**
     * Reset to 0 by every updateDeviceList call.
     */
    public static int allDeviceUnreadNumer = 0;
    public static boolean isJumpToMessagePage = false;
    public static String curDeviceName = null;
    public static String curDeviceUuid = null;

	/**
	 * Clears one device's unread messages. It reads the badge view it was given, and only a
	 * visible badge leads to a database update.
	 */
	class ResetUnreadMsg implements Runnable {
		DeviceBean mDeviceBean;
		TextView mTextVUnread;
		public ResetUnreadMsg(DeviceBean deviceBean, TextView textVUnread) {
			mDeviceBean = deviceBean;
			mTextVUnread = textVUnread;
		}

		@Override
		public void run() {
			if (mTextVUnread.getVisibility() == View.VISIBLE) {
				// The value is not used. Badge text that is not an integer throws here, and the
				// database update is skipped.
				Integer.parseInt(mTextVUnread.getText().toString());

				// Rebuilds the adapter when it is missing, falling back to this instance if act is
				// null.
				if (msgDBAdapter == null) {
					if (act == null) {
						act = MessageActivity_Ver3.this;
					}
					msgDBAdapter = new MessageDBAdapter(act);
				}
				msgDBAdapter.open();
				msgDBAdapter.updateReadByUmidAndDevice(""+mDeviceBean.getUmid(), mDeviceBean.getUuid());
				msgDBAdapter.close();
			}
 		}
	}

	/**
	 * Passes 1 as the first argument for enterprise accounts and 0 otherwise.
	 */
	private void loadCirlceInfo() throws Exception {
		if(app.isEnterprise){
			app.getcircleList.getCirclesInfroFromServer(1, 0);
		}else{
			app.getcircleList.getCirclesInfroFromServer(0, 0);
		}
	}
	
	/**
	 * Sets only the tab name. The no-argument setTitle also sets the company short name.
	 */
	private void setTitle(boolean isExpend) {
		String title1 = TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.message);
		 tp.setTtile(title1);
	}

	
	/**
	 * Called from message 0. tempData changes only on myHandler's thread, the thread the list is
	 * drawn from.
	 */
	private void getAllMsg() {
		tempData.clear();
		if(MainActivity.act != null)//防止出现异常
		tempData.addAll(MainActivity.act.msgData);//tempData里面加入msgData的数据

	}

	/** Reloads the conversation list off the main thread; message 0 then shows it. */
	private Runnable dataThread = new Runnable() {
		@Override
		public void run() {
			// isHaveNew is lowered before loading, so news that arrives during the run raises it
			// again and allows the next reload. The finally block restores isLoadData even if
			// queryMsgData throws.
			isHaveNew = false;
			isLoadData = false;
			try {
				queryMsgData();
			} finally {
				isLoadData = true;
			}
		}
	};

	/**
	 * Rebuilds the list from the rows already in msgData without reading the databases.
	 */
	public  void notifyDataSet(){
		myHandler.sendEmptyMessage(0);
	}
	/**
	 * 根据号码标记某消息的数据为已读
	 * @param number
	 */
	public void markReadMsgByPhone(String number){
		// Needs msgDBAdapter, which onCreate creates.
		msgDBAdapter.open();
		msgDBAdapter.updateRead(number);
		msgDBAdapter.close();
	}
	/**
	 * Failures are only logged. If open or the update throws, close is skipped.
	 */
	public void resetRequestMsgCount(int type){
		try{
			msgDBAdapter.open();
			msgDBAdapter.updateReadNew(type);
			msgDBAdapter.close();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * When number differs from umid written in decimal, the detail rows for umid get that number.
	 * When they match, for example umid 123 and number "123", the UMer's non-empty key is used
	 * instead, and nothing changes if there is none.
	 */
	public void markReadMsgDetailByPhone(int umid,String number){
		if(!(""+umid).equals(number)){
			MessageDetailDBAdapter msgdetaidb = new MessageDetailDBAdapter(context);
			msgdetaidb.open();
			msgdetaidb.updateNumberByUmid(number,umid);
			msgdetaidb.close();
		}else{
			UMer umer = DataManager.getInstance().getUmerByUmid(umid);
			if(umer != null){
				String number_umer = umer.key();
				if(number_umer!=null&&number_umer.length()>0){
					MessageDetailDBAdapter msgdetaidb = new MessageDetailDBAdapter(context);
					msgdetaidb.open();
					msgdetaidb.updateNumberByUmid(number_umer,umid);
					msgdetaidb.close();
				}
			}
		}
	}
	public void showDelUMSDialog(final cn.beldano.um3.data.Message msg) {
		// Acts only when the row's umid parses to 800. Other values show no dialog, and a
		// non-numeric umid throws.
		if (Integer.parseInt(msg.umid())==800) {
			DialogInterface.OnClickListener msgDelAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (msgDBAdapter == null) {
						msgDBAdapter = new MessageDBAdapter(context);
					}
					msgDBAdapter.open();
					// The row is removed from both the database and msgData before message 0
					// rebuilds, so it cannot come back from either.
					msgDBAdapter.deleteData(msg.number(),msg.getMsgType());
					msgDBAdapter.close();
					if(MainActivity.act != null)//防止出现异常
					MainActivity.act.msgData.remove(msg);
					myHandler.obtainMessage(0).sendToTarget();
				}
			};

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.prompt);
			builder.setMessage("确定删除UM小秘书的数据？");
			builder.setPositiveButton(R.string.confirm, msgDelAction);
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	
	//删除系统消息
	public void showDelSysMsgDialog(final int  type,final cn.beldano.um3.data.Message msg) {
			// Confirming deletes the list row and every stored application of this type through
			// deletePartAll.
			DialogInterface.OnClickListener msgDelAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					msgDBAdapter.open();
					msgDBAdapter.deleteData(msg.number(),msg.getMsgType());
					msgDBAdapter.close();
					//删除该类的所有申请
					amdb.open();
					amdb.deletePartAll(type);
					amdb.close();
					if(MainActivity.act != null)//防止出现异常
					MainActivity.act.msgData.remove(msg);
					myHandler.obtainMessage(0).sendToTarget();
				}
			};
			String tip = "";
			// Types other than 1, 2 and 7 leave the tip empty, so the dialog reads 确定删除的数据？.
			switch(type){
			case 1:
				tip = "圈子请求消息";
				break;
			case 2:
				tip = "名片请求消息";
				break;
			case 7:
				tip = "群组请求消息";
				break;
			}
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.prompt);
			builder.setMessage("确定删除"+tip+"的数据？");
			builder.setPositiveButton(R.string.confirm, msgDelAction);
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
	}


	public void showDeleteDialog(final cn.beldano.um3.data.Message msg,boolean isNormalMsg) {
		// For ordinary chats: deletes the message row from the database and from msgData, then
		// rebuilds.
		DialogInterface.OnClickListener normalMsgDelAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				msgDBAdapter.open();
				msgDBAdapter.deleteData(msg.number(),msg.getMsgType());
				msgDBAdapter.close();
				if(MainActivity.act != null)//防止出现异常
				MainActivity.act.msgData.remove(msg);
				myHandler.obtainMessage(0).sendToTarget();
			}
		};

		// For circles: an existing circle is cleared only when its type is 5, and confirming does
		// nothing for other existing circles. A circle missing from CircleDB always has its
		// messages deleted.
		DialogInterface.OnClickListener circleMsgDelAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CircleDB cdb = new CircleDB(context);
				cdb.open();
				CircleBean cb = cdb.queryOneCircleByCircleId(Integer.parseInt(msg.umid()));
				cdb.close();
				if(cb!=null){
					Logger.v("getCircletype="+cb.getCircletype());
					if(cb.getCircletype() == 5){
						Logger.v("circle id:"+msg.umid());
						cmsgdb.open();
						cmsgdb.deleteOneCircleDataByCircleId(Integer.parseInt(msg.umid()));
						cmsgdb.close();
						if(MainActivity.act != null)//防止出现异常
						MainActivity.act.msgData.remove(msg);
						myHandler.obtainMessage(0).sendToTarget();
					}
				}else if(cb == null){
					cmsgdb.open();
					cmsgdb.deleteOneCircleDataByCircleId(Integer.parseInt(msg.umid()));
					cmsgdb.close();
					if(MainActivity.act != null)//防止出现异常
					MainActivity.act.msgData.remove(msg);
					myHandler.obtainMessage(0).sendToTarget();
				}
			}
		};
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		if (isNormalMsg) {
			builder.setMessage("确定删除与“"+msg.name()+"”的会话记录？");
			builder.setPositiveButton(R.string.confirm, normalMsgDelAction);
		} else {
			builder.setMessage("确定删除“"+msg.name()+"”的会话记录？");
			builder.setPositiveButton(R.string.confirm, circleMsgDelAction);
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * setListViewCreator runs only when the adapter is first created, so the listeners are
	 * installed once. Later calls rebuild the unread queue that setSelection steps through.
	 */
	public void setListAdapter(){
		if(adapter==null ){
			if(act==null){
				act = this;
			}
			adapter = new MultiMsgAdapter(act);
			setListViewCreator();
			messageList.setAdapter(adapter);
		}else{
			adapter.initUnReadQueue();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean z = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {	
			UIToolKit.exitIncomplete(this);
		} else {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				z = false;
				try {
					menuDialog.show();
					if(MainActivity.act != null)
						MainActivity.act.ismenuShow = true;
				} catch (Exception e) {
					return z;
				}
			}
			z = super.onKeyDown(keyCode, event);
		}
		return z;
	}
	
	
	public void queryMsgData() {
		
		// queryMsgData normally runs on a pool thread through dataThread, so the title change is
		// posted to myHandler instead of touching views here.
		if(!app.isEnterprise){
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					setTitle();
				}
			});
		}
		// The list is cleared only when MainActivity.act and its list exist. Otherwise
		// isHaveDrafts stays raised for the next run.
		if(isHaveDrafts&&MainActivity.act != null&&MainActivity. act.msgData!=null){
			MainActivity.act.msgData.clear();
			isHaveDrafts = false;
		}
		// Order matters: the placeholders for types 9 and 10 are added here, before addcrmAndapp,
		// so its real reminder rows can take their place.
		addPersonAndCrmAndAppMsg();
		addCircleMsg();
		addEnterNotice();
		addPublicNumber();
		addcrmAndapp();
		// Posting 0 shows the new rows even when every loader added nothing.
		myHandler.obtainMessage(0).sendToTarget();
	}
	
	//添加公众号
	private List<PublicNumberBean> publiclist;
	/**
	 * Kept between calls, but each addPublicNumber run reassigns it for every public number.
	 */
	private List<PublicNumberMsgBean> publicmessagelist;
	private void addPublicNumber() {
		// Reads every public number of the current organisation, for example with the clause orgid
		// =5.
		publiclist = MyApp.db.findAllByWhere(PublicNumberBean.class,"orgid"+" ="+orgid);
		for(PublicNumberBean p : publiclist){
			// The "senddate desc" ordering puts the newest message at index 0. The where clause
			// joins orgid and sendpublicnumberid with "and".
			publicmessagelist = MyApp.db.findAllByWhere(PublicNumberMsgBean.class, "orgid"+"="+p.getOrgid()+" "+"and"+" "+"sendpublicnumberid"+"=='"+p.getPublicnumberid()+"'","senddate desc");
			
			cn.beldano.um3.data.Message message = new cn.beldano.um3.data.Message();
			
			message.setUmid(p.getPublicnumberid());
			message.setName(p.getPublicnumbername());
			message.setMsgType(11);
			message.setOrgid(p.getOrgid());
			// The number field carries the public number's image URI, not a phone number.
			message.setNumber(p.getImageuri());
			
			// Public numbers without any message get no row at all.
			if(publicmessagelist!=null && publicmessagelist.size()!=0){
				message.setUnreadNum(p.getUnread());
				message.setLastContent(publicmessagelist.get(0).getCaption());
				message.setLastDate(StringToolKit.String2long(publicmessagelist.get(0).getSenddate()));
				if (MainActivity.act != null) {
					MainActivity.act.MsgListAddItems(message);
				}
			}
			
		}
	}

	// 加载工作消息
	private void addcrmAndapp() {
	    // Both flags are set from the newest app push records, and an empty placeholder row is
	    // added when none exist. A row keeps umid "0", as the placeholder does, so it takes the
	    // placeholder's place in MsgListAddItems; its text is the reminder's as its list shows it.
	    AppPushBean app = AppPushBeanDao.querynewBynine(MyApp.myApp.getOrgid(), umid);
		// Empty results leave the flag false, which leads to the placeholder below.
		if (app == null) {
			isHavePush = false;
		} else {
			isHavePush = true;
		    cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		    msg.setMsgType(9);
		    msg.setName("工作提醒");
		    msg.setUmid("0");
		    msg.setUnreadNum(0);
		    // Falls back to the caption when the content is null.
		    msg.setLastContent(app.getContent() != null ? app.getContent() : app.getScaption());
		    msg.setDate(app.getEditdate());
			if (MainActivity.act != null) {
				MainActivity.act.MsgListAddItems(msg);
			}
		}
		
		if (!isHavePush) {
		    cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		    msg.setMsgType(9);
		    msg.setName("工作提醒");
		    msg.setUmid("0");
		    msg.setUnreadNum(0);
		    msg.setLastContent("暂时没有工作分配O(∩_∩)O~~");
		    if (MainActivity.act != null) {
			MainActivity.act.MsgListAddItems(msg);
		    }
		}

	    AppPushBean crm = AppPushBeanDao.querynewByten(MyApp.myApp.getOrgid(), umid);
		if (crm == null) {
			isHavePushCrm = false;
		} else {
			isHavePushCrm = true;
		    cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		    msg.setMsgType(10);
		    msg.setName("客户提醒");
		    msg.setUmid("0");
		    msg.setUnreadNum(0);
		    // The customer row shows the caption, or the name when the caption is null.
		    msg.setLastContent(crm.getScaption() != null ? crm.getScaption() : crm.getName());
		    msg.setDate(crm.getEditdate());
			if (MainActivity.act != null) {
				MainActivity.act.MsgListAddItems(msg);
			}
		}
		
		if (!isHavePushCrm) {
		    cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		    msg.setMsgType(10);
		    msg.setName("客户提醒");
		    msg.setUmid("0");
		    msg.setUnreadNum(0);
		    msg.setLastContent("暂时没有客戶消息O(∩_∩)O~~");
		    if (MainActivity.act != null) {
			MainActivity.act.MsgListAddItems(msg);
		    }
		}
	}

	/**
	 * Reads the same columns as addPersonAndCrmAndAppMsg, but sets neither push flag and does not
	 * skip the user's own umid.
	 */
	private void addPerson(){
		
		try{
			 Cursor myCursor ;
			if(msgDBAdapter==null )
			{
				msgDBAdapter=new MessageDBAdapter(act);
			}
			msgDBAdapter.open();
			myCursor=msgDBAdapter.queryAll();
			if(myCursor!=null)
			{
				int count=myCursor.getCount();
				if(count>0)
				{
					myCursor.moveToFirst();
					for(int i=0;i<count;i++)
					{
						
					    cn.beldano.um3.data.Message message=new cn.beldano.um3.data.Message();
						message.setId(myCursor.getInt(myCursor.getColumnIndex("_id")));	
						message.setName(myCursor.getString(myCursor.getColumnIndex("name")));
						message.setNumber(myCursor.getString(myCursor.getColumnIndex("number")));
						message.setUnreadNum(myCursor.getInt(myCursor.getColumnIndex("unreadNum")));
						message.setLastContent(myCursor.getString(myCursor.getColumnIndex("lastContent")));
						message.setLastDate(myCursor.getLong(myCursor.getColumnIndex("lastDate")));
						message.setLastStatus(myCursor.getInt(myCursor.getColumnIndex("messagelastStatus")));
						message.setDate(myCursor.getLong(myCursor.getColumnIndex("date")));
						message.setUmid(""+myCursor.getInt(myCursor.getColumnIndex("umid")));
						message.setMsgType(myCursor.getInt(myCursor.getColumnIndex("messagelogtype")));
						message.setSendumid(myCursor.getInt(myCursor.getColumnIndex("messageextrakey1")));
						//设置草稿
						message.setDrafts(myCursor.getInt(myCursor.getColumnIndex("messageextrakey2")));
						if(MainActivity.act != null)//防止出现异常
						MainActivity.act.MsgListAddItems(message);
						myCursor.moveToNext();
					}
					myCursor.close();
				}
			}
			msgDBAdapter.close();	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//加载个人和客户和应用的数据
	private void addPersonAndCrmAndAppMsg(){
		
		// Declared outside the try so the finally block can close it even when a column read
		// throws.
		Cursor myCursor = null;
		try{
			if(msgDBAdapter==null )
			{
				msgDBAdapter=new MessageDBAdapter(act);
			}
			msgDBAdapter.open();
			myCursor=msgDBAdapter.queryAll();
			if(myCursor!=null)
			{
				int count=myCursor.getCount();

				if(count>0)
				{
					myCursor.moveToFirst();
					for(int i=0;i<count;i++)
					{
						
					    cn.beldano.um3.data.Message message=new cn.beldano.um3.data.Message();
						message.setId(myCursor.getInt(myCursor.getColumnIndex("_id")));	
						message.setName(myCursor.getString(myCursor.getColumnIndex("name")));
						message.setNumber(myCursor.getString(myCursor.getColumnIndex("number")));
						message.setUnreadNum(myCursor.getInt(myCursor.getColumnIndex("unreadNum")));
						message.setLastContent(myCursor.getString(myCursor.getColumnIndex("lastContent")));
						message.setLastDate(myCursor.getLong(myCursor.getColumnIndex("lastDate")));
						message.setLastStatus(myCursor.getInt(myCursor.getColumnIndex("messagelastStatus")));
						message.setDate(myCursor.getLong(myCursor.getColumnIndex("date")));
						message.setUmid(""+myCursor.getInt(myCursor.getColumnIndex("umid")));
						// messagelogtype holds the row type, messageextrakey1 the sender's umid
						// and messageextrakey2 the draft value.
						message.setMsgType(myCursor.getInt(myCursor.getColumnIndex("messagelogtype")));
						message.setSendumid(myCursor.getInt(myCursor.getColumnIndex("messageextrakey1")));
						message.setDrafts(myCursor.getInt(myCursor.getColumnIndex("messageextrakey2")));
						// A stored row of type 9 or 10 counts as a real reminder, so no
						// placeholder is added for it.
						if(message.getMsgType() == 9)
							isHavePush = true;

						if(message.getMsgType() == 10)
							isHavePushCrm = true;

						// a chat with my own devices is listed on their device rows, as MsgListUtils adds none
						if(MainActivity.act != null && !message.umid().equals(DataManager.getInstance().mySelf().UMId() + ""))//防止出现异常
						MainActivity.act.MsgListAddItems(message);
						myCursor.moveToNext();
					}
					myCursor.close();
				}
			}
			// Skipped when an exception is thrown above; only the cursor is closed in that case.
			msgDBAdapter.close();	
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(myCursor!=null)
				myCursor.close();
		}
		if (!isHavePush) {
		    cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		    msg.setMsgType(9);
		    msg.setName("工作提醒");
		    msg.setUmid("0");
		    msg.setUnreadNum(0);
		    msg.setLastContent("暂时没有工作分配O(∩_∩)O~~");
		    if (MainActivity.act != null) {
			MainActivity.act.MsgListAddItems(msg);
		    }
		}

		if (!isHavePushCrm) {
		    cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		    msg.setMsgType(10);
		    msg.setName("客户提醒");
		    msg.setUmid("0");
		    msg.setUnreadNum(0);
		    msg.setLastContent("暂时没有客戶消息O(∩_∩)O~~");
		    if (MainActivity.act != null) {
			MainActivity.act.MsgListAddItems(msg);
		    }
		}

	}

	

	
	
	/**
	 * Enterprise accounts with a company get one notice row, even when there are no notices. Its
	 * name comes from the company's notice name.
	 */
	public void addEnterNotice() {
		if (MyApp.myApp.isEnterprise) {
			if(MyApp.myApp.company!=null){
			    cn.beldano.um3.data.Message msgNotice = new cn.beldano.um3.data.Message();
				msgNotice.setMsgType(5);
				msgNotice.setName(""+MyApp.myApp.company.getNoticeName());
				List<ENoticeMsgBean> dlist = MyApp.db.findAllByWhere(ENoticeMsgBean.class, "orgId"+"=="+MyApp.myApp.getOrgid());
				int unread = 0;
				// Every notice of the organisation with getUnRead() true adds one to the row's
				// unread count.
				for(ENoticeMsgBean b : dlist){
					if(b.getUnRead()){
						unread++;
					}
				}
				if(dlist.size()>0){
					// datasort orders by ascending time, so the last element is the newest notice,
					// whose content and time the row shows.
					Collections.sort(dlist, new datasort());
					ENoticeMsgBean lastMsg = dlist.get(dlist.size()-1);
					msgNotice.setUnreadNum(unread);
					msgNotice.setLastContent(""+lastMsg.getContent());
					long time = lastMsg.getTime();
					msgNotice.setDate(time);
					
					msgNotice.setLastDate(time);
				}else{
					// With no notices both dates are 0, and the content stays as the new Message
					// object left it.
					msgNotice.setDate(0);
					msgNotice.setLastDate(0);
				}
			    if (MainActivity.act != null) {
					MainActivity.act.MsgListAddItems(msgNotice);
			    }
			}
		}
		
	}
	/**
	 * Ascending by getTime, using only the sign of the difference. For example, 100 against 250
	 * gives -150, so it returns -1.
	 */
	private class datasort implements Comparator {
		@Override
		public int compare(Object c1, Object c2) {
			ENoticeMsgBean e1 = (ENoticeMsgBean) c1;
			ENoticeMsgBean e2 = (ENoticeMsgBean) c2;
			return (e1.getTime() - e2.getTime()) >0? 1:(e1.getTime() - e2.getTime()) <0? -1:0 ;
		}
	}
	/**
	 * Puts rows with istop 1 before all others and treats every other pair as equal. For example,
	 * a pinned m1 against an unpinned m2 returns -1, and two pinned rows return 0.
	 */
	private class timeComparator implements Comparator {
		@Override
		public int compare(Object c1, Object c2) {
			cn.beldano.um3.data.Message m1= (cn.beldano.um3.data.Message) c1;
			cn.beldano.um3.data.Message m2= (cn.beldano.um3.data.Message) c2;

			return (m1.getIstop() == 1) == (m2.getIstop() == 1) ? 0 : (m2.getIstop() == 1 ? 1 : -1);
		}
	}
	/**
	 * Turns circles with stored messages into rows: bigType 1 becomes type 4 and all others type
	 * 3. Each row's preview, date, unread count, sender and draft come from that circle's latest
	 * message, and umid carries the circle id.
	 */
	private void addCircleMsg() {
		int myUmid = DataManager.getInstance().mySelf().UMId();
		List<Object> cirMsgList;
		cmsgdb.open();
		cirMsgList = cmsgdb.queryMsgData();
		cmsgdb.close();
		List<Object> dataList = new ArrayList<Object>();
		circleDB.open();
		// Rows are built only when the circle table has data. Otherwise dataList stays empty and
		// no circle rows are added.
		if(circleDB.isExsitData()){
			dataList = circleDB.queryCircleObjectList(cirMsgList);
			if(app.isEnterprise){
				// Enterprise accounts also list the current organisation's circles that appear in
				// cirMsgList, taking their last date and unread count from it.
				List<CircleBean> allCircle = circleDB.queryAllEnterpriseCircleData(this.getCurOrgid_Base());
				if(allCircle!=null&&allCircle.size()>0){
					for(CircleBean c :allCircle){
						for(Object obj : cirMsgList){
							// Every element of cirMsgList is cast to CircleBean here.
							CircleBean cMsg = (CircleBean) obj;
							if(c.getCircleid() == cMsg.getCircleid()){
								c.setLastmsgdate(cMsg.getLastmsgdate());
								c.setUnreadmsgcount(cMsg.getUnreadmsgcount());
								dataList.add(c);
								break;
							}
						}
					}
				}
			}			
		}
		circleDB.close();
		for (Object obj : dataList) {
			CircleBean cBean = (CircleBean) obj;
		    cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
			if(cBean.getBigType() ==1){
				msg.setMsgType(4);
			}else{
				msg.setMsgType(3);
			}
			if(cmsgdb==null){
				cmsgdb=new CircleMessagesDB(context);
			}
			cmsgdb.open();
			CircleMessage cmsg = cmsgdb.queryLastestMsgByCircleId(cBean.getCircleid());
			cmsgdb.close();
			if (cmsg != null) {
				String content = "";
				int msgType = cmsg.getMsgtype();
				// Previews for non-text messages are placeholders. Images and files sent by others
				// get the 收到 prefix, and unknown types leave the preview empty.
				switch (msgType) {
				case 0:
					if(StringToolKit.notBlank(cmsg.getContent()))
					content = cmsg.getContent();
					break;
				case 1:
					content = "[语音]";
					break;
				case 2:
					if(myUmid == cmsg.getUmid())
					content = "[图片]";
					else
					content = "收到[图片]";
					break;
				case 3:
					// The file name is the part of the remark before the first colon. For example,
					// "report.pdf:2048" shows [report.pdf].
					String[] arr = cmsg.getRemark().split(":");
					int size;
					if (arr == null) { //没有:
						size = 0;
					} else {
						size = arr.length;
					}                                                                
					if (size > 0) {
						String fileName = arr[0];
						if(myUmid == cmsg.getUmid())
						content = "[" + fileName + "]";
						else
						content = "收到[" +fileName+"]";
						
					} else {
						if(myUmid == cmsg.getUmid())
						content = "[文件]";
						else
						content = "收到[文件]";
						
					}
					break;
				case 4:
					content = "[视频]";
					break;
				case 5:
					content = "[位置]";
					break;
				case 6:
					content = "[名片]";
					break;
				}
				msg.setLastContent(content);
				msg.setLastDate(cmsg.getMsgdate());
			}else{
				msg.setLastContent("");
				long lastMsgDate = cBean.getLastmsgdate();
				// A negative last message date is clamped to 0.
				if(lastMsgDate<=0){
					lastMsgDate = 0;
				}
				msg.setLastDate(lastMsgDate);
			}
			msg.setName(cBean.getCircleName());
			msg.setUnreadNum(cBean.getUnreadmsgcount());
			msg.setUmid(""+cBean.getCircleid());
			if (cmsg != null) {
				msg.setSendumid(cmsg.getUmid());
				//设置草稿
				msg.setDrafts(cmsg.getDrafts());
			}
			if(MainActivity.act != null)//防止出现异常
				MainActivity.act.MsgListAddItems(msg);
		}
	}
	/**
	 * Only result 0 is handled. Circles are stored, and when the first circle has bigType 1 both
	 * load flags are raised so message 3 reloads a list that already has rows. Message 3 is posted
	 * even when no circle came back.
	 */
	@Override
	public void onGetCirclesInfroFromServer(int result, int circlecount,
			List<CircleBean> circleList) {
		Log.i("TAG", "result" + result
				+ "\ncirclecount-->" + circlecount + "\ncircleList-->"
				+ circleList);
		if (result == 0)
			try {
				if (circleList != null && circlecount > 0) {
					//插入数据库
					circleDB.open();
					circleDB.insertMoreData(circleList);
					circleDB.close();
					CircleBean cBean = circleList.get(0);
					if (cBean!=null&&cBean.getBigType() ==1) {
						isHaveNew=true;
						isLoadData = true;						
					}
				}
				myHandler.obtainMessage(3).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	/**
	 * A loaded icon only needs the rows redrawn, so message 4 notifies the adapter without
	 * reloading data.
	 */
	@Override
	public void onUMIconSuccess(int umid) {
		
		Message msg=myHandler.obtainMessage(4);
		msg.sendToTarget();
	}
	
	/**
	 * The right button toggles a five-entry grid menu. isRotate records whether it is open, and
	 * the icon turns -45° while it is.
	 */
	private void setTitleStatus() {
		tp = new MsgTitlePanel(this);
		setTitle();
		tp.doSwitchOrg(true);
		tp.rightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRotate) {
					popDismiss();
				} else {
					// popClick maps positions 0 to 4 in exactly this order, so both must change
					// together.
					List<PopGridMenu.MenuBean> popData = new ArrayList<PopGridMenu.MenuBean>(4);
					popData.add(new PopGridMenu.MenuBean(R.drawable.msg_multi, "群发消息"));
					popData.add(new PopGridMenu.MenuBean(R.drawable.msg_circle, "新建群组"));
					popData.add(new PopGridMenu.MenuBean(R.drawable.msg_notice, "发布通知"));
					popData.add(new PopGridMenu.MenuBean(R.drawable.msg_shipin,"视频会议"));
					popData.add(new PopGridMenu.MenuBean(R.drawable.pop_newmsg, "新建消息"));
					popMenu = new PopGridMenu(context, popData, popClick, popDismiss);
					popMenu.showAsDropDown(tp.title_msg);
					tp.rightImg.startAnimation(createHintSwitchAnimation(isRotate));
					isRotate = !isRotate;
				}
			}
		});
		tp.rightImg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From Android M on, the scanner starts directly only when
				// requestCamerAPermissions returns false. Otherwise onRequestPermissionsResult
				// with code 19 starts it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!PermissionsUtils.getInstance().requestCamerAPermissions(MessageActivity_Ver3.act,19)) {
						startMipca();
					}
				}else {
					startMipca();
				}
			}
		});
	}

	private void startMipca() {
		Intent right1 = new Intent(getApplicationContext(), MipcaActivityCapture.class);
		startActivity(right1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 19 matches the request code passed in the scanner button's permission request.
		if(requestCode == 19){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startMipca();
			}else {
				Toast.makeText(MessageActivity_Ver3.act, "权限被拒绝，扫描功能将不能正常使用", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Without a company, the small title is set to an empty string.
	 */
	private void setTitle() {
		String title1 = TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.message);
		 tp.setTtile(title1); 
		 tp.setlittleTtile(MyApp.myApp.company==null?"":MyApp.myApp.company.getShortname());
	}
	
	private PopGridMenu popMenu;
	private boolean isRotate = false;

	private PopupMenu1 popupMenu;
	private List<AccountBean> saveaccountlist;

	/*
	 * 获取pop串
	 */
	public List<PopupMenu1.MenuBean> getMenuData() {
		//删除历史数据
		if (saveaccountlist == null) {
			// Rebuilt from beanList on every call, so the menu matches the latest organisation
			// list.
			saveaccountlist = new ArrayList<>();
		} else {
			saveaccountlist.clear();
		}
		if (beanList != null && beanList.size()>0) {
			for (EnterpriseSimpleBean esb : beanList) {
				AccountBean accountBean = new AccountBean();
				String lastLoginAccount = app.getString("LastLoginAccount");
				// Keeps the phone part of the last login and adds each organisation's id. For
				// example, phone@12 becomes phone@34 for organisation 34.
				String accountName = lastLoginAccount.split("@")[0]+"@"+esb.getOrgId();
				accountBean.setTitle(accountName);
				accountBean.setCompany(esb.getShortName());
				String[] query = LoginAccountUtil.query(accountName);
				// A stored login gives the password from element 1 and the login time from element
				// 3, which must parse as a long.
				if (query!=null && query.length>0) {
					accountBean.setPassword(query[1]);
					Log.i("TAG", "query[3]: "+query[3]);
					accountBean.setLoginTime(Long.parseLong(query[3]));
				}
				saveaccountlist.add(accountBean);
			}
			// The menu is built after sorting, so menu positions match saveaccountlist positions
			// as MyOnItemClickListener expects.
			LoginAccountUtil.sortAccountList1(saveaccountlist);
		}
		List<PopupMenu1.MenuBean> dataList = null;
		if(saveaccountlist!=null && saveaccountlist.size() != 0){
			Log.i("TAG", "getMenuData: "+saveaccountlist.toString());
			dataList = new ArrayList<PopupMenu1.MenuBean>(saveaccountlist.size()+1);
			if(dataList!=null){
				dataList.clear();
			}
			for(int i1 =0; i1<saveaccountlist.size();i1++){
				AccountBean bean = saveaccountlist.get(i1);
				String name = bean.getCompany();
				// Names longer than 6 characters keep only their first 6.
				if(name.length()>6){
					name = name.substring(0, 6);
				}
				PopupMenu1.MenuBean mb;
				if(bean.getIcon() == 0){
					// The current organisation, matched by company name, gets the now_orglogo
					// icon, and others without their own icon get the default one.
					if(bean.getCompany().equals(MyApp.myApp.getOrgName())){
						mb = new PopupMenu1.MenuBean(R.drawable.now_orglogo, name);
					}else{
						mb = new PopupMenu1.MenuBean(R.drawable.default_orglogo, name);
					}
				}else{
					mb = new PopupMenu1.MenuBean(bean.getIcon(), name);
				}
				dataList.add(mb);
			}
			PopupMenu1.MenuBean mb = new PopupMenu1.MenuBean(R.drawable.add_org_switch,"创建组织");
			dataList.add(mb);
		}
		// Null when there are no accounts, that is when beanList is null or empty.
		return dataList;
	}

	/**
	 * Last list position that setSelection jumped to.
	 */
	private int curPos = 0;
	// pop消息点击
	private AdapterView.OnItemClickListener popClick = new AdapterView.OnItemClickListener() {
		// The menu is dismissed before starting the chosen screen. Positions follow the popData
		// order in setTitleStatus.
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			popDismiss();
			switch (pos) {
			case 0: // 群发消息
				multiSendMsgJump(true);
				break;
			case 1: // 新建群组
				JumpToCreateDiscuss();
				break;
			case 2: // 发布通知
				sendNotice();
				break;
			case 3: // 视频会议
				sendvideomeet();
				break;
			case 4: // 新建消息
				clickAction(3);
				break;
			}
		}
	};
	/**
	 * Called from both popClick and the dismiss listener. Lowering isRotate on the first call
	 * keeps the icon from turning back twice.
	 */
	private void popDismiss() {
		popMenu.dismiss();
		if (isRotate) {
			tp.rightImg.startAnimation(createHintSwitchAnimation(isRotate));
			isRotate = false;
		}
	}
	private void sendvideomeet() {
		Intent next = new Intent();
		next.setClass(context, EnterpriseMultiSelect.class);
		next.putExtra("mode", EnterpriseMultiSelect.MODE_VIDEOMEET_SELECT);
		startActivity(next);
	}
	
	// pop消失监听回调
	private PopupWindow.OnDismissListener popDismiss = new PopupWindow.OnDismissListener() {
		public void onDismiss() {
			popDismiss();
		}
	}; 
	
	/**
	 * An argument of false turns the icon from 0 to -45° and true turns it back, around its centre
	 * in 100 ms. fillAfter keeps the final angle.
	 */
	private static Animation createHintSwitchAnimation(boolean isRotate) {
		Animation animation = new RotateAnimation(isRotate ? -45 : 0, isRotate ? 0 : -45, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setStartOffset(0);// 执行前的等待时间
		animation.setDuration(100);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);
		return animation;
	}
	
	private void createNewMessage(){
		Intent intent = new Intent(context, CreateMessageActivity_New2.class);
		startActivity(intent);
	}

	/**
	 * Opens EnterpriseMultiSelect in group-send mode.
	 */
	private void multiSendMsgJump(boolean isenterprise) {
			Intent mulselect6 = new Intent(context, EnterpriseMultiSelect.class);
			mulselect6.putExtra("mode",EnterpriseMultiSelect.MODE_EMULTI_SENDMSG_SELECT);
			startActivity(mulselect6);
	}

	private void JumpToCreateDiscuss() {
		Intent mulselect = new Intent(context, Circle_Name.class);
		mulselect.putExtra("mode", false);
		mulselect.putExtra("isnew", true);
		startActivity(mulselect);
	}

	private void sendNotice() {
		Intent next = new Intent();
		next.setClass(context, EnterpriseNotice_Send.class);
		startActivity(next);
	}

	
	public void jumpToCallMeeting(boolean isstart,boolean isadmin) {
		Intent next = new Intent();
		next.setClass(context, CallMeeting.class);
		next.putExtra("iscallmeetingadmin", isadmin);
		// Starting a meeting clears the stored meeting content first. Opening an existing one, as
		// from a type 6 row, keeps it.
		if(isstart){
			CallMeetingContentDao.deleteAll();
		}
		startActivity(next);
	}
	
	/**
	 * The slide row left open, shrunk by onSlide when another row reports a slide.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private PullToRefreshMsgView mPullToRefreshView;
	private SwipeMenuListView messageList;
	
	/**
	 * Keeps at most one SlideView open: any other reporting view shrinks the open one, and status
	 * 2 records the reporting view as open.
	 */
	@Override
	public void onSlide(View view, int status) {
		
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
	/**
	 * Only header refresh is used; loading more at the bottom is turned off.
	 */
	private void setPullToRefreshView() {
		mPullToRefreshView = (PullToRefreshMsgView) findViewById(R.id.pull_refresh_content);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setEnablePullLoadMoreDataStatus(false);
	}
	
	/**
	 * Sends three requests on a pool thread, for personal messages, circle messages and notices.
	 * The header closes after a fixed 3000 ms, whether or not any reply has come.
	 */
	public void onHeaderRefresh(PullToRefreshMsgView view) {
		ThreadPool.runMethod(new Runnable() {
			
			@Override
			public void run() {
				try{
					app.enterprise.getServerPersonalMsg.sendGetServerPersonalMsg(0, 0, 20, 0);
					app.enterprise.getServerCircleMsg.sendGetServerCircleMsg(0, 0, 20, 0);
					MyApp.myApp.eNotice.getMsg.sendENoticeGetRequest(umid, orgid);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 3000);
	}

	private void refreshCallLogShow() {
		if(isShowCallLogEntrance){
			int mNum = AccontMissNumUtil.query();
			// The count goes in arg1 of REFRESH_LEFT_TITLE.
			myHandler.obtainMessage(REFRESH_LEFT_TITLE,mNum,0).sendToTarget();
		}
	}
	/**
	 * 点击操作
	 * @param actionCode
	 */
	public void clickAction(int actionCode){
		// 1 pages through the list, 2 steps through unread rows and 3 opens a new message.
		switch(actionCode){
			case 1:
				try{//轮询跳转
					if(adapter == null || messageList == null)return;
					int size = 0;
					if(tempData!=null)size = tempData.size();
					if( size>0 ){
						int  visibleCount = messageList.getChildCount();//当前屏幕显示的条数
						// When every row is already on screen there is nothing to page to.
						if(visibleCount == size)return;
						int lastPos = messageList.getLastVisiblePosition();//最后显示项的位置
						// For example, with 30 rows and row 9 the last visible, row 10 is
						// selected. With row 29 last visible, it wraps to row 0.
						if(lastPos == size-1){
							messageList.setSelection(0);
						}else{
							messageList.setSelection(lastPos + 1);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 2://跳转显示未读信息
				try{
					setSelection();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 3:
				createNewMessage();
				break;
		}
	}
	
	private void setSelection(){
		// Steps through the adapter's unread positions with the static curIndex. Nothing happens
		// while curIndex is not below the queue size.
		if(adapter!=null&&adapter.unReadQueue!=null&&messageList!=null){
			int size = adapter.unReadQueue.size();
			if(curIndex < size){
				curPos = adapter.unReadQueue.get(curIndex);
				// Position 0 is skipped when the list is already at the top and another entry
				// follows. For example, with queue [0,4,9] and curIndex 0 it jumps to 4 and leaves
				// curIndex at 2, so the next call goes to 9 and wraps curIndex to 0.
				if(curPos==0 && (messageList.getFirstVisiblePosition()==0)){
					if(curIndex<(size-1)){
						curPos = adapter.unReadQueue.get(++curIndex);
					}
				}
				messageList.setSelection(curPos);
				curIndex++;
				if(curIndex == size)curIndex = 0;
			}
		}
	}

	/**
	 * Static, so the place in the unread cycle outlives list rebuilds and new instances.
	 */
	public static int curIndex = 0;
	
	
	public void queryPersonInfo(int umid){
		// The reply reaches OnQueryPersonInfo through queryPersonInfo.event.
		app.enterprise.queryPersonInfo.sendPersonInfoRequest(umid, MyApp.myApp.getOrgid());
	}
	
	@Override
	public void OnQueryPersonInfo(int result, StaffInfoBean data) {
		// A good reply is stored and the list is rebuilt from msgData so rows can show the new
		// data. Failures are ignored.
		if(result == 0 && data != null){
			StaffInforBeanDao.save(data);
			notifyDataSet();
		}
	}
	/**
	 * 显示页面引导提示
	 */
	private void showMaskLayerGuide(final int pageFlag,final int drawableID){
		// The guide is shown only when UIToolKit says this page's tips are needed for the account.
		// Errors are only logged.
		try{
			if(UIToolKit.isNeedToShowPageTipsAccordingAccount(MessageActivity_Ver3.this, pageFlag,true)){
				UIToolKit.showPopupWindowPageTip(MessageActivity_Ver3.this,R.layout.enterprise_page_tips,drawableID,null,MainActivity.mView);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new list holding the given devices. For a null or empty input it holds one
	 * placeholder for the user's own device, with platform -1 and an empty name, which onItemClick
	 * treats as that device. The unread total is reset to 0 and not counted again here.
	 */
	public List<DeviceBean> updateDeviceList(List<DeviceBean> dataList) {
		allDeviceUnreadNumer = 0;
		List<DeviceBean> deviceList = new ArrayList<DeviceBean>();
		if (dataList != null && dataList.size() > 0) {
			deviceList.addAll(dataList);
		} else {
			DeviceBean bean = new DeviceBean();
			bean.setOrgid(MyApp.myApp.getOrgid());
			bean.setUmid(this.umid);
			bean.setUuid(UMService.mySelfDeviceUUID);
			bean.setName("");
			bean.setPlatform(-1);
			deviceList.add(bean);
		}
		return deviceList;
	}

	/**
	 * The gesture callbacks other than onLongPress return false or do nothing, so they never
	 * consume the events.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
