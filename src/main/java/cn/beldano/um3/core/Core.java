/*
 * Core is a process-wide singleton that owns the app's network endpoints (two SimpleTCP
 * connections and one NetUDP socket) and an ordered list of protocol handlers, and it receives the
 * callbacks of both transports. Incoming bytes are first added to the traffic counters in MyApp
 * and then offered to each handler in registration order until one parse call claims them. A
 * disconnect or certain TCP errors start a single ReconnectThread, which checks every ten seconds
 * and either fetches a new leaf server on fresh sockets or closes the existing sockets and re-runs
 * login. A login or temp-login result stops that thread, and on success the heartbeat error count
 * is reset and the heartbeat task restarted.
 */
package cn.beldano.um3.core;

import cn.beldano.business.lytax.protocol.Protocol_ManageModel;
import cn.beldano.business.lytax.protocol.Protocol_TaxNotice;
import cn.beldano.enterprise.protocol.Protocol_Live;
import cn.beldano.enterprise.protocol.Protocol_PushCode;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_CallmeetingBus;
import cn.beldano.enterprise.protocol.notice.Protocal_GetGroupNotice;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.enterprise.protocol.voipmeet.Protocol_VoIpMeet;
import cn.beldano.enterprise.toolkit.SynDataRunnableImp;
import cn.beldano.um3.broadcast.HeartbeatBroadcast;
import cn.beldano.um3.broadcast.NetStatusBroadcast;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.net.NetTCP;
import cn.beldano.um3.net.NetUDP;
import cn.beldano.um3.net.SimpleTCP;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.protocol.Protocol_Activate;
import cn.beldano.um3.protocol.Protocol_ChinaRegist;
import cn.beldano.um3.protocol.Protocol_Regist;
import cn.beldano.um3.protocol.Protocol_CCReply;
import cn.beldano.um3.protocol.Protocol_CloseTCP;
import cn.beldano.um3.protocol.Protocol_GetVerificationCode;
import cn.beldano.um3.protocol.Protocol_Logout;
import cn.beldano.um3.protocol.Protocol_Message;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_QueryTelByUMid;
import cn.beldano.um3.protocol.Protocol_Recommend;
import cn.beldano.um3.protocol.Protocol_RecommendStatistics;
import cn.beldano.um3.protocol.Protocol_Reply;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_Update;
import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.protocol.Protocol_VoIPBalance;
import cn.beldano.um3.protocol.Protocol_UpToServer;
import cn.beldano.um3.protocol.Protocol_DownFromServer;
import cn.beldano.um3.protocol.Protocol_ContactRepairToServer;
import cn.beldano.um3.protocol.Protocol_getContactCountFromServer;
import cn.beldano.um3.protocol.Protocol_VoIPCall;
import cn.beldano.um3.protocol.Protocol_VoIPRecharge;
import cn.beldano.um3.protocol.Protocol_VoIPRegister;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.protocol.Protocol_getLeafServer;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_getStatusChange;
import cn.beldano.um3.protocol.Protocol_heartbeat;
import cn.beldano.um3.protocol.Protocol_login;
import cn.beldano.um3.protocol.Protocol_natChecker;
import cn.beldano.um3.protocol.Protocol_needTCP;
import cn.beldano.um3.protocol.Protocol_offlineCall;
import cn.beldano.um3.protocol.Protocol_offlineMessage;
import cn.beldano.um3.protocol.Protocol_queryAllUserStatus;
import cn.beldano.um3.protocol.Protocol_queryOtherIP;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.Protocol_queryip;
import cn.beldano.um3.protocol.Protocol_savePersonalInforToServer;
import cn.beldano.um3.protocol.Protocol_sendCallInfo;
import cn.beldano.um3.protocol.Protocol_sendChangedUserList;
import cn.beldano.um3.protocol.Protocol_sendPush;
import cn.beldano.um3.protocol.Protocol_tempLogin;
import cn.beldano.um3.protocol.circle.Protocol_ApplyAddedInCircle;
import cn.beldano.um3.protocol.circle.Protocol_CancleCircle;
import cn.beldano.um3.protocol.circle.Protocol_CircleExchangeInfor;
import cn.beldano.um3.protocol.circle.Protocol_CircleGetAllKindsUMuser;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.circle.Protocol_QueryCircleInfor;
import cn.beldano.um3.protocol.circle.Protocol_QuitCircle;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.protocol.circle.Protocol_SaveCircle;
import cn.beldano.um3.protocol.circle.Protocol_Shake;
import cn.beldano.um3.protocol.enterprise.Protocol_Enterprise;
import cn.beldano.um3.protocol.enterprise.Protocol_ReceiveFtpInfo;
import cn.beldano.um3.protocol.enterprise.Protocol_forgetPassword;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeBus;
import cn.beldano.um3.protocol.tax.Protocol_GetTaxInfor;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.protocol.more.Protocol_GetEnterprisePage;
import cn.beldano.umlx.protocol.more.Protocol_GetMoreModule;
import cn.beldano.umlx.protocol.more.Protocol_GetMoreModuleIco;
import cn.beldano.umlx.protocol.more.Protocol_SetEnterprisePage;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogBus;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadBus;
import cn.beldano.umlx.protocol.project.plan.Protocol_Plan;
import cn.beldano.umlx.protocol.todo.Protocol_Todo_Entrance;

