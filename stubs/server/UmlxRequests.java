package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Buf.In;
import server.Buf.Out;
import server.Store.Org;
import server.Store.Staff;

/**
 * Part of the stand-in for the app's server (see StandInServer): the work log (123,
 * cn.beldano.umlx.protocol.notepad.LXProtocol_LogBus), plans (124, protocol.project.plan) and
 * to-dos (125, protocol.todo), and a card's newest of each between two staff (0x8d). Requests: type | orgid | umid | sub | i32 size | body; replies:
 * type | orgid | umid | sub | body. Records are kept per organisation (Store.rows "log:", "logref:",
 * "plan:", "planexec:", "todo:", "todoexec:") and lists answer the rows changed since the
 * client's OLE lastdate, newest first. Texts the client enciphers are stored in plain form and
 * sent back plain, as the client reads them.
 */
final class UmlxRequests {
	private final StandInServer server;
	private final Store store;

	UmlxRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	/**
	 * A work reminder (0x57 58) of this type to each staff but the sender named in the first list
	 * (usertype 0: an executor) or else in the second (usertype 1: a reader).
	 */
	private void remind(int orgId, int umid, int type, JSONObject item, String first, String second) throws Exception {
		Org o = store.org(orgId);
		for (Staff s : o == null ? new ArrayList<Staff>() : o.staff.values()) {
			boolean executor = names(first, s);
			if (s.umid != umid && (executor || names(second, s))) {
				OrgRequests.appPush(server, s.umid, orgId, type, new JSONObject(item.toString()).put("usertype", executor ? 0 : 1));
			}
		}
	}

	boolean handle(int type, byte[] p, StandInServer.Peer from) throws Exception {
		if (type == 0x8d) {
			relative(new In(p), from);
			return true;
		}
		if (type != 123 && type != 124 && type != 125) {
			return false;
		}
		In in = new In(p);
		in.skip(1);
		int orgId = in.i32();
		int umid = in.i32();
		int sub = in.u8();
		in.i32();
		Out out = Buf.out(type).i32(orgId).i32(umid).u8(sub);
		boolean answered;
		synchronized (store) {
			Staff me = staff(orgId, umid);
			answered = type == 123 ? log(sub, orgId, umid, me, in, out)
					: type == 124 ? plan(sub, orgId, umid, me, in, out) : todo(sub, orgId, umid, me, in, out);
		}
		if (answered) {
			from.send(out.array());
		} else {
			StandInServer.log("type " + type + " sub " + sub + " not served");
		}
		return true;
	}

	private Staff staff(int orgId, int umid) {
		Org o = store.org(orgId);
		return o == null ? null : o.staff.get(umid);
	}

	/** True when the list (phones or staff numbers joined by ';', ':' or ',') names this staff. */
	private static boolean names(String list, Staff s) {
		if (s == null || list == null) {
			return false;
		}
		for (String t : list.split("[;:,]")) {
			if (t.length() > 0 && (t.equals(s.staffNo) || t.equals(s.phone))) {
				return true;
			}
		}
		return false;
	}

