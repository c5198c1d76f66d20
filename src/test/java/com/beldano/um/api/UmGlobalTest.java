package com.beldano.um.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.CallService;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import server.CoreFixture;
import server.StandInServer;

/**
 * The SDK: UmGlobal.login reports success; UmMessage.sendMessage reaches the other client and the
 * server's ack reports Msg_ServerSuccess; texts sent to a user after he logged out reach
 * UmMessage's listener, in the order sent, when he logs in again; an app user's texts (0x57 sub 20)
 * reach it, once each, in order; a heartbeat that a login starts after a logout (the login
 * result's listener logged out) does not bring the user back online; a call listener that
 * leaves as a call comes in leaves the next listener to hear the call.
 */
@RunWith(RobolectricTestRunner.class)
public class UmGlobalTest {

	private StandInServer server;
	private final List<UmGlobalResultArgs> results = new java.util.concurrent.CopyOnWriteArrayList<UmGlobalResultArgs>();
	private final UmGlobal$GlobalListener collector = new UmGlobal$GlobalListener() {
		public void onStatusChanged(int newStatus) {
		}

		public void onError(int code, String argname, Exception ex, Object userstate) {
		}

		public void onResult(UmGlobalResultArgs arg) {
			results.add(arg);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, 0, 0);
		CoreFixture.pointAppAt(server);
		UmGlobal.getInstance().addListener(collector);
	}

	@After
	public void tearDown() {
		UmGlobal.getInstance().logout();
		UmGlobal.getInstance().globalListeners.remove(collector);
		server.stop();
	}

	/** Logs in over the SDK and waits (5 s at most) for the login's result in results. */
	private void login(String phone, int umid) throws InterruptedException {
		results.clear();
		UmGlobal.getInstance().login(MyApp.myApp, phone, 1, umid, "", "");
		long end = System.currentTimeMillis() + 5000;
		while (results.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	@Test
	public void loginSucceedsAndAMessageReachesThePeer() throws Exception {
		int me = CoreFixture.addUser(server, "13900000001");
		int peerUmid = CoreFixture.addUser(server, "13900000002");
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, peerUmid, "13900000002")) {
			login("13900000001", me);
			assertEquals(UmErrorArgs$UmResultCode.UM_Success, results.get(0).getResultCode());

			final List<UmMessageStatus> states = new java.util.concurrent.CopyOnWriteArrayList<UmMessageStatus>();
			UmMessage$MessageListener sent = new UmMessage$MessageListener() {
				public void onMessageStatusChanged(UmMessageStatusArgs args) {
					states.add(args.getStatus());
				}

				public void onMessageReceived(UmMessageArgs args) {
				}
			};
			UmMessage.getInstance().addListener(sent);
			try {
				UmMessage.getInstance().sendMessage(new UmTextMsg(new UmContact(peerUmid), "你好", 7));
				assertEquals("你好", peer.nextMessage(5000));
				long end = System.currentTimeMillis() + 5000;
				while (!states.contains(UmMessageStatus.Msg_ServerSuccess) && System.currentTimeMillis() < end) {
					Thread.sleep(50);
				}
				assertTrue(states.toString(), states.contains(UmMessageStatus.Msg_ServerSuccess));
			} finally {
				UmMessage.getInstance().removeListener(sent);
			}
		}
	}

