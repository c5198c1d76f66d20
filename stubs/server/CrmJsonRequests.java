package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Buf.In;

/**
 * Part of the stand-in for the app's server (see StandInServer): the CRM modes of the
 * organisation bus 0x57 that OrgJsonRequests and WorkJsonRequests leave (cn.beldano.enterprise.
 * protocol.crm): sharing a customer (44) and whom it is shared with (54), labels (45), a
 * customer's labels (46, 48), the attachments (50) and reviews (51) of a follow-up record and a
 * customer's records with their attachments and reviews (53). Rows: "crmlabel:org" {orgid,lableno,
 * lablename,orderid,editdate,createdate}, "crmlabeluser:org" {userid,lableno}, "crmshare:org"
 * {shareuserid,shareumid}, "crmreview:org" {crmuserid,packid,reviewpackid,reviewumid,msg,createdate},
 * "crmenclosure:org" {packid,enclosurenode,enclosureid,enclosuretype,enclosurename,enclosuremd5,
 * edittype,createdate} (the file itself goes to the file server under its md5).
 * Requests: 57 | umid | sub | u32 size | orgid | [f64 lastdate] | u16 jlen | json; replies in the
 * "CRM" layout 57 | umid | sub | result | orgid | [f64] | jlen | json.
 */
final class CrmJsonRequests {
	private final StandInServer server;
	private final Store store;

	CrmJsonRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	/** Whom a customer concerns: its creator and those it is shared with (the caller holds the store). */
	static Set<Integer> sharers(Store store, int orgId, String userid) {
		Set<Integer> to = new LinkedHashSet<>();
		JSONObject c = store.row("crm:" + orgId, "userid", userid);
		if (c != null) {
			to.add(c.optInt("createumid"));
		}
		for (JSONObject o : store.rows("crmshare:" + orgId)) {
			if (userid.equals(o.optString("shareuserid"))) {
				to.add(o.optInt("shareumid"));
			}
		}
		return to;
	}

