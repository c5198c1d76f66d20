package com.beldano.um.api;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.CallService;
import cn.beldano.um2.protocol.ChannelService;
import cn.beldano.um2.protocol.MediaService;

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
	private UmCall$P_Audio_Listener audioListener;
	/**
	 * 私有构造函数，外部无法创建UmCall对象
	 */
	private UmCall()
	{
		 // Each new instance registers its adapter again under the same key in the call, media and
		 // channel services.
		 audioListener = new UmCall$P_Audio_Listener(this);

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
		// Listeners are compared with equals, so an equal listener is added only once.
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
	 * inCall decides whether a later type 6 signal counts as answered.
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
		// The contact is kept so a type 6 signal from the same id can be matched to this call.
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
	 * Rejecting sends the same hangUp request as hanging up.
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
		// Builds a fresh instance, which registers again with the services, but carries over the
		// existing listener list so subscribers stay attached.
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
	
}
