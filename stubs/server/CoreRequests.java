package server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import server.Buf.In;
import server.Buf.Out;
import server.Store.Org;
import server.Store.Staff;
import server.Store.User;

/**
 * Part of the stand-in for the app's server (see StandInServer): the session, account, status,
 * call and profile requests of the core protocol (cn.beldano.um3.protocol).
 */
final class CoreRequests {
	private final StandInServer server;
	private final Store store;
	/** Calls and old-style messages held for a client that was offline: umid -> packets. */
	private final List<Object[]> offline = new ArrayList<>();

	CoreRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	boolean handle(int type, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		switch (type) {
		case 102: // getLeafServer
			from.send(Buf.out(102).s32(StandInServer.LEAF).i32(server.port()).array());
			return true;
		case 8:
			login(in, from);
			return true;
		case 3: { // heartbeat
			int umid = in.i32();
			if (store.user(umid) != null) {
				boolean was = server.isOnline(umid);
				server.bind(from, umid);
				if (!was) {
					statusChanged(umid);
				}
			}
			from.send(Buf.out(3).array());
			return true;
		}
		case 35: { // logout of the device it comes from; the account stays on its other devices
			int umid = in.i32();
			if (!server.deviceOut(from)) {
				server.tcpByUmid.remove(umid);
			}
			server.udpByUmid.remove(umid);
			statusChanged(umid);
			return true;
		}
		case 28: // close TCP: agreed
			from.send(Buf.out(28).u8(0).array());
			return true;
		case 25: // needTCP answer: nothing to do
			return true;
		case 2: { // queryip: the address the client is seen from
			int umid = in.i32();
			from.send(Buf.out(2).i32(umid).i32(0).bytes(Buf.bs(addr(from.address))).array());
			return true;
		}
		case 6: { // queryOtherIP
			int umid = in.i32();
			java.net.SocketAddress a = server.udpByUmid.get(umid);
			if (a == null) {
				from.send(Buf.out(6).u8(0).array());
			} else {
				byte[] s = Buf.bs(addr(a));
				from.send(Buf.out(6).u8(1).i32(umid).i32(s.length).bytes(s).array());
			}
			return true;
		}
		case 52:
			verificationCode(in, from);
			return true;
		case 53:
			activate(in, from);
			return true;
		case 10:
		case 11:
		case 12:
			status(type, in, from);
			return true;
		case 13: { // QueryTelByUMid
			in.i32();
			User u = store.user(in.i32());
			from.send(u == null ? Buf.out(13).u8(1).array() : Buf.out(13).u8(0).i32(u.umid).e8(u.phone).array());
			return true;
		}
		case 5: // audio: relayed to the callee
			audio(p, from);
			return true;
		case 0xc9: // P2P agent messages: relayed
		case 83: // personal card: relayed
		case 16: // receiver's ack: relayed to the sender
			server.relay(Router.le32(p, 5), p, !from.isTcp());
			return true;
		case 19: { // sendPush before a call: 2 = callee offline
			in.i32();
			int to = in.i32();
			from.send(Buf.out(19).i32(to).u8(0).u8(server.isOnline(to) ? 0 : 2).array());
			return true;
		}
		case 18: { // call log
			int umid = in.i32();
			JSONObject r = new JSONObject().put("umid", umid).put("calltype", in.u8()).put("secs", in.i32())
					.put("tel", in.e8()).put("date", System.currentTimeMillis());
			store.rows("calllog").add(r);
			from.send(Buf.out(18).array());
			return true;
		}
		case 40: // VoIP call: billing, the account is unpaid (-5 = no balance)
			from.send(Buf.out(40).u8(-5).array());
			return true;
		case 41: // VoIP recharge: refused
		case 42: // VoIP register with an invitation: refused
			from.send(Buf.out(type).u8(1).array());
			return true;
		case 43: // VoIP balance: 0
			from.send(Buf.out(43).u8(0).s8("").i32(0).array());
			return true;
		case 81:
			profile(in, from);
			return true;
		case 82:
			saveProfile(in, from);
			return true;
		case 50: { // recommended apps: none
			int umid = in.i32();
			from.send(Buf.out(50).i32(umid).u8(in.u8()).u8(0).u8(0).array());
			return true;
		}
		case 51: // recommend statistics: no reply
			return true;
		case 30: { // update: no newer version here
			from.send(Buf.out(30).i32(in.i32()).u8(0).array());
			return true;
		}
		case 14:
		case 0x55:
			oldMessage(type, in, from);
			return true;
		case 34:
		case 37: { // offline message/call acks: [from][me][time]...; a text's ack ([txtid]) sends the next
			int sender = in.i32();
			int me = in.i32();
			int txtid = type == 34 ? in.skip(8).i32() : 0;
			boolean acked;
			synchronized (offline) {
				acked = offline.removeIf(o -> (int) o[0] == me && (int) o[1] == sender && (int) o[2] == type
						&& (type == 37 || (int) o[4] == txtid));
			}
			if (acked && type == 34) {
				pushHeldText(me);
			}
			return true;
		}
		case 0x91:
			forgotPassword(in, from);
			return true;
		case 0x18: // push code registration: nothing to answer
			return true;
		default:
			return false;
		}
	}

