package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import cn.beldano.um3.net.UmPackager;

/**
 * Stand-in for the app's server, which is not available: a small Java program that listens on
 * 127.0.0.1 and speaks the app's protocol. The main port (4666 by default) takes TCP and UDP,
 * framed as cn.beldano.um3.net.UmPackager frames them and ciphered by the app's SimpleCrypto;
 * HTTP form posts are served on 2339 and the file server on 4667; standalone, port 80 answers the
 * network-time request of the sign-in (its Date header). Accounts, organisations, staff,
 * messages and records are kept in memory (Store); each request is answered from what is stored,
 * and messages, calls and pushes are relayed between the logged-in clients.
 *
 * Start standalone: {@code mvn -q compile exec:java -Dexec.mainClass=server.StandInServer}
 * (optional -Dexec.args="port"). Verification codes, which a real server sends by SMS, are
 * printed on the console. In a test: {@code StandInServer s = StandInServer.start(0);}
 * then {@code s.port()}, {@code s.lastCode(phone)} and {@code s.stop()}.
 *
 * It runs in the Robolectric test JVM and in a plain JVM: UmPackager is only handed whole
 * frames, so the android.util.Log calls of its error paths (native in a plain JVM) are not
 * reached; a frame that still fails is dropped.
 */
public final class StandInServer {
	public static final int DEFAULT_PORT = 4666;
	public static final int HTTP_PORT = 2339;
	public static final int FILE_PORT = 4667;
	/** Port of the network-time page (http://www.baidu.com/ through stubs/server/hosts). */
	static final int TIME_PORT = 80;
	/** The leaf server address handed out by type 102. */
	static final String LEAF = "127.0.0.1";