import java.util.ArrayList;

/**
 * Serves as the event handler for every socket it creates, so all TCP and UDP traffic and errors,
 * including those from sockets rebuilt by cleanSocket, come back through this one instance.
 */
public class Core implements SimpleTCP.EventHandler, NetUDP.EventHandler{
	/**
	 * At most one reconnect thread is tracked; it is replaced only when null or no longer running,
	 * and every method that touches it is synchronized on this Core.
	 */
	private ReconnectThread reconn_thread = null;
	private SynDataRunnableImp mSynDataThread = null;
	/**
	 * Reset to empty on TCP connect and on socket recreation; in this class it is otherwise read
	 * only for its length in the onReceiveTCP log line.
	 */
	private byte[] buffer = new byte[0];
	/**
	 * Replaced by cleanSocket(true), so callers should fetch it through Tcp() each time rather
	 * than keep a reference to it.
	 */
	private SimpleTCP tcp = new SimpleTCP(this);
	/**
	 * Unlike tcp, this connection is never replaced or closed by cleanSocket.
	 */
	private SimpleTCP  maintcp = new SimpleTCP(this);
	/**
	 * Replaced by cleanSocket(true) and given its address by onGetLeafServer; the reconnect loop
	 * reads its address and port to decide whether a leaf server is known.
	 */
	private NetUDP udp = new NetUDP(this, 7890);
	/**
	 * Order matters: onReceive stops at the first handler whose parse returns true, and
	 * getProtocol returns the first handler with a matching type byte.
	 */
	private ArrayList<I_umProtocol> protocols = new ArrayList<I_umProtocol>();
	/**
	 * Holder idiom: the JVM initialises INSTANCE once, on the first getInstance call, and class
	 * loading makes that initialisation thread-safe without explicit locking.
	 */
	private static class CoreHolder {
		private static final Core INSTANCE = new Core();
	}

	public static final Core getInstance() {
		return CoreHolder.INSTANCE;
	}

	/**
	 * Returns whatever tcp currently holds, which after cleanSocket(true) is a new object.
	 */
	public SimpleTCP Tcp() {
		return tcp;
	}

	public SimpleTCP mainTcp(){
		return maintcp;
	}

	public NetUDP Udp() {
		return udp;
	}

	/**
	 * Linear scan over the registered handlers; returns null when no handler reports this type, so
	 * callers that cast and use the result need that type to be registered.
	 */
	public I_umProtocol getProtocol(byte proto_type) {
		I_umProtocol protocol = null;
		for (I_umProtocol tmp : protocols)
			if (tmp.type() == proto_type) {
				protocol = tmp;
				break;
			}

		return protocol;
	}