	private static String addr(java.net.SocketAddress a) {
		java.net.InetSocketAddress i = (java.net.InetSocketAddress) a;
		return i.getAddress().getHostAddress() + ":" + i.getPort();
	}

	/** Type 8: [umid][len][e tel][0x33][len][ver] -> [umid][result][s16 json]. */
	private void login(In in, StandInServer.Peer from) throws Exception {
		int umid = in.i32();
		int result = accepts(umid, in.e8()) ? 0 : 1;
		Out o = Buf.out(8).i32(umid).u8(result);
		if (result == 0) {
			server.bind(from, umid);
			o.s16(new JSONObject().put("msgid", 0).put("roommsgid", 0).toString());
		}
		from.send(o.array());
		if (result == 0) {
			online(umid);
		}
	}

	/** Whether a type-8 login of this account with this phone is accepted. */
	boolean accepts(int umid, String tel) {
		User u = store.user(umid);
		return u != null && u.phone.equals(tel);
	}

	/**
	 * Called when a client logs in: status pushes and whatever waited for it. Held texts go one at
	 * a time, each after the ack of the one before: the client parses each packet on a thread of
	 * its own, so texts pushed together are heard in any order.
	 */
	void online(int umid) throws Exception {
		statusChanged(umid);
		List<Object[]> mine = new ArrayList<>();
		synchronized (offline) {
			for (Object[] o : offline) {
				if ((int) o[0] == umid && (int) o[2] != 34) {
					mine.add(o);
				}
			}
		}
		for (Object[] o : mine) {
			server.push(umid, (byte[]) o[3]);
		}
		pushHeldText(umid);
	}

	/** Pushes the oldest text held for the client, if any. */
	private void pushHeldText(int umid) {
		byte[] p = null;
		synchronized (offline) {
			for (Object[] o : offline) {
				if ((int) o[0] == umid && (int) o[2] == 34) {
					p = (byte[]) o[3];
					break;
				}
			}
		}
		if (p != null) {
			server.push(umid, p);
		}
	}

	/** Type 52: [5][len][e tel][51][len][ver][len][os][orgid] -> [result]. */
	private void verificationCode(In in, StandInServer.Peer from) throws Exception {
		in.u8();
		String tel = in.e8();
		in.u8();
		in.s8();
		in.s8();
		int orgid = in.i32();
		if (tel.isEmpty() || (orgid != 0 && store.org(orgid) == null)) {
			from.send(Buf.out(52).u8(1).array());
			return;
		}
		int code = store.newCode(tel);
		StandInServer.log("SMS to " + tel + ": verification code " + code);
		from.send(Buf.out(52).u8(0).array());
	}

