/*
 * Singleton that starts, answers and ends calls through the core call service and turns core call
 * events into UmCall$CallListener callbacks. Construction registers one P_Audio_Listener adapter,
 * under one key, with the call, media and channel services. The adapter reads and writes inCall
 * and contact, which the call methods also set. reset builds a new instance, and with it a new
 * adapter registration, while keeping the listener list; UmGlobal.login calls it on every login.
 */
package com.beldano.um.api;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.CallAudioListener;
import cn.beldano.um2.protocol.CallService;
import cn.beldano.um2.protocol.ChannelListener;
import cn.beldano.um2.protocol.ChannelService;
import cn.beldano.um2.protocol.MediaListener;
import cn.beldano.um2.protocol.MediaService;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 音视频通话对象
 */
public class UmCall extends UmObject
{
	/**
	 * 单例对象
	 */
	protected  static UmCall instance =null;
	/**
	 * 通话监听列表
	 */
	protected ArrayList<UmCall$CallListener> callListeners = new ArrayList<UmCall$CallListener>();
	/**
	 * 通话监听适配器
	 */
	private P_Audio_Listener audioListener;
	/**
	 * 私有构造函数，外部无法创建UmCall对象
	 */
	private UmCall()
	{
		 // The adapter keeps a reference to this instance, so core events update this object's
		 // inCall and contact.
		 audioListener = new P_Audio_Listener(this);

		((CallService) UmCoreManager.getInstance().getService((byte) 5)).listeners.put("P_Audio_Listener",audioListener);
		MediaService mediaService= (MediaService) UmCoreManager.getInstance().getService((byte) 16);
		mediaService.listeners.put("P_Audio_Listener", audioListener);

		ChannelService channelService = (ChannelService) UmCoreManager.getInstance().getService((byte) 15);
		channelService.listeners.put("P_Audio_Listener", audioListener);
	}
	/**
	 * 获取UmCall单例对象
	 * @return UmCall
	 */
	public synchronized static UmCall getInstance()
	{
		if(instance==null)
		{
			instance = new UmCall();
		}
		return instance;
	}

	/**
	 * 添加通话信息监听类
	 * @param listener 通话信息监听类
     */
	public void addCallListener(UmCall$CallListener listener)
	{
		// Listeners are compared with equals, so adding the same one twice keeps a single entry
		// and it is called once per event.
		for (UmCall$CallListener callListener : callListeners)
		{
			if(callListener.equals(listener))
			{
				return;
			}
		}
		callListeners.add(listener);
	}

	/**
	 * 删除通话信息监听类
	 * @param listener 通话信息监听类
     */
	public void removeCallListener(UmCall$CallListener listener)
	{		
		callListeners.remove(listener);		
	}

	/**
	 * True only after an answer. While it is false, a type 6 event from the called contact counts
	 * as the answer.
	 */
	boolean inCall = false;
	protected UmContact contact;

	/**
	 * 发起呼叫
	 * @param contact 通话对方信息
     */
	public void call(UmContact contact)
	{
		CallService callService = (CallService) UmCoreManager.getInstance().getService((byte) 5);
		// Recording the contact lets onGetAudioMsg match the callee's type 6 event. For example,
		// call(contact 42) followed by onGetAudioMsg(42, 6, x) finds inCall false and id 42, so it
		// sets inCall and reports onCallAnswered.
		inCall =false;
		this.contact = contact;
		callService.call(contact.getID());
	}

	/**
	 * 接收
	 */
	public void accept()
	{
		CallService callService = (CallService) UmCoreManager.getInstance().getService((byte) 5);
		inCall =true;
		callService.accept();
	}


	public void hangUp()
	{
		CallService callService = (CallService) UmCoreManager.getInstance().getService((byte) 5);
		inCall = false;
		callService.hangUp();
		contact = null;
	}
	
	/**
	 * Ends the call through the same callService.hangUp as hangUp, with the same state reset.
	 */
	public void reject()
	{
		CallService callService = (CallService) UmCoreManager.getInstance().getService((byte) 5);
		inCall=false;
		callService.hangUp();
		contact =null;
	}

