/*
 * Singleton entry point that logs in to and out of the service and reports the outcome. login
 * fills SessionConfig, opens the connection, rebuilds the UmCall and UmMessage singletons, sets
 * Initing and asks the login service to log in. The P_Login_Listener adapter then sets Inited or
 * InitFailed, notifies globalListeners through onResult and starts the heartbeat on success.
 * logout sends a logout packet, tears down the connection, receiver and core manager, and returns
 * status to UnInited.
 */
package com.beldano.um.api;

import android.content.Context;

import cn.beldano.um2.session.SessionConfig;
import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.HeartbeatService;
import cn.beldano.um2.protocol.LoginCallback;
import cn.beldano.um2.protocol.LoginService;

import com.beldano.um.service.HeartbeatBroadcast;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * SDK入口类
 */
public class UmGlobal extends UmObject
{

	/**
	 * Created on the first successful login result; login and logout both stop and drop it.
	 */
	HeartbeatBroadcast heartbeat;

	private static UmGlobal instance;
	
	/** 
	 * 获取单例模式SDK入口对象
	 * @return 单例对象
	 */
	public static synchronized UmGlobal getInstance()
	{
		if(instance == null)
		{			
			instance = new UmGlobal();
		}		
		return instance;
	}
	
	private UmGlobal()
	{
		((LoginService) UmCoreManager.getInstance().getService((byte) 8)).listeners.put("login_Listener",loginListener);
		status = UmGlobal$GlobalStatus.UnInited;
	}

	protected  UmContact contact;


 	private String secret = "";

 	/**
 	 * Holds the value from the last successful login result.
 	 */
 	long sessionId = 0;

	/**
	 * SDK运行状态
	 */
	protected UmGlobal$GlobalStatus status;

	/**
	 * 服务状态变更监听列表
	 */
	public ArrayList<UmGlobal$GlobalListener> globalListeners = new ArrayList<UmGlobal$GlobalListener>();

	private P_Login_Listener loginListener = new P_Login_Listener(this);

	/**
	 * 服务状态更改
     */
	public void setStatus(UmGlobal$GlobalStatus status)
	{
		this.status = status;
	}

	/**
	 * 添加服务状态变更监听类
	 * @param  listener {@link UmGlobal$GlobalListener}
	 */
	public void addListener(UmGlobal$GlobalListener listener)
	{
		// Duplicates by equals are ignored.
		for (UmGlobal$GlobalListener innerlistener : globalListeners)
		{
			if(innerlistener.equals(listener))
			{
				return;
			}
		}
		globalListeners.add(listener);
	}

	/**
	 * 登录
	 * @param context 上下文
	 */
	public void login(Context context, String account, int userID, int verifyID, String password, String secret)
	{
		SessionConfig cfg = SessionConfig.getInstance();
		cfg.account = account;
		cfg.userId =  userID;
		cfg.currentAccount = cfg.account;
		cfg.currentUserId =  cfg.userId;
		cfg.context = context;
		this.secret = secret;
		cfg.getUser().setPassword(password);
		cfg.getUser().setUmId(verifyID);
		contact = new UmContact(verifyID);


		// Uses the account and user id just stored in the config, so the config must be filled
		// first.
		UmCoreManager.getInstance().getConnection().open(cfg.account, cfg.userId);
		
		// Both keep their listener lists across this rebuild.
		UmCall.reset();
		UmMessage.reset();
		
		status = UmGlobal$GlobalStatus.Initing;

		// Any heartbeat from an earlier session is stopped; a new one starts only after a
		// successful login result.
		if(heartbeat != null){
			heartbeat.stopHeartbeat();
		}
		heartbeat = null;
		LoginService loginService = (LoginService) UmCoreManager.getInstance().getService((byte) 8);
		loginService.listeners.put("login_Listener", loginListener);
		loginService.login();
	}

	public void logout(){
		// Nothing to undo before the first login.
		if(status == UmGlobal$GlobalStatus.UnInited){
			return;
		}
		SessionConfig.getInstance().getSession().setState(0);
		HeartbeatService heartbeatService = (HeartbeatService) UmCoreManager.getInstance().getService((byte) 35);
		try {
			// Five bytes: header byte 35, then the UmId as a little-endian int. UmId 258 gives 35,
			// 2, 1, 0, 0.
			ByteBuffer logoutBuffer = ByteBuffer.allocate(5);
			logoutBuffer.order(ByteOrder.LITTLE_ENDIAN);
			logoutBuffer.put((byte) 35);
			logoutBuffer.putInt(SessionConfig.getInstance().getUser().getUmId());
			logoutBuffer.flip();
			UmCoreManager.getInstance().getConnection().send(logoutBuffer.array());
		}catch (Exception e){
			e.printStackTrace();
		}
		UmCoreManager.getInstance().getConnection().close();
		UmCoreManager.getInstance().getReceiver().stop();
		UmCoreManager.getInstance().release();
		status = UmGlobal$GlobalStatus.UnInited;

		if(heartbeat != null){
			heartbeat.stopHeartbeat();
		}
		heartbeat = null;
	}

	/**
	 * SDK服务状态变更
	 */
	static class P_Login_Listener implements LoginCallback,Serializable
	{
	    private UmGlobal umGlobal;

	    P_Login_Listener(UmGlobal umGlobal)
	    {
	        this.umGlobal = umGlobal;
	    }

	    @Override
	    public void netError()
	    {
	        umGlobal.status = UmGlobal$GlobalStatus.InitFailed;
	        // The list is iterated directly, so a listener must not add or remove listeners inside
	        // onResult.
	        for (UmGlobal$GlobalListener globalListener : umGlobal.globalListeners)
	        {
	            if(globalListener!=null)
	            {
	                globalListener.onResult(new UmGlobalResultArgs(umGlobal, UmErrorArgs$UmResultCode.UM_NetworkErr));
	            }
	        }
	    }

	    @Override
	    public void onGetLoginResult(int stat, int value)
	    {
	        // stat 0 is success and stores value as sessionId; any other stat is reported as
	        // UM_ContactIsIllgle.
	        if(stat==0)
	        {
	            umGlobal.status = UmGlobal$GlobalStatus.Inited;
	            umGlobal.sessionId=value;
	        }
	        else
	        {
	            umGlobal.status = UmGlobal$GlobalStatus.InitFailed;
	        }
	        for (UmGlobal$GlobalListener globalListener : umGlobal.globalListeners)
	        {
	            if(globalListener!=null)
	            {
	                if(stat==0)
	                {
	                    globalListener.onResult(new UmGlobalResultArgs(umGlobal, UmErrorArgs$UmResultCode.UM_Success));
	                }
	                else
	                {
	                    globalListener.onResult(new UmGlobalResultArgs(umGlobal, UmErrorArgs$UmResultCode.UM_ContactIsIllgle));
	                }
	            }
	        }

	        if(stat==0)
	        {
	            if (umGlobal.heartbeat == null)
	                umGlobal.heartbeat = new HeartbeatBroadcast();
	            // Called on every successful result, even when the existing heartbeat object is
	            // reused.
	            HeartbeatBroadcast.startHeartbeat();
	        }
	    }
	}
}
