package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Buf.In;
import server.Buf.Out;
import server.Store.Circle;
import server.Store.CircleMsg;
import server.Store.User;

/**
 * Part of the stand-in for the app's server (see StandInServer): the circle (group chat)
 * family of cn.beldano.um3.protocol.circle. Every packet starts with type, i32 umid.
 */
final class CircleRequests {
	private final StandInServer server;
	private final Store store;
	/** Shake (0x54): umid -> {type, lon, lat, time}. */
	private final Map<Integer, double[]> shakes = new java.util.LinkedHashMap<>();

	CircleRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	private static Out head(int type, int umid) {
		return Buf.out(type).i32(umid);
	}

	boolean handle(int type, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		int me = in.i32();
		switch (type) {
		case 0x20: // may-know: people sharing an organisation, not yet in one of my circles
			mayKnow(me, from);
			return true;
		case 0x54:
			shake(me, in, from);
			return true;
		case 0x5b:
			save(me, in, from);
			return true;
		case 0x5c:
			members(me, in, from);
			return true;
		case 0x5d:
			list(me, in, from);
			return true;
		case 0x5e:
			memberList(me, in, from);
			return true;
		case 0x5f:
			search(me, in, from);
			return true;
		case 0x60: { // quit
			int t = in.u8();
			Circle c = circle(in.i32());
			int res = 1;
			if (c != null && c.members.containsKey(me)) {
				synchronized (store) {
					c.members.remove(me);
					c.version++;
				}
				res = 0;
			}
			from.send(head(0x60, me).u8(t).i32(c == null ? 0 : c.id).u8(res).array());
			return true;
		}
		case 0x61:
			message(me, in, from);
			return true;
		case 0x62:
			join(me, in, from);
			return true;
		case 0x63: { // rename / introduction
			Circle c = circle(in.i32());
			int rand = in.i32();
			in.u8();
			int kind = in.u8();
			String text = in.e8();
			int res = 1;
			if (c != null && c.members.containsKey(me)) {
				synchronized (store) {
					if (kind == 3) {
						c.intro = text;
					} else {
						c.name = text;
					}
					c.version++;
				}
				res = 0;
			}
			from.send(head(0x63, me).i32(c == null ? 0 : c.id).i32(rand).u8(res).array());
			return true;
		}
		case 0x64: { // a stranger's card: "name:post:sex:company:address:cell"
			int umid = in.i32();
			int kind = in.u8();
			User u = store.user(umid);
			Out o = head(0x64, me).i32(umid).i32(me).u8(kind);
			if (u == null || (kind == 1 && u.avatar == null)) {
				o.u8(1);
			} else if (kind == 1) {
				o.u8(0).i32(u.avatar.length).bytes(u.avatar);
			} else {
				String[] f = (u.profile + "::::::::::::::").split(":", -1);
				o.u8(0).e32((f[0].isEmpty() ? u.name : f[0]) + ":" + f[2] + ":" + f[1] + ":" + f[3] + ":" + f[4] + ":" + u.phone);
			}
			from.send(o.array());
			return true;
		}
		case 0x8a: { // group notice: groupid, umid, u8 5 -> groupid, umid, u8 5, s16 JSON (no "gonggao": none set), res
			Circle c = circle(me);
			int umid = in.i32();
			Out o = Buf.out(0x8a).i32(me).i32(umid).u8(5);
			from.send((c == null ? o.s16("").u8(1) : o.s16("{}").u8(0)).array());
			return true;
		}
		case 0x70: { // dismiss: 0 ok, 1 fail, 2 not the creator
			in.u8();
			Circle c = circle(in.i32());
			int res = c == null ? 1 : c.creator != me ? 2 : 0;
			List<Integer> members = new ArrayList<>();
			if (res == 0) {
				synchronized (store) {
					store.circles.remove(c.id);
					members.addAll(c.members.keySet());
				}
			}
			from.send(head(0x70, me).u8(0).i32(c == null ? 0 : c.id).u8(res).array());
			User u = store.user(me);
			for (int m : members) {
				if (m != me) {
					server.push(m, head(0x70, m).u8(1).i32(c.id).i32(me).s8(u == null ? "" : u.name).array());
				}
			}
			return true;
		}
		default:
			return false;
		}
	}

