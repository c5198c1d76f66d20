package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Buf.In;

/**
 * Part of the stand-in for the app's server (see StandInServer): more JSON modes of the
 * organisation bus 0x57 (cn.beldano.enterprise.protocol.crm, calendar.protocol): CRM labels and
 * follow-up records, and the agenda (create/edit/delete and listing).
 * Requests: 57 | umid | sub | u32 size | orgid | [f64 lastdate | createumid/umid] | u16 jlen | json.
 */
final class WorkJsonRequests {
	private final StandInServer server;
	private final Store store;

	WorkJsonRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	boolean handle(int mode, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		int umid = in.i32();
		in.skip(1);
		in.i32();
		int orgId = in.i32();
		switch (mode) {
		case 47: { // all labels since lastdate -> CRM + f64 {count,allcount,data[{orgid,lableno,...}]}
			in.f64();
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject l : store.rows("crmlabel:" + orgId)) {
					a.put(l);
				}
			}
			from.send(OrgRequests.head(umid, 47).u8(0).i32(orgId).f64(Buf.toOle(System.currentTimeMillis()))
					.s16(new JSONObject().put("count", a.length()).put("allcount", a.length()).put("data", a).toString()).array());
			return true;
		}
		case 49: { // one follow-up record -> CRM {packid,editdate,iedittype,iswarn}
			JSONObject r = OrgRequests.json(in.s16());
			String packid = r.optString("packid");
			int edit = r.optInt("edittype");
			synchronized (store) {
				List<JSONObject> rows = store.rows("crmrecord:" + orgId);
				JSONObject old = store.row("crmrecord:" + orgId, "packid", packid);
				if (old != null) {
					rows.remove(old);
				}
				if (edit != 2) {
					rows.add(r.put("umid", umid).put("editdate", now()).put("createdate", old == null ? now() : old.optString("createdate")));
				}
			}
			from.send(OrgRequests.head(umid, 49).u8(0).i32(orgId).s16(new JSONObject().put("packid", packid)
					.put("editdate", now()).put("iedittype", edit).put("iswarn", r.optInt("iswarn")).toString()).array());
			if (edit != 2) { // whom its customer concerns: a reminder, type 4 usertype 2
				Set<Integer> to;
				synchronized (store) {
					to = CrmJsonRequests.sharers(store, orgId, r.optString("crmuserid"));
				}
				CrmJsonRequests.remind(server, orgId, umid, r.optString("crmuserid"), new JSONObject().put("usertype", 2)
						.put("edittype", edit).put("packid", packid).put("runtime", r.optString("runtime"))
						.put("msg", r.optString("msg")).put("createumid", umid), to);
			}
			return true;
		}
		case 56: { // agenda create/edit/delete: ..orgid | createumid | jlen -> org-first {createdate,schedule,id,edittype,status}
			int creator = in.i32();
			JSONObject r = OrgRequests.json(in.s16());
			String schedule = r.optString("schedule");
			int edit = r.optInt("edittype");
			String date = now();
			synchronized (store) {
				List<JSONObject> rows = store.rows("agenda:" + orgId);
				JSONObject old = store.row("agenda:" + orgId, "schedule", schedule);
				if (old != null) {
					rows.remove(old);
					date = old.optString("createdate", date);
				}
				rows.add(new JSONObject(r.toString()).put("createumid", creator).put("createdate", date)
						.put("editdate", now()));
			}
			from.send(OrgRequests.head(umid, 56).i32(orgId).u8(0).s16(new JSONObject().put("createdate", date)
					.put("schedule", schedule).put("id", r.optInt("id")).put("edittype", edit)
					.put("status", r.optInt("status")).toString()).array());
			JSONArray share = r.optJSONArray("sharelist");
			for (int i = 0; share != null && edit != 2 && i < share.length(); i++) { // each it is shared with: a reminder, type 0
				int to = share.getJSONObject(i).optInt("id");
				if (to != umid) {
					OrgRequests.appPush(server, to, orgId, 0, new JSONObject().put("createumid", creator).put("schedule", schedule)
							.put("editdate", now()).put("edittype", edit).put("content", r.optString("content"))
							.put("startdate", r.optString("startdate")).put("enddate", r.optString("enddate")));
				}
			}
			return true;
		}
		case 57: { // agenda of the org that the asker made or shares -> org-first {id,gettype,allcount,curcount,getdate,data}
			in.i32();
			JSONObject r = OrgRequests.json(in.s16());
			String since = r.optString("startdate");
			int limit = r.optInt("limit") > 0 ? r.optInt("limit") : Integer.MAX_VALUE; // 0: all
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject g : store.rows("agenda:" + orgId)) {
					boolean mine = g.optInt("createumid") == umid || g.toString().contains("\"id\":\"" + umid + "\"");
					if (mine && a.length() < limit && (since.isEmpty() || g.optString("editdate").compareTo(since) > 0)) {
						a.put(g);
					}
				}
			}
			from.send(OrgRequests.head(umid, 57).i32(orgId).u8(0).s16(new JSONObject().put("id", r.optInt("id"))
					.put("gettype", r.optInt("gettype")).put("allcount", a.length()).put("curcount", a.length())
					.put("getdate", now()).put("data", a).toString()).array());
			return true;
		}
		default:
			return false;
		}
	}
}