	/**
	 * 重置UmCall对象
	 */
	public static void reset()
	{
		// The listener list object itself moves to the new instance, so listeners the app
		// registered survive a relogin.
		ArrayList<UmCall$CallListener> tempList = null;
		if(instance!=null)
		{
			tempList = instance.callListeners;
		}
		instance = new UmCall();
		if(tempList!=null)
		{
			instance.callListeners = tempList;
		}
	}
	
	/**
	 * 通话信令监听适配器
	 */
	static class P_Audio_Listener implements MediaListener, ChannelListener, CallAudioListener,Serializable
	{
	    private UmCall umCall;

	    P_Audio_Listener(UmCall umCall)
	    {
	        this.umCall = umCall;
	    }

	    @Override
	    public void onReply(int contactId, byte replyType, byte messageType,
	                        long arg3)
	    {

	        // Only a reply of type 1 with messageType 0 is acted on; it reports UM_OtherOffline to
	        // every non-null listener.
	        if(replyType == 1)
	        {
	            if(messageType == 0)
	            {
	                switch (messageType)
	                {
	                    case 0:
	                        UmErrorArgs error = new UmErrorArgs(umCall, UmErrorArgs$UmResultCode.UM_OtherOffline);
	                        // Iterating over a copy lets a listener add or remove listeners inside
	                        // its callback without a ConcurrentModificationException.
	                        for (UmCall$CallListener um : new ArrayList<UmCall$CallListener>(umCall.callListeners))
	                        {
	                            if(um!=null)
	                                um.onCallError(error);
	                        }
	                        break;
	                }
	                return;
	            }
	        }
	    }

	    @Override
	    public void onGetAudioMsg(int contactId, int msgType, int _infoType)
	    {
	        // Computed once before the loop, so with several listeners each one gets
	        // onCallAnswered even after the first pass has set inCall.
	        boolean conditionalAnswer = (umCall.inCall==false)&&(umCall.contact!=null)&&(contactId == umCall.contact.getID());
	        for (UmCall$CallListener listener : new ArrayList<UmCall$CallListener>(umCall.callListeners))
	        {
	            if(listener!=null)
	            {
	                // State updates sit inside the listener loop, so they repeat for each listener
	                // and do not happen at all when no listener is registered. Types 1 and 4 leave
	                // inCall false, 2 sets it, 3 and 5 also clear contact, and any other type is
	                // ignored.
	                switch (msgType)
	                {
	                    case 0x1:
	                    {
	                        // An incoming call replaces the stored contact with the caller.
	                        umCall.contact = new UmContact(contactId);
	                        listener.onCallStarted(new UmCallArgs(umCall, new UmContact(contactId)));
	                        umCall.inCall=false;
	                    }
	                    break;
	                    case 0x2:
	                    {
	                        umCall.inCall=true;
	                        listener.onCallAnswered(new UmCallArgs(umCall, new UmContact(contactId)));
	                    }
	                    break;
	                    case 0x3:
	                    {
	                        listener.onCallHangup(new UmCallArgs(umCall, new UmContact(contactId)));
	                        umCall.inCall =false;
	                        umCall.contact=null;
	                    }
	                    break;
	                    case 0x4:
	                    {
	                        listener.onCallRinging(new UmCallArgs(umCall, new UmContact(contactId)));
	                        umCall.inCall =false;
	                    }
	                    break;
	                    case 0x5:
	                    {
	                        listener.onCallRejected(new UmCallArgs(umCall, new UmContact(contactId)));
	                        umCall.inCall =false;
	                        umCall.contact=null;
	                    }
	                    break;
	                    case 0x6:
	                    {
	                        if(conditionalAnswer)
	                        {
	                            umCall.inCall =true;
	                            listener.onCallAnswered(new UmCallArgs(umCall, new UmContact(contactId)));
	                        }
	                    }
	                }
	            }
	        }
	    }

	    @Override
	    public void onGetCCReply(int arg0, byte arg1, long arg2)
	    {

	    }

	    @Override
	    public void onGetFlowUp(int arg0)
	    {

	    }

	    @Override
	    public void timeoutStop()
	    {

	    }
	}
}