	private Circle circle(int id) {
		synchronized (store) {
			return store.circles.get(id);
		}
	}

	private void mayKnow(int me, StandInServer.Peer from) throws Exception {
		List<User> who = new ArrayList<>();
		synchronized (store) {
			for (Store.Org o : store.orgsOf(me)) {
				for (int id : o.staff.keySet()) {
					User u = store.user(id);
					if (id != me && u != null && !who.contains(u)) {
						who.add(u);
					}
				}
			}
		}
		Out o = head(0x20, me).i32(2).u8(0).i32(0).i32(who.size());
		int sizePos = o.pos();
		o.i32(0);
		int start = o.pos();
		for (User u : who) {
			o.s32("x;" + u.umid + ";" + u.name + ";" + u.phone + ";;").i32(0);
		}
		o.putAt(sizePos, o.pos() - start);
		from.send(o.array());
	}

	/** 0x54: u8 type (0 card swap, 1 LBS; 2 clears), lon, lat, alt -> type, n, n x [umid, s32 info, distance, time]. */
	private void shake(int me, In in, StandInServer.Peer from) throws Exception {
		int type = in.u8();
		if (type == 2) {
			synchronized (shakes) {
				shakes.remove(me);
			}
			return;
		}
		double lon = in.f64(), lat = in.f64();
		long now = System.currentTimeMillis();
		List<Object[]> found = new ArrayList<>();
		synchronized (shakes) {
			shakes.put(me, new double[] {type, lon, lat, now});
			for (Map.Entry<Integer, double[]> e : shakes.entrySet()) {
				double[] s = e.getValue();
				if (e.getKey() != me && s[0] == type && now - s[3] < (type == 0 ? 10000 : 3600000)) {
					found.add(new Object[] {e.getKey(), (int) distance(lat, lon, s[2], s[1]), (int) ((now - (long) s[3]) / 1000)});
				}
			}
		}
		Out o = head(0x54, me).u8(type).u8(found.size());
		for (Object[] f : found) {
			User u = store.user((int) f[0]);
			o.i32((int) f[0]).s32(u == null ? "" : u.name + ":" + u.phone).i32((int) f[1]).i32((int) f[2]);
		}
		from.send(o.array());
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.toRadians(1);
		double a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lon2 - lon1) * r / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b));
	}

	/** 0x5B: u8 op (0 personal, 1 org, 2/3 modify), i32 size, s8 E(name), u8 type, u8 property[, orgId]. */
	private void save(int me, In in, StandInServer.Peer from) throws Exception {
		int op = in.u8();
		in.i32();
		String name = in.e8();
		int ctype = in.u8(), prop = in.u8();
		int orgId = op == 1 && in.left() >= 4 ? in.i32() : 0;
		User u = store.user(me);
		Circle c;
		synchronized (store) {
			c = new Circle();
			c.id = store.nextCircle++;
			c.name = name;
			c.type = ctype;
			c.property = prop;
			c.creator = me;
			c.orgId = orgId;
			c.members.put(me, content(u));
			c.userTypes.put(me, 1);
			store.circles.put(c.id, c);
		}
		from.send(head(0x5b, me).u8(op).u8(0).i32(c.id).i32(c.version).array());
	}

	static String content(User u) {
		return u == null ? "" : u.name + "::::" + ":" + u.phone + ":::::::::";
	}

	/** 0x5C: u8 kind (0/1 add, 2 remove, 3 edit, 4 service), circleId, n, size, n x [idx, umid, usertype, s32 E(content)]. */
	private void members(int me, In in, StandInServer.Peer from) throws Exception {
		int kind = in.u8();
		Circle c = circle(in.i32());
		int n = in.i32();
		in.i32();
		int res = c == null ? 1 : 0;
		for (int i = 0; i < n && c != null; i++) {
			in.u8();
			int umid = in.i32();
			int ut = in.u8();
			String content = in.e32();
			synchronized (store) {
				if (kind == 2) {
					c.members.remove(umid);
				} else {
					if (umid == 0) { // a number that is not a member yet: found by its phone
						String[] f = content.split(":", -1);
						User u = f.length > 5 ? store.userByPhone(f[5], false) : null;
						if (u == null) {
							continue;
						}
						umid = u.umid;
					}
					c.members.put(umid, content);
					c.userTypes.put(umid, ut);
				}
				c.version++;
			}
		}
		from.send(head(0x5c, me).u8(kind).i32(c == null ? 0 : c.id).u8(res).array());
	}

	/** 0x5D: u8 type (0 personal, 1 org), ver[, orgId] -> mark[, orgId], res, ver, n, entries. */
	private void list(int me, In in, StandInServer.Peer from) throws Exception {
		int mark = in.u8();
		in.i32();
		int orgId = mark == 1 && in.left() >= 4 ? in.i32() : 0;
		List<Circle> mine = new ArrayList<>();
		synchronized (store) {
			for (Circle c : store.circles.values()) {
				if (c.members.containsKey(me) && (mark == 1 ? c.orgId == orgId : c.orgId == 0)) {
					mine.add(c);
				}
			}
		}
		Out o = head(0x5d, me).u8(mark);
		if (mark == 1) {
			o.i32(orgId);
		}
		int ver = 0;
		for (Circle c : mine) {
			ver += c.version;
		}
		o.u8(0).i32(ver).i32(mine.size());
		for (Circle c : mine) {
			o.u8(0).i32(c.id).i32(c.version).e8(c.name).u8(c.type).u8(c.property).i32(c.creator).ole(c.created)
					.u8(c.creator == me ? 1 : 0).i32(c.members.size()).s8(c.intro);
		}
		from.send(o.array());
	}

	/** 0x5E: u8 0, circleId, ver -> u8, circleId, res, ver, n, n x [size, u8, umid, usertype, s32 E(content)]. */
	private void memberList(int me, In in, StandInServer.Peer from) throws Exception {
		int t = in.u8();
		Circle c = circle(in.i32());
		Out o = head(0x5e, me).u8(t).i32(c == null ? 0 : c.id);
		if (c == null) {
			from.send(o.u8(1).array());
			return;
		}
		synchronized (store) {
			o.u8(0).i32(c.version).i32(c.members.size());
			for (Map.Entry<Integer, String> e : c.members.entrySet()) {
				byte[] enc = Buf.enc(e.getValue());
				o.i32(1 + 4 + 1 + 4 + enc.length).u8(0).i32(e.getKey()).u8(c.userTypes.getOrDefault(e.getKey(), 0))
						.i32(enc.length).bytes(enc);
			}
		}
		from.send(o.array());
	}

	/** 0x5F: u8 t (0 circles, 1 people), u8 k, k x [u8 key, s8 value]. */
	private void search(int me, In in, StandInServer.Peer from) throws Exception {
		int t = in.u8();
		int k = in.u8();
		String value = "";
		for (int i = 0; i < k; i++) {
			in.u8();
			value = in.s8();
		}
		Out o = head(0x5f, me).u8(t).u8(0);
		synchronized (store) {
			if (t == 0) {
				List<Circle> hits = new ArrayList<>();
				for (Circle c : store.circles.values()) {
					if (c.name.contains(value) || String.valueOf(c.id).equals(value)) {
						hits.add(c);
					}
				}
				o.i32(hits.size());
				for (Circle c : hits) {
					o.u8(0).i32(c.id).i32(c.version).e8(c.name).u8(c.type).u8(c.property).i32(c.creator).ole(c.created)
							.i32(c.members.size());
				}
			} else {
				List<User> hits = new ArrayList<>();
				for (User u : store.users.values()) {
					if (!value.isEmpty() && (u.name.contains(value) || u.phone.equals(value) || String.valueOf(u.umid).equals(value))) {
						hits.add(u);
					}
				}
				o.i32(hits.size());
				for (User u : hits) {
					o.u8(0).i32(u.umid).e8(u.name).s8(u.phone).u8(0);
				}
			}
		}
		from.send(o.array());
	}

	/**
	 * 0x61: circleId, u8 0, i32 seq, s32 E(text)[, u8 type, s32 E(ex)], UUID. Acked with sub-type 2
	 * and pushed to the other members as sub-type 0, always with type and ex before the UUID (the
	 * app reads them whenever more follows the time).
	 */
	private void message(int me, In in, StandInServer.Peer from) throws Exception {
		Circle c = circle(in.i32());
		int sub = in.u8();
		int seq = in.i32();
		if (sub != 0) {
			return; // receipts of pushed messages need no answer
		}
		CircleMsg m = new CircleMsg();
		m.sender = me;
		m.text = Buf.dec(in.bytes(in.i32()));
		m.ex = new byte[0];
		if (in.left() > 16) {
			m.type = in.i8();
			m.ex = in.bytes(in.i32());
		}
		m.uuid = in.bytes(16);
		m.time = System.currentTimeMillis();
		if (c == null || !c.members.containsKey(me)) {
			from.send(head(0x61, me).i32(c == null ? 0 : c.id).u8(2).i32(seq).u8(1).array());
			return;
		}
		List<Integer> to;
		synchronized (store) {
			m.id = c.msgs.size() + 1;
			c.msgs.add(m);
			to = new ArrayList<>(c.members.keySet());
		}
		from.send(head(0x61, me).i32(c.id).u8(2).i32(seq).u8(0).ole(m.time).bytes(m.uuid).array());
		for (int umid : to) {
			if (umid != me) {
				server.push(umid, head(0x61, umid).i32(c.id).u8(0).i32(m.id).i32(me).e32(m.text).ole(m.time).u8(m.type)
						.i32(m.ex.length).bytes(m.ex).bytes(m.uuid).array());
			}
		}
	}

	/** 0x62: 0 apply, 2 decide, 4 recommend, 6 answer an invitation. */
	private void join(int me, In in, StandInServer.Peer from) throws Exception {
		int t = in.u8();
		Circle c = circle(in.i32());
		User u = store.user(me);
		switch (t) {
		case 0: { // apply: the owner gets push 1
			String text = in.e8();
			int res = c == null ? 3 : 0;
			from.send(head(0x62, me).u8(0).i32(c == null ? 0 : c.id).u8(res).array());
			if (c != null) {
				server.push(c.creator, head(0x62, c.creator).u8(1).i32(c.id).i32(me).e8(text).s8("").s8(u == null ? "" : u.name)
						.s8("").array());
			}
			break;
		}
		case 2: { // the owner decides: 0 accept, 1 refuse; the applicant gets type 3
			int applicant = in.i32();
			int decision = in.u8();
			int res = c == null || c.creator != me ? 1 : 0;
			if (res == 0 && decision == 0) {
				synchronized (store) {
					c.members.put(applicant, content(store.user(applicant)));
					c.userTypes.put(applicant, 0);
					c.version++;
				}
			}
			from.send(head(0x62, me).u8(2).i32(c == null ? 0 : c.id).i32(applicant).u8(res).array());
			if (res == 0) {
				server.push(applicant, head(0x62, applicant).u8(3).i32(c.id).i32(applicant).u8(decision).array());
			}
			break;
		}
		case 4: { // recommend "umid:name:number:company": the person is invited (type 7)
			String text = in.e8();
			String[] f = text.split(":", -1);
			int umid = OrgRequests.parseInt(f[0]);
			User r = store.user(umid);
			if (r == null && f.length > 2) {
				r = store.userByPhone(f[2], false);
			}
			int res = c == null ? 3 : r == null ? 2 : 0;
			from.send(head(0x62, me).u8(0).i32(c == null ? 0 : c.id).u8(res == 0 ? 4 : res).array());
			if (res == 0) {
				server.push(r.umid, head(0x62, r.umid).u8(7).i32(c.id).s8(c.name).u8(c.type).i32(me)
						.s8(u == null ? "" : u.name).array());
			}
			break;
		}
		case 6: { // answer to an invitation: res 0 = join
			int umid = in.i32();
			int res = in.u8();
			String text = in.e8();
			if (c != null && res == 0) {
				synchronized (store) {
					c.members.put(me, content(u));
					c.userTypes.put(me, 0);
					c.version++;
				}
			}
			from.send(head(0x62, me).u8(6).i32(c == null ? 0 : c.id).i32(umid).u8(c == null ? 1 : 0).e8(text).array());
			if (c != null) {
				server.push(umid, head(0x62, umid).u8(6).i32(c.id).i32(me).u8(res).e8(text).array());
			}
			break;
		}
		default:
			break;
		}
	}
}
