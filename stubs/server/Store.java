package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see StandInServer): the data it keeps in memory.
 * Accounts, organisations with their departments and staff, messages, circles and the records
 * of the work modules (CRM, sign-in, agenda, logs, plans, to-dos, notices, live rooms...).
 */
final class Store {
	/** A phone number known to the server (personal account, UMId). */
	static final class User {
		int umid;
		String phone;
		String password = "";
		String name = "";
		/** Profile as the 15 ':'-joined fields of types 81/82. */
		String profile = "";
		int profileVer;
		byte[] avatar;
		int avatarVer;
		String lastDevice = "";
	}

	static final class Org {
		int id;
		int version = 1;
		String name = "", shortName = "", ip = "", ctrlPwd = "", userPwd = "";
		String createName = "", createTel = "", createPhone = "", extra = "{}";
		int port = 4665;
		boolean diy;
		int creator;
		byte[] icon;
		int iconVer;
		final Map<String, Dept> depts = new LinkedHashMap<>();
		final Map<Integer, Staff> staff = new LinkedHashMap<>();
		int nextDept = 1, nextStaffNo = 1;
		/** Sign-in place, radius (m) and hours (0x57 mode 65), as the admin web page sets them. */
		String signScope = SIGN_SCOPE;
		int orgType() {
			try {
				return new JSONObject(extra).optInt("orgtype", 0);
			} catch (Exception e) {
				return 0;
			}
		}
	}

	static final class Dept {
		String parentNo = "", no, name = "";
		int order, edit;
		long date = System.currentTimeMillis();
	}

	static final class Staff {
		int umid, orgId, type = 1, order, edit;
		String dept = "", staffNo = "", name = "", phone = "", tel = "", pwd = "", job = "";
		String address = "", email = "", company = "";
		long date = System.currentTimeMillis();
		long iconDate;
	}

	/** One personal message (0x57 mode 20) as the server keeps it. */
	static final class Msg {
		int orgId, from, to, type;
		byte[] guid;
		String text;
		byte[] extra;
		String json;
		String devUuid = "";
		long time;
		int status;
		boolean delivered;
	}

	static final class Circle {
		int id, version = 1, type, property, creator, orgId;
		String name = "", intro = "";
		long created = System.currentTimeMillis();
		/** umid -> member content "name::job:company::mobile:tel::::::::" */
		final Map<Integer, String> members = new LinkedHashMap<>();
		final Map<Integer, Integer> userTypes = new LinkedHashMap<>();
		final List<CircleMsg> msgs = new ArrayList<>();
	}

	static final class CircleMsg {
		int id, sender, type;
		String text;
		byte[] ex, uuid;
		long time;
	}

	/** The sign-in settings of a new organisation (README names them). */
	static final String SIGN_SCOPE = "{\"signlatitude\":31.2304,\"signlongitude\":121.4737,\"signscope\":300,"
			+ "\"workstart\":\"09:00\",\"workend\":\"18:00\"}";

	/**
	 * The modules a new organisation gets: itype 3 with the funtype of a built-in screen
	 * (MoreApp_EnterpriseVersion); itype 1 with a template mode (business.lytax.tpl.Start; modes 4,
	 * 9 and 10 open from these), its channel and its editmode; itype 0 a web page with the bean
	 * fields its parameter names: caption, itype, funtype or mode, channel or parameter, editmode.
	 * NoTitleContent is the channel TaxTplUploadListActivity posts to.
	 */
	private static final Object[][] MODULES = { {"项目计划", 3, 1, 0}, {"工作任务", 3, 2, 0}, {"工作日志", 3, 3, 0},
			{"云记事本", 3, 4, 0}, {"组织通知", 3, 5, 0}, {"群组", 3, 6, 0}, {"创建组织", 3, 7, 0}, {"维护组织", 3, 8, 0},
			{"工作日历", 3, 9, 0}, {"我的文件", 3, 10, 0}, {"考勤", 3, 12, 0}, {"工作看板", 3, 13, 0},
			{"工作记录", 3, 14, 0}, {"直播", 3, 15, 0}, {"税务通知", 1, 1, 1, 2}, {"新闻", 1, 8, 2, 9}, {"供求信息", 1, 8, 5, 9},
			{"最新通知", 1, 0, 1, 2}, {"新闻列表", 1, 2, 2, 9}, {"通知查询", 1, 3, 1, 2}, {"纳税提醒", 1, 5, "NoTitleContent", 0},
			{"通知管理", 1, 6, 1, 3}, {"提醒管理", 1, 7, "NoTitleContent", 2}, {"办税指南", 0, 0, "orgid;id", 0} };

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Org> orgs = new LinkedHashMap<>();
	final Map<Integer, Circle> circles = new LinkedHashMap<>();
	final List<Msg> msgs = new ArrayList<>();
	/** phone -> last verification code sent (the stand-in prints it instead of an SMS). */
	final Map<String, Integer> codes = new LinkedHashMap<>();
	/** Records of the work modules: kind -> list of JSON rows (each with orgid/umid as stored). */
	final Map<String, List<JSONObject>> records = new LinkedHashMap<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	int nextUmid = 10001, nextOrg = 1001, nextCircle = 5001, nextId = 1;
	private final Random random = new Random();

