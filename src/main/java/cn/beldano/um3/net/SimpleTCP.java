/*
 * Queues outgoing byte commands and sends them over one NetTCP connection that it opens on demand,
 * either to a set address or to one of the application's leaf servers. sendData copies each
 * command into cacheList and then connects, flushes, or leaves it waiting, depending on the
 * connection state. The NetTCP callbacks then drive the flush, either directly on connect or once
 * a login request is answered. Flushing runs on a new thread locked on cacheList and sends
 * commands in order. It also starts a shared CloseTCP watchdog that keeps retrying while the
 * static lastSendTimeStamp is under five minutes old. Events are passed on to the caller's
 * EventHandler.
 */
package cn.beldano.um3.net;

import android.util.Log;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** 
 * 
 * 
 * 简单封装TCP操作，每个TCP只有一次连接
 * 
 */
public class SimpleTCP implements NetTCP.EventHandler {

	/**
	 * 空，说明无需登录，也不需要发送完成后关闭
	 */
	public static final int None= 0;
	
	/**
	 * 自动发送登录请求
	 */
	 public static final int NeedAuth = 1;
	
	 /**
	  * 发送完成后关闭连接
	  */
	 public static final int CloseAfterSend = 2;
	 
	 /**
	  * 不需要发送登录包
	  */
	 public static final int NONeedAuth = 4;
	 
	 /**
	  * 发送完成后立即关闭
	  */
	 public static final int CloseAfterSendImmediately = 8;
	 
	/**
	 * Static, so every instance shares it: set on each send, each successful write and each
	 * receive, and read by the watchdog to measure idle time.
	 */
	public static long lastSendTimeStamp = 0;
	
	/**
	 * Single watchdog shared by all instances; Close on any instance stops and clears it, and
	 * sendBufferedData starts one only while this is null.
	 */
	public static CloseTCP closeTCP;
	
	/**
	 * 发送附加信息
	 */
	int send_flag = None;
	
	/**
	 * Null until sendData connects; reset to null by Close, onError and onDisConnected so that the
	 * next sendData opens a new connection.
	 */
	public NetTCP tcp = null; //NetTCP是封装的TCP连接
	byte[] buffer = null;
	
	/**
	 * When both this and svrPort are set, they take the place of the leaf server address from
	 * MyApp.
	 */
	protected String svrAddress = null;
	protected int svrPort = 0;
	
	/**
	 * Returns this so it can be chained before sendData; it affects only connections opened
	 * afterwards.
	 */
	public SimpleTCP setAddressAndPort(String svrAddress, int svrPort) {
		this.svrAddress = svrAddress;
		this.svrPort = svrPort;
		return this;
	}

	public SimpleTCP(EventHandler eventHandler){
		this.eh = eventHandler;
		tcp=null; 
		send_flag = 0; 
		buffer = null;
	}
	
	/**
	 * 发送，如果连接未打开，会先连接，
	 * @param data:需要发送的数据。
	 */
	public void sendData(byte[] data, int offset, int len, int flag) throws Exception{
		
		// data[0] is read before anything else, so an empty array throws here.
		Logger.i("before sendData:"+data[0]);
		synchronized (cacheList) {
			
			if (data[0]==0x57 && len>5) {
				Logger.t("will sendData:"+data[0]+","+data[5]);
			} else {
				Logger.t("will sendData:"+data[0]);
			}
			if(tcp!=null){
				Log.i("simpleTCP","simpleTCP send"+tcp.toString()+":tcp.isConnected():"+tcp.isConnected());
			}
			
			lastSendTimeStamp = System.currentTimeMillis();
			
			// NeedAuth and CloseAfterSend are always added, so the callbacks log in first unless
			// the caller passes NONeedAuth; the flags of the latest call apply to the whole queue.
			send_flag = flag | NeedAuth | CloseAfterSend;
			
			// The slice is copied, so the caller may reuse its array once this returns.
			cacheList.add(new CacheNode(data,offset,len,flag));
			
			// With no connection, the data waits in the cache until onConnected or the login reply
			// in onReceive flushes it; while a connection is still being made, nothing is sent
			// here either.
			if(tcp==null){	//连接没打开
				
				// A zero port counts as unset and falls back to the leaf server list.
				if (svrAddress!=null && svrPort!=0) {
					
					Logger.t("SimpleTCP send: tcp is null, connect  address [inside]:"+ svrAddress +":"+svrPort);
					tcp=new NetTCP(this); 
					tcp.connectServer(svrAddress, svrPort);
					Logger.t("SimpleTCP connecting...");
				}else {
					
					// serverAddressCount % 3 picks one of three leaf addresses, e.g. a count of 4
					// selects index 1.
					Logger.t("SimpleTCP send: tcp is null, connect  address:"+MyApp.myApp.leafServerAdd[MyApp.myApp.serverAddressCount % 3]+":"+MyApp.myApp.leafServerPort);
					tcp=new NetTCP(this); 
					tcp.connectServer(MyApp.myApp.leafServerAdd[MyApp.myApp.serverAddressCount % 3], MyApp.myApp.leafServerPort);
					Logger.t("SimpleTCP connecting...");
				}
			}else if(tcp.isConnected()){
				Logger.t("tcp is connected, go sendBufferedData()");
				sendBufferedData();
			}else{
				Logger.t("tcp is connecting...");
			}
		}
	}
	
