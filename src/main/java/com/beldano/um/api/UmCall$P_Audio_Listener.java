package com.beldano.um.api;

import cn.beldano.um2.protocol.CallAudioListener;
import cn.beldano.um2.protocol.ChannelListener;
import cn.beldano.um2.protocol.MediaListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 通话信令监听适配器
 */
class UmCall$P_Audio_Listener implements MediaListener, ChannelListener, CallAudioListener,Serializable
{
    private UmCall umCall;

    UmCall$P_Audio_Listener(UmCall umCall)
    {
        this.umCall = umCall;
    }

    @Override
    public void onReply(int contactId, byte replyType, byte messageType,
                        long arg3)
    {

        // Only replyType 1 with messageType 0 is handled. It reports UM_OtherOffline to every
        // listener, and all other replies are ignored.
        if(replyType == 1)
        {
            if(messageType == 0)
            {
                switch (messageType)
                {
                    case 0:
                        UmErrorArgs error = new UmErrorArgs(umCall, UmErrorArgs$UmResultCode.UM_OtherOffline);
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
        // State changes happen inside the listener loop. With no listeners, contact and inCall are
        // never updated.
        boolean conditionalAnswer = (umCall.inCall==false)&&(umCall.contact!=null)&&(contactId == umCall.contact.getID());
        for (UmCall$CallListener listener : new ArrayList<UmCall$CallListener>(umCall.callListeners))
        {
            if(listener!=null)
            {
                // 1 = started, 2 = answered, 3 = hung up, 4 = ringing, 5 = rejected, 6 =
                // conditional answer. Any other value is ignored.
                switch (msgType)
                {
                    case 0x1:
                    {
                        // contact is set before the callback, so listeners can read it.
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
                        // contact is cleared only after notifying, so the callback still sees it.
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
                        // Counts as answered only while not in a call and only for the contact
                        // currently held.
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
