package cn.beldano.um3.ui;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.MyApp;
import server.StandInServer;

/** The stand-in server on loopback, with the app's server setting pointed at it. */
final class StandIn {

	private StandIn() {
	}

	static StandInServer start() throws IOException {
		StandInServer s = StandInServer.start(0);
		MConfiguration.getInstance().saveIpAddress("127.0.0.1");
		MConfiguration.getInstance().savePort(s.port());
		MConfiguration.getInstance().setIpAndPort();
		MyApp.myApp.leafServerPort = s.port();
		return s;
	}

	/** Waits up to 5 s for the server to hold a message to this umid; returns its text or null. */
	static String messageTo(StandInServer s, int to) throws InterruptedException {
		Object store = ReflectionHelpers.getField(s, "store");
		for (int i = 0; i < 100; i++) {
			List<Object> msgs;
			synchronized (store) {
				msgs = new ArrayList<Object>((List<?>) ReflectionHelpers.getField(store, "msgs"));
			}
			for (Object m : msgs) {
				if ((Integer) ReflectionHelpers.getField(m, "to") == to) {
					return ReflectionHelpers.getField(m, "text");
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
