package server;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

import server.Buf.In;
import server.Buf.Out;
import server.Store.Org;
import server.Store.User;

/**
 * Part of the stand-in for the app's server (see StandInServer): the modules of an organisation
 * and the template content behind them (cn.beldano.business, cn.beldano.http,
 * um3.protocol.tax, umlx.protocol.more).
 *
 * TCP: 0x82 one module (GetTaxInfor), 0x85 the module list (GetMoreModule), 0x86 a module icon,
 * 0x87/0x88 the user's page of modules (all of them until the user arranges it), 0x84 show/hide
 * a module, 0x83 the read mark of a pushed tax notice. The modules are the organisation's function rows ("function:orgid", the same the
 * HTTP method getorguserfunction hands out).
 *
 * HTTP (port 2339, URLs as the module rows and the list entries give them):
 * GET /tpl/news{class}.json[?key&status&startDate&endDate] a channel's entries ({"ummsg":[...]});
 * GET /tpl/item.json?class&id one entry (the newest without id), "0" when there is none;
 * POST ...?s=Upload&class&type=0/1/2[&id] add, edit or delete an entry, answered "OK" (an id and
 * no type edits). Entries posted with a userList (tax notices) are pushed to those taxpayers as 0x83;
 * GET /tpl/page.html the web module's page, showing what it was opened with.
 */
final class BusinessRequests {
	private final StandInServer server;
	private final Store store;

	BusinessRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	// ---- TCP ----

