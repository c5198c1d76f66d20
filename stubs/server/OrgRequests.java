package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Buf.In;
import server.Buf.Out;
import server.Store.Dept;
import server.Store.Msg;
import server.Store.Org;
import server.Store.Staff;
import server.Store.User;

/**
 * Part of the stand-in for the app's server (see StandInServer): the binary modes of the
 * organisation bus 0x57 (cn.beldano.um3.protocol.enterprise): register an organisation, log in,
 * departments and staff, the address-book sync, personal messages and their receipts, avatars,
 * logo and the two-step registration of a new member.
 * Request header: 0x57, i32 umid, u8 mode, i32 size; reply header: 0x57, i32 umid, u8 mode.
 */
final class OrgRequests {
	private final StandInServer server;
	private final Store store;

	OrgRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	static Out head(int umid, int mode) throws Exception {
		return Buf.out(0x57).i32(umid).u8(mode);
	}

	/**
	 * A work reminder (mode 58: orgid | s16 {type,count,data[item]}) to a logged-in colleague, with
	 * the fields Protocol_AppPush reads for its type: 0 agenda, 1 plan, 2 to-do, 4 CRM, 7 live, 9 log review.
	 */
	static void appPush(StandInServer server, int to, int orgId, int type, JSONObject item) throws Exception {
		server.push(to, head(to, 58).i32(orgId).s16(new JSONObject().put("type", type).put("count", 1)
				.put("data", new JSONArray().put(item)).toString()).array());
	}

	boolean handle(int mode, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		int umid = in.i32();
		in.skip(1);
		switch (mode) {
		case 1:
			in.i32();
			register(umid, in, from);
			return true;
		case 4:
			in.i32();
			dept(umid, in, from);
			return true;
		case 5:
			in.i32();
			staff(umid, in, from);
			return true;
		case 6:
		case 7:
			in.i32();
			lists(mode, umid, in, from);
			return true;
		case 8:
			in.i32();
			myOrgs(umid, in, from);
			return true;
		case 9:
			in.i32();
			password(umid, in, from);
			return true;
		case 12:
			in.i32();
			login(in, from);
			return true;
		case 14:
			in.i32();
			sync(umid, in, from);
			return true;
		case 18:
			in.i32();
			receipt(umid, in, from);
			return true;
		case 19: { // organisation types
			Out o = head(umid, 19).u8(0);
			// the app's own type codes (RegisterEnterprise.initLocalEnterpriseType)
			String[] names = {"企业", "行政事业", "商会", "协会", "校友会", "部门", "其他"};
			int[] codes = {0, 5, 4, 3, 1, 6, 7};
			o.u8(names.length);
			for (int i = 0; i < names.length; i++) {
				o.i32(codes[i]).s8(names[i]).s32("");
			}
			from.send(o.array());
			return true;
		}
		case 20:
			in.i32();
			message(umid, in, from);
			return true;
		case 22:
		case 23:
			in.i32();
			avatar(mode, umid, in, from);
			return true;
		case 24:
			in.i32();
			avatarChanges(umid, in, from);
			return true;
		case 63:
		case 64:
			in.i32();
			logo(mode, umid, in, from);
			return true;
		case 69:
		case 70:
			in.i32();
			newMember(mode, in, from);
			return true;
		default:
			return false;
		}
	}

	/** Mode 1: u8 op, orgId, name, short, diy, ip, port, ctrlPwd, userPwd, createName, tel, phone, s32 extra. */
	private void register(int umid, In in, StandInServer.Peer from) throws Exception {
		int op = in.u8();
		int orgId = in.i32();
		String name = in.s8(), shortName = in.s8();
		boolean diy = in.u8() == 1;
		String ip = in.s8();
		int port = in.i32();
		String ctrl = in.s8(), userPwd = in.s8(), createName = in.s8(), createTel = in.s8(), createPhone = in.s8();
		String extra = in.s32();
		int result = 0;
		Org o;
		synchronized (store) {
			o = store.org(orgId);
			User u = store.user(umid);
			if (op == 0) {
				for (Org each : store.orgs.values()) {
					if (each.name.equals(name)) {
						result = 2; // same name
					}
				}
				if (createPhone.isEmpty() && u != null) {
					createPhone = u.phone;
				}
				if (result == 0 && createPhone.isEmpty()) {
					result = 1;
				}
				if (result == 0) {
					o = store.newOrg(server.web());
				}
			} else if (o == null || o.staff.get(umid) == null || o.staff.get(umid).type != 0) {
				result = 1;
			}
			if (result == 0 && op == 2) {
				store.orgs.remove(o.id);
			} else if (result == 0) {
				o.name = name;
				o.shortName = shortName;
				o.diy = diy;
				o.ip = ip;
				o.port = port;
				o.ctrlPwd = ctrl;
				o.userPwd = userPwd;
				o.createName = createName;
				o.createTel = createTel;
				o.createPhone = createPhone;
				o.extra = extra.isEmpty() ? "{}" : extra;
				o.version++;
				if (op == 0) {
					Staff s = store.addStaff(o, createPhone, createName, "", ctrl, 0);
					s.tel = createTel;
					o.creator = s.umid;
					umid = s.umid;
				}
			}
		}
		from.send(head(umid, 1).u8(result).i32(o == null ? 0 : o.id).i32(o == null ? 0 : o.version).array());
	}