	/**
	 * Type 53: [kind 0 register / 3 reset / 4 forgot][len][e tel][code][len][e pwd][orgid]
	 * -> [result] + [umid] (0 ok, 1 failed, 2 no such code).
	 */
	private void activate(In in, StandInServer.Peer from) throws Exception {
		int kind = in.u8();
		String tel = in.e8();
		int code = in.i32();
		String pwd = in.e8();
		int orgid = in.i32();
		if (!store.codes.containsKey(tel)) {
			from.send(Buf.out(53).u8(2).array());
			return;
		}
		if (!store.checkCode(tel, code)) {
			from.send(Buf.out(53).u8(1).array());
			return;
		}
		User u;
		synchronized (store) {
			u = store.userByPhone(tel, kind == 0);
			if (u != null && kind == 3) {
				u.password = pwd;
				Org o = store.org(orgid);
				for (Org each : o == null ? store.orgsOf(u.umid) : java.util.Collections.singletonList(o)) {
					Staff s = each.staff.get(u.umid);
					if (s != null) {
						s.pwd = pwd;
					}
				}
			} else if (u != null && kind == 0 && !pwd.isEmpty()) {
				u.password = pwd;
			}
		}
		from.send(u == null ? Buf.out(53).u8(1).array() : Buf.out(53).u8(0).i32(u.umid).array());
	}

	/**
	 * Types 10/11/12: the status of the given numbers (10, 12) or of everyone sharing an
	 * organisation (11): [result][total] + [0 online][e "key:umid:..."] + [1 offline][...].
	 */
	private void status(int type, In in, StandInServer.Peer from) throws Exception {
		int me = in.i32();
		int qtype = in.u8();
		Set<User> who = new LinkedHashSet<>();
		if (type == 11) {
			synchronized (store) {
				for (Org o : store.orgsOf(me)) {
					for (Staff s : o.staff.values()) {
						if (s.umid != me && s.edit != 2 && store.user(s.umid) != null) {
							who.add(store.user(s.umid));
						}
					}
				}
			}
		} else {
			String list = Buf.dec(in.bytes(in.i32()));
			for (String t : list.split("[,;:\\s]+")) {
				User u = t.isEmpty() ? null : store.userByPhone(t, false);
				if (u != null) {
					who.add(u);
				}
			}
		}
		StringBuilder on = new StringBuilder(), off = new StringBuilder();
		for (User u : who) {
			StringBuilder b = server.isOnline(u.umid) ? on : off;
			b.append(b.length() > 0 ? ":" : "").append(u.phone).append(':').append(u.umid);
		}
		Out o = Buf.out(type);
		if (type == 10) {
			o.u8(qtype);
		}
		o.u8(0);
		byte[] a = Buf.enc(on.toString()), b = Buf.enc(off.toString());
		if (who.isEmpty()) {
			o.i32(0);
		} else {
			o.i32(5 + a.length + 5 + b.length).u8(0).i32(a.length).bytes(a).u8(1).i32(b.length).bytes(b);
		}
		from.send(o.array());
	}

	/** Type 22 pushes to everyone sharing an organisation: [status][umid][e tel]. */
	void statusChanged(int umid) throws Exception {
		User u = store.user(umid);
		if (u == null) {
			return;
		}
		byte[] p = Buf.out(22).u8(server.isOnline(umid) ? 0 : 1).i32(umid).e8(u.phone).array();
		Set<Integer> mates = new LinkedHashSet<>();
		synchronized (store) {
			for (Org o : store.orgsOf(umid)) {
				mates.addAll(o.staff.keySet());
			}
		}
		mates.remove(umid);
		for (int m : mates) {
			if (server.isOnline(m)) {
				server.push(m, p);
			}
		}
	}

	/** Type 5 [from][to][sub][session]...: relayed; an invite to an offline callee waits as 37. */
	private void audio(byte[] p, StandInServer.Peer from) throws Exception {
		int caller = Router.le32(p, 1);
		int to = Router.le32(p, 5);
		if (server.relay(to, p, !from.isTcp()) || p.length < 14 || p[9] != 1) {
			return;
		}
		int session = Router.le32(p, 10);
		User u = store.user(caller);
		synchronized (offline) {
			for (Object[] o : offline) {
				if ((int) o[0] == to && (int) o[1] == caller && (int) o[2] == 37 && (int) o[4] == session) {
					return;
				}
			}
			byte[] push = Buf.out(37).i32(caller).i32(to).ole(System.currentTimeMillis())
					.e8(u == null ? "" : u.phone).array();
			offline.add(new Object[] {to, caller, 37, push, session});
		}
	}

