package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The conversation list: one row per peer (number) and kind (messagelogtype), holding the last
 * message, its time and status and the unread count. open() must be called before any other
 * method, because every method uses the handle it fetches (the shared UMDBHelper database, as
 * MessageDetailDBAdapter does).
 */
public class MessageDBAdapter {

	public static final String TABLE_NAME = "messageTable";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String UNREADNUM = "unreadNum";
	public static final String LASTCONTENT = "lastContent";
	public static final String LASTDATE = "lastDate";
	public static final String LASTSTATUS = "messagelastStatus";
	public static final String DATE = "date";
	public static final String UMID = "umid";
	public static final String LOGTYPE = "messagelogtype";
	/** The umid of the account that wrote the row. */
	public static final String SENDUMID = "messageextrakey1";
	/** 1 when lastContent is a draft. */
	public static final String DRAFTS = "messageextrakey2";
	public static final String DEVICE_UUID = "messageextrakey3";
	public static final String ORGID = "orgid";

	public static final String DB_CREATE = "CREATE TABLE if not exists " + TABLE_NAME + "(" + ID
			+ " INTEGER PRIMARY KEY," + NAME + " text," + NUMBER + " text," + UNREADNUM + " INTEGER,"
			+ LASTCONTENT + " text," + LASTDATE + " INTEGER64," + LASTSTATUS + " INTEGER," + DATE
			+ " INTEGER64," + UMID + " INTEGER," + LOGTYPE + " INTEGER," + SENDUMID + " INTEGER," + DRAFTS
			+ " INTEGER," + DEVICE_UUID + " text," + ORGID + " INTEGER)";

	/** Adds the orgid column to a table made before it existed. */
	public static final String addOrgid = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ORGID + " INTEGER";

	private Context context;
	private SQLiteDatabase mySQLiteDB;

	public MessageDBAdapter(Context c) {
		this.context = c;
	}

	public void open() {
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}

	public void close() {
	}

