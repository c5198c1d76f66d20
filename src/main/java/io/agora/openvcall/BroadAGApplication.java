/*
 * Lazily created process-wide holder for one BroadWorkerThread and shared video settings.
 * initWorkerThread creates and starts the thread once. deInitWorkerThread stops it, waits for it
 * to end and clears it, so a later init can start a new one. Every instance method locks this
 * object, so these calls never overlap.
 */
package io.agora.openvcall;

import cn.beldano.um3.data.MyApp;

import io.agora.openvcall.model.BroadWorkerThread;
import io.agora.openvcall.model.CurrentUserSettings;

public class BroadAGApplication {

    public static final CurrentUserSettings mVideoSettings = new CurrentUserSettings();
    private BroadWorkerThread mWorkerThread;

    public static BroadAGApplication g_obj = null;

    public static synchronized BroadAGApplication shared() {
        if (g_obj == null)
            g_obj = new BroadAGApplication();
        return g_obj;
    }

    public synchronized void initWorkerThread() {
        if (mWorkerThread == null) {
            mWorkerThread = new BroadWorkerThread(MyApp.myApp.getApplicationContext());
            mWorkerThread.start();

            mWorkerThread.waitForReady();
        }
    }

    public synchronized BroadWorkerThread getWorkerThread() {
        return mWorkerThread;
    }

    /**
     * Requires a prior initWorkerThread, since exit is called on the held thread without a null
     * check.
     */
    public synchronized void deInitWorkerThread() {
        mWorkerThread.exit();
        try {
            mWorkerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Cleared even when the join is interrupted.
        mWorkerThread = null;
    }

}
