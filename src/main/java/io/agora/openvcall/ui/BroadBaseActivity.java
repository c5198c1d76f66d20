package io.agora.openvcall.ui;

import android.app.Activity;
import android.os.Bundle;

import io.agora.openvcall.BroadAGApplication;
import io.agora.openvcall.model.BroadWorkerThread;
import io.agora.openvcall.model.EngineConfig;
import io.agora.openvcall.model.MyEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * Base of the video screens: once the screen is created it starts the shared worker thread and
 * calls initUIandEvent (join the channel); when it is destroyed, deInitUIandEvent (leave it).
 */
public abstract class BroadBaseActivity extends Activity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        BroadAGApplication.shared().initWorkerThread();
        initUIandEvent();
    }

    protected abstract void initUIandEvent();

    protected abstract void deInitUIandEvent();

    @Override
    protected void onDestroy() {
        deInitUIandEvent();
        super.onDestroy();
    }

    protected RtcEngine rtcEngine() {
        return worker().getRtcEngine();
    }

    protected final BroadWorkerThread worker() {
        return BroadAGApplication.shared().getWorkerThread();
    }

    protected final EngineConfig config() {
        return worker().getEngineConfig();
    }

    protected final MyEngineEventHandler event() {
        return worker().eventHandler();
    }
}
