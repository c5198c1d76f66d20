/*
 * Static helpers for the project-plan screens. They build date bounds from the device clock as
 * yyyy-MM-dd strings, either directly or through StringToolKit. They map category labels to and
 * from stored indexes, and look up project, to-do and staff names in the local database scoped to
 * the current org id. They also persist per-key "last request" times as RequestBean rows. Most
 * date helpers call getNow() for each field, so each field reads a fresh Calendar.
 */
package cn.beldano.umlx.ui.project.plan;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.project.plan.RequestBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class ProjectPlanDataUtils {

	/**
	 * Category labels. Stored indexes do not follow this array order; see getClassIndex and
	 * getClassItem.
	 */
	public static final String[] DIYClass = { "项目", "本周计划", "下周计划", "月计划", "季计划", "年计划", "其他" };

	/**
	 * 15 seconds in milliseconds.
	 */
	public static final int REQUESY_DELAYS = 1000 * 15;

	public static Calendar getNow() {
		return Calendar.getInstance();
	}


	public static String getNowWeek() {
		// Uses the default Calendar's week rules, unlike getWeekOfYear.
		int wc = getNow().get(Calendar.WEEK_OF_YEAR);
		return "" + wc;
	}


	/**
	 * Weeks start on Monday, and the week holding January 1 counts as week 1 because one day is
	 * enough. A parse failure is printed and returns 0.
	 */
	public static int getWeekOfYear(String date) {
		int w = 0;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			cal.setMinimalDaysInFirstWeek(1);
			cal.setTime(df.parse(date));
			w = cal.get(Calendar.WEEK_OF_YEAR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return w;
	}

	public static String getNowMonth() {
		// Calendar.MONTH is zero-based, hence the +1.
		int mc = getNow().get(Calendar.MONTH);
		return "" + (mc + 1);
	}

	public static String getNowSesson() {
		return getNowSesson(false);
	}

	/**
	 * Mode true returns Chinese numerals, false returns digits. Each zero-based month maps to its
	 * quarter, e.g. MONTH 7 falls in case 6–8 and gives rs[2], that is "3" or "三".
	 */
	public static String getNowSesson(boolean mode) {
		String[] cs = { "一", "二", "三", "四" };
		String[] as = { "1", "2", "3", "4" };

		String[] rs;

		if (mode)
			rs = cs;
		else
			rs = as;

		String s = "";

		int m = getNow().get(Calendar.MONTH);
		switch (m) {
		case 0:
		case 1:
		case 2:
			s = rs[0];
			break;
		case 3:
		case 4:
		case 5:
			s = rs[1];
			break;
		case 6:
		case 7:
		case 8:
			s = rs[2];
			break;
		case 9:
		case 10:
		case 11:
			s = rs[3];
			break;
		}

		return s;
	}


	public static String getNowYear() {
		int yc = getNow().get(Calendar.YEAR);
		return "" + yc;
	}

	/**
	 * Month and day are zero-padded to two digits, e.g. month 3 and day 7 give "-03-07".
	 */
	public static String getNowStr() {
		int year = getNow().get(Calendar.YEAR);

		int month = getNow().get(Calendar.MONTH) + 1;
		String sMonth = "";
		if (month < 10)
			sMonth = "0";

		int day = getNow().get(Calendar.DATE);
		String sDay = "";
		if (day < 10)
			sDay = "0";

		return year + "-" + sMonth + month + "-" + sDay + day;
	}

	/**
	 * The offset comes from today's weekday, not from dateString's, so dateString should be today.
	 * Sunday=1…Saturday=7 and f=8, so Wednesday (4) adds 4 days and reaches Sunday, while Sunday
	 * (1) adds 7.
	 */
	public static String getEndOfWeek(String dateString) {

		int dc = getNow().get(Calendar.DAY_OF_WEEK);

		int f = Calendar.SATURDAY + 1;
		int value = f - dc;

		return dateAddDay(dateString, value);

	}

	/**
	 * Wednesday (4) subtracts 4−2=2 days and reaches Monday. Sunday (1) gives −1, which dateSubDay
	 * turns into adding one day.
	 */
	public static String getStartOfWeek(String dateString) {

		int dc = getNow().get(Calendar.DAY_OF_WEEK);

		int value = dc - Calendar.MONDAY;
		return dateSubDay(dateString, value);

	}

	public static String getEndOfMonth() {

		int year = getNow().get(Calendar.YEAR);

		int month = getNow().get(Calendar.MONTH) + 1;
		String sMonth = "";
		if (month < 10)
			sMonth = "0";

		String day = getEndDayOfMonth(month);

		return year + "-" + sMonth + month + "-" + day;
	}

	public static String getStartOfMonth() {

		int year = getNow().get(Calendar.YEAR);

		int month = getNow().get(Calendar.MONTH) + 1;
		String sMonth = "";
		if (month < 10)
			sMonth = "0";

		String day = "01";
		return year + "-" + sMonth + month + "-" + day;
	}

	/**
	 * month is 1–12 in the current year. Any other value leaves the day part empty.
	 */
	public static String getEndOfMonth(int month) {

		int year = getNow().get(Calendar.YEAR);


		String sMonth = "";
		if (month < 10)
			sMonth = "0";

		String day = getEndDayOfMonth(month);
		return year + "-" + sMonth + month + "-" + day;

	}

	public static String getStartOfMonth(int month) {

		int year = getNow().get(Calendar.YEAR);

		String sMonth = "";
		if (month < 10)
			sMonth = "0";

		String day = "01";
		return year + "-" + sMonth + month + "-" + day;
	}

	/**
	 * Returns "" for a month outside 1–12. February's leap test always uses the current year.
	 */
	public static String getEndDayOfMonth(int month) {
		String day = "";

		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = "31";
			break;

		case 4:
		case 6:
		case 9:
		case 11:
			day = "30";
			break;

		case 2:
			day = isLeapYear() ? "29" : "28";
			break;

		default:
			break;
		}

		return day;
	}


	public static boolean isLeapYear() {
		return ((GregorianCalendar) getNow()).isLeapYear(getNow().get(
				Calendar.YEAR));
	}


	/**
	 * Quarter "1" gives getEndOfMonth(3), i.e. the current year's "-03-31". An unmatched quarter
	 * gives "".
	 */
	public static String getEndOfSesson() {
		String sesson = getNowSesson(false);

		return "1".equals(sesson) ? getEndOfMonth(3) : "2".equals(sesson) ? getEndOfMonth(6)
				: "3".equals(sesson) ? getEndOfMonth(9)
						: "4".equals(sesson) ? getEndOfMonth(12)
						: "";
	}


	public static String getStartOfSesson() {
		String sesson = getNowSesson(false);

		return "1".equals(sesson) ? getStartOfMonth(1)
				: "2".equals(sesson) ? getStartOfMonth(4)
						: "3".equals(sesson) ? getStartOfMonth(7)
								: "4".equals(sesson) ? getStartOfMonth(10)
								: "";
	}


	public static String getStartOfYear() {
		return getNowYear() + "-01-01";
	}


	public static String getEndOfYear() {
		return getNowYear() + "-12-31";
	}


	/**
	 * 1000·60·60·24 = 86,400,000 ms. The long literals keep the product in long arithmetic.
	 */
	public static long getDayTime() {
		return 1000l * 60l * 60l * 24l;
	}


	public static long getWeekDayTime() {
		return getDayTime() * 7l;
	}

	/**
	 * Shifts by whole 24-hour spans in milliseconds. A negative count moves backwards.
	 */
	public static String dateAddDay(String dateString, long dateTime) {
		Date date = StringToolKit.String2Date(dateString);
		long nowDate = date.getTime() + getDayTime() * dateTime;

		return StringToolKit.Date2Word(new Date(nowDate), 1);
	}

	public static String dateSubDay(String dateString, long dateTime) {

		Logger.O("dateSubDay dataString:" + dateString + " dateTime:" + dateTime);
		Date date = StringToolKit.String2Date(dateString);
		long nowDate = date.getTime() - getDayTime() * dateTime;

		return StringToolKit.Date2Word(new Date(nowDate), 1);
	}

	/**
	 * java.util.Date normalises overflow, so month 11 (December) plus 2 becomes February of the
	 * next year.
	 */
	public static String dateAddMonth(String dateString, int count) {
		Date date = StringToolKit.String2Date(dateString);
		date.setMonth(date.getMonth() + count);
		return StringToolKit.Date2Word(date, 1);
	}

	public static String dateAddYear(String dateString, int count) {
		Date date = StringToolKit.String2Date(dateString);
		date.setYear(date.getYear() + count);
		return StringToolKit.Date2Word(date, 1);
	}

	/**
	 * time is taken as an OLE date packed into a long. Any exception during conversion yields "".
	 */
	public static String formatDate(long time) {
		try {
			double db = StringToolKit.OLELong2Double(time);
			Date d = StringToolKit.OLEtoUTC(db);
			return StringToolKit.Date2Word(d, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Epoch milliseconds in the default time zone. Exceptions are swallowed and give "".
	 */
	public static String formatLongTime(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String str = "";
		try {

			str = dateFormat.format(new Date(time));
		} catch (Exception ex) {
		}
		return str;
	}
	public static String formatTime(long time) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
		String str = "";
		try {
			str = dateFormat.format(new Date(time));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}

	/**
	 * Keeps one entry per userid, and the last one in source wins. The result order follows
	 * HashMap iteration, not source order.
	 */
	public static List<LXProjectPlanCommitDetail> listSplite(
			List<LXProjectPlanCommitDetail> source) {
		HashMap<String, LXProjectPlanCommitDetail> map = new HashMap<String, LXProjectPlanCommitDetail>();
		List<LXProjectPlanCommitDetail> data = new ArrayList<LXProjectPlanCommitDetail>();

		for (LXProjectPlanCommitDetail d : source)
			map.put(d.getUserid(), d);

		for (String key : map.keySet())
			data.add(map.get(key));

		return data;
	}

	/**
	 * Array positions 0–1 map to 0–1, position 2 ("下周计划") maps to 6, and 3–6 map to 2–5. For
	 * example "月计划" at i=3 returns 2. An unknown label returns 0, the same as "项目".
	 */
	public static int getClassIndex(String item) {
		int index = 0;

		int length = DIYClass.length;
		for (int i = 0; i < length; i++) {
			if (i < 2) {
				index = i;
				if (DIYClass[i].equals(item))
					return index;

			} else {
				if (i == 2) {
					index = 6;
					if (DIYClass[i].equals(item))
						return index;
				}

				index = i - 1;
				if (DIYClass[i].equals(item))
					return index;
			}
		}

		return 0;

	}

	/**
	 * Inverse of getClassIndex: 6 gives DIYClass[2], and 2–5 give DIYClass[index+1], e.g. 2 gives
	 * "月计划". Negative values or values from 7 up give "".
	 */
	public static String getClassItem(int index) {

		if (index < 0)
			return "";

		if (index < DIYClass.length)
			return index < 2 ? DIYClass[index]
					: index == 6 ? DIYClass[2] : DIYClass[index + 1];

		return "";
	}

	public static String getCreate(int umid) {

		int orgId = ProjectPlanDataUtils.getOrgId();
		StaffInfoBean sib = StaffInforBeanDao.queryOneByUmid(umid, orgId);
		if (sib != null)
			return sib.getName();
		else
			return "";
	}

	/**
	 * Returns 0 when the application object is not yet set.
	 */
	public static int getOrgId() {
		return (MyApp.myApp != null ? MyApp.myApp.getOrgid() : 0);
	}

	public static String getTodoNameById(String id) {
		int orgId = getOrgId();
		// The id goes through sqlText, so quotes inside it cannot end the literal.
		List<LXTodoBean> blist = MyApp.db.findAllByWhere(LXTodoBean.class,
				"jobid = " + sqlText(id) + " and orgid = " + orgId);
		return blist != null && blist.size() > 0 ? blist.get(0).getSname() : "";
	}

	public static String getProjectNameById(String id) {
		int orgId = getOrgId();
		List<LXProjectPlanBean> blist = MyApp.db.findAllByWhere(
				LXProjectPlanBean.class, "projectid==" + sqlText(id) + " and orgid=="
						+ orgId);
		return blist.size() > 0 ? blist.get(0).getSname() : "";
	}

	public static String getNameByUserId(String userid) {
		int orgId = ProjectPlanDataUtils.getOrgId();
		StaffInfoBean sib = StaffInforBeanDao.queryOneByStaffNo(userid, orgId);

		if (sib != null)
			return sib.getName();
		else
			return "";
	}

	public static String getNameByPhone(String phone) {
		if (StringToolKit.isBlank(phone))
			return "";

		StaffInfoBean sib = StaffInforBeanDao.queryOneByPhone(phone,
				getOrgId());

		if (sib != null)
			return sib.getName();
		else
			return "";
	}

	public static String getMyName() {
		String phone = DataManager.getInstance().mySelf().key();
		return getNameByPhone(phone);
	}

	/**
	 * Names longer than 10 characters are cut to 10 and followed by "...". A 13-character result
	 * becomes 10 characters plus "...".
	 */
	public static String getFromShort(String from) {

		if (StringToolKit.isBlank(from))
			return "";

		String res = "";

		res = getFrom(from);

		if (StringToolKit.notBlank(res)) {
			int max = 10;
			int len = res.length();
			if (len > max)
				res = res.substring(0, max) + "...";
		}

		return res;
	}

	/**
	 * from is a ';'-separated list of "type:id" pairs. Type "0" resolves to a project name and
	 * type "2" to a staff name by staff number. Other types, and pairs without exactly one ':',
	 * are skipped. For example "0:12;2:A7" gives "project,staff", and the trailing comma is
	 * removed.
	 */
	public static String getFrom(String from) {

		if (StringToolKit.isBlank(from))
			return "";

		String res = "";

		int orgid = MyApp.myApp.getOrgid();

		String source[] = from.split(";");
		int length = source == null ? 0 : source.length;

		if (length > 0) {
			for (String s1 : source) {
				String source2[] = s1.split(":");

				if (source2.length == 2) {
					String t = source2[0];
					String id = source2[1];
					if ("0".equals(t)) {
						List<LXProjectPlanBean> blist = MyApp.db.findAllByWhere(
								LXProjectPlanBean.class, "orgid==" + orgid
										+ " and type==0 and projectid==" + sqlText(id));
						if (blist.size() > 0)
							res += blist.get(0).getSname() + ",";

					} else if ("2".equals(t)) {

						StaffInfoBean sib = StaffInforBeanDao.queryOneByStaffNo(id, orgid);
						if (sib != null)
							res += sib.getName() + ",";

					}
				}
			}

			int len = res.length();
			if (len > 0)
				res = res.substring(0, len - 1);
		}

		return res;
	}

	/**
	 * Wraps the value in single quotes and doubles any embedded quote. Null becomes ''.
	 */
	private static String sqlText(String value) {
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	public static int getMyUmid() {
		return DataManager.getInstance().mySelf().UMId();
	}

	/**
	 * Maps the current user's umid to a staff number, or returns "" when there is no staff row.
	 */
	public static String getMyUserId() {
		int umid = getMyUmid();
		int orgId = getOrgId();

		StaffInfoBean sib = StaffInforBeanDao.queryOneByUmid(umid, orgId);
		if (sib != null)
			return sib.getStaffNo();
		else
			return "";
	}

	public static StaffInfoBean getMyStaff() {
		int umid = getMyUmid();
		int orgId = getOrgId();

		StaffInfoBean sib = StaffInforBeanDao.queryOneByUmid(umid, orgId);
		return sib;
	}

	/**
	 * Finds the group whose number equals the current staff's group number in the same org.
	 * Returns null if either lookup finds nothing.
	 */
	public static GroupInfoBean getMyGroup() {
		int orgId = getOrgId();

		StaffInfoBean sib = getMyStaff();
		if (sib != null) {
			List<GroupInfoBean> blist = MyApp.db.findAllByWhere(
					GroupInfoBean.class, "no=='" + sib.getGroupNo()
							+ "' and enterpriseId==" + orgId);
			return blist.size() > 0 ? blist.get(0) : null;
		} else
			return null;
	}

	/**
	 * The row is keyed by key, staff number, org and project. Its long column is turned back
	 * bit-for-bit into the stored double. Returns 0 when there is no row.
	 */
	public static double getLastDate(String key, int projectId) {
		int orgId = ProjectPlanDataUtils.getOrgId();
		String userId = ProjectPlanDataUtils.getMyUserId();
		List<RequestBean> blist = MyApp.db.findAllByWhere(RequestBean.class,
				"key=='" + key + "' and userId=='" + userId + "' and orgId=="
						+ orgId + " and projectId==" + projectId);
		Logger.i("get last date time data size:" + blist.size());
		return blist.size() > 0 ? ProjectPlanDataUtils.long2Double(blist.get(0)
				.getDate()) : 0;
	}

	/**
	 * Unlike getLastDate, the user key is the umid as text and no project filter applies.
	 */
	public static double getENotcieLastDate(String key) {
		int orgId = ProjectPlanDataUtils.getOrgId();
		int umid = DataManager.getInstance().mySelf().UMId();
		List<RequestBean> blist = MyApp.db.findAllByWhere(RequestBean.class,
				"key=='" + key + "' and userId=='" + umid + "' and orgId=="
						+ orgId);
		Logger.i("get last date time data size:" + blist.size());
		return blist.size() > 0 ? ProjectPlanDataUtils.long2Double(blist.get(0)
				.getDate()) : 0;
	}

	/**
	 * Upsert: when a matching row exists its id is copied, so update overwrites that row instead
	 * of inserting a second one. With several matches only the first is updated.
	 */
	public static void setLastDate(String key, int projectId, double date) {
		int orgId = ProjectPlanDataUtils.getOrgId();
		String userId = ProjectPlanDataUtils.getMyUserId();

		RequestBean request = new RequestBean();
		request.setKey(key);
		request.setDate(ProjectPlanDataUtils.double2Long(date));
		request.setOrgId(orgId);
		request.setUserId(userId);
		request.setProjectId(projectId);

		List<RequestBean> blist = MyApp.db.findAllByWhere(RequestBean.class,
				"key=='" + key + "' and userId=='" + userId + "' and orgId=="
						+ orgId + " and projectId==" + projectId);

		if (blist.size() > 0) {
			request.setId(blist.get(0).getId());
			MyApp.db.update(request);
			Logger.i("update " + key + " time to " + date);
		} else {
			MyApp.db.save(request);
			Logger.i("save " + key + " time to " + date);
		}
	}

	/**
	 * Same upsert as setLastDate, keyed by umid and without a projectId.
	 */
	public static void setENoticeLastDate(String key, double date) {
		int orgId = ProjectPlanDataUtils.getOrgId();
		int umid = DataManager.getInstance().mySelf().UMId();

		RequestBean request = new RequestBean();
		request.setKey(key);
		request.setDate(ProjectPlanDataUtils.double2Long(date));
		request.setOrgId(orgId);
		request.setUserId("" + umid);

		List<RequestBean> blist = MyApp.db.findAllByWhere(RequestBean.class,
				"key=='" + key + "' and userId=='" + umid + "' and orgId=="
						+ orgId);

		if (blist.size() > 0) {
			request.setId(blist.get(0).getId());
			MyApp.db.update(request);
			Logger.i("update " + key + " time to " + date);
		} else {
			MyApp.db.save(request);
			Logger.i("save " + key + " time to " + date);
		}
	}

	// Reinterprets the double's little-endian bytes as a long.
	public static long double2Long(double x) {
		// Both conversions use the same byte order, so long2Double(double2Long(x)) gives back x's
		// exact bits. That is what lets RequestBean's long date column hold a double.
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putDouble(x);
		buf.flip();
		return buf.getLong();
	}

	// Reinterprets the long's little-endian bytes as a double.
	public static double long2Double(long y) {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putLong(y);
		buf.flip();
		return buf.getDouble();
	}

}
