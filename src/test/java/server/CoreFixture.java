package server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.net.UmPackager;
import cn.beldano.um3.toolKits.SimpleCrypto;

/**
 * Test data for the core tests, put straight into the stand-in server's store: an organisation
 * with staff, personal accounts, a pushed message; and a way to cut the clients' TCP links.
 */
public final class CoreFixture {

	private CoreFixture() {
	}

	/**
	 * Points the app at the server: the UMConfiguration prefs, the leaf address and Core's sockets.
	 * The app's start-up request to the default address fails and starts Core's reconnect thread
	 * (and an earlier test may have left one running). Each is stopped and its current pass let
	 * end, until none has run for a while; then a leaf-server request of the app's own closes the
	 * main link (so no earlier request's answer closes the sockets under the test) and is awaited.
	 */
	public static void pointAppAt(StandInServer s) throws Exception {
		MConfiguration.getInstance().saveIpAddress("127.0.0.1");
		MConfiguration.getInstance().savePort(s.port());
		MConfiguration.getInstance().setIpAndPort();
		MyApp.myApp.leafServerPort = s.port();
		for (int i = 0; i < 40 && !Core.getInstance().isReConnectting(); i++) {
			Thread.sleep(50);
		}
		settleReconnect();
		String[] leaf = MyApp.myApp.leafServerAdd;
		MyApp.myApp.getLeafServer.getLeafServer();
		for (long end = System.currentTimeMillis() + 20000; MyApp.myApp.leafServerAdd == leaf
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		settleReconnect();
		Core.getInstance().cleanSocket(true);
		Core.getInstance().Udp().setIP("127.0.0.1", s.port());
	}

	/**
	 * Call before the login: a condition that holds once a login answer has come and none for
	 * 500 ms since. The login goes out twice when it opens the connection (SimpleTCP sends it again
	 * once connected); a late second answer would undo a test's change of user.
	 */
	public static Callable<Boolean> loginAnswersSettled() {
		final long[] last = { Long.MAX_VALUE };
		MyApp.myApp.enterprise.tax_login.event.put("CoreFixture", (type, result, bean, md5, userType) -> {
			last[0] = System.currentTimeMillis();
		});
		return () -> System.currentTimeMillis() - last[0] > 500;
	}

	/** Stops reconnect threads until none has been started for 300 ms (20 s at most). */
	private static void settleReconnect() throws Exception {
		long quiet = System.currentTimeMillis();
		for (long end = quiet + 20000; System.currentTimeMillis() - quiet < 300 && System.currentTimeMillis() < end;) {
			Thread t = ReflectionHelpers.getField(Core.getInstance(), "reconn_thread");
			if (t != null) {
				Core.getInstance().stopReconnect();
				// the pass under way ends in the thread's 10 s sleep, after which it quits
				for (long passEnd = System.currentTimeMillis() + 10000; t.isAlive()
						&& t.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < passEnd;) {
					Thread.sleep(10);
				}
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
	}

	public static int addOrg(StandInServer s, String name) throws Exception {
		synchronized (s.store) {
			Store.Org o = s.store.newOrg(s.web());
			o.name = name;
			o.shortName = name;
			return o.id;
		}
	}

	/** The org's template module of this caption, with the fields AppHttpRequest stores. */
	public static UMTaxBean module(StandInServer s, int orgId, String caption) {
		JSONObject m = s.store.row("function:" + orgId, "sCaption", caption);
		UMTaxBean b = new UMTaxBean();
		b.setSCaption(caption);
		b.setItype(m.optInt("itype"));
		b.setMode(m.optInt("mode"));
		b.setSUrl(m.optString("sUrl"));
		b.setEditmode(m.optInt("editmode"));
		b.setEditurl(m.optString("editurl"));
		return b;
	}

	/** Adds staff to the org; returns its umid. */
	public static int addStaff(StandInServer s, int orgId, String phone, String name, String pwd) {
		synchronized (s.store) {
			return s.store.addStaff(s.store.org(orgId), phone, name, "", pwd, 1).umid;
		}
	}

	/** A personal account (type 8 login); returns its umid. */
	public static int addUser(StandInServer s, String phone) {
		return s.store.userByPhone(phone, true).umid;
	}

	/** Stores a text message (0x57 mode 20) for `to` and pushes it; returns its guid. */
	public static String pushMessage(StandInServer s, int orgId, int from, int to, String text) throws Exception {
		Store.Msg m = new Store.Msg();
		UUID guid = UUID.randomUUID();
		m.orgId = orgId;
		m.from = from;
		m.to = to;
		m.text = text;
		m.guid = bytes(guid);
		m.extra = new byte[0];
		m.json = "{}";
		m.time = System.currentTimeMillis();
		synchronized (s.store) {
			s.store.msgs.add(m);
		}
		s.push(to, OrgRequests.push(m));
		return guid.toString();
	}

	/** Pushes a work reminder (0x57 mode 58) of this type to `to`, as the server does on its cause. */
	public static void remind(StandInServer s, int orgId, int to, int type, JSONObject item) throws Exception {
		OrgRequests.appPush(s, to, orgId, type, item);
	}

	/** True once the receiver's receipt for this message reached the server. */
	public static boolean delivered(StandInServer s, String guid) {
		synchronized (s.store) {
			for (Store.Msg m : s.store.msgs) {
				if (Arrays.equals(m.guid, bytes(UUID.fromString(guid)))) {
					return m.delivered;
				}
			}
		}
		return false;
	}

	private static byte[] bytes(UUID u) {
		return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
	}

	/** The TCP connection the server holds for this umid, or null. */
	public static Object tcpOf(StandInServer s, int umid) {
		return s.tcpByUmid.get(umid);
	}

	/** Closes every client TCP connection, as a server dropping its sockets. */
	public static void dropTcp(StandInServer s) throws Exception {
		for (StandInServer.Peer p : s.tcpByUmid.values()) {
			p.socket.close();
		}
	}

	/** A second client on a raw socket, logged in with type 8. */
	public static final class Peer implements AutoCloseable {
		private final Socket socket;
		private final UmPackager packer = new UmPackager();
		private byte[] acc = new byte[0];

		public Peer(StandInServer s, int umid, String phone) throws Exception {
			socket = new Socket("127.0.0.1", s.port());
			socket.setSoTimeout(200);
			byte[] login = Buf.out(8).i32(umid).e8(phone).u8(0x33).s8("1.0").array();
			OutputStream os = socket.getOutputStream();
			os.write(packer.pack(login, 0, login.length));
			os.flush();
		}

		/** Sends a request frame (its type byte first) as this client. */
		public void send(byte[] plain) throws Exception {
			socket.getOutputStream().write(packer.pack(plain, 0, plain.length));
		}

		/** Sends a message in a circle (0x61) of this type with its extras, as the app's chat does. */
		public void sendCircleMessage(int umid, int circleId, String text, int type, String... extras) throws Exception {
			Buf.Out ex = new Buf.Out();
			for (String e : extras)
				ex.s32(e);
			byte[] cipher = SimpleCrypto.encrypt(ex.array());
			byte[] msg = Buf.out(0x61).i32(umid).i32(circleId).u8(0).i32(1).e32(text).u8(type).i32(cipher.length)
					.bytes(cipher).bytes(bytes(UUID.randomUUID())).array();
			socket.getOutputStream().write(packer.pack(msg, 0, msg.length));
		}

		/** Sends a personal message (0x57 mode 20) of this type with its extras, as the app's chat does; returns its guid. */
		public String sendMessage(int umid, int orgId, int to, String text, int type, String... extras) throws Exception {
			Buf.Out ex = new Buf.Out();
			for (String e : extras)
				ex.s32(e);
			byte[] cipher = SimpleCrypto.encrypt(ex.array());
			UUID guid = UUID.randomUUID();
			send(Buf.out(0x57).i32(umid).u8(20).i32(0).i32(orgId).i32(to).uuid(guid).i32(Buf.encMsg(text).length)
					.bytes(Buf.encMsg(text)).u8(type).i32(cipher.length).bytes(cipher).s16("{\"sign\":0}").array());
			return guid.toString();
		}

		/** Publishes a notice to these phones (0x59 s0, receivers by phone), as the notice screen does. */
		public void sendNotice(int umid, int orgId, String phones, int txtId, String text) throws Exception {
			byte[] msg = Buf.out(0x59).i32(umid).u8(0).i32(0).i32(orgId).u8(3).s32(phones).u8(0).i32(txtId)
					.s32(text).s32("").array();
			socket.getOutputStream().write(packer.pack(msg, 0, msg.length));
		}

		/** Waits up to ms for a type-14 message and returns its text, or null. */
		public String nextMessage(long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[8192];
			while (System.currentTimeMillis() < end) {
				int n;
				try {
					n = in.read(buf);
				} catch (java.net.SocketTimeoutException e) {
					continue;
				}
				if (n < 0) {
					return null;
				}
				acc = Arrays.copyOf(acc, acc.length + n);
				System.arraycopy(buf, 0, acc, acc.length - n, n);
				while (acc.length >= 5) {
					int len = (acc[3] & 0xff) | (acc[4] & 0xff) << 8;
					if (acc.length < 5 + len) {
						break;
					}
					packer.clearCache();
					packer.appendData(acc, 0, 5 + len);
					byte[] plain = packer.unpack(true);
					acc = Arrays.copyOfRange(acc, 5 + len, acc.length);
					if (plain != null && plain.length > 0 && plain[0] == 14) {
						Buf.In m = new Buf.In(plain).skip(13);
						return Buf.decMsg(m.bytes(m.i32()));
					}
				}
			}
			return null;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
