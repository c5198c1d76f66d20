/*
 * Answers each JSON mode on the connection that asked and returns false for any mode it does not
 * serve. handle first reads the umid and organisation id from the header; a mode whose
 * organisation is unknown answers with empty lists or a failure byte instead of throwing. Reads
 * and writes of the shared Store are done while holding its lock. Sign-in records are kept as JSON
 * rows under "sign:" plus the organisation id and replaced by guid, and CRM customers are kept
 * under "crm:" plus the organisation id and replaced by userid. In both, edittype 2 removes the
 * old row without storing a new one.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.beldano.um3.toolKits.SimpleCrypto;
import server.Buf.In;
import server.Store.Circle;
import server.Store.CircleMsg;
import server.Store.Msg;
import server.Store.Org;
import server.Store.Staff;
import server.Store.User;

/**
 * Part of the stand-in for the app's server (see StandInServer): the JSON modes of the
 * organisation bus 0x57 (cn.beldano.enterprise.protocol): staff search, online status, message
 * history, person info, load type, login check, sign-in with its place (from the organisation's
 * settings) and records, the staff one may see, CRM customers.
 * Requests: 57 | umid | sub | u32 size | orgid | [f64 lastdate] | u16 jlen | json.
 */
final class OrgJsonRequests {
	private final StandInServer server;
	private final Store store;

	OrgJsonRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	boolean handle(int mode, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		int umid = in.i32();
		in.skip(1);
		in.i32();
		int orgId = in.i32();
		Org o = store.org(orgId);
		switch (mode) {
		case 27: { // staff search -> umid|sub|orgid|jlen {allcount,userlist}
			String key = OrgRequests.json(in.s16()).optString("search");
			JSONArray a = new JSONArray();
			if (o != null) {
				synchronized (store) {
					for (Staff s : o.staff.values()) {
						if (s.edit != 2 && (key.isEmpty() || s.name.contains(key) || s.phone.contains(key) || s.job.contains(key))) {
							a.put(staffJson(s));
						}
					}
				}
			}
			from.send(OrgRequests.head(umid, 27).i32(orgId).s16(new JSONObject().put("allcount", a.length())
					.put("userlist", a).toString()).array());
			return true;
		}
		case 28: { // online status -> umid|sub|i32 result|jlen {type,userlist[{umid,status,statussub}]}
			JSONObject j = OrgRequests.json(in.s16());
			JSONArray in2 = j.optJSONArray("userlist");
			JSONArray a = new JSONArray();
			for (int i = 0; in2 != null && i < in2.length(); i++) {
				int id = in2.getJSONObject(i).optInt("umid");
				User u = store.user(id);
				boolean on = server.isOnline(id);
				JSONArray sub = new JSONArray();
				if (on) {
					sub.put(new JSONObject().put("uuid", u == null ? "" : u.lastDevice).put("platform", 0x33).put("statussub", 0));
				}
				a.put(new JSONObject().put("umid", id).put("status", on ? 0 : 1).put("statussub", sub));
			}
			from.send(OrgRequests.head(umid, 28).i32(0).s16(new JSONObject().put("type", j.optInt("type"))
					.put("userlist", a).toString()).array());
			return true;
		}
		case 29: { // personal message history (toumid 0: all mine) -> umid|sub|u32|orgid|jlen {result,msg[...]}
			JSONObject j = OrgRequests.json(in.s16());
			int other = j.optInt("toumid");
			int start = j.optInt("start"), count = j.optInt("count", 20);
			List<Msg> hits = new ArrayList<>();
			synchronized (store) {
				for (Msg m : store.msgs) {
					if (m.orgId == orgId && ((m.from == umid && (other == 0 || m.to == other))
							|| ((other == 0 || m.from == other) && m.to == umid))) {
						hits.add(0, m);
					}
				}
			}
			JSONArray a = new JSONArray();
			for (int i = start; i < hits.size() && i < start + count; i++) {
				Msg m = hits.get(i);
				a.put(new JSONObject().put("msgtype", String.valueOf(m.type))
						.put("guid", new In(m.guid).uuid().toString()).put("msgtxt", m.text)
						.put("sendtime", Buf.date(m.time)).put("fromumid", String.valueOf(m.from))
						.put("toumid", String.valueOf(m.to)).put("status", m.status)
						.put("sign", OrgRequests.json(m.json).optInt("sign")).put("uuid", m.devUuid));
			}
			from.send(OrgRequests.head(umid, 29).i32(0).i32(orgId).s16(new JSONObject().put("result", 0).put("msg", a)
					.toString()).array());
			return true;
		}
		case 30: { // circle message history (roomid 0: all my circles here) -> as 29, each with roomid, msgid, ex
			JSONObject j = OrgRequests.json(in.s16());
			int room = j.optInt("roomid");
			int start = j.optInt("start"), count = j.optInt("count", 20);
			List<Object[]> hits = new ArrayList<>();
			synchronized (store) {
				for (Circle c : store.circles.values()) {
					if (!c.members.containsKey(umid) || c.orgId != orgId || (room != 0 && room != c.id)) {
						continue;
					}
					for (CircleMsg m : c.msgs) {
						hits.add(new Object[] {c.id, m});
					}
				}
			}
			hits.sort((x, y) -> Long.compare(((CircleMsg) y[1]).time, ((CircleMsg) x[1]).time));
			JSONArray a = new JSONArray();
			for (int i = start; i < hits.size() && i < start + count; i++) {
				CircleMsg m = (CircleMsg) hits.get(i)[1];
				JSONArray ex = new JSONArray();
				In e = new In(m.ex.length == 0 ? m.ex : SimpleCrypto.decrypt(m.ex));
				while (e.left() >= 4) {
					ex.put(new JSONObject().put(String.valueOf(ex.length()), e.s32()));
				}
				a.put(new JSONObject().put("roomid", hits.get(i)[0]).put("msgtype", String.valueOf(m.type))
						.put("msgid", String.valueOf(m.id)).put("guid", new In(m.uuid).uuid().toString())
						.put("msgtxt", m.text).put("sendtime", Buf.date(m.time)).put("fromumid", String.valueOf(m.sender))
						.put("status", 0).put("ex", ex));
			}
			from.send(OrgRequests.head(umid, 30).i32(0).i32(orgId).s16(new JSONObject().put("result", 0).put("msg", a)
					.toString()).array());
			return true;
		}
		case 40: // load type: 0 = over this protocol (the address book sync of mode 14)
			from.send(Buf.out(0x57).i32(orgId).u8(40).u8(0).i32(0).s16(new JSONObject().put("gettype", 0).toString()).array());
			return true;
		case 41: { // one person -> umid|sub|orgid|result|jlen {...}
			int target = in.i32();
			Staff s = o == null ? null : o.staff.get(target);
			if (s == null) {
				from.send(OrgRequests.head(umid, 41).i32(orgId).u8(1).i16(0).array());
			} else {
				from.send(OrgRequests.head(umid, 41).i32(orgId).u8(0).s16(staffJson(s).put("isvisible", 1).toString()).array());
			}
			return true;
		}
		case 62: { // check login -> umid|sub|u32|result|jlen {userlist[{umid,status}]}
			JSONArray in2 = OrgRequests.json(in.s16()).optJSONArray("userlist");
			JSONArray a = new JSONArray();
			for (int i = 0; in2 != null && i < in2.length(); i++) {
				int id = in2.getJSONObject(i).optInt("umid");
				a.put(new JSONObject().put("umid", id).put("status", server.isOnline(id) ? 0 : 1));
			}
			from.send(OrgRequests.head(umid, 62).i32(0).u8(0).s16(new JSONObject().put("userlist", a).toString()).array());
			return true;
		}
		case 65: // the sign-in place, radius and hours -> umid|sub|orgid|result|jlen json
			from.send(OrgRequests.head(umid, 65).i32(orgId).u8(o == null ? 1 : 0).s16(o == null ? "" : o.signScope).array());
			return true;
		case 66: { // the staff the asker may see (all of the organisation) -> orgid|sub|size|result|jlen json
			StringBuilder depts = new StringBuilder(), umids = new StringBuilder();
			if (o != null) {
				synchronized (store) {
					for (String no : o.depts.keySet()) {
						depts.append(depts.length() > 0 ? "," : "").append(no);
					}
					for (Staff s : o.staff.values()) {
						umids.append(umids.length() > 0 ? "," : "").append(s.umid);
					}
				}
			}
			byte[] j = Buf.bs(new JSONObject().put("alldate", 1).put("deptlist", depts.toString())
					.put("alldeptlist", depts.toString()).put("umidlist", umids.toString()).toString());
			from.send(Buf.out(0x57).i32(orgId).u8(66).i32(3 + j.length).u8(o == null ? 1 : 0).i16(j.length).bytes(j).array());
			return true;
		}
		case 36: { // sign in/out -> CRM layout {type,signdate,guid,effective,edittype}
			JSONObject j = OrgRequests.json(in.s16());
			String guid = j.optString("guid");
			synchronized (store) {
				List<JSONObject> rows = store.rows("sign:" + orgId);
				JSONObject old = store.row("sign:" + orgId, "guid", guid);
				if (old != null) {
					rows.remove(old);
				}
				if (j.optInt("edittype") != 2) {
					rows.add(j.put("umid", umid).put("signip", from.address.toString()));
				}
			}
			crm(from, umid, 36, orgId, new JSONObject().put("type", j.optInt("type")).put("signdate", j.opt("signdate"))
					.put("guid", guid).put("effective", j.optInt("effective", 1)).put("edittype", 0));
			return true;
		}
		case 38: { // sign records of one user (header umid) between startdate and enddate (OLE)
			JSONObject j = OrgRequests.json(in.s16());
			int who = j.optInt("getumid", umid);
			double from0 = j.optDouble("startdate", 0), to0 = j.optDouble("enddate", Double.MAX_VALUE);
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject r : store.rows("sign:" + orgId)) {
					double d = r.optDouble("signdate", 0);
					if (r.optInt("umid") == who && d >= from0 && d <= to0) {
						a.put(new JSONObject().put("hight", r.opt("hight")).put("remark", r.optString("remark"))
								.put("signdate", new java.text.SimpleDateFormat("yy-MM-dd HH:mm:ss").format(Buf.fromOle(d)))
								.put("address", r.optString("address")).put("longitude", r.opt("longitude"))
								.put("type", r.optInt("type")).put("guid", r.optString("guid")).put("latitude", r.opt("latitude"))
								.put("signip", r.optString("signip")).put("effective", r.optInt("effective", 1))
								.put("signstatus", r.optInt("signstatus")));
					}
				}
			}
			crm(from, umid, 38, orgId, new JSONObject().put("allcount", a.length()).put("curcount", a.length())
					.put("guid", j.optString("guid")).put("data", a.toString()));
			return true;
		}
		case 42: { // CRM customers: add/edit/delete -> {editdate,data[{userid,iedittype}]}, dates stamped here
			JSONArray list = OrgRequests.json(in.s16()).optJSONArray("data");
			JSONArray a = new JSONArray();
			long now = System.currentTimeMillis();
			synchronized (store) {
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					int edit = c.optInt("edittype");
					String id = c.optString("userid");
					JSONObject old = id.isEmpty() ? null : store.row("crm:" + orgId, "userid", id);
					if (old != null) {
						store.rows("crm:" + orgId).remove(old);
					}
					if (id.isEmpty()) {
						id = String.valueOf(store.newId());
					}
					if (edit != 2) {
						store.rows("crm:" + orgId).add(new JSONObject(c.toString()).put("userid", id).put("umname", c.optString("name"))
								.put("telephone", c.optString("tel")).put("orderid", c.optInt("order")).put("createumid", umid)
								.put("createdate", old == null ? Buf.date(now) : old.opt("createdate")).put("editdate", Buf.date(now))
								.put("time", now).put("iedittype", edit).put("sedittype", edit));
					}
					a.put(new JSONObject().put("userid", id).put("iedittype", edit));
				}
			}
			crm(from, umid, 42, orgId, new JSONObject().put("editdate", Buf.date(now)).put("data", a));
			return true;
		}
		case 43: { // CRM customers since lastdate -> CRM + f64 {allcount,count,data}
			double since = in.f64();
			JSONObject q = OrgRequests.json(in.s16());
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject c : store.rows("crm:" + orgId)) {
					if (Buf.toOle(c.optLong("time")) > since && c.optString("umname").contains(q.optString("name"))
							&& c.optString("phone").contains(q.optString("phone"))) {
						a.put(c);
					}
				}
			}
			from.send(OrgRequests.head(umid, 43).u8(0).i32(orgId).f64(Buf.toOle(System.currentTimeMillis()))
					.s16(new JSONObject().put("allcount", a.length()).put("count", a.length()).put("data", a).toString()).array());
			return true;
		}
		default:
			return false;
		}
	}

	/** The "CRM" reply layout: 57 | umid | sub | result | orgid | jlen | json. */
	private static void crm(StandInServer.Peer from, int umid, int mode, int orgId, JSONObject j) throws Exception {
		from.send(OrgRequests.head(umid, mode).u8(0).i32(orgId).s16(j.toString()).array());
	}

	static JSONObject staffJson(Staff s) throws Exception {
		return new JSONObject().put("umid", String.valueOf(s.umid)).put("deptno", s.dept).put("userid", s.staffNo)
				.put("name", s.name).put("phone", s.phone).put("tel", s.tel).put("job", s.job)
				.put("usertype", String.valueOf(s.type)).put("address", s.address).put("email", s.email)
				.put("order", s.order).put("company", s.company);
	}
}
