package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import server.Store.Dept;
import server.Store.Org;
import server.Store.Staff;
import server.Store.User;

/**
 * Part of the stand-in for the app's server (see StandInServer): the HTTP form posts of
 * cn.beldano.enterprise.http on port 2339 ({@code http://<leaf>:2339/<method>}), answered from
 * the stored organisations, staff, applications, CRM customers and public numbers. The GUID
 * parameter is a placeholder in the client and is ignored.
 */
final class HttpRequests {
	private final StandInServer server;
	private final Store store;
	private final HttpServer http;

	HttpRequests(StandInServer server, int port) throws IOException {
		this.server = server;
		this.store = server.store;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandInServer.LEAF), port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	/**
	 * The page whose Date header the sign-in takes as the network time (SignWorkMain,
	 * NetworkTimeHttpRequest); the HTTP server stamps each reply with its own clock.
	 */
	static HttpServer timeServer(int port) throws IOException {
		HttpServer t = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandInServer.LEAF), port), 0);
		t.createContext("/", ex -> reply(ex, ""));
		t.start();
		return t;
	}

	int port() {
		return http.getAddress().getPort();
	}

	void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String body;
		try {
			Map<String, String> f = form(ex);
			String tpl = server.router().business.serve(ex, f);
			if (tpl != null) {
				reply(ex, tpl);
				return;
			}
			String path = ex.getRequestURI().getPath();
			String method = path.substring(path.lastIndexOf('/') + 1);
			JSONObject r = answer(method, f);
			body = r == null ? null : r.toString();
		} catch (Exception e) {
			body = "{\"success\":false}";
		}
		reply(ex, body);
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] b = Buf.bs(body == null ? "" : body);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				bo.write(b, 0, n);
			}
		}
		String all = (q == null ? "" : q) + "&" + bo.toString("UTF-8");
		for (String kv : all.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return m;
	}

	/** Great-circle distance in metres between two points given in degrees. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static int num(Map<String, String> f, String k) {
		return OrgRequests.parseInt(f.getOrDefault(k, ""));
	}

	private JSONObject answer(String method, Map<String, String> f) throws Exception {
		Org o = store.org(num(f, "ORGID"));
		JSONObject data = OrgRequests.json(f.get("DATA"));
		JSONObject r = new JSONObject().put("status", 100);
		synchronized (store) {
			switch (method) {
			case "getorguserfunction": { // the organisation's function modules
				JSONArray a = new JSONArray();
				for (JSONObject row : store.rows("function:" + num(f, "ORGID"))) {
					a.put(row);
				}
				return r.put("getdate", Buf.date(System.currentTimeMillis())).put("data", a);
			}
			case "applyorguser": { // a request to join (ApplyToOrgActivity): 102 no such org, 103 already a member, 104 applied
				String phone = f.getOrDefault("PHONE", "");
				if (o == null) {
					return r.put("status", 102);
				}
				Staff s = store.staffByPhone(o, phone);
				if (s != null && s.edit != 2) {
					return r.put("status", 103);
				}
				if (store.row("apply:" + o.id, "phone", phone) != null) {
					return r.put("status", 104);
				}
				User u = store.userByPhone(phone, true);
				if (u.password.isEmpty()) {
					u.password = f.getOrDefault("PASS", "");
				}
				store.rows("apply:" + o.id).add(new JSONObject().put("orgid", o.id).put("phone", phone)
						.put("other", new JSONObject().put("umid", u.umid).put("company", data.optString("remarks"))
								.put("username", data.optString("username")).put("job", "")));
				return r;
			}
			case "getapplyorguser": {
				JSONArray a = new JSONArray();
				if (o != null) {
					for (JSONObject row : store.rows("apply:" + o.id)) {
						a.put(row);
					}
				}
				return r.put("result", true).put("user", a);
			}
			case "getorgdept": {
				if (o == null) {
					return new JSONObject().put("success", false);
				}
				JSONArray a = new JSONArray();
				for (Dept d : o.depts.values()) {
					if (f.containsKey("DEPTNO") && !d.parentNo.equals(f.get("DEPTNO"))) {
						continue;
					}
					int users = 0;
					for (Staff s : o.staff.values()) {
						users += s.dept.equals(d.no) && s.edit != 2 ? 1 : 0;
					}
					a.put(new JSONObject().put("edittype", d.edit).put("name", d.name).put("parentno", d.parentNo)
							.put("deptno", d.no).put("order", d.order).put("usercount", users));
				}
				return r.put("curcount", a.length()).put("orgid", o.id).put("dept", a);
			}
			case "getorguser": {
				if (o == null) {
					return new JSONObject().put("success", false);
				}
				long since = 0;
				try {
					since = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f.get("DATETIME")).getTime();
				} catch (Exception ignored) {
				}
				JSONArray a = new JSONArray();
				for (Staff s : o.staff.values()) {
					if ((f.containsKey("DEPTNO") && !s.dept.equals(f.get("DEPTNO"))) || s.date <= since) {
						continue;
					}
					a.put(new JSONObject().put("umid", s.umid).put("deptno", s.dept).put("userid", s.staffNo)
							.put("name", s.name).put("phone", s.phone).put("tel", s.tel).put("job", s.job)
							.put("usertype", s.type).put("edittype", s.edit).put("address", s.address)
							.put("email", s.email).put("order", s.order).put("company", s.company)
							.put("phonevisible", 0).put("label", new JSONArray()));
				}
				return r.put("allcount", a.length()).put("curcount", a.length()).put("orgid", o.id)
						.put("Senddate", Buf.date(System.currentTimeMillis())).put("user", a);
			}
			case "getorgpublicnumber":
			case "getorgpublicnumberinfo": {
				JSONArray a = new JSONArray();
				for (JSONObject row : store.rows(method + ":" + num(f, "ORGID"))) {
					a.put(row);
				}
				return r.put("data", a);
			}
			case "searchorg": {
				String name = data.optString("orgname"), phone = data.optString("phone");
				JSONArray a = new JSONArray();
				for (Org each : store.orgs.values()) {
					if (!name.isEmpty() && !each.name.contains(name) && !each.shortName.contains(name)
							&& !String.valueOf(each.id).equals(name)) {
						continue;
					}
					Staff s = phone.isEmpty() ? null : store.staffByPhone(each, phone);
					a.put(new JSONObject().put("name", each.name).put("createname", each.createName).put("orgid", each.id)
							.put("userstatus", s != null && s.edit != 2 ? 1 : 2));
				}
				return r.put("org", a);
			}
			case "searchcustomer": { // the organisation's CRM customers; TYPE 2: those within distance of lng/lat
				JSONObject param = OrgRequests.json(f.get("PARAM"));
				String key = param.optString("param", param.optString("orgname"));
				double lng = param.optDouble("lng", 0), lat = param.optDouble("lat", 0);
				JSONArray a = new JSONArray();
				for (JSONObject c : store.rows("crm:" + num(f, "ORGID"))) {
					String company = c.optString("company");
					if (!key.isEmpty() && !company.contains(key) && !c.optString("umname").contains(key)) {
						continue;
					}
					// where the customer is: the place of its latest follow-up record
					JSONObject at = null;
					for (JSONObject v : store.rows("crmrecord:" + num(f, "ORGID"))) {
						if (v.optString("crmuserid").equals(c.optString("userid")) && v.optDouble("latitude", 0) != 0) {
							at = v;
						}
					}
					long metres = at == null || lat == 0 ? -1
							: Math.round(metres(lat, lng, at.optDouble("latitude"), at.optDouble("longitude")));
					if (num(f, "TYPE") == 2 && (metres < 0 || metres > param.optDouble("distance", 0))) {
						continue;
					}
					a.put(new JSONObject().put("orgname", company).put("orgaddress", c.optString("address"))
							.put("orgregion", "").put("orgtrade", "").put("linkman", c.optString("umname"))
							.put("phone", c.optString("phone")).put("lng", at == null ? "" : at.optString("longitude"))
							.put("lat", at == null ? "" : at.optString("latitude")).put("distance", metres < 0 ? "" : String.valueOf(metres)));
				}
				return r.put("allcount", String.valueOf(a.length())).put("curcount", String.valueOf(a.length()))
						.put("customer", a);
			}
			default:
				StandInServer.log("HTTP " + method + " not served");
				return null;
			}
		}
	}
}