	@Test
	public void aTextSentWhileLoggedOutIsHeardAtLogin() throws Exception {
		if (UMService.umService != null)
			UMService.umService.onDestroy(); // the app's service, left by an earlier test in this JVM
		int me = CoreFixture.addUser(server, "13900000001");
		int peerUmid = CoreFixture.addUser(server, "13900000002");
		final List<UmMessageStatus> states = new java.util.concurrent.CopyOnWriteArrayList<UmMessageStatus>();
		final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
		UmMessage$MessageListener listener = new UmMessage$MessageListener() {
			public void onMessageStatusChanged(UmMessageStatusArgs args) { // the server holds it
				if (args.getStatus() == UmMessageStatus.Msg_ServerSuccess)
					states.add(args.getStatus());
			}

			public void onMessageReceived(UmMessageArgs args) {
				heard.add(args.getMessage().getContact().getID() + ":" + args.getMessage().getContent());
			}
		};
		UmMessage.getInstance().addListener(listener);
		try {
			// I log in and out; the peer sends me two texts meanwhile: the server holds them
			login("13900000001", me);
			UmGlobal.getInstance().logout();
			login("13900000002", peerUmid);
			UmMessage.getInstance().sendMessage(new UmTextMsg(new UmContact(me), "你好", 7));
			UmMessage.getInstance().sendMessage(new UmTextMsg(new UmContact(me), "在吗", 8));
			long end = System.currentTimeMillis() + 5000;
			while (states.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			UmGlobal.getInstance().logout();

			UmGlobal.getInstance().login(MyApp.myApp, "13900000001", 1, me, "", "");
			end = System.currentTimeMillis() + 5000;
			while (heard.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals("[" + peerUmid + ":你好, " + peerUmid + ":在吗]", heard.toString());
		} finally {
			UmMessage.getInstance().removeListener(listener);
		}
	}

	@Test
	public void noHeartbeatAfterALogout() throws Exception {
		if (UMService.umService != null)
			UMService.umService.onDestroy(); // the app's service, left by an earlier test in this JVM
		final int me = CoreFixture.addUser(server, "13900000001");
		UmGlobal$GlobalListener leaver = new UmGlobal$GlobalListener() {
			public void onStatusChanged(int newStatus) {
			}

			public void onError(int code, String argname, Exception ex, Object userstate) {
			}

			public void onResult(UmGlobalResultArgs arg) { // logs out before the login starts its heartbeat
				UmGlobal.getInstance().logout();
			}
		};
		UmGlobal.getInstance().addListener(leaver);
		try {
			login("13900000001", me);
			assertEquals(UmErrorArgs$UmResultCode.UM_Success, results.get(0).getResultCode());
			Thread.sleep(1500);
			assertNull("a heartbeat brought me back online", CoreFixture.tcpOf(server, me));
		} finally {
			UmGlobal.getInstance().globalListeners.remove(leaver);
		}
	}

	@Test
	public void anAppUsersTextsAreHeard() throws Exception {
		if (UMService.umService != null)
			UMService.umService.onDestroy(); // the app's service, left by an earlier test in this JVM
		int org = CoreFixture.addOrg(server, "测试公司");
		int me = CoreFixture.addStaff(server, org, "13800000001", "李四", "123456");
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "张三", "abc12345");
		final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
		UmMessage$MessageListener listener = new UmMessage$MessageListener() {
			public void onMessageStatusChanged(UmMessageStatusArgs args) {
			}

			public void onMessageReceived(UmMessageArgs args) {
				heard.add(args.getMessage().getContact().getID() + ":" + args.getMessage().getContent());
			}
		};
		UmMessage.getInstance().addListener(listener);
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			login("13800000001", me);
			String first = peer.sendMessage(colleague, org, me, "李四你好", 0);
			long end = System.currentTimeMillis() + 5000;
			while (!CoreFixture.delivered(server, first) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			String second = peer.sendMessage(colleague, org, me, "收到两条", 0);
			end = System.currentTimeMillis() + 5000;
			while (!CoreFixture.delivered(server, second) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals("[" + colleague + ":李四你好, " + colleague + ":收到两条]", heard.toString());
		} finally {
			UmMessage.getInstance().removeListener(listener);
		}
	}

	@Test
	public void aCallListenerThatLeavesOnTheCallLeavesTheNextOneToHearIt() throws Exception {
		final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
		class Ear implements UmCall$CallListener {
			final boolean once;

			Ear(boolean once) {
				this.once = once;
			}

			public void onCallStarted(UmCallArgs args) { // a one-shot listener leaves at its first call
				heard.add(once + ":" + args.getContact().getID());
				if (once)
					UmCall.getInstance().removeCallListener(this);
			}

			public void onCallError(UmErrorArgs args) {
			}

			public void onCallRinging(UmCallArgs args) {
			}

			public void onCallAnswered(UmCallArgs args) {
			}

			public void onCallHangup(UmCallArgs args) {
			}

			public void onCallRejected(UmCallArgs args) {
			}
		}
		login("13900000001", CoreFixture.addUser(server, "13900000001"));
		Ear first = new Ear(true), second = new Ear(false);
		UmCall.getInstance().addCallListener(first);
		UmCall.getInstance().addCallListener(second);
		try { // a call from 42 comes in
			((CallService) UmCoreManager.getInstance().getService((byte) 5)).onGetAudioMsg(42, 1, 0, null);
			assertEquals("[true:42, false:42]", heard.toString());
		} finally {
			UmCall.getInstance().removeCallListener(first);
			UmCall.getInstance().removeCallListener(second);
		}
	}
}
