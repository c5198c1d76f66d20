package com.beldano.um.api;

import cn.beldano.um2.protocol.ChannelListener;
import cn.beldano.um2.protocol.MediaListener;
import cn.beldano.um2.protocol.MessageServiceListener;

import com.beldano.um.utils.UmLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

class UmMessage$P_Message_Listener implements MediaListener,MessageServiceListener,ChannelListener,Serializable
{
    private UmMessage umMessage;

    UmMessage$P_Message_Listener(UmMessage umMessage)
    {
        this.umMessage = umMessage;
    }

    @Override
    public void onReceiveMessage(int uMId, long msgId, String content,
                                 byte type, Date msgTime, ArrayList<String> extras)
    {
        UmLog.i("onReceiveMessage: fromUmid:" + uMId + " messageID:" + msgId + " message:" + content + " msgTime:" + msgTime);
        // Each listener gets its own contact and message objects. With no listeners nothing is
        // built.
        for (UmMessage$MessageListener msgListener: umMessage.messageListeners)
        {
            if(msgListener!=null)
            {
                UmContact contact = new UmContact(uMId);
                UmTextMsg um = null;
                UmMessageArgs args;
                switch (type){
                    // Type 0x28 is parsed as UmSystemMsg. Every other type becomes a common text
                    // message.
                    case 0x28:{
                        um = new UmSystemMsg(contact, content, msgId, type, extras);
                        args = new UmMessageArgs(umMessage,um,UmMessageArgs$MessageCategory.SystemMessage);
                    }break;
                    default:{
                        um = new UmTextMsg(contact, content, msgId, type, extras);
                        args = new UmMessageArgs(umMessage,um,UmMessageArgs$MessageCategory.CommonMessage);
                    }break;
                }
                // The message time is the received msgTime, not the moment the object was built.
                um.setTime(msgTime);
                msgListener.onMessageReceived(args);
            }
        }
    }

    @Override
    public void onReply(int uMId, byte replyType, byte additionNumbers,
                        long msgId)
    {
        // Only replies from the server are handled, as Msg_ServerSuccess. additionNumbers 0 sets
        // detail Msg_Offline, any other value leaves Msg_Unkown.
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

        // Only replyType 0 is reported, as Msg_Success. Other types are ignored.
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