	/**
	 * Records the last message of a conversation: the row of (number, msgLogtype) is updated, or
	 * made when there is none. An unread message (isReaded false) adds one to the unread count.
	 */
	public void insertData(String name, String number, String lastContent, long date, int status, int umid,
			boolean isReaded, int msgLogtype, String deviceUuid, int sendumid, int drafts) {
		ContentValues values = new ContentValues();
		values.put(NAME, name);
		values.put(NUMBER, number);
		values.put(LASTCONTENT, lastContent);
		values.put(LASTDATE, date);
		values.put(DATE, date);
		values.put(LASTSTATUS, status);
		values.put(UMID, umid);
		values.put(LOGTYPE, msgLogtype);
		values.put(DEVICE_UUID, deviceUuid);
		values.put(SENDUMID, sendumid);
		values.put(DRAFTS, drafts);
		String[] key = { number, String.valueOf(msgLogtype) };
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { UNREADNUM }, NUMBER + "=? and " + LOGTYPE + "=?",
				key, null, null, null);
		try {
			if (c.moveToFirst()) {
				values.put(UNREADNUM, c.getInt(0) + (isReaded ? 0 : 1));
				mySQLiteDB.update(TABLE_NAME, values, NUMBER + "=? and " + LOGTYPE + "=?", key);
			} else {
				values.put(UNREADNUM, isReaded ? 0 : 1);
				mySQLiteDB.insert(TABLE_NAME, null, values);
			}
		} finally {
			c.close();
		}
	}

	/** Rewrites the conversation row of (number, msgLogtype) with the given last message. */
	public void updateData(String number, int msgLogtype, String lastContent, int unreadNum, long date, int umid,
			String name, int status, int sendumid, int drafts) {
		ContentValues values = new ContentValues();
		values.put(LASTCONTENT, lastContent);
		values.put(UNREADNUM, unreadNum);
		values.put(LASTDATE, date);
		values.put(DATE, date);
		values.put(UMID, umid);
		values.put(NAME, name);
		values.put(LASTSTATUS, status);
		values.put(SENDUMID, sendumid);
		values.put(DRAFTS, drafts);
		mySQLiteDB.update(TABLE_NAME, values, NUMBER + "=? and " + LOGTYPE + "=?",
				new String[] { number, String.valueOf(msgLogtype) });
	}

	/**
	 * Moves the conversation kept under oldNumber (a sender's UM id, before his name was known) to
	 * his name and number; where he has one there already, the newer of the two stays, with the
	 * unread of both. False when there is none under oldNumber.
	 */
	public boolean moveConversation(String oldNumber, String name, String number) {
		Cursor old = MessageIsExist(oldNumber, 0);
		if (old == null)
			return false;
		old.moveToFirst();
		long oldDate = old.getLong(old.getColumnIndex(LASTDATE));
		int unread = old.getInt(old.getColumnIndex(UNREADNUM));
		old.close();
		String where = NUMBER + "=? and " + LOGTYPE + "=0";
		String[] at = { oldNumber };
		ContentValues values = new ContentValues();
		Cursor c = MessageIsExist(number, 0);
		if (c != null) {
			c.moveToFirst();
			boolean keepOld = oldDate > c.getLong(c.getColumnIndex(LASTDATE));
			unread += c.getInt(c.getColumnIndex(UNREADNUM));
			c.close();
			mySQLiteDB.delete(TABLE_NAME, where, keepOld ? new String[] { number } : at);
			if (!keepOld)
				at = new String[] { number };
		}
		values.put(NAME, name);
		values.put(NUMBER, number);
		values.put(UNREADNUM, unread);
		mySQLiteDB.update(TABLE_NAME, values, where, at);
		return true;
	}

	/** Sets the last message and its time of the conversation with umid (LXMessageDetailAdapter). */
	public void updateContent(String lastContent, long date, String umid) {
		ContentValues values = new ContentValues();
		values.put(LASTCONTENT, lastContent);
		values.put(LASTDATE, date);
		values.put(DATE, date);
		mySQLiteDB.update(TABLE_NAME, values, UMID + "=?", new String[] { umid });
	}

	/** Every conversation, newest first. */
	public Cursor queryAll() {
		return mySQLiteDB.query(TABLE_NAME, null, null, null, null, null, LASTDATE + " desc");
	}

	public Cursor queryOne(int umid, String number, String msgLogtype) {
		return mySQLiteDB.query(TABLE_NAME, null, UMID + "=? and " + NUMBER + "=? and " + LOGTYPE + "=?",
				new String[] { String.valueOf(umid), number, msgLogtype }, null, null, null);
	}

	/** The conversation of (number, msgLogtype), or null when there is none. */
	public Cursor MessageIsExist(String number, int msgLogtype) {
		Cursor c = mySQLiteDB.query(TABLE_NAME, null, NUMBER + "=? and " + LOGTYPE + "=?",
				new String[] { number, String.valueOf(msgLogtype) }, null, null, null);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		return c;
	}

	/** The last content of the row with this umid, draft flag and kind, or "". */
	public String querycontent(int umid, int drafts, int msgLogtype) {
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { LASTCONTENT },
				UMID + "=? and " + DRAFTS + "=? and " + LOGTYPE + "=?",
				new String[] { String.valueOf(umid), String.valueOf(drafts), String.valueOf(msgLogtype) }, null,
				null, null);
		try {
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/** Unread messages from umid, on one device when deviceUuid is given. */
	public int getUnreadNumByDevice(int umid, String deviceUuid) {
		String where = UMID + "=?";
		String[] args = { String.valueOf(umid) };
		if (deviceUuid != null) {
			where += " and " + DEVICE_UUID + "=?";
			args = new String[] { String.valueOf(umid), deviceUuid };
		}
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { "sum(" + UNREADNUM + ")" }, where, args, null,
				null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private void markRead(String where, String[] args) {
		ContentValues values = new ContentValues();
		values.put(UNREADNUM, 0);
		mySQLiteDB.update(TABLE_NAME, values, where, args);
	}

	public void updateRead(String number) {
		markRead(NUMBER + "=?", new String[] { number });
	}

	public void updateReadByUmid(String umid) {
		markRead(UMID + "=?", new String[] { umid });
	}

	public void updateReadByUmidAndDevice(String umid, String deviceUuid) {
		markRead(UMID + "=? and " + DEVICE_UUID + "=?", new String[] { umid, deviceUuid });
	}

	/** Marks every conversation of one kind read (a request or push list was opened). */
	public void updateReadNew(int msgLogtype) {
		markRead(LOGTYPE + "=?", new String[] { String.valueOf(msgLogtype) });
	}

	/** Marks the pushed-records row of one kind read when its list is opened. */
	public void updateDataFromLog(int msgLogtype) {
		markRead(LOGTYPE + "=?", new String[] { String.valueOf(msgLogtype) });
	}

	public boolean deleteData(String number, int msgLogtype) {
		return mySQLiteDB.delete(TABLE_NAME, NUMBER + "=? and " + LOGTYPE + "=?",
				new String[] { number, String.valueOf(msgLogtype) }) > 0;
	}

	/** Removes every conversation of one kind. */
	public boolean deleteDataNew(int msgLogtype) {
		return mySQLiteDB.delete(TABLE_NAME, LOGTYPE + "=?", new String[] { String.valueOf(msgLogtype) }) > 0;
	}

	/** Removes the row of umid with this draft flag and kind. */
	public boolean deleteDataByNumberAndUmid(int drafts, int umid, int msgLogtype) {
		return mySQLiteDB.delete(TABLE_NAME, DRAFTS + "=? and " + UMID + "=? and " + LOGTYPE + "=?",
				new String[] { String.valueOf(drafts), String.valueOf(umid), String.valueOf(msgLogtype) }) > 0;
	}

	/** Removes the conversations with umid (LXMultiCardPersonalCard, when the contact is deleted). */
	public boolean deleteDataBySendUmid(int umid) {
		return mySQLiteDB.delete(TABLE_NAME, UMID + "=?", new String[] { String.valueOf(umid) }) > 0;
	}

	/** Removes the row of number whose last message has this time; returns the rows removed. */
	public int deleteDataByNumberAndDate(String number, long date) {
		return mySQLiteDB.delete(TABLE_NAME, NUMBER + "=? and " + LASTDATE + "=?",
				new String[] { number, String.valueOf(date) });
	}
}