	public void Close() {
		Close(false);
	}
	/**
	 * Disconnects and resets state; queued commands survive unless isClearCache is true, so a
	 * later sendData reconnects and sends them too.
	 */
	public void Close(boolean isClearCache) {
		Log.v("mylog", "SimpleTCP close");
		if(tcp!=null) tcp.disConnect();
		tcp=null;
		send_flag=0;
		buffer=null;
		if(isClearCache){
			clear();
		}
		// Setting isRunning to false ends the watchdog loop within one 500 ms sleep and skips its
		// idle callback.
		if (closeTCP!=null) {
			closeTCP.isRunning = false;
		}
		closeTCP = null;
	}
	
	/**
	 * Private copy of one queued command; flag is stored, but the sender reads only send_flag.
	 */
	private class CacheNode {
		public byte[] data;
		public int flag;
		public CacheNode(byte[] data,int offset,int len, int flag) {
			this.data = new byte[len];
			assert (this.data!=null);
			// Throws if offset and len fall outside the source array, so the command is not
			// queued.
			System.arraycopy(data, offset, this.data, 0, len);
			this.flag = flag;
		}	
	}
	
	private ArrayList<CacheNode> cacheList = new ArrayList<CacheNode>();

	/**
	 * 清空所有缓存的命令
	 */
	public void clear(){
		if(cacheList!=null && cacheList.size()>0){
			cacheList.clear();
		}
	}
	