	/**
	 * The order of these add calls is the order in which incoming packets are offered to the
	 * handlers and in which getProtocol matches types.
	 */
	private Core() {
		protocols.add(new Protocol_queryip()); 
		protocols.add(new Protocol_heartbeat());
		protocols.add(new Protocol_audio());
		protocols.add(new Protocol_queryOtherIP());
		protocols.add(new Protocol_sendChangedUserList());
		protocols.add(new Protocol_getLeafServer());
		protocols.add(new Protocol_login());
		protocols.add(new Protocol_queryAllUserStatus());
		protocols.add(new Protocol_queryPartUserStatus());
		protocols.add(new Protocol_SMSReply());
		protocols.add(new Protocol_tempLogin());
		protocols.add(new Protocol_CCReply());
		protocols.add(new Protocol_Message());
		protocols.add(new Protocol_Reply());
		protocols.add(new Protocol_sendCallInfo());
		protocols.add(new Protocol_sendPush());
		protocols.add(new Protocol_getStatusChange());
		protocols.add(new Protocol_QueryTelByUMid());
		protocols.add(new Protocol_natChecker());
		protocols.add(new Protocol_VoIPRecharge());
		protocols.add(new Protocol_VoIPBalance());
		protocols.add(new Protocol_UpToServer());
		protocols.add(new Protocol_DownFromServer());
		protocols.add(new Protocol_ContactRepairToServer());
		protocols.add(new Protocol_getContactCountFromServer());
		protocols.add(new Protocol_VoIPCall());
		protocols.add(new Protocol_VoIPRegister());
		protocols.add(new Protocol_needTCP());
		protocols.add(new Protocol_Update());
		protocols.add(new Protocol_CloseTCP());
		protocols.add(new Protocol_offlineMessage());
		protocols.add(new Protocol_Logout());
		protocols.add(new Protocol_offlineCall());
		protocols.add(new Protocol_Recommend());
		protocols.add(new Protocol_PushCode());
		protocols.add(new Protocol_RecommendStatistics());
		protocols.add(new Protocol_GetVerificationCode());
		protocols.add(new Protocol_VerificationCodeActivate());
		protocols.add(new Protocol_Regist());
		protocols.add(new Protocol_ChinaRegist());
		protocols.add(new Protocol_Activate());
		protocols.add(new Protocol_getPersonalInforFromServer());
		protocols.add(new Protocol_savePersonalInforToServer());
		protocols.add(new Protocol_PersonalCard_Message());
		protocols.add(new Protocol_Shake());
		protocols.add(new Protocol_SaveCircle());
		protocols.add(new Protocol_GetCirclesInfor());
		protocols.add(new Protocol_RepairCircleMember());
		protocols.add(new Protocol_GetOneCircleAllMember());
		protocols.add(new Protocol_QueryCircleInfor());
		protocols.add(new Protocol_QuitCircle());
		protocols.add(new Protocol_CircleExchangeInfor());
		protocols.add(new Protocol_ApplyAddedInCircle());
		protocols.add(new Protocol_CircleRename());
		protocols.add(new Protocol_GetStrangerCarte());
		protocols.add(new Protocol_getLeafServer());
		protocols.add(new Protocol_CircleGetAllKindsUMuser());
		protocols.add(new Protocol_CancleCircle());
		protocols.add(new Protocol_Enterprise());
		protocols.add(new Protocol_ENoticeBus());
		protocols.add(new LXProtocol_NotePadBus());
		protocols.add(new LXProtocol_LogBus());
		protocols.add(new Protocol_GetTaxInfor());
		protocols.add(new Protocol_TaxNotice());
		protocols.add(new Protocol_ManageModel());
		protocols.add(new Protocol_Todo_Entrance());
		protocols.add(new Protocol_Plan());
		protocols.add(new Protocol_GetMoreModule());
		protocols.add(new Protocol_GetMoreModuleIco());
		protocols.add(new Protocol_SetEnterprisePage());
		protocols.add(new Protocol_GetEnterprisePage());
		protocols.add(new Protocal_GetGroupNotice());
		protocols.add(new EProtocol_CallmeetingBus());
		protocols.add(new EProtocol_PersonalcardRelative());
		protocols.add(new Protocol_ReceiveFtpInfo());
		protocols.add(new Protocol_forgetPassword());
		protocols.add(new Protocol_VoIpMeet());
		protocols.add(new Protocol_Live());

	}

	/**
	 * UDP socket and IO errors are only logged; unlike onErrorTCP, no UDP error starts a
	 * reconnect.
	 */
	@Override
	public void onError(int errCode, String errStr, Exception e, Object sender) {
		Logger.i("core", "onError errCode:" + errCode);
		switch (errCode) {
		case NetUDP.NETUDP_SOCKETERROR:
		case NetUDP.NETUDP_IOERROR:
				Logger.e("core onError. not start reconnect.");
			break;

		default:
			break;
		}
	}

