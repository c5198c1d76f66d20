/*
 * Singleton that sends text messages and turns core message events into UmMessage$MessageListener
 * callbacks. Construction registers one P_Message_Listener adapter, under the key msgListener,
 * with the message, media and channel services. sendMessage reports each send as a status change:
 * Sending on success and Failed otherwise. The adapter reports incoming messages, server replies
 * and receiver replies. reset rebuilds the singleton but keeps the listener list, and
 * UmGlobal.login calls it.
 */
package com.beldano.um.api;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.ChannelListener;
import cn.beldano.um2.protocol.ChannelService;
import cn.beldano.um2.protocol.MediaListener;
import cn.beldano.um2.protocol.MediaService;
import cn.beldano.um2.protocol.MessageService;
import cn.beldano.um2.protocol.MessageServiceListener;

import com.beldano.um.service.NetStatus;
import com.beldano.um.utils.UmLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * UmMessage封装了UM文本消息的发送和接收
 *
 */
public class UmMessage extends UmObject
{
	private static UmMessage instance;


	protected ArrayList<UmMessage$MessageListener> messageListeners = new ArrayList<>();

	/**
	 * Field initializers run before the constructor body, so this is set by the time the
	 * constructor registers it.
	 */
	private P_Message_Listener messageListener = new P_Message_Listener(this);

	public static synchronized UmMessage getInstance()
	{
		if(instance == null)
		{
			instance = new UmMessage();
		}
		
		return instance;
	}
	
	private UmMessage()
	{
		((MessageService) UmCoreManager.getInstance().getService((byte)14)).listeners.put("msgListener",messageListener);
		MediaService mediaService= (MediaService) UmCoreManager.getInstance().getService((byte) 16);
		mediaService.listeners.put("msgListener", messageListener);

		ChannelService channelService = (ChannelService) UmCoreManager.getInstance().getService((byte) 15);
		channelService.listeners.put("msgListener", messageListener);
	}
	
	public static void reset()
	{
		ArrayList<UmMessage$MessageListener> tempList = null;
		if(instance!=null)
		{
			tempList = instance.messageListeners;
		}
		// The new instance registers its own adapter, and the old listener list object is moved
		// over.
		instance = new UmMessage();
		if(tempList!=null)
		{
			instance.messageListeners = tempList;
		}
	}
	
	/**
	 * Duplicates by equals are ignored.
	 */
	public void addListener(UmMessage$MessageListener listener)
	{
		for (UmMessage$MessageListener innerlistener : messageListeners)
		{
			if(innerlistener.equals(listener))
			{
				return;
			}
		}
		messageListeners.add(listener);
	}
	
	public void removeListener(UmMessage$MessageListener listener)
	{
		messageListeners.remove(listener);
	}
	
