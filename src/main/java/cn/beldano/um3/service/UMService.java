package cn.beldano.um3.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.IBinder;
import android.text.TextUtils;

import cn.beldano.business.lytax.protocol.Protocol_TaxNotice;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.enterprise.activity.ProjectPlanDoingActivity;
import cn.beldano.enterprise.activity.ProjectPlanDoneActivity;
import cn.beldano.enterprise.activity.ProjectPlanLookActivity;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.bean.DeviceBean;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.enterprise.db.bean.ServerCircleMsgBean;
import cn.beldano.enterprise.db.bean.ServerPersonalMsgBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.http.GroupHttpRequest;
import cn.beldano.enterprise.http.StaffHttpRequest;
import cn.beldano.enterprise.protocol.apppushed.Protocol_AppPush;
import cn.beldano.enterprise.protocol.enterprisemsg.Protocol_GetServerCircleMsg;
import cn.beldano.enterprise.protocol.enterprisemsg.Protocol_GetServerPersonalMsg;
import cn.beldano.enterprise.toolkit.CircleMessageUtil;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.broadcast.HeartbeatBroadcast;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.SupervisedMessage;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.protocol.Protocol_Message;
import cn.beldano.um3.protocol.Protocol_Update;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.protocol.Protocol_getStatusChange;
import cn.beldano.um3.protocol.Protocol_heartbeat;
import cn.beldano.um3.protocol.Protocol_offlineCall;
import cn.beldano.um3.protocol.Protocol_offlineMessage;
import cn.beldano.um3.protocol.Protocol_queryAllUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleExchangeInfor;
import cn.beldano.um3.protocol.enterprise.Protocol_ESendMsgReply;
import cn.beldano.um3.protocol.enterprise.Protocol_EnterprisePersonalMsg;
import cn.beldano.um3.protocol.enterprise.Protocol_GetOrgUpdate;
import cn.beldano.um3.protocol.enterprise.Protocol_ReceiveExit;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeGet;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeMsg;
import cn.beldano.um3.protocol.tax.Protocol_Tax_Login;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.CallActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlx.data.backstage.ReceiveEditDepartmentListener;
import cn.beldano.umlx.data.backstage.ReceiveEditStaffListener;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetColleague;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetOwn;
import cn.beldano.umlx.protocol.project.plan.Protocol_GetMyPlan;
import cn.beldano.umlx.protocol.project.plan.Protocol_GetMyViewPlan;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlan;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The background session: logs in (entrance), keeps the heartbeat alarm, shows the connection
 * state and takes what no screen takes: incoming and offline messages and calls, status pushes,
 * update replies, call invites, device log-ins, log pushes and group (circle) messages.
 */
