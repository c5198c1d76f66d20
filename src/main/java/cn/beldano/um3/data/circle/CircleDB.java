package cn.beldano.um3.data.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.um3.data.UMDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the "circletable" table: one row a circle (CircleBean) the user belongs to
 * or has applied to. Circles from the server's lists are stored with show_in_address 1; a circle
 * only applied to is stored by insertOneData with the value its caller gives (0), so it is not
 * shown until the server lists it. Call open() before any query, because sqlite stays null until
 * then.
 */
public class CircleDB {

	public static final String TABLE_NAME = "circletable";

	public static final String CIRCLE_ID = "circleid";
	public static final String NAME = "circleName";
	public static final String VERSION = "version";
	public static final String CREATE_UMID = "createumid";
	public static final String CREATE_DATE = "createdate";
	public static final String USER_COUNT = "usercount";
	public static final String TYPE = "circletype";
	public static final String PROPERTY = "circleProperty";
	public static final String USER_TYPE = "userType";
	public static final String INTRODUCE = "circleIntroduce";
	public static final String MSG_COUNT = "msgcount";
	public static final String UNREAD_COUNT = "unreadmsgcount";
	public static final String LAST_MSG_DATE = "lastmsgdate";
	public static final String SHOW_IN_ADDRESS = "show_in_address";
	public static final String ORG_ID = "orgId";
	public static final String BIG_TYPE = "bigType";

	/** Columns in the order every query reads them back (see read). */
	private static final String[] COLUMNS = { CIRCLE_ID, NAME, VERSION, CREATE_UMID, CREATE_DATE,
			USER_COUNT, TYPE, PROPERTY, USER_TYPE, INTRODUCE, MSG_COUNT, UNREAD_COUNT, LAST_MSG_DATE,
			SHOW_IN_ADDRESS, ORG_ID, BIG_TYPE };

	public static final String DB_CREATE =
			"CREATE TABLE if not exists " + TABLE_NAME + "(" +
			"_id INTEGER PRIMARY KEY," +
			CIRCLE_ID + " Integer," +
			NAME + " TEXT," +
			VERSION + " Integer," +
			CREATE_UMID + " Integer," +
			CREATE_DATE + " INTEGER64," +
			USER_COUNT + " Integer," +
			TYPE + " Integer," +
			PROPERTY + " Integer," +
			USER_TYPE + " Integer," +
			INTRODUCE + " TEXT," +
			MSG_COUNT + " Integer," +
			UNREAD_COUNT + " Integer default 0," +
			LAST_MSG_DATE + " INTEGER64," +
			SHOW_IN_ADDRESS + " Integer," +
			ORG_ID + " Integer," +
			BIG_TYPE + " Integer)";

	/** Upgrade of schema 15 to 16, which added the unread count. */
	public static final String addUnreadCount = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
			+ UNREAD_COUNT + " Integer default 0";

	private SQLiteDatabase sqlite = null;
	private Context context = null;

	public CircleDB(Context context) {
		this.context = context;
	}

	public CircleDB open() throws SQLException {
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		sqlite = UMDBHelper.getSQLiteDb();
		return this;
	}

	/**
	 * Does nothing: the handle is the shared one of UMDBHelper, and callers keep using this object
	 * after close().
	 */
	public void close() {
	}

	/**
	 * Stores the circles of a server list: a known circle gets the server's fields (its local
	 * message counts stay), a new one is added. Both are marked as shown.
	 */
	public void insertMoreData(List<CircleBean> list) {
		if (list == null) {
			return;
		}
		sqlite.beginTransaction();
		try {
			for (CircleBean c : list) {
				save(c.getCircleid(), c.getCircleName(), c.getCreateumid(), c.getCreatedate(),
						c.getCircletype(), c.getUsercount(), c.getCircleProperty(), c.getVersion(),
						c.getUserType(), c.getCircleIntroduce(), 1, c.getOrgId(), c.getBigType());
			}
			sqlite.setTransactionSuccessful();
		} finally {
			sqlite.endTransaction();
		}
	}

	public void insertOneData(int circleid, String name, int createumid, long createdate,
			int circletype, int usercount, int property, int version, int userType,
			String introduce, int showInAddress, int orgId, int bigType) {
		save(circleid, name, createumid, createdate, circletype, usercount, property, version,
				userType, introduce, showInAddress, orgId, bigType);
	}

	private void save(int circleid, String name, int createumid, long createdate, int circletype,
			int usercount, int property, int version, int userType, String introduce,
			int showInAddress, int orgId, int bigType) {
		ContentValues values = new ContentValues(13);
		values.put(CIRCLE_ID, circleid);
		values.put(NAME, name);
		values.put(CREATE_UMID, createumid);
		values.put(CREATE_DATE, createdate);
		values.put(TYPE, circletype);
		values.put(USER_COUNT, usercount);
		values.put(PROPERTY, property);
		values.put(VERSION, version);
		values.put(USER_TYPE, userType);
		values.put(INTRODUCE, introduce);
		values.put(SHOW_IN_ADDRESS, showInAddress);
		values.put(ORG_ID, orgId);
		values.put(BIG_TYPE, bigType);
		String[] id = { String.valueOf(circleid) };
		if (sqlite.update(TABLE_NAME, values, CIRCLE_ID + "=?", id) == 0) {
			sqlite.insert(TABLE_NAME, null, values);
		}
	}

	public boolean isExsitData() {
		return count(null, null) > 0;
	}