	/**
	 * Each call starts a new thread; the lock on cacheList keeps flushes and sendData from
	 * interleaving, so commands leave in queue order.
	 */
	private void sendBufferedData() throws Exception{
		new Thread(){
			public void run() {
				synchronized (cacheList) {
					if(tcp!=null && tcp.isConnected()){
						while(cacheList!=null && cacheList.size()>0){
							// A node is removed only after its write succeeds; a failed write
							// stops the loop and leaves that node first, to be retried on the next
							// flush.
							if(cacheList.get(0).data != null){
								try {
									tcp.sendData(cacheList.get(0).data, 0, cacheList.get(0).data.length);
								} catch (Exception e) {
									Logger.i("SimpleTCP.sendBufferedData.unnamedThread:"+e.toString());
									break;
								}
							}
							if(cacheList!=null && cacheList.size()>0){
								cacheList.remove(0);
							}
							lastSendTimeStamp = System.currentTimeMillis();
						}
						// CloseAfterSendImmediately closes right after the flush, even if a write
						// failed and commands remain queued.
						if ((send_flag & CloseAfterSendImmediately) !=0) {
							Close();
						}
						if (((send_flag & CloseAfterSend ) !=0 || cacheList.size()==0) && closeTCP==null ) {
							closeTCP = new CloseTCP();
							closeTCP.start();
						}
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * Idle watchdog: every 500 ms it retries any queued commands, and it stops once five minutes
	 * pass with no send or receive, or when Close clears isRunning.
	 */
	public class CloseTCP extends Thread {
		
		public boolean isRunning = false;
		
		private CloseTCP() {}
		
		public void run() {

			isRunning = true;
			
			// 5*60*1000 ms is five minutes counted from the static lastSendTimeStamp, so activity
			// on any instance keeps the watchdog alive.
			while ((System.currentTimeMillis() - lastSendTimeStamp<5*60*1000) &&isRunning) {
				try {
					this.sleep(500);
					
					if (cacheList.size()>0) {
						try {
							sendBufferedData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			// Reached on timeout or interrupt, but not after Close, which has already set
			// isRunning to false.
			if (isRunning ) {
				MyApp.myApp.closeTCP.getCloseTCPResult();
			}
			
				isRunning = false;
				
				Log.v("mylog", "CloseTCP Thread is Stoped."+System.currentTimeMillis());
			
		}
	}
	
	/**
	 * Builds a login request from the stored account and password through the enterprise tax_login
	 * helper and writes it directly, bypassing the queue; it does nothing when no company is set.
	 */
	private void sendLoginMsg(){
		Log.i("simpleTCP", "sendLoginMsg");
		if(MyApp.myApp.company != null){
			EnterpriseInfoBean eb = MyApp.myApp.company;
			// Only the part before the first '@' of the stored account is used as the user name,
			// e.g. user@host gives user.
			String username = MyApp.myApp.getString("LastLoginAccount").split("@")[0];
			String pwd = MyApp.myApp.getString("LastLoginAccountPwd");
			
			Logger.e("SimpleTcp sendLoginMsg tax_login>>>>>>>>>>>>>>>>>>>>", "entrance TaxLogin username:"+username);
			try {
				ByteBuffer buff = MyApp.myApp.enterprise.tax_login.TaxLogin(eb.getOrgId(), 0, 5,
						username,pwd,"",true,1);
				if(buff!=null){
					tcp.sendData(buff.array(),0,buff.limit());
					lastSendTimeStamp = System.currentTimeMillis();
				}
			} catch (Exception e) {
				e.printStackTrace(); 						
			}
		}
	}
	
	/************************************************************************************************************************************************************
	/************************************************************************************************************************************************************
	 * *************************************以下是NetTCP回调的内容
	/************************************************************************************************************************************************************
	/************************************************************************************************************************************************************
	 * @param errcode : 错误代码
	 * @param errstr   ： 错误描述
	 */
	
	@Override
	public void onError(int errcode, String errstr, Exception ex, Object sender) {
		// Dropping the connection lets the next sendData reconnect; queued commands stay in the
		// cache.
		tcp=null;
		if(eh !=null){
			eh.onErrorTCP(errcode, errstr,ex,sender);
		}
	}
	
	/**
	 * Every receive refreshes lastSendTimeStamp, so an active connection keeps the watchdog from
	 * timing out.
	 */
	@Override
	public void onReceive(byte[] data, int len) {
		
		lastSendTimeStamp = System.currentTimeMillis();
		
		try {
			// In login mode, a reply with the checked values at bytes 0, 5 and 6 is taken as the
			// login answer and releases the queue; an array too short for a checked index throws,
			// and the exception is caught and printed.
			if ((send_flag & NONeedAuth)==0 && (send_flag & NeedAuth)!=0 && data[0] == 0x57 && data[5] == 0x0c && data[6] == 0x00) {
				
				sendBufferedData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(eh != null){
			Logger.t("SimpleTcp call eventhandler (eh)");
			eh.onReceiveTCP(data, len);
		}else{
			Logger.t("SimpleTcp's eh is NULL");
		}
	}
	
	
	/**
	 * Either logs in first and leaves the queue to the login reply, or flushes at once when login
	 * is not required; when login is required but MyApp.isLogin is false, the queue is not flushed
	 * here.
	 */
	@Override
	public void onConnected() {
		Logger.t("SimpleTCP onConnected");
		if((send_flag & NONeedAuth)==0 && (send_flag & NeedAuth)!=0){
			if (MyApp.isLogin) {
				sendLoginMsg();					
			}
		}else {
			try {
				sendBufferedData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(eh !=null){
			eh.onConnectedTCP();
		}
	}

	@Override
	public void onDisConnected() {
		Logger.t("SimpleTCP onDisConnected");
		// As in onError, only the connection is dropped; the cache is kept for the next sendData.
		tcp=null;
		if(eh != null){
			eh.onDisConnected();
		}
	}
	
	
	/*******************************************************************************************************************
	 *
	 * SimpleTCP也支持回调，如同NetTCP一样，当连接有状态改变时
	 *
	 *******************************************************************************************************************
	 */
	
	public EventHandler eh = null;	

	/**
	 * 事件接口
	 */
	
	public interface EventHandler{
		
		/**
		 * 连接服务器出错
		 * @param errcode
		 * @param errstr
		 */
		public void onErrorTCP(int errcode, String errstr, Exception ex, Object sender);
		
		/**
		 * 收到数据。不做解释；
		 * @param data
		 * @param len 数据长度
		 */
		public void onReceiveTCP(byte[] data,int len);
		
		/**
		 * 连接到服务器
		 */
		public void onConnectedTCP();
		
		/**
		 * 连接断开
		 */
		public void onDisConnected();
		
	}
	
	
	
}