	/** Types 14 / 0x55 (direct messages of the older client): relayed as 14, acked with 15 (UmMessage onReply). */
	private void oldMessage(int type, In in, StandInServer.Peer from) throws Exception {
		int me = in.i32();
		List<Integer> to = new ArrayList<>();
		if (type == 0x55) {
			in.i16();
			int n = in.i16();
			for (int i = 0; i < n; i++) {
				to.add(in.i32());
			}
		} else {
			to.add(in.i32());
		}
		int txtid = in.i32();
		byte[] txt = in.bytes(in.i32());
		int msgType = in.i8();
		byte[] ex = in.left() >= 4 ? in.bytes(in.i32()) : new byte[0];
		for (int t : to) {
			byte[] push = Buf.out(14).i32(me).i32(t).i32(txtid).i32(txt.length).bytes(txt).u8(msgType)
					.ole(System.currentTimeMillis()).i32(ex.length).bytes(ex).array();
			int state = 1; // delivered; 0: stored for an offline receiver
			if (!server.push(t, push)) {
				byte[] off = Buf.out(34).i32(me).i32(t).ole(System.currentTimeMillis()).i32(txtid)
						.i32(txt.length).bytes(txt).array();
				synchronized (offline) {
					offline.add(new Object[] {t, me, 34, off, txtid});
				}
				state = 0;
			}
			from.send(Buf.out(15).i32(t).u8(0).u8(state).i32(txtid).array()); // 0: the ack is the server's
		}
	}

	/** Type 81: [umid][type 0 info / 1 icon][ver] -> [umid][type][result][ver][size][data]. */
	private void profile(In in, StandInServer.Peer from) throws Exception {
		int umid = in.i32();
		int kind = in.u8();
		User u = store.user(umid);
		Out o = Buf.out(81).i32(umid).u8(kind);
		if (u == null || (kind == 1 && u.avatar == null)) {
			o.u8(1);
		} else if (kind == 1) {
			o.u8(0).i32(u.avatarVer).i32(u.avatar.length).bytes(u.avatar);
		} else {
			String prof = u.profile.isEmpty() ? u.name + "::::" + ":" + u.phone : u.profile;
			o.u8(0).i32(u.profileVer).e32(prof);
		}
		from.send(o.array());
	}

	/** Type 82: [umid][type][size][e content or raw icon] -> [umid][type][result][ver]. */
	private void saveProfile(In in, StandInServer.Peer from) throws Exception {
		int umid = in.i32();
		int kind = in.u8();
		byte[] data = in.bytes(in.i32());
		User u = store.user(umid);
		if (u == null) {
			from.send(Buf.out(82).i32(umid).u8(kind).u8(1).array());
			return;
		}
		int ver;
		synchronized (store) {
			if (kind == 1) {
				u.avatar = data;
				ver = ++u.avatarVer;
			} else {
				u.profile = Buf.dec(data);
				String name = u.profile.split(":", -1)[0];
				if (!name.isEmpty()) {
					u.name = name;
				}
				ver = ++u.profileVer;
			}
		}
		from.send(Buf.out(82).i32(umid).u8(kind).u8(0).i32(ver).array());
	}

	/** 0x91: [0][orgid][s8 phone][i16 0] -> [res][0][orgid][s8 phone][s16 ""]; the password goes by "SMS". */
	private void forgotPassword(In in, StandInServer.Peer from) throws Exception {
		in.u8();
		int orgid = in.i32();
		String phone = in.s8();
		Org o = store.org(orgid);
		Staff s = o == null ? null : store.staffByPhone(o, phone);
		if (s != null) {
			StandInServer.log("SMS to " + phone + ": password of " + orgid + " is " + s.pwd);
		}
		from.send(Buf.out(0x91).u8(s == null ? 1 : 0).u8(0).i32(orgid).s8(phone).s16("").array());
	}
}