	/** A customer reminder (0x57 58, type 4) with the customer's name and phone, to each of these but the sender. */
	static void remind(StandInServer server, int orgId, int umid, String userid, JSONObject item, Set<Integer> to) throws Exception {
		JSONObject c;
		synchronized (server.store) {
			c = server.store.row("crm:" + orgId, "userid", userid);
		}
		item.put("userid", userid).put("editdate", now()).put("name", c == null ? "" : c.optString("umname"))
				.put("phone", c == null ? "" : c.optString("phone"));
		for (int t : to) {
			if (t != umid) {
				OrgRequests.appPush(server, t, orgId, 4, item);
			}
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static void crm(StandInServer.Peer from, int umid, int mode, int orgId, JSONObject j) throws Exception {
		from.send(OrgRequests.head(umid, mode).u8(0).i32(orgId).s16(j.toString()).array());
	}

	boolean handle(int mode, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		int umid = in.i32();
		in.skip(1);
		in.i32();
		int orgId = in.i32();
		switch (mode) {
		case 44: { // share -> whom the customer is now shared with {count,shareuserid,data[{edittype,shareumid}]}
			JSONObject r = OrgRequests.json(in.s16());
			String userid = r.optString("shareuserid");
			JSONArray list = r.optJSONArray("data") != null ? r.getJSONArray("data") : new JSONArray();
			JSONArray a = new JSONArray();
			Set<Integer> shared = new LinkedHashSet<>();
			synchronized (store) {
				List<JSONObject> rows = store.rows("crmshare:" + orgId);
				for (int i = 0; i < list.length(); i++) {
					JSONObject s = list.getJSONObject(i);
					int to = s.optInt("shareumid");
					rows.removeIf(o -> userid.equals(o.optString("shareuserid")) && o.optInt("shareumid") == to);
					if (s.optInt("edittype") != 2) {
						rows.add(new JSONObject().put("shareuserid", userid).put("shareumid", to));
						shared.add(to);
					}
				}
				for (JSONObject o : rows) {
					if (userid.equals(o.optString("shareuserid"))) {
						a.put(new JSONObject().put("edittype", 0).put("shareumid", o.optInt("shareumid")));
					}
				}
			}
			crm(from, umid, 44, orgId, new JSONObject().put("count", a.length()).put("shareuserid", userid).put("data", a));
			remind(server, orgId, umid, userid, new JSONObject().put("usertype", 0).put("edittype", 0).put("createumid", umid), shared);
			return true;
		}
		case 45: { // label add (0, lableno empty) / edit (1) / delete (2) -> {lableno,editdate,iedittype}
			JSONObject r = OrgRequests.json(in.s16());
			String no = r.optString("lableno");
			int edit = r.optInt("iedittype");
			String date = now();
			synchronized (store) {
				List<JSONObject> rows = store.rows("crmlabel:" + orgId);
				JSONObject old = no.isEmpty() ? null : store.row("crmlabel:" + orgId, "lableno", no);
				if (old != null) {
					rows.remove(old);
				}
				if (no.isEmpty()) {
					no = "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";
				}
				if (edit != 2) {
					rows.add(new JSONObject().put("orgid", orgId).put("lableno", no).put("lablename", r.optString("lablename"))
							.put("orderid", r.optInt("orderid")).put("editdate", date)
							.put("createdate", old != null ? old.optString("createdate") : date));
				} else {
					final String gone = no;
					store.rows("crmlabeluser:" + orgId).removeIf(o -> gone.equals(o.optString("lableno")));
				}
			}
			crm(from, umid, 45, orgId, new JSONObject().put("lableno", no).put("editdate", date).put("iedittype", edit));
			return true;
		}
		case 46: { // a customer's labels: add (0) / remove (2) -> {userid,count,data[{lableno}]}
			JSONObject r = OrgRequests.json(in.s16());
			String userid = r.optString("userid");
			JSONArray list = r.optJSONArray("data") != null ? r.getJSONArray("data") : new JSONArray();
			JSONArray a = new JSONArray();
			synchronized (store) {
				List<JSONObject> rows = store.rows("crmlabeluser:" + orgId);
				for (int i = 0; i < list.length(); i++) {
					JSONObject l = list.getJSONObject(i);
					String no = l.optString("lableno");
					rows.removeIf(o -> userid.equals(o.optString("userid")) && no.equals(o.optString("lableno")));
					if (l.optInt("edittype") != 2) {
						rows.add(new JSONObject().put("userid", userid).put("lableno", no));
					}
					a.put(new JSONObject().put("lableno", no));
				}
			}
			crm(from, umid, 46, orgId, new JSONObject().put("userid", userid).put("count", a.length()).put("data", a));
			return true;
		}
		case 48: { // a customer's labels -> CRM + f64 {count,allcount,userid,data[{orgid,lableno,lablename,orderid,editdate}]}
			in.f64();
			String userid = OrgRequests.json(in.s16()).optString("userid");
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject o : store.rows("crmlabeluser:" + orgId)) {
					JSONObject l = userid.equals(o.optString("userid")) ? store.row("crmlabel:" + orgId, "lableno", o.optString("lableno")) : null;
					if (l != null) {
						a.put(l);
					}
				}
			}
			from.send(OrgRequests.head(umid, 48).u8(0).i32(orgId).f64(Buf.toOle(System.currentTimeMillis()))
					.s16(new JSONObject().put("count", a.length()).put("allcount", a.length()).put("userid", userid).put("data", a).toString()).array());
			return true;
		}
		case 50: { // attachments of a record: add (0) / delete (2) -> {count,packid,data[{enclosuretype,enclosurename,enclosurenode,enclosuremd5,createdate,edittype}]}
			JSONObject r = OrgRequests.json(in.s16());
			String packid = r.optString("packid");
			JSONArray list = r.optJSONArray("data") != null ? r.getJSONArray("data") : new JSONArray();
			synchronized (store) {
				List<JSONObject> rows = store.rows("crmenclosure:" + orgId);
				for (int i = 0; i < list.length(); i++) {
					JSONObject e = list.getJSONObject(i).put("createdate", now());
					rows.removeIf(o -> packid.equals(o.optString("packid")) && e.optString("enclosuremd5").equals(o.optString("enclosuremd5")));
					if (e.optInt("edittype") != 2) {
						rows.add(new JSONObject(e.toString()).put("packid", packid));
					}
				}
			}
			crm(from, umid, 50, orgId, new JSONObject().put("count", list.length()).put("packid", packid).put("data", list));
			return true;
		}
		case 51: { // reviews of a record: add (0) -> {count,packid,data[{reviewpackid,reviewumid,createdate}]}
			JSONObject r = OrgRequests.json(in.s16());
			String packid = r.optString("packid");
			JSONArray list = r.optJSONArray("data") != null ? r.getJSONArray("data") : new JSONArray();
			JSONArray a = new JSONArray();
			Set<Integer> to;
			synchronized (store) {
				to = sharers(store, orgId, r.optString("crmuserid"));
				JSONObject record = store.row("crmrecord:" + orgId, "packid", packid);
				if (record != null) {
					to.add(record.optInt("umid"));
				}
				for (int i = 0; i < list.length(); i++) {
					JSONObject v = list.getJSONObject(i);
					String id = "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";
					String date = now();
					if (v.optInt("edittype") != 2) {
						store.rows("crmreview:" + orgId).add(new JSONObject().put("crmuserid", r.optString("crmuserid")).put("packid", packid)
								.put("reviewpackid", id).put("reviewumid", v.optInt("reviewumid")).put("msg", v.optString("msg")).put("createdate", date));
					}
					a.put(new JSONObject().put("reviewpackid", id).put("reviewumid", String.valueOf(v.optInt("reviewumid"))).put("createdate", date));
				}
			}
			crm(from, umid, 51, orgId, new JSONObject().put("count", a.length()).put("packid", packid).put("data", a));
			for (int i = 0; i < a.length(); i++) { // the record's writer and whom its customer concerns: type 4, usertype 3
				if (list.getJSONObject(i).optInt("edittype") != 2) {
					remind(server, orgId, umid, r.optString("crmuserid"), new JSONObject().put("usertype", 3).put("edittype", 0)
							.put("packid", packid).put("reviewpackid", a.getJSONObject(i).optString("reviewpackid"))
							.put("reviewumid", list.getJSONObject(i).optInt("reviewumid")), to);
				}
			}
			return true;
		}
		case 53: { // a customer's follow-up records (all, or the one packid) with their attachments and reviews
			in.f64();
			JSONObject q = OrgRequests.json(in.s16());
			String userid = q.optString("crmuserid"), packid = q.optString("packid");
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject r : store.rows("crmrecord:" + orgId)) {
					if (!userid.equals(r.optString("crmuserid")) || (!packid.isEmpty() && !packid.equals(r.optString("packid")))) {
						continue;
					}
					JSONArray reviews = new JSONArray();
					for (JSONObject v : store.rows("crmreview:" + orgId)) {
						if (r.optString("packid").equals(v.optString("packid"))) {
							reviews.put(new JSONObject().put("reviewumid", v.optInt("reviewumid")).put("reviewpackid", v.optString("reviewpackid"))
									.put("msg", v.optString("msg")).put("createdate", v.optString("createdate"))
									.put("editdate", v.optString("createdate")).put("edittype", 0));
						}
					}
					JSONArray files = new JSONArray(); // the server keeps no path on the asking phone
					for (JSONObject e : store.rows("crmenclosure:" + orgId)) {
						if (r.optString("packid").equals(e.optString("packid"))) {
							files.put(new JSONObject(e.toString()).put("enclosurepath", ""));
						}
					}
					a.put(new JSONObject().put("umid", r.optInt("umid")).put("crmuserid", userid).put("packid", r.optString("packid"))
							.put("msg", r.optString("msg")).put("createdate", r.optString("createdate", r.optString("editdate")))
							.put("editdate", r.optString("editdate")).put("runtime", r.optString("runtime"))
							.put("address", r.optString("address")).put("longitude", r.optDouble("longitude", 0))
							.put("latitude", r.optDouble("latitude", 0)).put("iswarn", r.optInt("iswarn"))
							.put("edittype", r.optInt("edittype")).put("enclosurecount", files.length()).put("dataenclosure", files)
							.put("reviewcount", reviews.length()).put("datareview", reviews).put("warncount", 0)
							.put("datawarn", new JSONArray()));
				}
			}
			from.send(OrgRequests.head(umid, 53).u8(0).i32(orgId).f64(Buf.toOle(System.currentTimeMillis()))
					.s32(new JSONObject().put("count", a.length()).put("data", a).toString()).array());
			return true;
		}
		case 54: { // the users a customer is shared with -> CRM + f64 {count,userid,data[{umid}]}
			in.f64();
			String userid = OrgRequests.json(in.s16()).optString("userid");
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject o : store.rows("crmshare:" + orgId)) {
					if (userid.equals(o.optString("shareuserid"))) {
						a.put(new JSONObject().put("umid", o.optInt("shareumid")));
					}
				}
			}
			from.send(OrgRequests.head(umid, 54).u8(0).i32(orgId).f64(Buf.toOle(System.currentTimeMillis()))
					.s16(new JSONObject().put("count", a.length()).put("userid", userid).put("data", a).toString()).array());
			return true;
		}
		default:
			return false;
		}
	}
}