	final Store store = new Store();
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final HttpRequests http;
	private final FileServer files;
	private final Router router = new Router(this);
	private volatile boolean running = true;
	private final List<Peer> peers = new ArrayList<>();
	/** Logged-in clients: umid -> TCP connection / UDP address. */
	final Map<Integer, Peer> tcpByUmid = new ConcurrentHashMap<>();
	final Map<Integer, SocketAddress> udpByUmid = new ConcurrentHashMap<>();
	/** The devices an account is logged in on at once (a phone, the PC client): umid -> uuid -> TCP. */
	final Map<Integer, Map<String, Peer>> devices = new ConcurrentHashMap<>();
	private final Map<String, Long> recentTcp = new ConcurrentHashMap<>();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in-timer");
		t.setDaemon(true);
		return t;
	});

	/** A client connection (TCP) or a UDP sender address, the way replies go back. */
	final class Peer {
		final Socket socket;
		final SocketAddress address;
		final UmPackager packer = new UmPackager();
		volatile int umid;
		/** The device its login (0x57 sub 12) names: organisation, uuid, name, platform. */
		volatile int orgId;
		volatile String uuid = "", device = "", platform = "";

		Peer(Socket socket, SocketAddress address) {
			this.socket = socket;
			this.address = address;
		}

		boolean isTcp() {
			return socket != null;
		}

		/** Frames and sends one plain packet. */
		boolean send(byte[] plain) {
			try {
				byte[] frame;
				synchronized (packer) {
					frame = packer.pack(plain, 0, plain.length);
				}
				if (socket != null) {
					synchronized (this) {
						OutputStream os = socket.getOutputStream();
						os.write(frame);
						os.flush();
					}
				} else {
					udp.send(new DatagramPacket(frame, frame.length, address));
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private StandInServer(int port, int httpPort, int filePort) throws IOException {
		InetAddress lo = InetAddress.getByName(LEAF);
		ServerSocket t;
		DatagramSocket u;
		while (true) {
			t = new ServerSocket();
			t.setReuseAddress(true);
			t.bind(new InetSocketAddress(lo, port));
			try {
				u = new DatagramSocket(new InetSocketAddress(lo, t.getLocalPort()));
				break;
			} catch (java.net.BindException e) { // a free TCP port whose UDP twin a client holds: take another
				t.close();
				if (port != 0)
					throw e;
			}
		}
		tcp = t;
		udp = u;
		http = new HttpRequests(this, httpPort);
		files = new FileServer(this, filePort);
		thread("stand-in-tcp", this::acceptLoop);
		thread("stand-in-udp", this::udpLoop);
	}

	/** Starts the server on 127.0.0.1: TCP+UDP on port (0 = a free port), HTTP 2339, files 4667. */
	public static StandInServer start(int port) throws IOException {
		return start(port, HTTP_PORT, FILE_PORT);
	}

	/** As start(port), with the HTTP and file ports chosen (0 = a free port). */
	public static StandInServer start(int port, int httpPort, int filePort) throws IOException {
		return new StandInServer(port, httpPort, filePort);
	}

	Router router() {
		return router;
	}

	public int port() {
		return tcp.getLocalPort();
	}

	public int httpPort() {
		return http.port();
	}

	public int filePort() {
		return files.port();
	}

	/** The HTTP address of this server, as the organisation's modules and the login reply give it. */
	String web() {
		return "http://" + LEAF + ":" + httpPort();
	}

	/** The last verification code "sent" to this phone (types 52 / 0x57-69), or -1. */
	public int lastCode(String phone) {
		synchronized (store) {
			Integer c = store.codes.get(phone);
			return c == null ? -1 : c;
		}
	}

	public void stop() {
		running = false;
		close(tcp);
		udp.close();
		http.stop();
		files.stop();
		timer.shutdownNow();
		synchronized (peers) {
			for (Peer p : peers) {
				close(p.socket);
			}
			peers.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StandInServer s = start(port);
		System.out.println("stand-in server on " + LEAF + ": tcp/udp " + s.port() + ", http " + s.httpPort()
				+ ", files " + s.filePort());
		try { // the network time of the sign-in: www.baidu.com (stubs/server/hosts) on port 80
			HttpRequests.timeServer(TIME_PORT);
		} catch (IOException e) {
			log("network time on port " + TIME_PORT + ": " + e);
		}
		Thread.currentThread().join();
	}

	static void log(String s) {
		System.out.println("[stand-in] " + s);
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ignored) {
		}
	}

	static Thread thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = tcp.accept();
				Peer p = new Peer(s, s.getRemoteSocketAddress());
				synchronized (peers) {
					peers.add(p);
				}
				thread("stand-in-conn", () -> readLoop(p));
			} catch (IOException e) {
				if (running) {
					log("accept: " + e);
				}
			}
		}
	}

	/** Cuts the TCP stream into whole frames and hands each to UmPackager. */
	private void readLoop(Peer p) {
		byte[] acc = new byte[0];
		byte[] buf = new byte[32768];
		try {
			InputStream in = p.socket.getInputStream();
			int n;
			while (running && (n = in.read(buf)) > 0) {
				acc = Arrays.copyOf(acc, acc.length + n);
				System.arraycopy(buf, 0, acc, acc.length - n, n);
				int start = 0;
				while (true) {
					while (start < acc.length && acc[start] != UmPackager.UmStart) {
						start++;
					}
					if (acc.length - start < 5) {
						break;
					}
					int len = (acc[start + 3] & 0xff) | (acc[start + 4] & 0xff) << 8;
					if (acc.length - start < 5 + len) {
						break;
					}
					byte[] plain = unpack(p.packer, acc, start, 5 + len);
					start += 5 + len;
					if (plain != null && plain.length > 0) {
						recentTcp.put(key(plain), System.currentTimeMillis());
						handle(plain, p);
					}
				}
				acc = Arrays.copyOfRange(acc, start, acc.length);
			}
		} catch (IOException ignored) {
		} finally {
			close(p.socket);
			synchronized (peers) {
				peers.remove(p);
			}
			deviceOut(p);
			if (p.umid != 0 && tcpByUmid.get(p.umid) == p) {
				tcpByUmid.remove(p.umid);
				try {
					router.core.statusChanged(p.umid);
				} catch (Exception ignored) {
				}
			}
		}
	}

	private static byte[] unpack(UmPackager packer, byte[] data, int off, int len) {
		try {
			synchronized (packer) {
				packer.clearCache();
				packer.appendData(data, off, len);
				return packer.unpack(true);
			}
		} catch (Throwable e) { // a bad frame; in a plain JVM UmPackager's Log calls throw
			return null;
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[65536];
		UmPackager packer = new UmPackager();
		while (running) {
			try {
				DatagramPacket pk = new DatagramPacket(buf, buf.length);
				udp.receive(pk);
				if (pk.getLength() < 5 || buf[0] != UmPackager.UmStart) {
					continue;
				}
				int len = (buf[3] & 0xff) | (buf[4] & 0xff) << 8;
				byte[] plain = unpack(packer, buf, 0, Math.min(pk.getLength(), 5 + len));
				if (plain != null && plain.length > 0) {
					onUdp(plain, new Peer(null, pk.getSocketAddress()));
				}
			} catch (IOException e) {
				if (running) {
					log("udp: " + e);
				}
			}
		}
	}

	/**
	 * The client sends login, heartbeat and receipts over UDP and TCP at once: the UDP copy
	 * notes the client's address (a login's only when it is accepted), and is answered only when
	 * no TCP copy arrives.
	 */
	private void onUdp(byte[] plain, Peer p) {
		int type = plain[0] & 0xff;
		boolean twice = type == 3 || type == 8 || type == 16 || (type == 0x57 && plain.length > 5 && plain[5] == 12);
		if (plain.length >= 5 && (type == 3 || type == 8 || type == 16 || type == 5 || type == 2)) {
			int umid = Router.le32(plain, 1);
			if (umid != 0 && store.user(umid) != null
					&& (type != 8 || router.core.accepts(umid, new Buf.In(plain).skip(5).e8()))) {
				p.umid = umid;
				udpByUmid.put(umid, p.address);
			}
		}
		if (!twice) {
			handle(plain, p);
			return;
		}
		String k = key(plain);
		timer.schedule(() -> {
			Long t = recentTcp.get(k);
			if (t == null || System.currentTimeMillis() - t > 3000) {
				handle(plain, p);
			}
		}, 400, TimeUnit.MILLISECONDS);
	}

	private static String key(byte[] plain) {
		return plain.length + ":" + Arrays.hashCode(plain);
	}

	private void handle(byte[] plain, Peer p) {
		try {
			router.handle(plain, p);
		} catch (Throwable e) {
			log("request type " + (plain[0] & 0xff) + " failed: " + e);
		}
	}

	// ---- sessions and pushes ----

	void bind(Peer p, int umid) {
		if (umid == 0) {
			return;
		}
		p.umid = umid;
		if (p.isTcp()) {
			tcpByUmid.put(umid, p);
		} else {
			udpByUmid.put(umid, p.address);
		}
	}

	boolean isOnline(int umid) {
		return tcpByUmid.containsKey(umid) || udpByUmid.containsKey(umid);
	}

	/**
	 * Sends a packet to a logged-in client (to each device it is logged in on, else TCP first, else
	 * UDP). False when it is not reachable.
	 */
	boolean push(int umid, byte[] plain) {
		return push(umid, plain, null, null);
	}

	/**
	 * As push(umid, plain), to the account's devices that named lists (null: all) but the one
	 * except names; a packet so addressed goes nowhere else.
	 */
	boolean push(int umid, byte[] plain, String except, java.util.Collection<String> named) {
		boolean sent = false;
		Map<String, Peer> mine = devices.get(umid);
		for (Peer d : mine == null ? new ArrayList<Peer>() : mine.values()) {
			if (!d.uuid.equals(except) && (named == null || named.contains(d.uuid))) {
				sent |= d.send(plain);
			}
		}
		if (sent || except != null || named != null) {
			return sent;
		}
		Peer p = tcpByUmid.get(umid);
		if (p != null && p.send(plain)) {
			return true;
		}
		SocketAddress a = udpByUmid.get(umid);
		return a != null && plain.length < 1000 && new Peer(null, a).send(plain);
	}

	/** Relays over the same kind of channel the packet came on, falling back to the other. */
	boolean relay(int umid, byte[] plain, boolean viaUdp) {
		SocketAddress a = udpByUmid.get(umid);
		if (viaUdp && a != null && new Peer(null, a).send(plain)) {
			return true;
		}
		return push(umid, plain);
	}

	// ---- one account on several devices ----

	/**
	 * A login on a TCP connection names its device: kept as one of the account's devices, which
	 * each hear of it (0x57 sub 25, login), and it of each of them.
	 */
	void deviceIn(Peer p, int orgId, String uuid, String name, String platform) {
		if (!p.isTcp() || p.umid == 0 || uuid.isEmpty()) {
			return;
		}
		p.orgId = orgId;
		p.uuid = uuid;
		p.device = name;
		p.platform = platform;
		Map<String, Peer> mine = devices.computeIfAbsent(p.umid, k -> new ConcurrentHashMap<>());
		mine.put(uuid, p);
		for (Peer d : mine.values()) {
			if (d != p) {
				d.send(devicePush(p, 1));
				p.send(devicePush(d, 1));
			}
		}
	}

	/**
	 * A device logged out or lost its link: its account's other devices hear of it (0x57 sub 25,
	 * exit), and one of them is the account's connection. True while the account stays logged in
	 * on another device.
	 */
	boolean deviceOut(Peer p) {
		Map<String, Peer> mine = devices.get(p.umid);
		if (mine == null) {
			return false;
		}
		if (mine.remove(p.uuid, p)) {
			for (Peer d : mine.values()) {
				d.send(devicePush(p, 0));
			}
		}
		for (Peer d : mine.values()) {
			tcpByUmid.replace(p.umid, p, d);
			return true;
		}
		return false;
	}

	/** 0x57 sub 25: umid, u8 0 exit / 1 login, orgid, s8 uuid, s8 name, s8 platform. */
	private static byte[] devicePush(Peer d, int login) {
		return Buf.out(0x57).i32(d.umid).u8(25).u8(login).i32(d.orgId).s8(d.uuid).s8(d.device).s8(d.platform).array();
	}
}
