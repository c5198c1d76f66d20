package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONObject;

import cn.beldano.um3.net.UmPackager;

/**
 * Part of the stand-in for the app's server (see StandInServer): the file server (port 4667)
 * that cn.beldano.enterprise.protocol.file.FileTrans_Upload/Download talk to. Frames as
 * UmPackager; each packet is u16 jlen, json, u16 dlen, data. Files are kept in memory by their
 * remoteName (md5). Actions: 0 login, 1 quit, 2 query, 3 file info, 4 data, 5 size, 6 get data.
 */
final class FileServer {
	private static final int CHUNK = 31000;
	private final StandInServer server;
	private final ServerSocket socket;
	private volatile boolean running = true;

	FileServer(StandInServer server, int port) throws IOException {
		this.server = server;
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName(StandInServer.LEAF), port));
		StandInServer.thread("stand-in-files", this::accept);
	}

	int port() {
		return socket.getLocalPort();
	}

	void stop() {
		running = false;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private void accept() {
		while (running) {
			try {
				Socket s = socket.accept();
				StandInServer.thread("stand-in-file", () -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		UmPackager packer = new UmPackager();
		byte[] acc = new byte[0];
		byte[] buf = new byte[65536];
		Upload up = new Upload();
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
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
					byte[] plain;
					try {
						packer.clearCache();
						packer.appendData(acc, start, 5 + len);
						plain = packer.unpack(true);
					} catch (Throwable e) {
						plain = null;
					}
					start += 5 + len;
					if (plain != null && plain.length > 2) {
						if (!request(plain, up, out, packer)) {
							return;
						}
					}
				}
				acc = Arrays.copyOfRange(acc, start, acc.length);
			}
		} catch (Exception ignored) {
		}
	}

	private static final class Upload {
		String name;
		byte[] data;
	}

	private boolean request(byte[] p, Upload up, OutputStream out, UmPackager packer) throws Exception {
		Buf.In in = new Buf.In(p);
		JSONObject j = new JSONObject(Buf.str(in.bytes(in.i16() & 0xffff)));
		byte[] data = in.left() >= 2 ? in.bytes(in.i16() & 0xffff) : new byte[0];
		int action = j.optInt("action");
		String name = j.optString("remoteName");
		JSONObject r = new JSONObject().put("action", action).put("cid", j.optString("cid")).put("error", 0)
				.put("servertime", Buf.date(System.currentTimeMillis()));
		byte[] stored;
		synchronized (server.store) {
			stored = server.store.files.get(name);
			if (stored == null && name.endsWith("_min")) { // a thumbnail: the stand-in serves the picture itself
				stored = server.store.files.get(name.substring(0, name.length() - 4));
			}
		}
		switch (action) {
		case 0: // login: umid with password = umid
			if (server.store.user(j.optInt("umid")) == null) {
				r.put("error", 1);
			}
			break;
		case 1: // quit
			send(out, packer, r, null);
			return false;
		case 2: // query: error 0 = the file is there
			r.put("error", stored == null ? 1 : 0);
			break;
		case 3: // file info of an upload
			up.name = name;
			up.data = new byte[(int) j.optLong("totalSize")];
			r.put("startPos", "0").put("totalSize", String.valueOf(up.data.length)).put("packid", 0)
					.put("packageSize", CHUNK);
			break;
		case 4: { // data of an upload
			long pos = j.optLong("startPos");
			if (up.data == null || pos < 0 || pos + data.length > up.data.length) {
				r.put("error", 1);
				break;
			}
			System.arraycopy(data, 0, up.data, (int) pos, data.length);
			r.put("packid", j.optInt("packid")).put("startPos", String.valueOf(pos + data.length))
					.put("totalSize", String.valueOf(up.data.length)).put("finish", j.optInt("finish"));
			if (j.optInt("finish") == 0) {
				synchronized (server.store) {
					server.store.files.put(up.name, up.data);
				}
			}
			break;
		}
		case 5: // size of a download
			if (stored == null) {
				r.put("error", 1);
			} else {
				r.put("totalSize", String.valueOf(stored.length));
			}
			break;
		case 6: { // the data of a download from startPos, in chunks; the last has finish 0
			int pos = (int) j.optLong("startPos");
			if (stored == null || pos < 0 || pos > stored.length) {
				r.put("error", 1);
				break;
			}
			int packid = 0;
			do {
				int end = Math.min(stored.length, pos + CHUNK);
				JSONObject c = new JSONObject(r.toString()).put("startPos", String.valueOf(pos))
						.put("totalSize", String.valueOf(stored.length)).put("packid", packid++)
						.put("packageSize", end - pos).put("finish", end == stored.length ? 0 : 1);
				send(out, packer, c, Arrays.copyOfRange(stored, pos, end));
				pos = end;
			} while (pos < stored.length);
			return true;
		}
		default:
			r.put("action", 8).put("error", 1);
		}
		send(out, packer, r, null);
		return true;
	}

	private static void send(OutputStream out, UmPackager packer, JSONObject j, byte[] data) throws Exception {
		Buf.Out o = new Buf.Out().s16(j.toString());
		o.i16(data == null ? 0 : data.length);
		if (data != null) {
			o.bytes(data);
		}
		byte[] plain = o.array();
		out.write(packer.pack(plain, 0, plain.length));
		out.flush();
	}
}