	/** The rows changed after lastdate, newest first, page `page` of `count` (0 = all). */
	private static List<JSONObject> page(List<JSONObject> rows, double lastdate, int page, int count) {
		long since = Buf.fromOle(lastdate);
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : rows) {
			if (o.optLong("last") > since) {
				r.add(o);
			}
		}
		Collections.sort(r, (a, b) -> Long.compare(b.optLong("last"), a.optLong("last")));
		if (count > 0) {
			int from = Math.min(r.size(), page * count);
			r = r.subList(from, Math.min(r.size(), from + count));
		}
		return r;
	}

	/** A change time after the row's last one, so a client's "changed since" never misses an edit. */
	private static long now(JSONObject row) {
		return Math.max(System.currentTimeMillis(), row.optLong("last") + 1);
	}

	// ------------------------------------------------------------------ 0x8d a card's work rows

	/**
	 * EProtocol_PersonalcardRelative: orgid | umid | his umid | u8 | s16 my userid | s16; answers
	 * orgid | umid | his umid | u8 | s16 {"result":0,"data":[{"type","name"}]}, type 1 the newest
	 * plan that one of the two wrote and names the other in, 2 the newest to-do he is an executor
	 * of, 3 his newest log to me.
	 */
	private void relative(In in, StandInServer.Peer from) throws Exception {
		in.skip(1);
		int orgId = in.i32(), umid = in.i32(), his = in.i32(), type = in.u8();
		JSONArray data = new JSONArray();
		synchronized (store) {
			Staff me = staff(orgId, umid), him = staff(orgId, his);
			JSONObject plan = between("plan:" + orgId, "etype", "createumid", umid, me, his, him, "commit", "refer");
			// the row opens the to-dos whose executors include him (LXPersonalCardRelative), newest created first
			JSONObject todo = null;
			for (JSONObject r : store.rows("todo:" + orgId)) {
				if (names(r.optString("commit"), him) && r.optInt("edittype") != 2
						&& (todo == null || r.optLong("created") > todo.optLong("created"))) {
					todo = r;
				}
			}
			// the row opens his logs to me (LXActivityReview): only those he wrote (b 0 is no one)
			JSONObject log = between("log:" + orgId, "etype", "umid", his, null, 0, me, "ulist");
			if (plan != null) {
				data.put(new JSONObject().put("type", 1).put("name", plan.optString("sname")));
			}
			if (todo != null) {
				data.put(new JSONObject().put("type", 2).put("name", todo.optString("sname")));
			}
			if (log != null) {
				data.put(new JSONObject().put("type", 3).put("name", log.optString("title")));
			}
		}
		from.send(Buf.out(0x8d).i32(orgId).i32(umid).i32(his).u8(type)
				.s16(new JSONObject().put("result", 0).put("data", data).toString()).array());
	}

	/** The newest row not deleted (del 2) that a or b wrote (by) and that names the other in one of lists. */
	private JSONObject between(String kind, String del, String by, int a, Staff sa, int b, Staff sb, String... lists) {
		JSONObject best = null;
		for (JSONObject r : store.rows(kind)) {
			Staff other = r.optInt(by) == a ? sb : r.optInt(by) == b ? sa : null;
			boolean named = false;
			for (String l : lists) {
				named |= names(r.optString(l), other);
			}
			if (named && r.optInt(del) != 2 && (best == null || r.optLong("last") > best.optLong("last"))) {
				best = r;
			}
		}
		return best;
	}

	// ------------------------------------------------------------------ 123 work log

	private boolean log(int sub, int orgId, int umid, Staff me, In in, Out out) throws Exception {
		String kind = "log:" + orgId;
		switch (sub) {
		case 0: { // edit: etype, msgId, msgType, s8 title, s32 E(content), s16 uList, s32 ext
			int etype = in.u8();
			int msgId = in.i32();
			int msgType = in.u8();
			String title = in.s8();
			String content = in.e32();
			String ulist = in.s16();
			JSONObject ext = OrgRequests.json(in.s32());
			JSONObject row = msgId == 0 ? null : store.row(kind, "msgid", msgId);
			int result = 0;
			if (etype == 0 && row == null) {
				row = new JSONObject().put("msgid", store.newId()).put("umid", umid)
						.put("phone", me == null ? "" : me.phone).put("created", System.currentTimeMillis());
				store.rows(kind).add(row);
			} else if (row == null || row.optInt("umid") != umid) {
				result = 1;
			}
			if (result == 0) {
				row.put("last", now(row)).put("etype", etype).put("msgtype", msgType);
				if (etype != 2) {
					row.put("title", title).put("content", content).put("ulist", ulist).put("ext", ext);
				}
				msgId = row.getInt("msgid");
			}
			out.u8(etype).i32(msgId).u8(msgType).u8(result).f64(Buf.toOle(System.currentTimeMillis()))
					.s16(new JSONObject().put("dailylogid", ext.optString("dailylogid")).toString());
			return true;
		}
		case 1: { // colleagues' logs sent to me
			double last = in.f64();
			int page = in.i16();
			int count = in.u8();
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject r : store.rows(kind)) {
				if (r.optInt("umid") != umid && names(r.optString("ulist"), me)) {
					mine.add(r);
				}
			}
			List<JSONObject> rows = page(mine, last, page, count);
			out.i16(mine.size()).i16(rows.size());
			for (JSONObject r : rows) {
				out.s8(r.optString("phone"));
				logHead(r, out);
				out.s32(ext(r, orgId));
			}
			return true;
		}
		case 2: { // one colleague's logs sent to me
			String phone = in.s8();
			double last = in.f64();
			int page = in.i16();
			int count = in.u8();
			List<JSONObject> his = new ArrayList<>();
			for (JSONObject r : store.rows(kind)) {
				if (phone.equals(r.optString("phone")) && names(r.optString("ulist"), me)) {
					his.add(r);
				}
			}
			List<JSONObject> rows = page(his, last, page, count);
			out.s8(phone).i16(his.size()).i16(rows.size());
			for (JSONObject r : rows) {
				logHead(r, out);
				JSONObject myRef = null;
				for (JSONObject ref : refs(orgId, dailylogid(r))) {
					if (ref.optInt("umid") == umid && ref.optInt("reftype") == 2) {
						myRef = ref;
					}
				}
				// The review date goes as the raw bits of an OLE double (the client reads an i64).
				long reviewDate = myRef == null ? 0
						: Double.doubleToRawLongBits(Buf.toOle(myRef.optLong("time")));
				out.u8(myRef == null ? 0 : 1).s16(myRef == null ? "" : myRef.optString("refer")).i64(reviewDate)
						.s32(ext(r, orgId));
			}
			return true;
		}
		case 3: { // my own logs
			double last = in.f64();
			int start = in.i16();
			int count = in.u8();
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject r : store.rows(kind)) {
				if (r.optInt("umid") == umid) {
					mine.add(r);
				}
			}
			List<JSONObject> rows = page(mine, last, start, count);
			out.i16(mine.size()).i16(rows.size());
			for (JSONObject r : rows) {
				logHead(r, out);
				out.u8(0).s16(r.optString("ulist")).i16(refs(orgId, dailylogid(r)).size()).s32(ext(r, orgId));
			}
			return true;
		}
		case 6: { // like or comment: s32 {dailylogid, refer, reftype, refedittype, umid, refumid, dailylogrefid}
			JSONObject q = OrgRequests.json(in.s32());
			String id = q.optString("dailylogid");
			JSONObject log = null;
			for (JSONObject r : store.rows(kind)) {
				if (id.equals(dailylogid(r))) {
					log = r;
				}
			}
			String refId = q.optString("dailylogrefid");
			int result = log == null ? 1 : 0;
			if (log != null) {
				List<JSONObject> refs = store.rows("logref:" + orgId);
				if (q.optInt("refedittype") == 2) {
					refs.remove(store.row("logref:" + orgId, "dailylogrefid", refId));
				} else {
					if (refId.isEmpty()) {
						refId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
					}
					refs.add(new JSONObject().put("dailylogrefid", refId).put("dailylogid", id)
							.put("refer", q.optString("refer")).put("umid", umid)
							.put("reftype", q.optInt("reftype")).put("refumid", q.optInt("refumid"))
							.put("time", System.currentTimeMillis()));
					if (log.optInt("umid") != umid) { // its writer: a reminder, type 9
						OrgRequests.appPush(server, log.optInt("umid"), orgId, 9, new JSONObject().put("dailylogid", id)
								.put("umid", umid).put("editdate", Buf.date(System.currentTimeMillis())));
					}
				}
				log.put("last", now(log));
			}
			out.i32(log == null ? 0 : log.optInt("msgid")).u8(result)
					.s32(new JSONObject().put("dailylogrefid", refId).put("dailylogid", id).toString());
			return true;
		}
		case 7: { // the likes and comments of a log
			String id = OrgRequests.json(in.s32()).optString("dailylogid");
			JSONArray data = new JSONArray();
			for (JSONObject ref : refs(orgId, id)) {
				data.put(new JSONObject().put("dailylogrefid", ref.optString("dailylogrefid"))
						.put("refer", ref.optString("refer")).put("umid", ref.optInt("umid"))
						.put("reftype", ref.optInt("reftype")).put("refumid", ref.optInt("refumid"))
						.put("editdate", new java.text.SimpleDateFormat("yy-MM-dd HH:mm:ss")
								.format(new java.util.Date(ref.optLong("time")))));
			}
			out.s32(new JSONObject().put("dailylogid", id).put("data", data).toString());
			return true;
		}
		default:
			return false;
		}
	}

	private static String dailylogid(JSONObject log) {
		JSONObject ext = log.optJSONObject("ext");
		return ext == null ? "" : ext.optString("dailylogid");
	}

	private List<JSONObject> refs(int orgId, String dailylogid) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject ref : store.rows("logref:" + orgId)) {
			if (dailylogid.equals(ref.optString("dailylogid"))) {
				r.add(ref);
			}
		}
		return r;
	}

	/** msgid, created, last, etype, msgType, s8 title, s32 content. */
	private static void logHead(JSONObject r, Out out) {
		out.i32(r.optInt("msgid")).ole(r.optLong("created")).ole(r.optLong("last")).u8(r.optInt("etype"))
				.u8(r.optInt("msgtype")).s8(r.optString("title")).s32(r.optString("content"));
	}

	/** The log's stored ext with its like and comment counts. */
	private String ext(JSONObject r, int orgId) throws Exception {
		JSONObject ext = new JSONObject(r.optJSONObject("ext") == null ? "{}" : r.optJSONObject("ext").toString());
		int zan = 0, ping = 0;
		for (JSONObject ref : refs(orgId, ext.optString("dailylogid"))) {
			if (ref.optInt("reftype") == 1) {
				zan++;
			} else if (ref.optInt("reftype") == 2) {
				ping++;
			}
		}
		return ext.put("zancount", zan).put("pingcount", ping).put("allcount", zan + ping).toString();
	}

	// ------------------------------------------------------------------ 124 plans

	private boolean plan(int sub, int orgId, int umid, Staff me, In in, Out out) throws Exception {
		String kind = "plan:" + orgId;
		switch (sub) {
		case 0: { // manage: etype, projectid, projecttype, s8 name, s16 E(msg), begin, end, s16 x3, s32 extra
			int etype = in.u8();
			int id = in.i32();
			int projecttype = in.u8();
			String name = in.s8();
			String msg = Buf.decMsg(in.bytes(in.i16()));
			double begin = in.f64(), end = in.f64();
			String datasource = in.s16(), commit = in.s16(), refer = in.s16(), extra = in.s32();
			JSONObject row = id == 0 ? null : store.row(kind, "projectid", id);
			int result = 0;
			if (etype == 0 && row == null) {
				row = new JSONObject().put("projectid", store.newId()).put("createumid", umid)
						.put("created", System.currentTimeMillis()).put("rate", 0).put("status", 0);
				store.rows(kind).add(row);
			} else if (row == null || row.optInt("createumid") != umid) {
				result = 1;
			}
			if (result == 0) {
				row.put("last", now(row)).put("etype", etype);
				if (etype != 2) {
					row.put("projecttype", projecttype).put("sname", name).put("msg", msg).put("begin", begin)
							.put("end", end).put("datasource", datasource).put("commit", commit).put("refer", refer)
							.put("extra", extra);
				}
				id = row.getInt("projectid");
				if (etype != 2) {
					remind(orgId, umid, 1, new JSONObject().put("etype", etype).put("sname", row.optString("sname"))
							.put("projectid", id).put("projecttype", row.optInt("projecttype")).put("createumid", umid)
							.put("startdate", Buf.date(Buf.fromOle(row.optDouble("begin"))))
							.put("enddate", Buf.date(Buf.fromOle(row.optDouble("end")))).put("editdate", Buf.date(row.optLong("last"))),
							row.optString("commit"), row.optString("refer"));
				}
			}
			out.u8(etype).i32(id).u8(result);
			return true;
		}
		case 1: // mine (created or to carry out)
		case 2: { // the plans I may read
			double last = in.f64();
			int page = in.i16();
			int count = in.u8();
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject r : store.rows(kind)) {
				boolean own = r.optInt("createumid") == umid || names(r.optString("commit"), me);
				if (sub == 1 ? own : !own && names(r.optString("refer"), me)) {
					mine.add(r);
				}
			}
			List<JSONObject> rows = page(mine, last, page, count);
			out.i16(mine.size()).i16(rows.size());
			for (JSONObject r : rows) {
				out.u8(r.optInt("etype")).i32(r.optInt("projectid")).u8(r.optInt("projecttype"))
						.i32(r.optInt("createumid")).s8(r.optString("sname")).s16(r.optString("msg"))
						.f64(r.optDouble("begin")).f64(r.optDouble("end")).s16(r.optString("datasource"))
						.s16(r.optString("commit")).s16(r.optString("refer")).u8(r.optInt("rate"))
						.u8(r.optInt("status")).ole(r.optLong("created")).ole(r.optLong("last"))
						.u8(r.optInt("readby_" + umid)).s32(r.optString("extra"));
			}
			return true;
		}
		case 3: // progress: projectid, lastdate, s32 extra
			return progress("planexec:" + orgId, in.i32(), in.f64(), out);
		case 4: { // commit progress or archive: projectid, s8 userid, s16 E(msg), rate, istatus, isdailylog, s32
			int id = in.i32();
			String userid = in.s8();
			String msg = Buf.decMsg(in.bytes(in.i16()));
			int rate = in.u8(), istatus = in.u8(), isdailylog = in.u8();
			String extra = in.s32();
			out.i32(id).u8(commit(store.row(kind, "projectid", id), "planexec:" + orgId, "projectid", id, userid,
					msg, rate, istatus, isdailylog, extra));
			return true;
		}
		case 5: { // read: projectid, s8 userid
			int id = in.i32();
			JSONObject row = store.row(kind, "projectid", id);
			if (row != null) {
				row.put("readby_" + umid, 1);
			}
			out.i32(id).u8(row == null ? 1 : 0);
			return true;
		}
		default:
			return false;
		}
	}

	/** Records one progress report; a status other than 0 (1 done or archived) becomes the item's. */
	private int commit(JSONObject item, String execKind, String key, int id, String userid, String msg, int rate,
			int istatus, int isdailylog, String extra) throws Exception {
		if (item == null) {
			return 1;
		}
		long t = now(item);
		store.rows(execKind).add(new JSONObject().put(key, id).put("userid", userid).put("msg", msg)
				.put("rate", rate).put("time", t).put("isdailylog", isdailylog).put("extra", extra));
		item.put("rate", rate).put("last", t);
		if (istatus != 0) {
			item.put("status", istatus);
		}
		return 0;
	}

	/** id, i16 n, then n x [s8 userid, s16 msg, rate, f64 date, isdailylog, s32 extra]. */
	private boolean progress(String execKind, int id, double lastdate, Out out) {
		long since = Buf.fromOle(lastdate);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject e : store.rows(execKind)) {
			if (e.optInt(execKind.startsWith("plan") ? "projectid" : "jobid") == id && e.optLong("time") > since) {
				rows.add(e);
			}
		}
		out.i32(id).i16(rows.size());
		for (JSONObject e : rows) {
			out.s8(e.optString("userid")).s16(e.optString("msg")).u8(e.optInt("rate")).ole(e.optLong("time"))
					.u8(e.optInt("isdailylog")).s32(e.optString("extra"));
		}
		return true;
	}

	// ------------------------------------------------------------------ 125 to-dos

	private boolean todo(int sub, int orgId, int umid, Staff me, In in, Out out) throws Exception {
		String kind = "todo:" + orgId;
		switch (sub) {
		case 0: { // manage: etype, jobid, s16 name, s16 E(msg), begin, end, s16 datasource, s16 commit,
			// important, warn1-3, s32 extra
			int etype = in.u8();
			int id = in.i32();
			String name = in.s16();
			String msg = Buf.dec(in.bytes(in.i16()));
			double begin = in.f64(), end = in.f64();
			String datasource = in.s16(), commit = in.s16();
			int important = in.u8(), w1 = in.u8(), w2 = in.u8(), w3 = in.u8();
			String extra = in.s32();
			JSONObject row = id == 0 ? null : store.row(kind, "jobid", id);
			int result = 0;
			if (etype == 0 && row == null) {
				row = new JSONObject().put("jobid", store.newId()).put("createumid", umid)
						.put("created", System.currentTimeMillis()).put("status", 0);
				store.rows(kind).add(row);
			} else if (row == null || row.optInt("createumid") != umid) {
				result = 1;
			}
			if (result == 0) {
				row.put("last", now(row)).put("edittype", etype);
				if (etype != 2) {
					row.put("sname", name).put("msg", msg).put("begin", begin).put("end", end)
							.put("datasource", datasource).put("commit", commit).put("important", important)
							.put("warn1", w1).put("warn2", w2).put("warn3", w3).put("extra", extra);
				}
				id = row.getInt("jobid");
				if (etype != 2) {
					remind(orgId, umid, 2, new JSONObject().put("jobid", id).put("createumid", umid).put("sname", row.optString("sname"))
							.put("startdate", Buf.date(Buf.fromOle(row.optDouble("begin"))))
							.put("enddate", Buf.date(Buf.fromOle(row.optDouble("end"))))
							.put("createdate", Buf.date(row.optLong("created"))).put("editdate", Buf.date(row.optLong("last")))
							.put("edittype", etype), row.optString("commit"), null);
				}
			}
			out.u8(etype).i32(id).u8(result);
			return true;
		}
		case 1: { // mine: created by me, given to me or from me
			double last = in.f64();
			int page = in.i16();
			int count = in.u8();
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject r : store.rows(kind)) {
				if (r.optInt("createumid") == umid || names(r.optString("commit"), me)
						|| names(r.optString("datasource"), me)) {
					mine.add(r);
				}
			}
			List<JSONObject> rows = page(mine, last, page, count);
			out.i16(mine.size()).i16(rows.size());
			for (JSONObject r : rows) {
				out.i32(r.optInt("jobid")).i32(r.optInt("createumid")).s8(r.optString("sname"))
						.s16(r.optString("msg")).f64(r.optDouble("begin")).f64(r.optDouble("end"))
						.s16(r.optString("datasource")).s16(r.optString("commit")).u8(r.optInt("status"))
						.ole(r.optLong("created")).ole(r.optLong("last")).u8(r.optInt("edittype"))
						.u8(r.optInt("important")).u8(r.optInt("warn1")).u8(r.optInt("warn2"))
						.u8(r.optInt("warn3")).s32(r.optString("extra"));
			}
			return true;
		}
		case 2: // progress of a job: jobid, lastdate, s32 extra
			return progress("todoexec:" + orgId, in.i32(), in.f64(), out);
		case 3: { // commit: jobid, s8 userid, s16 E(msg), rate, istatus, isdailylog, s32 extra
			int id = in.i32();
			String userid = in.s8();
			String msg = Buf.dec(in.bytes(in.i16()));
			int rate = in.u8(), istatus = in.u8(), isdailylog = in.u8();
			String extra = in.s32();
			out.i32(id).u8(commit(store.row(kind, "jobid", id), "todoexec:" + orgId, "jobid", id, userid, msg,
					rate, istatus, isdailylog, extra));
			return true;
		}
		case 4: { // viewed: jobid, s8 userid
			int id = in.i32();
			JSONObject row = store.row(kind, "jobid", id);
			if (row != null) {
				row.put("viewedby_" + umid, 1);
			}
			out.i32(id).u8(row == null ? 1 : 0);
			return true;
		}
		default:
			return false;
		}
	}
}