	/** Mode 12, the organisation login: orgId, u8 acct (5 password, 7 SMS code), s8 user, s8 pwd, s32 json. */
	private void login(In in, StandInServer.Peer from) throws Exception {
		int orgId = in.i32();
		int acct = in.u8();
		String user = in.s8(), pwd = in.s8();
		String ex = in.left() >= 4 ? in.s32() : "";
		Org o = store.org(orgId);
		Staff s = o == null ? null : store.staffByPhone(o, user);
		int result;
		if (s == null || s.edit == 2 || s.edit == 4) {
			result = 2; // no such user
		} else if (acct == 7) {
			result = store.checkCode(s.phone, parseInt(pwd)) ? 0 : 1;
		} else {
			result = s.pwd.equals(pwd) ? 0 : 1;
		}
		if (result != 0) {
			from.send(head(s == null ? 0 : s.umid, 12).u8(result).array());
			return;
		}
		server.bind(from, s.umid);
		User u = store.user(s.umid);
		try {
			u.lastDevice = new JSONObject(ex).optString("uuid");
		} catch (Exception ignored) {
		}
		JSONObject json = new JSONObject().put("phone", s.phone).put("orgmsgid", 0).put("pushtype", 0)
				.put("orgtype", o.orgType()).put("webserverurl", server.web() + "/umlxmanage/index.php");
		from.send(head(s.umid, 12).u8(0).u8(s.type).i32(o.id).i32(o.version).s8(o.name).s8(o.shortName)
				.u8(o.diy ? 1 : 0).s8(o.ip).i32(o.port).s16("").s32(o.createName + ":" + o.createTel) // the remark: contact:tel
				.s16(json.toString()).array());
		JSONObject device = json(ex);
		server.deviceIn(from, o.id, device.optString("uuid"), device.optString("name"), device.optString("platform"));
		server.router().core.online(s.umid);
		deliver(s.umid);
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private boolean isAdmin(Org o, int umid) {
		Staff me = o == null ? null : o.staff.get(umid);
		return me != null && me.type == 0 && me.edit != 2;
	}

	/** Mode 4: u8 op, orgId, s8 parentNo, s8 no, s8 name, s32 order -> res, orgId, ver; pushes mode 21. */
	private void dept(int umid, In in, StandInServer.Peer from) throws Exception {
		int op = in.u8();
		int orgId = in.i32();
		String parent = in.s8(), no = in.s8(), name = in.s8(), remark = in.s32();
		Org o = store.org(orgId);
		int result = 0;
		Dept d = null;
		synchronized (store) {
			if (!isAdmin(o, umid)) {
				result = 1;
			} else {
				d = o.depts.get(no);
				if (op == 0) {
					if (no.isEmpty() || d != null) {
						no = (parent.isEmpty() ? "" : parent) + String.format("%02d", o.nextDept++);
					}
					d = new Dept();
					d.no = no;
					o.depts.put(no, d);
				} else if (d == null) {
					result = 1;
				}
				if (d != null && result == 0) {
					d.parentNo = parent;
					d.name = name;
					d.order = parseInt(remark) < 0 ? 0 : parseInt(remark);
					d.edit = op;
					d.date = System.currentTimeMillis();
					o.version++;
				}
			}
		}
		from.send(head(umid, 4).u8(result).i32(orgId).i32(o == null ? 0 : o.version).array());
		if (result == 0) {
			byte[] push = head(umid, 21).i32(orgId).s16(new JSONObject().put("deptno", d.no).put("parentno", d.parentNo)
					.put("name", d.name).put("order", d.order).put("edittype", d.edit).toString()).array();
			toOrg(o, 0, push);
		}
	}

	/** Mode 5 (header umid = the staff member): u8 op, orgId, group, staffNo, name, phone, tel, pwd, job, u8 type, s32 ex. */
	private void staff(int target, In in, StandInServer.Peer from) throws Exception {
		int op = in.u8();
		int orgId = in.i32();
		String group = in.s8(), no = in.s8(), name = in.s8(), phone = in.s8(), tel = in.s8(), pwd = in.s8(), job = in.s8();
		int type = in.u8();
		JSONObject ex = json(in.s32());
		Org o = store.org(orgId);
		int me = from.umid;
		int result = 0;
		Staff s = null;
		synchronized (store) {
			if (o == null) {
				result = 1;
			} else if (op == 0) {
				s = store.staffByPhone(o, phone);
				if (!isAdmin(o, me) || phone.isEmpty()) {
					result = 1;
				} else if (s != null && s.edit != 2) {
					result = 102; // the same phone number is there already
				} else {
					if (s != null) {
						o.staff.remove(s.umid);
					}
					// no password given: the organisation's initial one (blank means 123456, as UIToolKit.getUserPassWord)
					s = store.addStaff(o, phone, name, group, !pwd.isEmpty() ? pwd : o.userPwd.isEmpty() ? "123456" : o.userPwd, type);
				}
			} else {
				s = o.staff.get(target);
				if (s == null && !no.isEmpty()) {
					s = store.staffByPhone(o, no);
				}
				if (s == null || (!isAdmin(o, me) && me != s.umid)) {
					result = 1;
				}
			}
			if (result == 0) {
				if (op == 1) {
					s.dept = group;
					s.name = name;
					s.phone = phone.isEmpty() ? s.phone : phone;
					if (!pwd.isEmpty()) {
						s.pwd = pwd;
					}
					if (isAdmin(o, me)) {
						s.type = type;
					}
				}
				s.tel = tel;
				s.job = job;
				s.address = ex.optString("address", s.address);
				s.email = ex.optString("email", s.email);
				s.company = ex.optString("company", s.company);
				s.order = ex.optInt("order", s.order);
				s.edit = op;
				s.date = System.currentTimeMillis();
				o.version++;
			}
		}
		from.send(head(s == null ? target : s.umid, 5).u8(result).i32(orgId).i32(o == null ? 0 : o.version).array());
		if (result == 0) {
			toOrg(o, 0, staffPush(s));
		}
	}

	static byte[] staffPush(Staff s) throws Exception {
		return head(s.umid, 16).u8(s.edit).i32(s.orgId).s8(s.staffNo).s8(s.dept).s8(s.name).s8(s.phone).s8(s.tel)
				.s8(s.job).u8(s.type).s32(new JSONObject().put("address", s.address).put("email", s.email)
						.put("order", s.order).put("company", s.company).toString()).array();
	}

	/** Sends a push to every logged-in member of the organisation except one (0: to all). */
	void toOrg(Org o, int except, byte[] push) throws Exception {
		List<Integer> ids;
		synchronized (store) {
			ids = new ArrayList<>(o.staff.keySet());
		}
		for (int id : ids) {
			if (id != except) {
				server.push(id, push);
			}
		}
	}

	static JSONObject json(String s) {
		try {
			return s == null || s.isEmpty() ? new JSONObject() : new JSONObject(s);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** Modes 6 (groups) and 7 (staff of a group). */
	private void lists(int mode, int umid, In in, StandInServer.Peer from) throws Exception {
		int orgId = in.i32();
		String group = mode == 7 ? in.s8() : null;
		Org o = store.org(orgId);
		Out o2 = head(umid, mode);
		if (o == null) {
			from.send(o2.u8(1).array());
			return;
		}
		synchronized (store) {
			if (mode == 6) {
				List<Dept> ds = new ArrayList<>();
				for (Dept d : o.depts.values()) {
					if (d.edit != 2) {
						ds.add(d);
					}
				}
				o2.u8(0).i32(orgId).i32(o.version).i32(ds.size()).u8(ds.size());
				for (Dept d : ds) {
					o2.s8(d.parentNo).s8(d.no).s8(d.name).i32(count(o, d.no)).s32(String.valueOf(d.order));
				}
			} else {
				List<Staff> ss = new ArrayList<>();
				for (Staff s : o.staff.values()) {
					if (s.edit != 2 && (group.isEmpty() || group.equals(s.dept))) {
						ss.add(s);
					}
				}
				o2.u8(0).i32(orgId).i32(o.version).i32(ss.size()).u8(ss.size());
				for (Staff s : ss) {
					o2.i32(s.umid).s8(s.dept).s8(s.staffNo).s8(s.name).s8(s.phone).s8(s.tel).s8(s.job).u8(s.type)
							.s32(String.valueOf(s.order));
				}
			}
		}
		from.send(o2.array());
	}

	private static int count(Org o, String dept) {
		int n = 0;
		for (Staff s : o.staff.values()) {
			if (s.edit != 2 && s.dept.equals(dept)) {
				n++;
			}
		}
		return n;
	}

	/** Mode 8: the organisations of the caller, or (with json {tel}) of a phone number. */
	private void myOrgs(int umid, In in, StandInServer.Peer from) throws Exception {
		String tel = "";
		if (in.left() >= 4) {
			tel = json(in.s32()).optString("tel");
		}
		User u = tel.isEmpty() ? store.user(umid) : store.userByPhone(tel, false);
		List<Org> orgs = u == null ? new ArrayList<>() : store.orgsOf(u.umid);
		Out o = head(umid, 8).u8(0).u8(orgs.size());
		for (Org each : orgs) {
			User c = store.user(each.creator);
			o.i32(each.id).i32(each.version).s8(each.shortName).s32(new JSONObject().put("orgtype", String.valueOf(each.orgType()))
					.put("createname", c == null ? each.createName : c.name).put("createumid", each.creator)
					.put("orgname", each.name).toString());
		}
		from.send(o.array());
	}

	/** Mode 9: orgId, s8 userId, u8 mode, s8 old, s8 new -> orgId, s8 userId, u8 mode, u8 res. */
	private void password(int umid, In in, StandInServer.Peer from) throws Exception {
		int orgId = in.i32();
		String userId = in.s8();
		int mode = in.u8();
		String old = in.s8(), nw = in.s8();
		Org o = store.org(orgId);
		int result = 1;
		synchronized (store) {
			Staff s = o == null ? null : store.staffByPhone(o, userId);
			if (s == null && o != null) {
				s = o.staff.get(umid);
			}
			if (s != null && !nw.isEmpty() && (old.isEmpty() ? isAdmin(o, umid) : s.pwd.equals(old))) {
				s.pwd = nw;
				result = 0;
			} else if (s != null && !old.isEmpty()) {
				result = 3; // wrong old password
			}
		}
		from.send(head(umid, 9).i32(orgId).s8(userId).u8(mode).u8(result).array());
	}

	/** Mode 14: loginType, s8 phone, s8 pwd, orgId, s8 group, f64 lastdate, s32 ex: answered by modes 14 and 15. */
	private void sync(int umid, In in, StandInServer.Peer from) throws Exception {
		in.u8();
		in.s8();
		in.s8();
		int orgId = in.i32();
		in.s8();
		long since = Buf.fromOle(in.f64());
		Org o = store.org(orgId);
		if (o == null || o.staff.get(umid) == null) {
			from.send(head(umid, 14).u8(1).i32(orgId).i32(0).f64(0).i32(0).i32(0).u8(0).array());
			return;
		}
		List<Dept> ds = new ArrayList<>();
		List<Staff> ss = new ArrayList<>();
		double now = Buf.toOle(System.currentTimeMillis());
		synchronized (store) {
			for (Dept d : o.depts.values()) {
				if (d.date > since && (since > 0 || d.edit != 2)) {
					ds.add(d);
				}
			}
			for (Staff s : o.staff.values()) {
				if (s.date > since && (since > 0 || s.edit != 2)) {
					ss.add(s);
				}
			}
		}
		for (int i = 0; i == 0 || i < ds.size(); i += 100) {
			List<Dept> part = ds.subList(i, Math.min(ds.size(), i + 100));
			Out r = head(umid, 14).u8(0).i32(orgId).i32(o.version).f64(now).i32(0).i32(ds.size()).u8(part.size());
			for (Dept d : part) {
				r.s8(d.parentNo).s8(d.no).s8(d.name).i32(count(o, d.no)).u8(d.edit)
						.s32(new JSONObject().put("order", d.order).put("deptcount", 0).toString());
			}
			from.send(r.array());
		}
		for (int i = 0; i == 0 || i < ss.size(); i += 50) {
			List<Staff> part = ss.subList(i, Math.min(ss.size(), i + 50));
			Out r = head(umid, 15).u8(0).i32(orgId).i32(o.version).f64(now).i32(0).i32(ss.size()).u8(part.size());
			for (Staff s : part) {
				r.i32(s.umid).s8(s.dept).s8(s.staffNo).s8(s.name).s8(s.phone).s8(s.tel).s8(s.job).u8(s.type).u8(s.edit)
						.s32(new JSONObject().put("address", s.address).put("email", s.email)
								.put("order", String.valueOf(s.order)).put("company", s.company).put("phonevisible", 0)
								.put("label", new JSONArray()).toString());
			}
			from.send(r.array());
		}
	}

	/**
	 * Mode 20, a personal message: orgId, to, UUID, s32 E(text), u8 type, s32 E(ex), s16 json.
	 * Acked to the sender with mode 18 and pushed to the receiver (now, or when it logs in): to
	 * the devices its json's uuidlist names (all when none), never back to the sending device.
	 */
	private void message(int me, In in, StandInServer.Peer from) throws Exception {
		Msg m = new Msg();
		m.orgId = in.i32();
		m.from = me;
		m.to = in.i32();
		m.guid = in.raw16();
		m.text = Buf.decMsg(in.bytes(in.i32()));
		m.type = in.i8();
		m.extra = in.bytes(in.i32());
		m.json = in.left() >= 2 ? in.s16() : "";
		m.time = System.currentTimeMillis();
		User u = store.user(me);
		m.devUuid = !from.uuid.isEmpty() ? from.uuid : u == null ? "" : u.lastDevice;
		synchronized (store) {
			store.msgs.add(m);
		}
		from.send(head(me, 18).i32(25).i32(m.orgId).i32(m.to).u8(0).bytes(m.guid).array());
		send(m);
	}

	/** Pushes a message to its receiver's devices its uuidlist names (all when none), but the one that sent it. */
	private void send(Msg m) throws Exception {
		JSONArray list = json(m.json).optJSONArray("uuidlist");
		java.util.Set<String> named = list == null ? null : new java.util.HashSet<String>();
		for (int i = 0; list != null && i < list.length(); i++) {
			named.add(list.getJSONObject(i).optString("uuid"));
		}
		server.push(m.to, push(m), m.from == m.to ? m.devUuid : null, named);
	}

	static byte[] push(Msg m) throws Exception {
		JSONObject j = json(m.json);
		return head(m.from, 20).i32(m.orgId).i32(m.to).bytes(m.guid).i32(Buf.encMsg(m.text).length)
				.bytes(Buf.encMsg(m.text)).u8(m.type).ole(m.time).i32(m.extra.length).bytes(m.extra)
				.s8(m.devUuid).s16(new JSONObject().put("sign", j.optInt("sign")).toString()).array();
	}

	/** Pushes the messages that wait for a client that just logged in. */
	void deliver(int umid) throws Exception {
		List<Msg> mine = new ArrayList<>();
		synchronized (store) {
			for (Msg m : store.msgs) {
				if (m.to == umid && !m.delivered) {
					mine.add(m);
				}
			}
		}
		for (Msg m : mine) {
			send(m);
		}
	}

	/** Mode 18, the receiver's receipt: orgId, to (the sender), u8 type, UUID -> relayed to the sender. */
	private void receipt(int me, In in, StandInServer.Peer from) throws Exception {
		int orgId = in.i32();
		int to = in.i32();
		int type = in.u8();
		byte[] guid = in.raw16();
		synchronized (store) {
			for (Msg m : store.msgs) {
				if (m.to == me && m.from == to && java.util.Arrays.equals(m.guid, guid)) {
					m.delivered = true;
					m.status = type;
				}
			}
		}
		server.push(to, head(me, 18).i32(25).i32(orgId).i32(me).u8(type).bytes(guid).array());
	}

	/** Modes 22 (set) / 23 (get) avatar: orgId, target, u8 0, i32 pack, s32 image or json. */
	private void avatar(int mode, int umid, In in, StandInServer.Peer from) throws Exception {
		int orgId = in.i32();
		int target = in.i32();
		int kind = in.u8();
		int pack = in.i32();
		byte[] data = in.bytes(in.i32());
		User u = store.user(target);
		Org o = store.org(orgId);
		if (mode == 22) {
			int result = 1, ver = 0;
			synchronized (store) {
				if (target == orgId && o != null) { // the organisation's own icon
					o.icon = data;
					ver = ++o.iconVer;
					result = 0;
				} else if (u != null) {
					u.avatar = data;
					ver = ++u.avatarVer;
					Staff s = o == null ? null : o.staff.get(target);
					if (s != null) {
						s.iconDate = System.currentTimeMillis();
					}
					result = 0;
				} else if (o != null) {
					o.icon = data;
					ver = ++o.iconVer;
					result = 0;
				}
			}
			from.send(head(umid, 22).i32(orgId).i32(target).u8(kind).i32(pack).u8(result).i32(ver).array());
		} else {
			byte[] img = u != null && u.avatar != null ? u.avatar : (u == null && o != null && o.icon != null ? o.icon : new byte[0]);
			int ver = u != null ? u.avatarVer : (o == null ? 0 : o.iconVer);
			from.send(head(umid, 23).i32(orgId).i32(target).u8(kind).i32(pack).i32(ver).i32(img.length).bytes(img).array());
		}
	}

	/** Mode 24: orgId, u8 1, s16 {lastdate} -> orgId, u8 type, n, n x umid, s16 {lastdate}. */
	private void avatarChanges(int umid, In in, StandInServer.Peer from) throws Exception {
		int orgId = in.i32();
		int type = in.u8();
		long since = 0;
		try {
			since = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json(in.s16()).optString("lastdate")).getTime();
		} catch (Exception ignored) {
		}
		Org o = store.org(orgId);
		List<Integer> ids = new ArrayList<>();
		if (o != null) {
			synchronized (store) {
				for (Staff s : o.staff.values()) {
					if (s.iconDate > since) {
						ids.add(s.umid);
					}
				}
			}
		}
		Out r = head(umid, 24).i32(orgId).u8(type).i32(ids.size());
		for (int id : ids) {
			r.i32(id);
		}
		if (!ids.isEmpty()) {
			r.s16(new JSONObject().put("lastdate", Buf.date(System.currentTimeMillis())).toString());
		}
		from.send(r.array());
	}

	/** Modes 63 (set) / 64 (get) the organisation logo. */
	private void logo(int mode, int umid, In in, StandInServer.Peer from) throws Exception {
		int orgId = in.i32();
		int pack = in.i32();
		Org o = store.org(orgId);
		if (mode == 63) {
			in.u8();
			String img = in.s16();
			int result = 1;
			if (isAdmin(o, umid)) {
				synchronized (store) {
					o.icon = Buf.bs(img);
					o.iconVer++;
				}
				result = 0;
			}
			from.send(head(umid, 63).i32(orgId).i32(pack).u8(result).s16(o == null ? "" : "logo_" + orgId + "_" + o.iconVer).array());
		} else {
			boolean has = o != null && o.icon != null;
			from.send(head(umid, 64).i32(orgId).i32(pack).u8(has ? 0 : 1).s16(has ? "logo_" + orgId + "_" + o.iconVer : "")
					.s16(has ? Buf.str(o.icon) : "").array());
		}
	}

	/**
	 * Modes 69 'E' (check the SMS code; typedata = the departments) and 70 'F' (join the
	 * organisation as a member): s16 json -> s16 {result[, typedata]}, header umid = the member.
	 */
	private void newMember(int mode, In in, StandInServer.Peer from) throws Exception {
		JSONObject j = json(in.s16());
		String phone = j.optString("phone");
		int code = j.optInt("autoid");
		Org o = store.org(j.optInt("orgid"));
		JSONObject r = new JSONObject();
		int umid = 0;
		if (!store.checkCode(phone, code)) {
			r.put("result", 1);
		} else if (mode == 69) {
			r.put("result", 0);
			JSONArray depts = new JSONArray();
			if (o != null) {
				synchronized (store) {
					for (Dept d : o.depts.values()) {
						if (d.edit != 2) {
							depts.put(new JSONObject().put("deptno", d.no).put("deptname", d.name));
						}
					}
				}
			}
			r.put("typedata", depts);
		} else if (o == null) {
			r.put("result", 4);
		} else {
			synchronized (store) {
				Staff s = store.staffByPhone(o, phone);
				if (s != null && s.edit != 2) {
					r.put("result", 3);
				} else {
					if (s != null) {
						o.staff.remove(s.umid);
					}
					s = store.addStaff(o, phone, j.optString("username"), j.optString("deptno"), j.optString("userpass"), 1);
					s.company = j.optString("company");
					r.put("result", 0);
				}
				umid = s.umid;
				if (r.getInt("result") == 0) {
					toOrg(o, umid, staffPush(s));
				}
			}
		}
		from.send(head(umid, mode).s16(r.toString()).array());
	}
}
