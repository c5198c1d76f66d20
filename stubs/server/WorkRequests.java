package server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Buf.In;
import server.Buf.Out;
import server.Store.Org;
import server.Store.Staff;

/**
 * Part of the stand-in for the app's server (see StandInServer): the organisation notices
 * (0x59, cn.beldano.um3.protocol.enterprise.notice) and the notepad (122,
 * cn.beldano.umlx.protocol.notepad), stored and handed back as the clients sent them.
 */
final class WorkRequests {
	private final StandInServer server;
	private final Store store;

	WorkRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	boolean handle(int type, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		int umid = in.i32();
		int cmd = in.u8();
		switch (type) {
		case 0x59:
			notice(umid, cmd, in, from);
			return true;
		case 0x7a:
			notepad(umid, cmd, in, from);
			return true;
		default:
			return false;
		}
	}

	/**
	 * 0x59 cmd 0 send (answered by cmd 1, pushed to the receivers as cmd 0), cmd 2 mark read,
	 * cmd 3 status (answered by cmd 4), cmd 5 fetch since a date.
	 */
	private void notice(int umid, int cmd, In in, StandInServer.Peer from) throws Exception {
		switch (cmd) {
		case 0: {
			in.i32();
			int orgId = in.i32();
			int sendType = in.u8();
			String ulst = Buf.str(in.bytes(in.i32()));
			int msgType = in.u8();
			int txtId = in.i32();
			byte[] content = in.bytes(in.i32());
			String remark = Buf.str(in.bytes(in.i32()));
			Org o = store.org(orgId);
			if (o == null || o.staff.get(umid) == null) {
				from.send(Buf.out(0x59).i32(umid).u8(1).i32(orgId).u8(msgType).i32(txtId).u8(1).array());
				return;
			}
			Set<Integer> to = receivers(o, sendType, ulst, remark);
			long now = System.currentTimeMillis();
			synchronized (store) {
				for (int t : to) {
					store.rows("notice:" + orgId).add(new JSONObject().put("to", t).put("sendumid", umid)
							.put("msgtype", msgType).put("txtid", txtId).put("msg", Buf.str(content))
							.put("senddate", Buf.date(now)).put("time", now).put("exmsg", remark).put("status", 1));
				}
			}
			from.send(Buf.out(0x59).i32(umid).u8(1).i32(orgId).u8(msgType).i32(txtId).u8(0).array());
			Out push = Buf.out(0x59).i32(umid).u8(0);
			int sizePos = push.pos();
			push.i32(0).i32(orgId).u8(msgType).i32(txtId).i32(content.length).bytes(content).ole(now).s32(remark);
			push.putAt(sizePos, push.pos() - sizePos - 4);
			byte[] bytes = push.array();
			for (int t : to) {
				if (t != umid) {
					server.push(t, bytes);
				}
			}
			return;
		}
		case 2: { // mark read: orgId, msgType, txtId, s32 remark
			int orgId = in.i32();
			int msgType = in.u8();
			int txtId = in.i32();
			int res = 1;
			synchronized (store) {
				for (JSONObject n : store.rows("notice:" + orgId)) {
					if (n.optInt("to") == umid && n.optInt("txtid") == txtId) {
						n.put("status", 0).put("readtime", System.currentTimeMillis());
						res = 0;
					}
				}
			}
			from.send(Buf.out(0x59).i32(umid).u8(2).i32(orgId).u8(msgType).i32(txtId).u8(res).array());
			return;
		}
		case 3: { // status of a sent notice: orgId, msgType, txtId, u8, s32 phones -> cmd 4
			int orgId = in.i32();
			in.u8();
			int txtId = in.i32();
			List<JSONObject> hits = new ArrayList<>();
			synchronized (store) {
				for (JSONObject n : store.rows("notice:" + orgId)) {
					if (n.optInt("sendumid") == umid && n.optInt("txtid") == txtId) {
						hits.add(n);
					}
				}
			}
			Out o = Buf.out(0x59).i32(umid).u8(4).i32(orgId).i32(txtId).i32(hits.size());
			for (JSONObject n : hits) {
				Store.User u = store.user(n.optInt("to"));
				o.i32(n.optInt("to")).s8(u == null ? "" : u.phone).u8(n.optInt("status") == 0 ? 2 : 1)
						.i64(n.optLong("readtime", 0)).s32("");
			}
			from.send(o.array());
			return;
		}
		case 5: { // fetch since lastdate (OLE)
			int orgId = in.i32();
			long since = Buf.fromOle(in.f64());
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject n : store.rows("notice:" + orgId)) {
					if (n.optInt("to") == umid && n.optLong("time") > since) {
						a.put(n);
					}
				}
			}
			from.send(Buf.out(0x59).i32(umid).u8(5).i32(orgId).f64(Buf.toOle(System.currentTimeMillis()))
					.s32(new JSONObject().put("notify", a).toString()).array());
			return;
		}
		default:
			StandInServer.log("0x59 cmd " + cmd + " not served");
		}
	}

	/** Receivers of a notice: 0 all, 1 departments, 2 umids, 3 phones (ulst), 4 the remark's json lists. */
	private Set<Integer> receivers(Org o, int sendType, String ulst, String remark) throws Exception {
		Set<Integer> to = new LinkedHashSet<>();
		Set<String> depts = new LinkedHashSet<>();
		Set<String> keys = new LinkedHashSet<>();
		for (String t : ulst.split("[,;:\\s]+")) {
			if (!t.isEmpty()) {
				keys.add(t);
			}
		}
		JSONObject r = OrgRequests.json(remark);
		JSONArray dl = r.optJSONArray("deptlist"), ul = r.optJSONArray("userlist");
		for (int i = 0; dl != null && i < dl.length(); i++) {
			depts.add(dl.optJSONObject(i).optString("deptno"));
		}
		for (int i = 0; ul != null && i < ul.length(); i++) {
			to.add(ul.optJSONObject(i).optInt("umid"));
		}
		if (sendType == 1) {
			depts.addAll(keys);
		}
		synchronized (store) {
			for (Staff s : o.staff.values()) {
				if (s.edit == 2) {
					continue;
				}
				if (sendType == 0 || depts.contains(s.dept) || (sendType == 2 && keys.contains(String.valueOf(s.umid)))
						|| (sendType == 3 && keys.contains(s.phone))) {
					to.add(s.umid);
				}
			}
		}
		return to;
	}

	/**
	 * 122 notepad, tag 3 edit: etype, msgId, msgType, s8 title, s32 content, f64 editDate, i32 packId,
	 * s32 remark -> etype, msgId, msgType, result, i64 date, packid. Tag 1 update: f64 lastDate ->
	 * i64 date, i16 all, i16 n, n x [msgId, f64 created, f64 last, etype, msgType, s8 title, s32 content, s32 remark].
	 */
	private void notepad(int umid, int tag, In in, StandInServer.Peer from) throws Exception {
		String kind = "notepad:" + umid;
		long now = System.currentTimeMillis();
		if (tag == 3) {
			int etype = in.u8();
			int msgId = in.i32();
			int msgType = in.u8();
			String title = in.s8();
			byte[] content = in.bytes(in.i32());
			in.f64();
			int packId = in.i32();
			String remark = in.s32();
			synchronized (store) {
				JSONObject row = msgId == 0 ? null : store.row(kind, "msgid", msgId);
				if (row == null) {
					row = new JSONObject().put("msgid", msgId == 0 ? store.newId() : msgId).put("created", now);
					store.rows(kind).add(row);
				}
				msgId = row.getInt("msgid");
				row.put("last", now).put("etype", etype).put("msgtype", msgType).put("title", title)
						.put("content", java.util.Base64.getEncoder().encodeToString(content)).put("remark", remark);
			}
			from.send(Buf.out(0x7a).i32(umid).u8(3).u8(etype).i32(msgId).u8(msgType).u8(0).i64(now).i32(packId).array());
		} else if (tag == 1) {
			long since = Buf.fromOle(in.f64());
			List<JSONObject> rows = new ArrayList<>();
			synchronized (store) {
				for (JSONObject r : store.rows(kind)) {
					if (r.optLong("last") > since) {
						rows.add(r);
					}
				}
			}
			Out o = Buf.out(0x7a).i32(umid).u8(1).i64(now).i16(rows.size()).i16(rows.size());
			for (JSONObject r : rows) {
				byte[] content = java.util.Base64.getDecoder().decode(r.optString("content"));
				o.i32(r.optInt("msgid")).ole(r.optLong("created")).ole(r.optLong("last")).u8(r.optInt("etype"))
						.u8(r.optInt("msgtype")).s8(r.optString("title")).i32(content.length).bytes(content)
						.s32(r.optString("remark"));
			}
			from.send(o.array());
		}
	}
}