	public void sendMessage(UmTextMsg msg)
	{
		// When offline, the message is not sent and listeners get only a Failed event; the message
		// object's own status is not changed in that branch.
		if (NetStatus.getInstance().isConnected())
		{
			UmLog.i("SendMessage: toUmid:" + msg.getContact().getID() + " messageID:" + msg.getMessageId() + " message:" + msg.getContent());
			MessageService service = (MessageService) UmCoreManager.getInstance().getService((byte)14);
			msg.setStatus(UmMessageStatus.Msg_Sending);
			try
			{

				// The args are built before the send, but the sent message is attached only after
				// service.sendMessage returns. Listeners of the Sending event can therefore read
				// it through getMessageArgs.
				UmMessageStatusArgs args = new UmMessageStatusArgs(UmMessage.this, UmMessageStatus.Msg_Sending, msg.getMessageId(), msg.getContact());
				service.sendMessage(msg.getContact().getID(),msg.getMessageId(),msg.getContent(),(byte)msg.getType(),msg.getExtras());
				args.setArgs(new UmMessageArgs(UmMessage.this, msg));
				// An exception from a listener here is also caught below, so later listeners may
				// see Sending and then Failed for the same message.
				for (UmMessage$MessageListener listener : messageListeners)
				{
					if(listener!=null)
					{
						listener.onMessageStatusChanged(args);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any exception from the send or from the listener loop marks the message Failed.
				msg.setStatus(UmMessageStatus.Msg_Failed);
				UmMessageStatusArgs args = new UmMessageStatusArgs(UmMessage.this, UmMessageStatus.Msg_Failed, msg.getMessageId(), msg.getContact());
				for (UmMessage$MessageListener listener : messageListeners)
				{
					if(listener!=null)
					{
						listener.onMessageStatusChanged(args);
					}
				}
			}
		}
		else
		{
			UmMessageStatusArgs args = new UmMessageStatusArgs(UmMessage.this, UmMessageStatus.Msg_Failed, msg.getMessageId(), msg.getContact());
			for (UmMessage$MessageListener listener : messageListeners)
			{
				if(listener!=null)
				{
					listener.onMessageStatusChanged(args);
				}
			}
		}
	}

	static class P_Message_Listener implements MediaListener,MessageServiceListener,ChannelListener,Serializable
	{
	    private UmMessage umMessage;

	    P_Message_Listener(UmMessage umMessage)
	    {
	        this.umMessage = umMessage;
	    }

	    @Override
	    public void onReceiveMessage(int uMId, long msgId, String content,
	                                 byte type, Date msgTime, ArrayList<String> extras)
	    {
	        UmLog.i("onReceiveMessage: fromUmid:" + uMId + " messageID:" + msgId + " message:" + content + " msgTime:" + msgTime);
	        // Each non-null listener gets its own newly built message object; with no listeners,
	        // nothing is built.
	        for (UmMessage$MessageListener msgListener: umMessage.messageListeners)
	        {
	            if(msgListener!=null)
	            {
	                UmContact contact = new UmContact(uMId);
	                UmTextMsg um = null;
	                UmMessageArgs args;
	                // Type 0x28 builds a UmSystemMsg, which parses its fields out of extras; every
	                // other type becomes a plain UmTextMsg.
	                switch (type){
	                    case 0x28:{
	                        um = new UmSystemMsg(contact, content, msgId, type, extras);
	                        args = new UmMessageArgs(umMessage,um,UmMessageArgs$MessageCategory.SystemMessage);
	                    }break;
	                    default:{
	                        um = new UmTextMsg(contact, content, msgId, type, extras);
	                        args = new UmMessageArgs(umMessage,um,UmMessageArgs$MessageCategory.CommonMessage);
	                    }break;
	                }
	                // The arrival time from the core event is set after construction and before
	                // the listener sees the message.
	                um.setTime(msgTime);
	                msgListener.onMessageReceived(args);
	            }
	        }
	    }

	    @Override
	    public void onReply(int uMId, byte replyType, byte additionNumbers,
	                        long msgId)
	    {
	        // Other reply types are ignored. A server reply reports Msg_ServerSuccess;
	        // additionNumbers 0 sets the detail to Msg_Offline, and any other value leaves
	        // Msg_Unkown.
	        if(replyType == 0) //来自服务器
	        {
	            UmMessageStatus status = UmMessageStatus.Msg_ServerSuccess;
	            UmMessageStatus detailStatus = UmMessageStatus.Msg_Unkown;
	            if(additionNumbers == 0x00)
	            {
	                detailStatus = UmMessageStatus.Msg_Offline;
	            }
	            UmLog.i("onReply: fromServer. toUmid:" + uMId + " replyType:" + status  + " msgID:" + msgId);
	            UmMessageStatusArgs args = new UmMessageStatusArgs(umMessage, status,detailStatus, msgId,new UmContact(uMId));
	            for (UmMessage$MessageListener msgListener: umMessage.messageListeners)
	            {
	                if(msgListener!=null)
	                {
	                    msgListener.onMessageStatusChanged(args);
	                }
	            }
	        }

	    }

	    @Override
	    public void onGetCCReply(int uMId, byte replyType, long msgId)
	    {

	        // Only replyType 0 reports Msg_Success; other values do nothing.
	        if(replyType == 0) //来自接收者
	        {
	            UmLog.i("onReply: fromUmid:" + uMId + " replyType:Msg_Success msgID:" + msgId);
	            UmMessageStatusArgs args = new UmMessageStatusArgs(umMessage, UmMessageStatus.Msg_Success,msgId,new UmContact(uMId));
	            for (UmMessage$MessageListener msgListener: umMessage.messageListeners)
	            {
	                if(msgListener!=null)
	                {
	                    msgListener.onMessageStatusChanged(args);
	                }
	            }
	        }

	    }
	}
}
