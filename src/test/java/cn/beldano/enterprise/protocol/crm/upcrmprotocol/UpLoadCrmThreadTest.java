/*
 * Checks that a CRM record stored locally as not yet uploaded is sent by UpLoadCrmThread to a
 * local server, and once answered no longer counts as pending while staying in the table. Setup
 * points the app's TCP core at that server. Teardown stops reconnecting and closes the socket
 * before it stops the server.
 */
package cn.beldano.enterprise.protocol.crm.upcrmprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import server.CoreFixture;
import server.StandInServer;

/** A CRM record written while offline (status 0) is sent by UpLoadCrmThread and marked uploaded on the answer. */
@RunWith(RobolectricTestRunner.class)
public class UpLoadCrmThreadTest {

	private StandInServer server;
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		MyApp.myApp = app;
		server = StandInServer.start(0, 0, 0);
		CoreFixture.pointAppAt(server); // stops the reconnect that the app's start-up request began
		Core.getInstance().Tcp().setAddressAndPort("127.0.0.1", server.port());
	}

	@After
	public void tearDown() {
		Core.getInstance().stopReconnect();
		Core.getInstance().cleanSocket(true);
		server.stop();
	}

	/**
	 * Counts the rows that QueryNoUpOk returns with this packid. Each call opens and closes its
	 * own adapter.
	 */
	private int pending(String packid) {
		OrgCrmMsgAdapter db = new OrgCrmMsgAdapter(app);
		db.open();
		int n = 0;
		for (CrmMessage m : db.QueryNoUpOk()) {
			if (packid.equals(m.getPackid())) {
				n++;
			}
		}
		db.close();
		return n;
	}

	@Test
	public void queuedRecordIsSentWhenServerAnswers() throws Exception {
		String packid = "{7F1C2A9E-0000-4000-8000-000000000001}";
		OrgCrmMsgAdapter db = new OrgCrmMsgAdapter(app);
		db.open();
		db.insertData(0, 0, "{C1}", packid, "拜访客户", 0L, 0L, System.currentTimeMillis(), "", 0, 0, 0, 0, 0, 0, "");
		db.close();
		assertEquals(1, pending(packid));

		// run is called on the test thread, but the record is marked only when the server's answer
		// is handled. The loop therefore polls for up to 200 × 25 ms = 5 s.
		new UpLoadCrmThread(app, UpLoadCrmThread.UPLOADCRMMESSAGE).run();
		for (int i = 0; i < 200 && pending(packid) > 0; i++) {
			Thread.sleep(25);
		}
		assertEquals(0, pending(packid));
		db.open();
		// The record must still exist after the upload, because it is marked rather than deleted.
		assertTrue(db.QueryMessageFromPackid(packid) != null);
		db.close();
	}
}