	boolean handle(int type, byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p);
		in.skip(1);
		switch (type) {
		case 0x82:
			taxInfor(in, from);
			return true;
		case 0x83: { // read mark of a pushed notice: [orgid][umid][taxType][id]
			in.i32();
			int umid = in.i32();
			in.u8();
			int id = in.i32();
			synchronized (store) {
				for (List<JSONObject> rows : store.records.values()) {
					for (JSONObject row : rows) {
						if (row.optInt("id") == id && row.has("readers")) {
							row.getJSONArray("readers").put(umid);
						}
					}
				}
			}
			return true;
		}
		case 0x84:
			manageModel(in, from);
			return true;
		case 0x85:
			moreModule(in, from);
			return true;
		case 0x86:
			icon(in, from);
			return true;
		case 0x87: { // [orgid][umid][0][s16 {"data":[{funid,orderid}]}]
			int orgid = in.i32(), umid = in.i32(), sub = in.u8();
			String data = in.s16();
			synchronized (store) {
				store.rows("page:" + orgid).removeIf(r -> r.optInt("umid") == umid);
				store.rows("page:" + orgid).add(new JSONObject().put("umid", umid).put("data", data)
						.put("time", System.currentTimeMillis()));
			}
			from.send(Buf.out(0x87).i32(orgid).i32(umid).u8(sub).u8(0).array());
			return true;
		}
		case 0x88: { // [orgid][umid][0][lastdate]
			int orgid = in.i32(), umid = in.i32(), sub = in.u8();
			JSONObject page = store.row("page:" + orgid, "umid", umid);
			Out o = Buf.out(0x88).i32(orgid).i32(umid).u8(sub);
			if (page == null) { // none arranged yet: the organisation's modules in their order
				JSONArray all = new JSONArray();
				for (JSONObject m : modules(orgid, umid)) {
					all.put(new JSONObject().put("funid", m.optInt("id")).put("orderid", m.optInt("showorder")));
				}
				o.u8(0).ole(System.currentTimeMillis()).s16(new JSONObject().put("data", all).toString());
			} else {
				o.u8(0).ole(page.getLong("time")).s16(page.getString("data"));
			}
			from.send(o.array());
			return true;
		}
		default:
			return false;
		}
	}

	/** The modules of an org, without those this user hid (0x84). */
	private List<JSONObject> modules(int orgid, int umid) {
		List<JSONObject> r = new ArrayList<>();
		synchronized (store) {
			for (JSONObject m : store.rows("function:" + orgid)) {
				if (store.row("hidden:" + orgid + ":" + umid, "id", m.optInt("id")) == null) {
					r.add(m);
				}
			}
		}
		return r;
	}

	/** 0x82 [orgid][umid][sub][id][isgroup][s8 name][lastdate] -> the module with that id. */
	private void taxInfor(In in, StandInServer.Peer from) throws Exception {
		int orgid = in.i32(), umid = in.i32(), sub = in.u8(), id = in.i32();
		JSONObject m = null;
		for (JSONObject each : modules(orgid, umid)) {
			if (each.optInt("id") == id || (id == 0 && m == null)) {
				m = each;
			}
		}
		Out o = Buf.out(0x82).i32(orgid).i32(umid).u8(sub).u8(0);
		if (m == null) {
			from.send(o.u8(0).u8(0).array());
			return;
		}
		byte[] icon = iconOf(m);
		o.u8(1).u8(1).i32(m.optInt("id")).s8(m.optString("sCaption")).s16(m.optString("sMemo"))
				.s8(m.optString("sUrl")).i32(icon.length).bytes(icon).u8(m.optInt("pictype"))
				.u8(m.optInt("itype")).i32(m.optInt("showorder")).ole(m.optLong("time", System.currentTimeMillis()))
				.i32(m.optInt("prnno")).u8(m.optInt("funtype")).u8(m.optInt("mode"))
				.s8(m.optString("parameter")).u8(m.optInt("requestType")).u8(m.optInt("editmode"))
				.s16(m.optString("editurl")).u8(m.optInt("istatus"));
		from.send(o.array());
	}

	/** 0x85 [orgid][umid][sub][id][inputtype][s8 text][lastdate] -> the modules (matching text). */
	private void moreModule(In in, StandInServer.Peer from) throws Exception {
		int orgid = in.i32(), umid = in.i32(), sub = in.u8(), id = in.i32();
		in.u8();
		String text = in.s8();
		double last = in.left() >= 8 ? in.f64() : 0;
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject m : modules(orgid, umid)) {
			boolean match = sub == 0 ? text.isEmpty() || m.optString("sCaption").contains(text) : m.optInt("id") == id;
			if (match && (last <= 0 || Buf.toOle(m.optLong("time")) > last)) {
				found.add(m);
			}
		}
		Out o = Buf.out(0x85).i32(orgid).i32(umid).u8(sub).u8(0).u8(Math.min(found.size(), 127));
		for (JSONObject m : found.subList(0, Math.min(found.size(), 127))) {
			o.u8(0).i32(m.optInt("id")).s8("zh").s16(m.optString("sCaption")).s8(m.optString("sUrl"))
					.s32(m.optString("picname")).u8(0).i32(1).ole(m.optLong("time", System.currentTimeMillis()))
					.i32(0).u8(0x33).u8(0).s8(m.optString("sMemo")).u8(m.optInt("requestType"))
					.u8(m.optInt("editmode")).s16(m.optString("editurl")).u8(m.optInt("istatus"));
		}
		from.send(o.array());
	}

	/** 0x86 [orgid][umid][sub][s32 md5] -> the icon stored under that name. */
	private void icon(In in, StandInServer.Peer from) throws Exception {
		int orgid = in.i32(), umid = in.i32(), sub = in.u8();
		String md5 = in.s32();
		byte[] icon;
		synchronized (store) {
			icon = store.files.get(md5);
		}
		Out o = Buf.out(0x86).i32(orgid).i32(umid).u8(sub);
		if (icon == null) {
			from.send(o.u8(1).array());
			return;
		}
		JSONObject m = null;
		synchronized (store) {
			m = store.row("function:" + orgid, "picname", md5);
		}
		String color = m == null ? "" : m.optString("backcolor");
		from.send(o.u8(0).s16(md5).i32(icon.length).bytes(icon).u8(0)
				.s16(new JSONObject().put("color", color).toString()).array());
	}

	/** 0x84 [orgid][umid][0][userType][s8 name][id][group]: group 1 hides the module, 0 shows it. */
	private void manageModel(In in, StandInServer.Peer from) throws Exception {
		int orgid = in.i32(), umid = in.i32(), sub = in.u8();
		in.u8();
		in.s8();
		int id = in.i32();
		int group = in.u8();
		synchronized (store) {
			String kind = "hidden:" + orgid + ":" + umid;
			store.rows(kind).removeIf(r -> r.optInt("id") == id);
			if (group == 1) {
				store.rows(kind).add(new JSONObject().put("id", id));
			}
		}
		from.send(Buf.out(0x84).i32(orgid).i32(umid).u8(sub).i32(id).u8(0).array());
	}

	private byte[] iconOf(JSONObject m) {
		synchronized (store) {
			byte[] b = store.files.get(m.optString("picname"));
			return b == null ? new byte[0] : b;
		}
	}

	// ---- HTTP ----

	/** The answer to a template request, or null when the request is none of these. */
	String serve(HttpExchange ex, Map<String, String> f) throws Exception {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host == null ? StandInServer.LEAF + ":" + ex.getLocalAddress().getPort() : host);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if ("Upload".equals(q.get("s"))) {
			return upload(q, f);
		}
		if (path.endsWith("/tpl/page.html")) {
			return "<html><body><p>" + ex.getRequestURI().getRawQuery() + "</p></body></html>";
		}
		if (path.endsWith("/tpl/item.json")) {
			return item(q, base);
		}
		if (path.startsWith("/tpl/news") && path.endsWith(".json")) {
			return list(path.substring("/tpl/news".length(), path.length() - ".json".length()), q, base);
		}
		return null;
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** type 0 adds an entry to the class, 1 (or none with an id) replaces the fields given, 2 deletes it. */
	private String upload(Map<String, String> q, Map<String, String> f) throws Exception {
		String cls = q.getOrDefault("class", "");
		int id = OrgRequests.parseInt(q.getOrDefault("id", f.getOrDefault("id", "-1")));
		int type = OrgRequests.parseInt(q.getOrDefault("type", id >= 0 ? "1" : "0"));
		JSONObject row;
		synchronized (store) {
			List<JSONObject> rows = store.rows("tpl:" + cls);
			row = store.row("tpl:" + cls, "id", id);
			if (type == 2) {
				if (row == null) {
					return "ERROR";
				}
				rows.remove(row);
				return "OK";
			}
			if (type == 1 && row == null) {
				return "ERROR";
			}
			if (type == 0) {
				row = new JSONObject().put("id", store.newId()).put("class", cls).put("readers", new JSONArray())
						.put("date", today());
				rows.add(0, row);
			}
			for (String k : new String[] { "title", "content", "submitter", "editor", "type", "taxType", "industry",
					"userList", "date" }) {
				// the query's type (add/edit/delete) is not the notice's type field
				if (f.get(k) != null && !(k.equals("type") && f.get(k).equals(q.get("type")))) {
					row.put(k, f.get(k));
				}
			}
			row.put("time", System.currentTimeMillis());
		}
		if (type == 0 && !row.optString("userList").isEmpty()) {
			notifyTaxpayers(row);
		}
		return "OK";
	}

	/** Pushes a new tax notice (0x83) to each taxpayer of its userList who is known here. */
	private void notifyTaxpayers(JSONObject row) throws Exception {
		String title = row.optString("title", row.optString("content"));
		if (title.length() > 40) {
			title = title.substring(0, 40);
		}
		for (String phone : row.getString("userList").split(":")) {
			User u = store.userByPhone(phone, false);
			if (u == null) {
				continue;
			}
			List<Org> orgs = store.orgsOf(u.umid);
			int orgid = orgs.isEmpty() ? 0 : orgs.get(0).id;
			server.push(u.umid, Buf.out(0x83).i32(orgid).i32(u.umid).u8(Math.max(OrgRequests.parseInt(row.optString("taxType")), 0))
					.i32(row.getInt("id")).s8(title).array());
		}
	}

	/** One entry (the newest of the class without id); reading it marks it read. */
	private String item(Map<String, String> q, String base) throws Exception {
		synchronized (store) {
			List<JSONObject> rows = store.rows("tpl:" + q.getOrDefault("class", ""));
			JSONObject row = q.containsKey("id") ? store.row("tpl:" + q.get("class"), "id", q.get("id"))
					: rows.isEmpty() ? null : rows.get(0);
			if (row == null) {
				return "0";
			}
			row.put("read", 1);
			return entry(row, base).toString();
		}
	}

	/** The entries of class cls matching key, status (1 read, 0 unread) and startDate..endDate. */
	private String list(String cls, Map<String, String> q, String base) throws Exception {
		String key = q.getOrDefault("key", ""), status = q.getOrDefault("status", "");
		String start = q.getOrDefault("startDate", ""), end = q.getOrDefault("endDate", "");
		JSONArray a = new JSONArray();
		synchronized (store) {
			for (JSONObject row : store.rows("tpl:" + cls)) {
				String date = row.optString("date");
				if ((!key.isEmpty() && !row.optString("title").contains(key) && !row.optString("content").contains(key))
						|| (!status.isEmpty() && row.optInt("read") != OrgRequests.parseInt(status))
						|| (!start.isEmpty() && date.compareTo(start) < 0) || (!end.isEmpty() && date.compareTo(end) > 0)) {
					continue;
				}
				a.put(entry(row, base));
			}
		}
		return new JSONObject().put("ummsg", a).toString();
	}

	/**
	 * An entry as the app reads it: the UMTplBean / UMTplPublish / UMTplAdminDetail fields, and
	 * where it leads: its item url, itype 1 (JSON) and mode 9 (news detail), and the
	 * editUrl its edit and delete post to. A tax notice is edited by the upload screen (editMode
	 * 3, or 4 for one without title), news by the admin of the detail screen (10).
	 */
	private static JSONObject entry(JSONObject row, String base) throws Exception {
		String cls = row.optString("class");
		boolean notice = row.has("userList") || row.has("taxType");
		JSONObject e = new JSONObject().put("id", row.getInt("id")).put("title", row.optString("title"))
				.put("content", row.optString("content")).put("submitter", row.optString("submitter"))
				.put("editor", row.optString("editor")).put("date", row.optString("date")).put("image", "")
				.put("unread", row.optInt("read") == 0 ? 1 : 0).put("type", row.optString("type"))
				.put("taxType", row.optString("taxType")).put("insType", row.optString("industry"))
				.put("userList", row.optString("userList"))
				.put("editMode", notice ? (row.has("title") ? 3 : 4) : 10);
		return e.put("url", base + "/tpl/item.json?class=" + cls + "&id=" + row.getInt("id")).put("itype", 1)
				.put("mode", 9).put("editUrl", base + "/tpl/?s=Upload&class=" + cls);
	}
}
