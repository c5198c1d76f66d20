// Stand-in for the Baidu location SDK's LocationClient (the positioning device). There is no
// positioning here: the fix is the last BDLocation given to setLastLocation (by a test, say). A
// started client hands it to its listeners on the main thread when it starts, whenever a new one is
// set and, as the device does, again every scan span of 1000 ms or more until it stops.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final List<LocationClient> started = new ArrayList<LocationClient>();
    private static BDLocation lastLocation;

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
    }

    /** The position every started client reports from now on. */
    public static void setLastLocation(BDLocation location) {
        List<LocationClient> clients;
        synchronized (started) {
            lastLocation = location;
            clients = new ArrayList<LocationClient>(started);
        }
        for (LocationClient c : clients) c.deliver(location);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void start() {
        synchronized (started) {
            if (started.contains(this)) return;
            started.add(this);
        }
        handler.post(scan);
    }

    public void stop() {
        synchronized (started) {
            started.remove(this);
        }
        handler.removeCallbacks(scan);
    }

    /** One locating: the fix to the listeners, and the next one a scan span later (a shorter span locates once). */
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            BDLocation fix;
            synchronized (started) {
                if (!started.contains(LocationClient.this)) return;
                fix = lastLocation;
            }
            if (fix != null) deliver(fix);
            if (option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    public boolean isStarted() {
        synchronized (started) {
            return started.contains(this);
        }
    }

    private void deliver(final BDLocation fix) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStarted()) return;
                List<BDLocationListener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<BDLocationListener>(listeners);
                }
                for (BDLocationListener l : copy) l.onReceiveLocation(fix);
            }
        });
    }
}