	synchronized int newId() {
		return nextId++;
	}

	synchronized User userByPhone(String phone, boolean create) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		if (!create) {
			return null;
		}
		User u = new User();
		u.umid = nextUmid++;
		u.phone = phone;
		users.put(u.umid, u);
		return u;
	}

	/** A new organisation with its modules ("function:id"); web is the HTTP address of the templates. */
	synchronized Org newOrg(String web) throws Exception {
		Org o = new Org();
		o.id = nextOrg++;
		orgs.put(o.id, o);
		for (int i = 0; i < MODULES.length; i++) {
			Object[] m = MODULES[i];
			int itype = (Integer) m[1];
			JSONObject row = new JSONObject().put("id", i + 1).put("sCaption", m[0]).put("itype", itype)
					.put("funtypename", itype == 3 ? "办公" : "资讯").put("showorder", i + 1).put("istatus", "1")
					.put("time", System.currentTimeMillis());
			if (itype == 3) {
				row.put("funtype", m[2]);
			} else if (itype == 0) { // Start.next puts the user's phone after tel= and appends the parameter's fields
				row.put("sUrl", web + "/tpl/page.html?tel=").put("parameter", m[3]);
			} else {
				// modes 0 and 6 read one entry, 3 appends its filters with '&'; editmode picks
				// Start.edit's upload screen: 2 TaxTplUploadActivity, 9 TplUploadPublishActivity,
				// 3 (mode 6) the one for the entry shown
				int mode = (Integer) m[2];
				String url = mode == 0 || mode == 6 ? "/tpl/item.json?class=" + m[3]
						: "/tpl/news" + m[3] + ".json" + (mode == 3 ? "?class=" + m[3] : "");
				row.put("mode", mode).put("sUrl", web + url).put("editmode", m[4])
						.put("editurl", web + "/tpl/?s=Upload&class=" + m[3]);
			}
			rows("function:" + o.id).add(row);
		}
		return o;
	}

	synchronized User user(int umid) {
		return users.get(umid);
	}

	synchronized int newCode(String phone) {
		int code = 100000 + random.nextInt(900000);
		codes.put(phone, code);
		return code;
	}

	synchronized boolean checkCode(String phone, int code) {
		Integer c = codes.get(phone);
		return c != null && c == code;
	}

	synchronized Org org(int id) {
		return orgs.get(id);
	}

	synchronized Staff staffByPhone(Org o, String phone) {
		for (Staff s : o.staff.values()) {
			if (s.phone.equals(phone) || s.staffNo.equals(phone)) {
				return s;
			}
		}
		return null;
	}

	/** The orgs where this umid is staff (not deleted). */
	synchronized List<Org> orgsOf(int umid) {
		List<Org> r = new ArrayList<>();
		for (Org o : orgs.values()) {
			Staff s = o.staff.get(umid);
			if (s != null && s.edit != 2) {
				r.add(o);
			}
		}
		return r;
	}

	synchronized Staff addStaff(Org o, String phone, String name, String dept, String pwd, int type) {
		User u = userByPhone(phone, true);
		if (u.name.isEmpty()) {
			u.name = name;
		}
		Staff s = new Staff();
		s.umid = u.umid;
		s.orgId = o.id;
		s.phone = phone;
		s.name = name;
		s.dept = dept;
		s.pwd = pwd;
		s.type = type;
		s.staffNo = String.valueOf(o.nextStaffNo++);
		o.staff.put(s.umid, s);
		o.version++;
		return s;
	}

	synchronized List<JSONObject> rows(String kind) {
		List<JSONObject> l = records.get(kind);
		if (l == null) {
			l = new ArrayList<>();
			records.put(kind, l);
		}
		return l;
	}

	/** Finds the row of kind whose key equals value, or null. */
	synchronized JSONObject row(String kind, String key, Object value) {
		for (JSONObject o : rows(kind)) {
			if (String.valueOf(value).equals(o.optString(key))) {
				return o;
			}
		}
		return null;
	}
}