	/**
	 * Called directly for UDP data and through onReceiveTCP for TCP data.
	 */
	@Override
	public void onReceive(byte[] data, int len) {
		// The counters are updated under this Core's lock, the same monitor onReceiveTCP holds, so
		// concurrent TCP and UDP callbacks do not lose increments. Example: 100 bytes received
		// while the network name is "WIFI" add 100 to monthDown, totalDown, monthWifiDown and
		// totalWifiDown; any name other than "mobile" or "WIFI" updates only the month and total
		// figures.
		synchronized (this) {
		MyApp.myApp.flowInfo.monthDown += len;
		MyApp.myApp.flowInfo.totalDown += len;
		if(MyApp.getNetName().equals("mobile")){
			MyApp.myApp.flowInfo.monthMobileDown += len;
			MyApp.myApp.flowInfo.totalMobileDown += len;
		}else if(MyApp.getNetName().equals("WIFI")){
			MyApp.myApp.flowInfo.monthWifiDown +=len;
			MyApp.myApp.flowInfo.totalWifiDown +=len;
		}
		}
		// Dispatch happens outside the lock; each handler's parse decides from the bytes whether
		// the packet is its own, and a packet no handler claims is dropped without a log line.
		for (I_umProtocol p : protocols) {
			if (p.parse(data, len)) {
				Logger.i("protocol", "core onreceive data[0]:" + data[0] + "   len:" + len);
				break;
			}
		}
	}

	@Override
	public void onConnected() {
		Logger.i("core", "onConnected()");
	}

	/**
	 * Start a reconnect after any disconnect; this is a no-op while a reconnect thread is already
	 * running.
	 */
	@Override
	public void onDisConnected() {
		Logger.t("core onDisConnected()");
		startReconnect();
	}

	/**
	 * Synchronized on this, and the nested synchronized block in onReceive re-enters the same
	 * monitor, so TCP packets are parsed one at a time.
	 */
	@Override
	public synchronized void onReceiveTCP(byte[] data, int len) {
		Logger.v("mylog", "Core onReceiveTCP " + buffer.length + " " + len);
		Logger.i("login", "Core onReceiveTCP data[0]:" + data[0] + "  len:" + len);
		onReceive(data, len);
	}

	@Override
	public void onErrorTCP(int errCode, String errStr, Exception e, Object sender) {
		Logger.i("core", "onErrorTCP errCode:" + errCode);
		
		// These four codes start a reconnect; all other TCP error codes are only logged.
		switch (errCode) {
		case NetTCP.NETTCP_EXCEPTION:
				case NetTCP.NETTCP_SOCKETERROR:
				case NetTCP.NETTCP_IOERROR:
				case NetTCP.NETTCP_SOCKET_ConnectException:
					Logger.t("core onErrorTCP errCode:" + errCode+":"+errStr);
					startReconnect();
				break;

		default:
			break;
		}
	}

	/**
	 * Start each new TCP connection with an empty buffer.
	 */
	@Override
	public void onConnectedTCP() {
		buffer = new byte[0];
	}

	public synchronized boolean isReConnectting() {
		if (reconn_thread != null && reconn_thread.isRunning())
			return true;
		else
			return false;
	}

	/**
	 * A new thread is created only when none is running; ReconnectThread.start sets the running
	 * flag before returning, so a second call right after this one does nothing.
	 */
	public synchronized void startReconnect() {
		Logger.t("core:startReconnect");
		if (reconn_thread == null || !reconn_thread.isRunning()) {
			reconn_thread = new ReconnectThread();
			reconn_thread.start();
		}
	}
	
	/**
	 * Clears the reference even if stopThread has not yet ended the loop, so a later
	 * startReconnect can create a new thread.
	 */
	public synchronized void stopReconnect() {
		
		Logger.i("stopReconnect");
		Logger.t("core:stopReconnect");
		if (reconn_thread != null){
			Logger.i("stopReconnect:stopThread");
			reconn_thread.stopThread();
			
		}
		reconn_thread = null;
	}

	/**
	 * Stops reconnecting like stopReconnect, but also resets the heartbeat error count and
	 * restarts the heartbeat task, so heartbeat checking resumes at once.
	 */
	public synchronized void stopReconnect_E() {
		
		Logger.t("core:stopReconnect_E");
		HeartbeatBroadcast.errorTime = 0;
		// restart the heartbeat task
		if(UMService.umService != null){
			UMService.umService.startHeartbeatTask();
		}
		
		if (reconn_thread != null){
			Logger.i("stopReconnect_E:stopThread");
			reconn_thread.recon_count = 0;
			reconn_thread.stopThread();
			
		}
		reconn_thread = null;
	}