public class UMService extends Service implements Protocol_heartbeat.EventHandler,
		Protocol_Tax_Login.TaxLoginListener, Protocol_TaxNotice.TaxNoticeListener,
		Protocol_EnterprisePersonalMsg.IEReceivePesonalMsg,
		Protocol_Message.EventHandler, Protocol_offlineMessage.EventHandler,
		Protocol_offlineCall.EventHandler, Protocol_getStatusChange.EventHandler,
		Protocol_queryAllUserStatus.EventHandler, Protocol_Update.EventHandler,
		Protocol_audio.EventHandler, Protocol_ReceiveExit.ReceiveDeviceExit,
		Protocol_AppPush.GetAppPushListener,
		LXProtocol_LogGetColleague.GetColleagueListener, LXProtocol_LogGetOwn.GetOwnListener,
		Protocol_GetMyPlan.GetMyPlan, Protocol_GetMyViewPlan.GetMyViewPlan,
		Protocol_GetOrgUpdate.OrgUpdateListener, Protocol_ESendMsgReply.ESendMsgReplyListener,
		Protocol_CircleExchangeInfor.EventHandler, Protocol_ENoticeMsg.ENoticeMsgListener,
		Protocol_ENoticeGet.ENoticeGetListener, Protocol_GetServerPersonalMsg.IGetServerPesonalMsg,
		Protocol_GetServerCircleMsg.IGetServerCircleMsg {

	private static final String TAG = "UMService";
	private static final int CONN_NOTIFICATION_ID = 0x100;
	private static final int TEMP_NOTIFICATION_ID = 0x101;
	private static final int MISSED_NOTIFICATION_ID = 0x102;
	private static final int E_NOTIFICATION_ID = 0x103;

	public static UMService umService = null;
	public static DataBus dataBus = null;
	/** 本设备的uuid和名称，TaxLogin时设置 */
	public static String mySelfDeviceUUID = "";
	public static String mySelfDeviceName = "";
	/** 本人在其他设备上的登录 */
	public static List<DeviceBean> deviceList = new ArrayList<DeviceBean>();
	public static boolean isHasTempNotificationShow = false;

	public interface IGetAppDataUpdate {
		void onGetAppUpdate(List<Object> listBean);

		void onGetAppUpdate(int type, Object bean);
	}

	public Map<String, LXProtocol_LogGetOwn.GetOwnListener> mOwnLogEvent = new HashMap<String, LXProtocol_LogGetOwn.GetOwnListener>(2);
	public Map<String, IGetAppDataUpdate> mAppUpdateEvent = new HashMap<String, IGetAppDataUpdate>(2);
	private HashMap<DataBus.Type, DataBusListener> backListeners = new HashMap<DataBus.Type, DataBusListener>(4);

	public boolean isENotice = false;

	private MyApp app;
	private NotificationManager notificationManager;
	private PendingIntent heartbeatIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.t("UMService onCreate");
		app = MyApp.myApp;
		umService = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		dataBus = new DataBus();
		registerReceiver(dataBus, new IntentFilter(DataBus.getFilterString()), DataBus.getFilterString(), null);

		app.heartbeat.ehMap.put(TAG, this);
		app.enterprise.tax_login.event.put(TAG, this);
		app.taxNotice.event.put(TAG, this);
		app.enterprise.sendPMsg.ehMap.put(TAG, this);
		app.enterprise.sendReply.event.put(TAG, this);
		app.enterprise.receiveExit.ehMap.put(TAG, this);
		app.enterprise.getOrgUpdate.event.put(TAG, this);
		app.enterprise.getmessagepush.event.put(TAG, this);
		app.enterprise.getServerPersonalMsg.ehMap.put(TAG, this);
		app.enterprise.getServerCircleMsg.ehMap.put(TAG, this);
		app.eNotice.enMsg.event.put(TAG, this);
		app.eNotice.getMsg.event.put(TAG, this);
		app.enterprise.receiveEditStaff.event.putAll(ReceiveEditStaffListener.getInstance().stack);
		app.enterprise.receiveEditDepartment.event.putAll(ReceiveEditDepartmentListener.getInstance().stack);
		app.message.ehMap.put(TAG, this);
		app.offlineMessage.ehMap.put(TAG, this);
		app.circleexchangeinfor.ehMap.put(TAG, this);
		app.offlineCall.ehMap.put(TAG, this);
		app.getStatusChange.ehMap.put(TAG, this);
		app.queryAllUser.ehMap.put(TAG, this);
		app.update.ehMap.put(TAG, this);
		app.audio.ehMap.put(TAG, this);
		app.projectplan.getMyplan.event.put(TAG, this);
		app.projectplan.getMyviewplan.event.put(TAG, this);
		app.logBus.colleage.event.put(TAG, this);
		app.logBus.own.event.put(TAG, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.t("UMService onStartCommand isrestart:"
				+ (intent != null && intent.getBooleanExtra("isrestart", false)));
		startHeartbeatTask();
		// Started in the background (boot, restart) with a saved account: log in again.
		if (!app.isLoginSuccess && app.company != null
				&& app.getString(MyApp.LastLoginAccount).contains("@")) {
			entrance();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Logger.t("UMService onDestroy");
		stopHeartbeatTask();
		try {
			unregisterReceiver(dataBus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		app.heartbeat.ehMap.remove(TAG);
		app.enterprise.tax_login.event.remove(TAG);
		app.taxNotice.event.remove(TAG);
		app.enterprise.sendPMsg.ehMap.remove(TAG);
		app.enterprise.sendReply.event.remove(TAG);
		app.enterprise.receiveExit.ehMap.remove(TAG);
		app.enterprise.getOrgUpdate.event.remove(TAG);
		app.enterprise.getmessagepush.event.remove(TAG);
		app.enterprise.getServerPersonalMsg.ehMap.remove(TAG);
		app.enterprise.getServerCircleMsg.ehMap.remove(TAG);
		app.eNotice.enMsg.event.remove(TAG);
		app.eNotice.getMsg.event.remove(TAG);
		app.message.ehMap.remove(TAG);
		app.offlineMessage.ehMap.remove(TAG);
		app.circleexchangeinfor.ehMap.remove(TAG);
		app.offlineCall.ehMap.remove(TAG);
		app.getStatusChange.ehMap.remove(TAG);
		app.queryAllUser.ehMap.remove(TAG);
		app.update.ehMap.remove(TAG);
		app.audio.ehMap.remove(TAG);
		app.projectplan.getMyplan.event.remove(TAG);
		app.projectplan.getMyviewplan.event.remove(TAG);
		app.logBus.colleage.event.remove(TAG);
		app.logBus.own.event.remove(TAG);
		dissmissNotification();
		dataBus = null;
		umService = null;
		super.onDestroy();
	}

	public boolean isAlive() {
		return true;
	}

	/**
	 * 登录：企业账号用保存的 phone@orgid 和密码发送TaxLogin，否则用UMId发送type 8登录。
	 */
	public void entrance() {
		final String account = app.getString(MyApp.LastLoginAccount);
		final String pwd = app.getString(MyApp.LastLoginAccountPwd);
		Logger.t("UMService entrance account:" + account);
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				try {
					if (account.contains("@")) {
						String[] phoneOrgid = account.split("@");
						app.enterprise.tax_login.TaxLogin(Integer.parseInt(phoneOrgid[1]), 0, 5,
								phoneOrgid[0], pwd, "", false, 0);
					} else if (DataManager.getInstance().mySelf().UMId() != 0) {
						app.login.login();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ---------------------------------------------------------------- heartbeat

	public void startHeartbeatTask() {
		startHeartbeatTask(HeartbeatBroadcast.baseElpse);
	}

	/**
	 * HeartbeatBroadcast fires every s seconds.
	 */
	public void startHeartbeatTask(int s) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		heartbeatIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, HeartbeatBroadcast.class), 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + s * 1000L, s * 1000L,
				heartbeatIntent);
	}

	public void stopHeartbeatTask() {
		if (heartbeatIntent != null) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(heartbeatIntent);
			heartbeatIntent = null;
		}
	}

	/**
	 * 收到心跳回复：连接正常，错误计数清零。
	 */
	@Override
	public void onHearBeat() {
		HeartbeatBroadcast.errorTime = 0;
	}

	// ---------------------------------------------------------------- login

	@Override
	public void onTaxLoginResponse(int type, int result, EnterpriseInfoBean bean, String umheadzip_md5,
			int usertype) {
		Logger.t("UMService onTaxLoginResponse type:" + type + " result:" + result);
		if (type != 12) {
			return;
		}
		// The login screen waits for this reply only while it is still open.
		final LoginEnterprise le = LoginEnterprise.act != null && !LoginEnterprise.act.isFinishing()
				? LoginEnterprise.act : null;
		if (result == 0 && bean != null) {
			int umid = bean.getUmid();
			int orgid = bean.getOrgId();
			DataManager.getInstance().mySelf().setUMId(this, umid);
			app.setLong(MyApp.LastUmid, umid);
			app.setLong(MyApp.LastOrg, orgid);
			app.setLong(MyApp.LastLoginOrg, orgid);
			// 打开该用户的数据库，再保存企业
			DBWorker.getInstance().initDB(orgid, umid);
			if (le != null && le.lastLoginAccount.contains("@")) {
				app.setString(MyApp.LastLoginAccount, le.lastLoginAccount);
				app.setString(MyApp.LastLoginAccountPwd, le.lastLoginAccountPwd);
			}
			app.isEnterprise = true;
			app.isEnterpriseAdmin = usertype == 0;
			MyApp.isLogin = true;
			MyApp.isAlreadyLogin = true;
			MConfiguration.getInstance().setisAlreadyLogin(this, true);
			app.saveConfigOthers(this);
			Core.getInstance().stopReconnect_E();
			if (le != null && (!le.isAutoLogin || le.isHasRegisterAutoLogin)) {
				// 手动登录：登录界面保存企业并进入主界面
				le.hd.removeMessages(1);
				le.hd.obtainMessage(2, bean).sendToTarget();
			} else {
				LoginEnterprise.saveMyCompany(bean);
				LoginEnterprise.autoLoginSuccessAction();
			}
		} else {
			app.isLoginSuccess = false;
			if (le != null) {
				le.hd.removeMessages(1);
				le.hd.obtainMessage(3, result).sendToTarget();
			}
			showConnectStateNotification(1);
		}
	}

	// ---------------------------------------------------------------- notifications

	/**
	 * 连接状态：1 失败，2 在线，3 连接中，4 无网络，5 无UMId。
	 */
	public void showConnectStateNotification(int state) {
		app.connNotificationState = state;
		app.setTitleStatus(state);
		showConnectStateNotification_Background(state);
	}

	public void showConnectStateNotification_Background(int state) {
		String text;
		switch (state) {
		case 1:
			text = "连接服务器失败";
			break;
		case 2:
			text = "在线";
			break;
		case 3:
			text = "正在连接服务器...";
			break;
		case 4:
			text = "网络不可用";
			break;
		case 5:
			text = "未获取到用户UMID,请退出重新登录";
			break;
		default:
			text = "离线";
			break;
		}
		Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher_notice)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true)
				.setContentIntent(mainIntent()).build();
		notificationManager.notify(CONN_NOTIFICATION_ID, n);
	}

	public void dissmissNotification() {
		notificationManager.cancel(CONN_NOTIFICATION_ID);
	}

	public void showTempNotification(String ticker, String title, String text) {
		notificationManager.notify(TEMP_NOTIFICATION_ID, tempNotification(ticker, title, text));
		isHasTempNotificationShow = true;
	}

	private Notification tempNotification(String ticker, String title, String text) {
		return new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher_notice).setTicker(ticker)
				.setContentTitle(title).setContentText(text).setAutoCancel(true).setContentIntent(mainIntent())
				.build();
	}

	public void dismissTempNotification() {
		isHasTempNotificationShow = false;
		notificationManager.cancel(TEMP_NOTIFICATION_ID);
	}

	public void showMissedNotification(String ticker, String name, String num) {
		Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher_notice)
				.setTicker(ticker).setContentTitle(name).setContentText("未接来电 " + num).setAutoCancel(true)
				.setContentIntent(mainIntent()).build();
		notificationManager.notify(MISSED_NOTIFICATION_ID, n);
	}

	/**
	 * 通话中的通知，点击回到act。
	 */
	public void showNotification(Activity act, int icon, String action, String title, String state) {
		Intent i = new Intent(this, act.getClass());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification n = new Notification.Builder(this).setSmallIcon(icon).setTicker(action)
				.setContentTitle(title).setContentText(state).setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, i, 0)).build();
		notificationManager.notify(CONN_NOTIFICATION_ID, n);
	}

	public void dissmissENotification() {
		isENotice = false;
		notificationManager.cancel(E_NOTIFICATION_ID);
	}

	private PendingIntent mainIntent() {
		Intent i = new Intent(this, MainActivity.act != null ? MainActivity.class : ActivateMainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, i, 0);
	}

	// ---------------------------------------------------------------- DataBus

	public void addBackListener(DataBus.Type type, DataBusListener listener) {
		backListeners.put(type, listener);
	}

	public void removeBackListener(DataBus.Type type) {
		backListeners.remove(type);
	}

	/**
	 * Called by the DataBus after its own listener.
	 */
	public void notifyBackListener(DataBus.Type type, Intent intent) {
		DataBusListener l = backListeners.get(type);
		if (l != null) {
			l.onDataReceiver(intent);
		}
	}

	// ---------------------------------------------------------------- org sync (0x57 s14/s15)

	/**
	 * 组织同步的部门和人员：像HTTP同步一样存入本地，记下lastdate，然后通知通讯录。
	 */
	@Override
	public void onGroupUpdate(int errorcode, int devicetype, GroupInfoBean mGroupInfo, int org_version,
			int curr_gp_num, double lastdate, List<GroupInfoBean> groups) {
		GroupHttpRequest.getInstance().saveGroupInfo(groups);
		notifyOrgUpdate(DataBus.Type.AddressGetGroup, mGroupInfo.getEnterpriseId(), lastdate);
	}

	@Override
	public void onStaffUpdate(int errorcode, int devicetype, int orgid, int org_index_somethink,
			StaffInfoBean mStaff, int curr_s_num, double lastdate, List<StaffInfoBean> staffs) {
		StaffHttpRequest.getInstance().saveStaffInfo(staffs);
		notifyOrgUpdate(DataBus.Type.AddressGetStaff, orgid, lastdate);
		nameConversations(staffs);
	}

	/**
	 * A conversation stored under a sender's UM id (his messages came before the staff list had him)
	 * goes under his name and number, into the one conversation with him.
	 */
	private void nameConversations(List<StaffInfoBean> staffs) {
		final List<String> moved = new ArrayList<String>();
		synchronized (app.msgLock) {
			MessageDBAdapter db = new MessageDBAdapter(this);
			db.open();
			for (StaffInfoBean s : staffs) {
				String phone = s.getPhone();
				if (phone != null && phone.length() > 0 && db.moveConversation("" + s.getUmid(), s.getName(), phone))
					moved.add("" + s.getUmid());
			}
			db.close();
		}
		final MainActivity main = MainActivity.act;
		if (moved.isEmpty() || main == null)
			return;
		main.runOnUiThread(new Runnable() { // the list reloads them under their names
			public void run() {
				for (int i = main.msgData.size() - 1; i >= 0; i--) {
					Message m = main.msgData.get(i);
					if (m != null && m.getMsgType() == 0 && moved.contains(m.number()))
						main.msgData.remove(i);
				}
				refreshMessageTab();
			}
		});
	}

	private void notifyOrgUpdate(DataBus.Type type, int orgid, double lastdate) {
		Protocol_GetOrgUpdate.setLastDate(lastdate);
		Intent boast = new Intent(DataBus.getFilterString());
		boast.putExtra("dtype", type);
		boast.putExtra("orgid", orgid);
		sendBroadcast(boast, DataBus.getFilterString());
	}

	// ---------------------------------------------------------------- messages

	/**
	 * 消息回执 (0x57 s18)：已发送，不再监控。MessageMonitor marks a message still monitored after
	 * 10 s as failed.
	 */
	@Override
	public void OnESendMsgReplyResponse(int toUmid, String txtid, int orgid, int replyType) {
		synchronized (app.msgLock) {
			SupervisedMessage sent = app.monitorMap.remove(txtid);
			if (sent != null) {
				MessageDetailDBAdapter db = new MessageDetailDBAdapter(this);
				db.open();
				db.updateData(2, sent.number(), sent.date());
				db.close();
				if (LXMultiMessageDetail.act != null)
					LXMultiMessageDetail.act.listRefresh(2, txtid);
			}
		}
	}

	/** A personal message; "视频通话" is a colleague's video call, whose channel its guid names. */
	@Override
	public boolean onReceiveEPesonalMessage(int orgid, int fromumid, int toumid, byte[] msg_guid,
			String message, int message_type, Date messagetime, ArrayList<String> extraInfos, String uuid,
			int sign) {
		String guid = Common.UuidFromByte(msg_guid).toString();
		Message stored = saveIncomingMessage(fromumid, guid, message, message_type, messagetime, uuid, sign, extraInfos);
		if (stored != null && "视频通话".equals(message)) {
			app.goVideoChat(fromumid, stored.name(), stored.number(), guid);
		}
		return true;
	}

	@Override
	public boolean onReceiveMessage(int srcUmid, long txtid, String content, byte messageType, Date msgTime,
			ArrayList<String> extraInfos) {
		saveIncomingMessage(srcUmid, "" + txtid, content, messageType, msgTime, "", 0, extraInfos);
		return true;
	}

	@Override
	public void onGetOfflineMessage(int fromUMId, Date dateTime, int txtId, String text) {
		saveIncomingMessage(fromUMId, "" + txtId, text, 0, dateTime, "", 0, null);
	}

	/**
	 * Stores a received message, shows it and tells the user. A message already stored is still
	 * reported as stored by the callers, so it is acknowledged again; this returns null for it.
	 */
	private Message saveIncomingMessage(int fromumid, String guid, String content, int msgType, Date time,
			String deviceUuid, int sign, ArrayList<String> extras) {
		Logger.i(TAG, "saveIncomingMessage from:" + fromumid + " guid:" + guid);
		Message msg = storeMessage(fromumid, false, false, guid, content, msgType,
				time != null ? time.getTime() : System.currentTimeMillis(), deviceUuid, sign, extras);
		if (msg != null) {
			refreshChat();
			if (app.currentMessageUMid != fromumid) // its open chat shows it, as read
				tellIncoming(msg.name(), msg.lastContent(), false);
		}
		return msg;
	}

	/**
	 * 消息记录 (0x57 s29): each message not stored yet, as mine when I sent it, with no notification;
	 * an open chat shows them.
	 */
	@Override
	public void OnGetServerPesonalMsg(List<ServerPersonalMsgBean> msgList) {
		int me = DataManager.getInstance().mySelf().UMId();
		boolean stored = false;
		for (ServerPersonalMsgBean b : msgList) {
			boolean mine = b.getMsgFromUmid() == me;
			stored |= storeMessage(mine ? b.getMsgToUmid() : b.getMsgFromUmid(), mine, true, b.getMsgGuid(),
					b.getMsgText(), b.getMsgType(), b.getMsgTime(), b.getMsgDeviceUUid(), b.getSign(),
					b.getMsgExtraInfos()) != null;
		}
		if (stored)
			refreshChat();
	}

	/**
	 * Stores a message of the conversation with umid in the detail table (1 received, 2 mine and
	 * sent; a card 2001, 2002; a voice, picture, file, place or agenda as the senders store theirs,
	 * 5000, 3000, 4000, 6000, 7000 with its extras as the remark, received waiting to be received;
	 * the receipt of a file of mine, type 8, as a row 13, which names the file; my own receipt, from
	 * the history, not at all, as its sender stores none)
	 * unless its guid is stored, and in its conversation: as its last message when newer (messages
	 * may be parsed out of order), unread unless from the history or its chat is open.
	 * Returns the conversation, or null for one stored before.
	 */
	private Message storeMessage(int umid, boolean mine, boolean history, String guid, String content, int msgType,
			long date, String deviceUuid, int sign, ArrayList<String> extras) {
		if (mine && msgType == 8)
			return null;
		String name = "" + umid;
		String number = "" + umid;
		StaffInfoBean staff = app.company != null ? StaffInforBeanDao.queryOneByUmid(umid, app.getOrgid()) : null;
		if (staff != null) {
			name = staff.getName();
			if (staff.getPhone() != null && staff.getPhone().length() > 0)
				number = staff.getPhone();
		}
		boolean isCard = msgType == -1;
		int kind = msgType == 1 ? 5000 : msgType == 2 ? 3000 : msgType == 3 ? 4000 : msgType == 5 ? 6000 : msgType == 6 ? 7000 : 0;
		String describe = isCard ? "[" + content.split(":")[0] + "的名片]"
				: msgType == 8 ? "[对方已成功接收了您发送的离线文件]" // content: the guid of my file he took
				: kind > 0 ? new String[] { "[图片]", "[文件]", "[语音]", "[位置]", "[日程]" }[kind / 1000 - 3] : content;
		boolean read = history || app.currentMessageUMid == umid; // its open chat shows it
		synchronized (app.msgLock) {
			MessageDetailDBAdapter detailDB = new MessageDetailDBAdapter(this);
			detailDB.open();
			boolean existed = detailDB.isMsgExisted(guid);
			String voice = ""; // a voice received is fetched at once, as a circle's, and stored 4 正在接收
			if (!existed && kind == 5000 && !mine && extras != null && extras.size() > 0) {
				voice = FileUtils.getDownFilePath("voice/" + extras.get(0));
				app.fileLoader.downloadFile(guid, voice, content, LXMultiMessageDetail.act != null
						? LXMultiMessageDetail.act.downFileEvent : FileLoader.file_downFileEvent);
			}
			if (!existed && kind > 0) { // received: 3 等待接收, a picture 4 正在接收 (none is drawn at 3)
				detailDB.insertFileData_Umid(kind, content, date, number, mine ? 2 : kind == 3000 || voice.length() > 0 ? 4 : 3,
						extras == null ? "" : kind == 7000 ? TextUtils.join(":", extras) : FileUtils.expandExtra(extras), // an agenda: its bare id
						voice, umid, deviceUuid, guid, describe, sign, 0);
			} else if (!existed) {
				detailDB.insertDataCommonVer1_Umid(isCard ? (mine ? 2002 : 2001) : mine ? 2 : msgType == 8 ? 13 : 1,
						content, date, number, 0, umid, deviceUuid, guid, describe, sign, 0);
			}
			detailDB.close();
			if (existed) {
				return null;
			}
			MessageDBAdapter messageDB = new MessageDBAdapter(this);
			messageDB.open();
			String last = describe; // the conversation keeps its newest message
			long lastDate = date;
			Cursor row = messageDB.MessageIsExist(number, 0);
			if (row != null) {
				row.moveToFirst();
				if (row.getLong(row.getColumnIndex(MessageDBAdapter.LASTDATE)) > date) {
					last = row.getString(row.getColumnIndex(MessageDBAdapter.LASTCONTENT));
					lastDate = row.getLong(row.getColumnIndex(MessageDBAdapter.LASTDATE));
				}
				row.close();
			}
			if (!history || lastDate == date)
				messageDB.insertData(name, number, last, lastDate, 0, umid, read, 0, deviceUuid,
						mine ? DataManager.getInstance().mySelf().UMId() : umid, 0);
			messageDB.close();
		}
		Message msg = new Message();
		msg.setUmid(umid + "");
		msg.setMsgType(0);
		msg.setName(name);
		msg.setNumber(number);
		msg.setLastContent(describe);
		msg.setLastDate(date);
		msg.setDate(date);
		new MsgListUtils().setCount(!read).update(msg);
		return msg;
	}

	/** An open chat shows what was stored. */
	private void refreshChat() {
		final LXMultiMessageDetail chat = LXMultiMessageDetail.act;
		if (chat != null) {
			chat.runOnUiThread(new Runnable() {
				public void run() {
					chat.listRefresh();
				}
			});
		}
	}

	/**
	 * The unread badge, a notification and the message tone for a message received; a notice's
	 * notification is the one its list dismisses.
	 */
	private void tellIncoming(String name, String describe, boolean notice) {
		app.missedMessageNum += 1;
		if (MainActivity.act != null) {
			MainActivity.act.setUnreadCallAndMsgNum();
		}
		if (notice) {
			isENotice = true;
			notificationManager.notify(E_NOTIFICATION_ID, tempNotification(name + ":" + describe, name, describe));
		} else {
			showTempNotification(name + ":" + describe, name, describe);
		}
		try {
			app.startPlay(R.raw.message, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 群组消息 (0x61)：type 2 is the server's receipt of a message of mine, which marks it sent (as
	 * CallMeeting does); 0 and 1 bring a member's message, stored as another's (tag 1, as the chat
	 * rows tell them; a file in state 3, to be received) and unread (key1 "4", as
	 * CircleMessagesDB.queryMsgData counts) unless its chat is open, which then shows it. A circle
	 * not stored yet is asked for (0x5D) as the message tab does, whose reply stores it.
	 */
	@Override
	public void onSendCircleMessageToServer(int result, final int circleID, int packid, int type, int umid,
			String text, Date servertime, byte mesgType, ArrayList<String> extraInfos, UUID onlyid) {
		final Circle_Chat chat = Circle_Chat.chatAct;
		boolean shown = chat != null && chat.circleid == circleID;
		String circleName = null;
		synchronized (app.msgLock) {
			if (type == 2) {
				if (onlyid != null)
					CircleMessageUtil.setEnterpriseCircleMessagezReply(this, onlyid.toString(), servertime.getTime());
			} else {
				CircleMessagesDB db = new CircleMessagesDB(this);
				db.open();
				if (onlyid != null && db.isOneCircleMessageExist(circleID, umid, onlyid.toString()))
					return;
				try {
					db.insertData_File(servertime.getTime(), text, "", umid,
							StaffInforBeanDao.queryOneNameByUmid(umid, app.getOrgid()), circleID, packid, mesgType, mesgType == 3 ? 3 : 1, 1,
							FileUtils.expandExtra(extraInfos), "", "", shown ? "3" : "4", onlyid == null ? null : onlyid.toString(), 0);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				CircleDB cdb = new CircleDB(this);
				cdb.open();
				circleName = cdb.queryNameByCircleId(circleID);
				cdb.close();
			}
		}
		if (shown) { // an open chat shows it
			chat.runOnUiThread(new Runnable() {
				public void run() {
					chat.listRefresh(circleID);
				}
			});
		}
		if (circleName == null)
			return;
		refreshMessageTab();
		if (circleName.length() == 0) {
			try {
				app.getcircleList.getCirclesInfroFromServer(app.isEnterprise ? 1 : 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!shown)
			tellIncoming(circleName, text, false);
	}

	/**
	 * 群组消息记录 (0x57 s30): each message not stored yet in its circle, as mine (tag 0) when I sent
	 * it (another's file in state 3, to be received), read, with no notification; an open chat of its
	 * circle shows them.
	 */
	@Override
	public void OnGetServerCircleMsg(List<ServerCircleMsgBean> msgList) {
		int me = DataManager.getInstance().mySelf().UMId();
		final Circle_Chat chat = Circle_Chat.chatAct;
		boolean stored = false, shown = false, unnamed = false;
		synchronized (app.msgLock) {
			CircleMessagesDB db = new CircleMessagesDB(this);
			db.open();
			CircleDB cdb = new CircleDB(this);
			cdb.open();
			for (ServerCircleMsgBean b : msgList) {
				int from = b.getMsgFromUmid();
				if (db.isOneCircleMessageExist(b.getMsgCircleId(), from, b.getMsgGuid()))
					continue;
				try {
					db.insertData_File(b.getMsgTime(), b.getMsgText(), "", from, from == me ? app.myName
							: StaffInforBeanDao.queryOneNameByUmid(from, app.getOrgid()), b.getMsgCircleId(),
							b.getMsgId(), b.getMsgType(), from != me && b.getMsgType() == 3 ? 3 : 1, from == me ? 0 : 1,
							b.getMsgExtraInfos() == null ? "" : FileUtils.expandExtra(b.getMsgExtraInfos()), "", "", "3",
							b.getMsgGuid(), 0);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				stored = true;
				shown |= chat != null && chat.circleid == b.getMsgCircleId();
				unnamed |= cdb.queryNameByCircleId(b.getMsgCircleId()).length() == 0;
			}
			cdb.close();
			db.close();
		}
		if (shown) {
			chat.runOnUiThread(new Runnable() {
				public void run() {
					chat.listRefresh(chat.circleid);
				}
			});
		}
		if (stored)
			refreshMessageTab();
		if (unnamed) {
			try {
				app.getcircleList.getCirclesInfroFromServer(app.isEnterprise ? 1 : 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The message tab lists what was stored. */
	private void refreshMessageTab() {
		MessageActivity_Ver3.isHaveNew = true;
		if (MessageActivity_Ver3.act != null)
			MessageActivity_Ver3.act.myHandler.sendEmptyMessage(3);
	}

	// ---------------------------------------------------------------- organisation notices (0x59)

	/** A notice pushed to me (0x59 s0). */
	@Override
	public void onENoticeMsg(ENoticeMsgBean bean) {
		List<ENoticeMsgBean> one = new ArrayList<ENoticeMsgBean>(1);
		one.add(bean);
		saveNotices(one);
	}

	/** The notices since the last fetch (0x59 s5); the next fetch asks from this one's date. */
	@Override
	public void onENoticeGetMsg(double getDate, ArrayList<ENoticeMsgBean> msgList) {
		saveNotices(msgList);
		ProjectPlanDataUtils.setENoticeLastDate(Protocol_ENoticeGet.TAG, getDate);
	}

	/**
	 * Stores each notice not stored yet (by textId and orgId, as EnterpriseNoticeDetail finds it);
	 * an open notice list and the message tab show them, and the user is told of the last.
	 */
	private void saveNotices(List<ENoticeMsgBean> notices) {
		ENoticeMsgBean last = null;
		synchronized (app.msgLock) {
			for (ENoticeMsgBean b : notices) {
				if (MyApp.db.findAllByWhere(ENoticeMsgBean.class,
						"textId=" + b.getTextId() + " and orgId=" + b.getOrgId()).isEmpty()) {
					MyApp.db.save(b);
					last = b;
				}
			}
		}
		if (last == null)
			return;
		EnterpriseNotice list = EnterpriseNotice.act;
		if (list != null)
			list.mHandler.sendEmptyMessage(0);
		refreshMessageTab();
		tellIncoming(app.company == null ? "组织通知" : app.company.getShortname() + "通知", last.getContent(), true);
	}

	/** A tax notice pushed to me, its taxpayer (0x83): told as a notice, with its title. */
	@Override
	public void onTaxNoticeAchieve(int id, String title) {
		tellIncoming("税务通知", title, true);
	}

	/**
	 * 离线来电记为未接来电。
	 */
	@Override
	public void onGetOfflineCall(int fromUMId, Date carryTime, String phone) {
		String number = phone != null && phone.length() > 0 ? phone : "" + fromUMId;
		String name = number;
		if (app.company != null) {
			StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(fromUMId, app.getOrgid());
			if (staff != null)
				name = staff.getName();
		}
		CallLogDBAdapter db = new CallLogDBAdapter(this);
		db.open();
		db.insertData(name, number, 3, 0, carryTime.getTime(), 0, 0, 1, fromUMId);
		db.close();
		app.missedCallNum += 1;
		if (MainActivity.act != null) {
			MainActivity.act.setUnreadCallAndMsgNum();
		}
		showMissedNotification(name + ":" + number, name, number);
	}

	// ---------------------------------------------------------------- status, update

	@Override
	public void onGetUserStatus(int umid, byte status, String tel) {
		UMer u = DataManager.getInstance().getUmerByUmid(umid);
		if (u == null && tel != null) {
			u = DataManager.getInstance().getUmerByNumber(tel);
		}
		if (u != null) {
			u.setStatus(status);
			app.updateUserStatus(false);
		}
	}

	@Override
	public void onGetAllUserStatus(int resultType, HashMap<String, UMer> map) {
		if (resultType == 0) {
			if (map != null) {
				for (UMer u : map.values()) {
					DataManager.getInstance().setUMer(u);
				}
			}
			app.hasGetAllStatus = true;
			app.updateUserStatus(false);
		}
	}

	@Override
	public void onGetUpdateResult(int result, String newVersion, String remarks, String sPath) {
		app.updateStatus = result;
		if (newVersion != null)
			app.newVersion = newVersion;
		if (remarks != null)
			app.newVersionChanged = remarks;
		if (sPath != null)
			app.updatePath = sPath;
	}

	// ---------------------------------------------------------------- calls

	/** When the call screen was last started: CallActivity.act is set only once it is created. */
	private long callScreenStartedAt;

	/**
	 * 来电邀请：没有通话界面时打开CallActivity (type 7 来电)。The invite's UDP and TCP copies may
	 * both come before that screen is created: one invite opens one screen.
	 */
	@Override
	public synchronized void onGetAudioMsg(int fromUmid, int audioMsgType, int msgLen, Protocol_audio.RoleType roleType) {
		if (audioMsgType == 1 && roleType == Protocol_audio.RoleType.ResponseRole && CallActivity.act == null
				&& System.currentTimeMillis() - callScreenStartedAt > 3000) {
			callScreenStartedAt = System.currentTimeMillis();
			String number = "" + fromUmid;
			String name = number;
			if (app.company != null) {
				StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(fromUmid, app.getOrgid());
				if (staff != null) {
					name = staff.getName();
					if (staff.getPhone() != null && staff.getPhone().length() > 0)
						number = staff.getPhone();
				}
			}
			Intent i = new Intent(this, CallActivity.class);
			i.putExtra("umid", fromUmid);
			i.putExtra("name", name);
			i.putExtra("number", number);
			i.putExtra("type", 7);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	@Override
	public void onGetFlowUp(int length) {
	}

	@Override
	public void timeoutStop() {
	}

	// ---------------------------------------------------------------- devices

	/**
	 * 本人另一台设备登录或退出：type 0 退出，其他登录。The server sends the account's other devices
	 * right behind the login reply, and each packet is handled on a pool thread of its own: one
	 * handled before the reply, while my UMId is still 0, counts too.
	 */
	@Override
	public void OnReceiveDeviceExit(int type, int orgid, int staffid, String uuid, String name, int platform) {
		int me = DataManager.getInstance().mySelf().UMId();
		if (me != 0 && staffid != me || uuid.equals(mySelfDeviceUUID)) {
			return;
		}
		synchronized (deviceList) {
			for (int i = deviceList.size() - 1; i >= 0; i--) {
				if (uuid.equals(deviceList.get(i).getUuid()))
					deviceList.remove(i);
			}
			if (type != 0) {
				DeviceBean d = new DeviceBean();
				d.setUmid(staffid);
				d.setOrgid(orgid);
				d.setUuid(uuid);
				d.setName(name);
				d.setPlatform(platform);
				deviceList.add(d);
			}
		}
		MessageActivity_Ver3.isHaveNew = true; // 消息 shows the device rows when it reloads
		if (MessageActivity_Ver3.act != null)
			MessageActivity_Ver3.act.myHandler.sendEmptyMessage(3);
	}

	// ---------------------------------------------------------------- project plans

	/**
	 * 自己的计划（type 0）：保存，刷新打开的计划界面（未完成在左，完成 status 1 在中）。
	 */
	@Override
	public void onGetMyPlan(int etype, LXProjectPlanBean bean, double lasteditdate) {
		if (bean == null)
			return;
		Protocol_GetMyPlan.setLastDate(lasteditdate, bean.getOrgid());
		savePlan(etype, bean, bean.getStatus() == 1 ? 2 : 1);
	}

	/**
	 * 可查阅的计划（type 1）：保存，刷新打开的计划界面（同事计划在右）。
	 */
	@Override
	public void onGetMyViewPlan(int etype, LXProjectPlanBean bean) {
		savePlan(etype, bean, 3);
	}

	/**
	 * Stores the plan by orgid + projectid (PLAN_DELETE removes it), then hands it to the open plan
	 * screen as message `what` with etype in arg1, and has the other plan lists reload.
	 */
	private void savePlan(int etype, LXProjectPlanBean bean, int what) {
		String where = "orgid==" + bean.getOrgid() + " and projectid==" + bean.getProjectid();
		List<LXProjectPlanBean> old = MyApp.db.findAllByWhere(LXProjectPlanBean.class, where);
		if (old.size() > 0)
			bean.setId(old.get(0).getId());
		if (etype == Protocol_ManagerPlan.PLAN_DELETE)
			MyApp.db.deleteByWhere(LXProjectPlanBean.class, where);
		else if (old.size() > 0)
			MyApp.db.update(bean);
		else
			MyApp.db.save(bean);
		LXActivityProjectPlan plan = LXActivityProjectPlan.act;
		if (plan != null && plan.mHandler != null)
			plan.mHandler.obtainMessage(what, etype, 0, bean).sendToTarget();
		ProjectPlanDoingActivity doing = ProjectPlanDoingActivity.act;
		if (doing != null)
			doing.hd.sendEmptyMessage(1);
		ProjectPlanDoneActivity done = ProjectPlanDoneActivity.act;
		if (done != null)
			done.hd.sendEmptyMessage(1);
		ProjectPlanLookActivity look = ProjectPlanLookActivity.act;
		if (look != null)
			look.hd.sendEmptyMessage(1);
	}

	// ---------------------------------------------------------------- work reminders (0x57 mode 58)

	/** Protocol_AppPush has stored them: 消息's 工作提醒 and 客户提醒 rows show the newest. */
	@Override
	public void OnGetAppPushResponse(int UM, int ORGID, ArrayList<AppPushBean> list) {
		refreshMessageTab();
	}

	/** Protocol_AppPush has stored them: 消息 shows each public account's newest. */
	@Override
	public void OnGetPublicNumberMessageResponse(int UM, int ORGID, ArrayList<PublicNumberMsgBean> publicMsgList) {
		refreshMessageTab();
	}

	// ---------------------------------------------------------------- work logs

	/**
	 * 同事日志：保存后通知工作台。
	 */
	@Override
	public void onGetColleager(int result, List<Object> logBeanList) {
		if (result < 0 || logBeanList == null)
			return;
		List<Object> beans = saveLogs(logBeanList);
		for (IGetAppDataUpdate l : mAppUpdateEvent.values()) {
			l.onGetAppUpdate(beans);
		}
	}

	/**
	 * 自己的日志：保存后转给登记的界面。
	 */
	@Override
	public void onGetOwnLog(int code, List<Object> loglist) {
		if (code >= 0 && loglist != null)
			saveLogs(loglist);
		for (LXProtocol_LogGetOwn.GetOwnListener l : mOwnLogEvent.values()) {
			l.onGetOwnLog(code, loglist);
		}
	}

	/**
	 * Each entry is a map with "etype" (2 = deleted), "logbean" and "enclosurelist". Returns the
	 * beans kept.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> saveLogs(List<Object> logBeanList) {
		List<Object> beans = new ArrayList<Object>();
		for (Object o : logBeanList) {
			HashMap<String, Object> map = (HashMap<String, Object>) o;
			LXLogBean bean = (LXLogBean) map.get("logbean");
			Integer etype = (Integer) map.get("etype");
			if (bean != null && saveLog(etype == null ? 0 : etype, bean, (List<LXLogEnclosureBean>) map.get("enclosurelist")))
				beans.add(bean);
		}
		return beans;
	}

	/**
	 * Replaces the stored copy of a log and its files (by dailylogid); etype 2 is a deletion.
	 * Returns whether the log is kept.
	 */
	public static boolean saveLog(int etype, LXLogBean bean, List<LXLogEnclosureBean> enclosures) {
		String where = "dailylogid = " + DatabaseUtils.sqlEscapeString(bean.getDailylogid());
		MyApp.db.deleteByWhere(LXLogBean.class, where);
		MyApp.db.deleteByWhere(LXLogEnclosureBean.class, where);
		if (etype == 2)
			return false;
		MyApp.db.save(bean);
		if (enclosures != null) {
			for (LXLogEnclosureBean e : enclosures) {
				MyApp.db.save(e);
			}
		}
		return true;
	}
}
