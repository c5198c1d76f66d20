package com.beldano.um.api;

import cn.beldano.um2.protocol.LoginCallback;

import com.beldano.um.service.HeartbeatBroadcast;

import java.io.Serializable;

/**
 * SDK服务状态变更
 */
class UmGlobal$P_Login_Listener implements LoginCallback,Serializable
{
    private UmGlobal umGlobal;

    UmGlobal$P_Login_Listener(UmGlobal umGlobal)
    {
        this.umGlobal = umGlobal;
    }

    @Override
    public void netError()
    {
        // Status is set before notifying, so listeners see InitFailed.
        umGlobal.status = UmGlobal$GlobalStatus.InitFailed;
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
        // stat 0 means success and value becomes the session id. Status is set before any listener
        // runs.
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
                    // Every nonzero stat is reported as UM_ContactIsIllgle.
                    globalListener.onResult(new UmGlobalResultArgs(umGlobal, UmErrorArgs$UmResultCode.UM_ContactIsIllgle));
                }
            }
        }

        if(stat==0)
        {
            // The heartbeat object is made once. The static start runs on every successful result.
            if (umGlobal.heartbeat == null)
                umGlobal.heartbeat = new HeartbeatBroadcast();
            HeartbeatBroadcast.startHeartbeat();
        }
    }
}