	public boolean isExsitShowCirclebyCircleId(int circleid) {
		return count(CIRCLE_ID + "=? and " + SHOW_IN_ADDRESS + "=1",
				new String[] { String.valueOf(circleid) }) > 0;
	}

	/** The stored circle, or null when there is none. */
	public CircleBean queryOneCircleByCircleId(int circleid) {
		List<CircleBean> list = query(CIRCLE_ID + "=?", new String[] { String.valueOf(circleid) });
		return list.isEmpty() ? null : list.get(0);
	}

	/** The circle's name, or "" when the circle is not stored. */
	public String queryNameByCircleId(int circleid) {
		CircleBean bean = queryOneCircleByCircleId(circleid);
		return bean == null ? "" : bean.getCircleName();
	}

	public List<CircleBean> queryAllCircleData() {
		return query(null, null);
	}

	public List<CircleBean> queryAllEnterpriseCircleData(int orgId) {
		return query(ORG_ID + "=?", new String[] { String.valueOf(orgId) });
	}

	public List<CircleBean> queryCircleShow_In_Addressbook(int show) {
		return query(SHOW_IN_ADDRESS + "=?", new String[] { String.valueOf(show) });
	}

	/** The stored rows of the circles in list, in the list's order; circles not stored are left out. */
	public List<CircleBean> queryCircleBeanList(List<CircleBean> list) {
		List<CircleBean> result = new ArrayList<CircleBean>();
		for (CircleBean c : list) {
			CircleBean stored = queryOneCircleByCircleId(c.getCircleid());
			if (stored != null) {
				result.add(stored);
			}
		}
		return result;
	}

	/**
	 * For each message record (a CircleBean with circle id, last message date and unread count)
	 * the stored circle outside any organisation, with the record's date and count. Organisation
	 * circles are left to queryAllEnterpriseCircleData.
	 */
	public List<Object> queryCircleObjectList(List<Object> msgList) {
		List<Object> result = new ArrayList<Object>();
		for (Object o : msgList) {
			CircleBean record = (CircleBean) o;
			List<CircleBean> stored = query(CIRCLE_ID + "=? and " + ORG_ID + "=0",
					new String[] { String.valueOf(record.getCircleid()) });
			if (!stored.isEmpty()) {
				CircleBean c = stored.get(0);
				c.setLastmsgdate(record.getLastmsgdate());
				c.setUnreadmsgcount(record.getUnreadmsgcount());
				result.add(c);
			}
		}
		return result;
	}

	public void UpdateUnreadCount(int circleid, int count) {
		ContentValues values = new ContentValues(1);
		values.put(UNREAD_COUNT, count);
		update(circleid, values);
	}

	public void updateCircleNamebyCircleId(int circleid, String name) {
		ContentValues values = new ContentValues(1);
		values.put(NAME, name);
		update(circleid, values);
	}

	public void updateCircleIntroducebyCircleId(int circleid, String introduce) {
		ContentValues values = new ContentValues(1);
		values.put(INTRODUCE, introduce);
		update(circleid, values);
	}

	public void updateCircleUserCountbyCircleId(int circleid, int count) {
		ContentValues values = new ContentValues(1);
		values.put(USER_COUNT, count);
		update(circleid, values);
	}

	public void deleteOneCircle(String circleid) {
		sqlite.delete(TABLE_NAME, CIRCLE_ID + "=?", new String[] { circleid });
	}

	public void deleteCircleByOrgid(int orgId) {
		sqlite.delete(TABLE_NAME, ORG_ID + "=?", new String[] { String.valueOf(orgId) });
	}

	public void deleteNotShowCircle() {
		sqlite.delete(TABLE_NAME, SHOW_IN_ADDRESS + "=0", null);
	}

	public void deleteAllCircle() {
		sqlite.delete(TABLE_NAME, null, null);
	}

	private void update(int circleid, ContentValues values) {
		sqlite.update(TABLE_NAME, values, CIRCLE_ID + "=?", new String[] { String.valueOf(circleid) });
	}

	private int count(String where, String[] args) {
		Cursor c = sqlite.query(TABLE_NAME, new String[] { CIRCLE_ID }, where, args, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private List<CircleBean> query(String where, String[] args) {
		List<CircleBean> list = new ArrayList<CircleBean>();
		Cursor c = sqlite.query(TABLE_NAME, COLUMNS, where, args, null, null, null);
		while (c.moveToNext()) {
			list.add(read(c));
		}
		c.close();
		return list;
	}

	/** One row, read in the order of COLUMNS. */
	private CircleBean read(Cursor c) {
		CircleBean b = new CircleBean();
		b.setCircleid(c.getInt(0));
		b.setCircleName(c.isNull(1) ? "" : c.getString(1));
		b.setVersion(c.getInt(2));
		b.setCreateumid(c.getInt(3));
		b.setCreatedate(c.getLong(4));
		b.setUsercount(c.getInt(5));
		b.setCircletype(c.getInt(6));
		b.setCircleProperty(c.getInt(7));
		b.setUserType(c.getInt(8));
		b.setCircleIntroduce(c.isNull(9) ? "" : c.getString(9));
		b.setMsgcount(c.getInt(10));
		b.setUnreadmsgcount(c.getInt(11));
		b.setLastmsgdate(c.getLong(12));
		b.setShow_in_address(c.getInt(13));
		b.setOrgId(c.getInt(14));
		b.setBigType(c.getInt(15));
		return b;
	}
}