	/**
	 * Same guard as startReconnect: a new sync runnable is started only when none exists or the
	 * previous one reports it is no longer running.
	 */
	public void startSynData(){
		if (mSynDataThread == null || !mSynDataThread.isM_bIsRunning() ){
			mSynDataThread = new SynDataRunnableImp();
			mSynDataThread.start();
		}
	}
	
	/**
	 * Registers itself under the key "reconnect" in the ehMap of the leaf-server, login and
	 * temp-login handlers, so their results come back to this thread and end it.
	 */
	class ReconnectThread extends Thread implements
			Protocol_getLeafServer.EventHandler, Protocol_login.EventHandler,
			Protocol_tempLogin.EventHandler {
		/**
		 * Counts login passes made against a known leaf server; once it reaches 3 the next pass
		 * fetches a new leaf server and sets it back to 0. Trace: passes with counts 0, 1 and 2
		 * each run login and increment, and the fourth pass sees 3 and takes the leaf-server
		 * branch.
		 */
		int recon_count = 0;
		/**
		 * Volatile because stopThread and the result callbacks run on other threads and the loop
		 * must see the cleared flag.
		 */
		volatile boolean is_running = false;
		final long timeElipse = 15 * 1000;

		@Override
		public void run() {
			try {
				Logger.t("Reconnect Test is Start.");
				// Shows state 3 if the network is up; otherwise it shows state 4 and clears the
				// flag, so the loop below never runs and the thread ends at once.
				if (UMService.umService != null) {
					if(NetStatusBroadcast.getInstance()
							.isNetConnected()){
					UMService.umService.showConnectStateNotification(3);
					}else{
						UMService.umService.showConnectStateNotification(4);
						is_running = false;
					}
				}
				while (is_running) {
					
					if (NetStatusBroadcast.getInstance()
							.isNetConnected()) {
						Logger.t("Reconnect Test Try: " + recon_count);
						// no usable leaf server yet, or too many failed tries: fetch a new one
						if (udp.address == null || udp.address.length()<=0 ||udp.port == 0 || recon_count>=3){
							Logger.t("Reconnect No leafserver: "
									+ recon_count);
							if (UMService.umService != null) {
								UMService.umService.showConnectStateNotification(3);
							}
							// Fresh sockets are built before the leaf-server request, so
							// onGetLeafServer sets the new address on the new udp object.
							cleanSocket(true);
							// When neither condition holds, the sockets are still rebuilt and the
							// count reset, but no leaf server is requested on this pass.
							if ( MyApp.isAlreadyLogin || MyApp.myApp.leafServerPort == MyApp.myApp.serverPort) {
								Logger.t("core MyApp.isAlreadyLogin:" + MyApp.isAlreadyLogin + " - start getLoginServer()");
								getLoginServer();
							}

							recon_count = 0;
							}else {
								// From the second pass on, a count above zero means the previous
								// login attempt did not end the thread, so state 1 is shown.
								if (recon_count > 0
										&& UMService.umService != null) {
									Logger.t("Reconnect Test is failed on try:"
											+ (recon_count - 1));

									UMService.umService
											.showConnectStateNotification(1);
								}
								// With a UMId of 0 no login is tried and state 5 is shown; the
								// count still rises, so after three such passes the leaf-server
								// branch is taken.
								if (DataManager.getInstance().mySelf()
										.UMId() != 0) {
									// Closes the existing socket objects in place without
									// replacing them, before login runs again.
									cleanSocket(false);
									if (MyApp.isAlreadyLogin) {
										Logger.t("Reconnect Test: begin login");
										login(true);
									} 
								} else {
									Logger.t("Reconnect Test: DataManager.getInstance().mySelf().UMId() is 0");
									if (UMService.umService != null) {
										UMService.umService
												.showConnectStateNotification(5);
									}
								}
								// Incremented after each login-branch pass, whether or not login
								// was called.
								recon_count++;
							}

							}else {
						// Losing the network during the loop shows state 4 and ends the thread; it
						// is not retried until startReconnect is called again.
						Logger.t("Reconnect Test: no network avialible.");
						if (UMService.umService != null) {
							UMService.umService
									.showConnectStateNotification(4);
							is_running = false;
							}
					}

					// Each pass waits ten seconds; an InterruptedException from sleep lands in the
					// catch below and ends the thread with state 1.
					sleep(10 * 1000);
				}
				Logger.t("Reconnect Test is Stop!!");
				is_running = false;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.t("Reconnect Test:" + e.toString());
				is_running = false;
				if (UMService.umService != null) {
				UMService.umService
						.showConnectStateNotification(1);
			}
			}

		}

		/**
		 * Casts the handler registered for type byte 102, registers this thread for its result and
		 * requests a leaf server; the answer arrives asynchronously in onGetLeafServer.
		 */
		private void getLoginServer() throws Exception {
			Protocol_getLeafServer getleafserver_p = (Protocol_getLeafServer) Core
					.this.getProtocol((byte) 102);
			getleafserver_p.ehMap.put("reconnect", this);
			Logger.w("Reconnect getLogin getLeafServer>>>");
			getleafserver_p.getLeafServer();
		}

		@Override
		public void onGetLeafServer(String address, int port) {
			if (Core.this.udp != null)
			Core.this.udp.setIP(address, port);
			else
				Logger.w("Reconnect onGetLeafServer but udp is null!");
			Logger.i("Reconnect onGetLeafServer:" + address + ":" + port);
			try {

				login(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Registers this thread with the handlers for type bytes 8 and 9 so either login result
		 * stops it; entrance is called only when cmdbxHack is true and the service exists.
		 */
		private void login(boolean cmdbxHack) throws Exception {
			Logger.i("Reconnect login");
			Protocol_login login_p = (Protocol_login) Core.this
					.getProtocol((byte) 8);
			login_p.ehMap.put("reconnect", this);
			Protocol_tempLogin login_t = (Protocol_tempLogin) Core.this
					.getProtocol((byte) 9);
			login_t.ehMap.put("reconnect", this);
			if (UMService.umService != null && cmdbxHack) {
				UMService.umService.entrance();
			}
	        }

		/**
		 * Sets the flag before super.start so isRunning is already true when startReconnect
		 * returns, before run begins.
		 */
		@Override
		public void start() {
			is_running = true;
			recon_count = 0;
			super.start();
		}

		/**
		 * Only clears the flag and count; the loop notices at its next check, after any sleep in
		 * progress, so the thread may run a little longer.
		 */
		public void stopThread() {
			is_running = false;
			recon_count = 0;
		}

		public boolean isRunning() {
			return is_running;
		}

		/**
		 * Any result stops the thread, success or not; only result 0 resets the heartbeat error
		 * count and restarts the heartbeat task, so a failed login is not retried here.
		 */
		@Override
		public void onGetLoginResult(int result) {
			if (result == 0){
				HeartbeatBroadcast.errorTime = 0;
				//重新 登录成功以后，需要重启 心跳广播
				if(UMService.umService != null){
					UMService.umService.startHeartbeatTask();
				}
				
			}
				
			this.stopThread();
		}

		/**
		 * Same handling as onGetLoginResult; the temp drive id and umid are not used.
		 */
		@Override
		public void onGetTempLoginResult(int result, String tempDirveId,
				int umid) {
			if (result == 0){
				HeartbeatBroadcast.errorTime = 0;
				//重新 登录成功以后，需要重启 心跳广播
				if(UMService.umService != null){
					UMService.umService.startHeartbeatTask();
				}
			}
			this.stopThread();
		}

	}
	
	/**
	 * With true, the new tcp and udp are assigned before the old ones are closed, so the fields
	 * never point at sockets this method has closed.
	 */
	public void cleanSocket(boolean needReCreate){

		Logger.w("cleanSocket:" + needReCreate);
        if (needReCreate)
        {
	        SimpleTCP old_tcp = tcp;
	        NetUDP old_udp = Core.this.udp;
	        tcp = new SimpleTCP(Core.this);
	        udp = new NetUDP(Core.this, 7890);
	        buffer = new byte[0];
	
	        if (old_tcp != null)
	            old_tcp.Close();
	        if (old_udp != null)
	            old_udp.DisConnect();
        }
        else
        {
	        // With false the same objects stay in place and are only closed, so later use reopens
	        // or reuses them rather than getting new ones.
	        if (tcp != null)
	            tcp.Close();
	        if (udp != null)
	            udp.DisConnect();
        }
	}
}
