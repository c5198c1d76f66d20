/*
 * Stores circle chat messages in one SQLite table, using the shared database that UMDBHelper hands
 * out, and offers inserts, existence checks, deletes, updates and reads over it. open() must run
 * before the other methods because they use mySQLiteDB directly. Only the isOneCircleMessageExist
 * overloads call open() themselves when the handle is still null, and close() does nothing, so the
 * shared connection stays open. Rows are found in one of three ways: by send time (msgdate), by
 * the guid stored in key2, or by circle, sender umid and server message id. key3 marks a draft row
 * with 1, and key1 carries a read marker: queryMsgData counts '4' as unread, and the read-marking
 * updates set it to 3.
 */
package cn.beldano.um3.data.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.um3.data.UMDBHelper;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.toolKits.StringToolKit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 圈子消息--CircleMessagesDB
 */

public class CircleMessagesDB {

	/**
	 * Table name used by DB_CREATE and by every query here. DB_CREATE uses 'if not exists', so
	 * running it again on an existing database does nothing. The msgdate type INTEGER64 still gets
	 * integer affinity in SQLite, because the declared type name contains INT.
	 */
	public static String TABLE_NAME = "CircleMessagesTable";

	// 数据表
	public static String DB_CREATE = "CREATE TABLE if not exists "
			+ TABLE_NAME
			+ " ("
			// 主键
			+ "_id INTEGER PRIMARY KEY,"
			// 聊天生产的时间
			+ "msgdate INTEGER64,"
			// 消息内容
			+ "content text,"
			// 消息发送方号码
			+ "number text,"
			// 消息发送方UMID
			+ "umid INTEGER,"
			// 消息发送方昵称
			+ "name text,"
			// 圈子ID
			+ "circleid INTEGER,"
			// 消息ID
			+ "messageid INTEGER,"
			// 消息类型
			+ "messagetype INTEGER,"
			// 消息状态-已发表,未发表,已删除
			+ "messagestate INTEGER,"
			// 备注，用于上传文件时生成的MD5文件标识
			+ "remark text,"
			// 本地存储文件的地址
			+ "localpath text,"
			// 消息type:1.未查看 ，2=已查看
			+ "key0 text,"
			// 消息已读状态
			+ "key1 text,"
			// GUID
			+ "key2 text,"
			// 草稿
			+ "key3 INTEGER,"
			// 被@的用户<,>,<,>,<,>,
			+ "key4 text,"
			// 语音是否被听过,10101010
			+ "messagetag INTEGER)";

	/**
	 * Each column name must match its spelling in DB_CREATE, or the inserts and where clauses
	 * built from it fail at runtime.
	 */
	private String DATE = "msgdate";;

	private String CONTENT = "content";

	private String NUMBER = "number";

	private String UMID = "umid";

	private String NAME = "name";

	private String CIRCLEID = "circleid";

	private String MESSAGEID = "messageid";

	private String TYPE = "messagetype";

	private String State = "messagestate";

	private String TAG = "messagetag";

	private String ExtraInfor = "remark";

	private String LocalPath = "localpath";

	/**
	 * key0 to key4 are generic columns. Here key2 holds the message guid, key3 the draft flag and
	 * key1 the read marker.
	 */
	private final String KEY0 = "key0";

	private final String KEY1 = "key1";

	private final String KEY2 = "key2";

	private final String KEY3 = "key3";

	private final String KEY4 = "key4";

	private Context context;

	/**
	 * Null until open() assigns it from UMDBHelper.getSQLiteDb().
	 */
	private SQLiteDatabase mySQLiteDB;

	private UMDBHelper myUMDBHelper;

	/**
	 * Only keeps the context; no database work happens until open().
	 */
	public CircleMessagesDB(Context context) {
		this.context = context;
	}

	/**
	 * Passes the application context, not the given one, to UMDBHelper.getUMDBHelper and ignores
	 * that call's result. It then takes the shared database from the static getSQLiteDb.
	 */
	public void open() {
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB =UMDBHelper.getSQLiteDb();
	}

	/**
	 * Does nothing, so mySQLiteDB stays set and the database stays open after this call.
	 */
	public void close() {
	}

	/**
	 * 
	 * @param msgdate
	 *            发送日期
	 * @param msg_content
	 *            内容
	 * @param msg_number
	 *            发送方的号码
	 * @param msg_umid
	 *            发送方Umid
	 * @param msg_name
	 *            发送方昵称
	 * @param circle_id
	 *            圈子ID
	 * @param msg_id
	 *            消息ID
	 * @param msg_type
	 *            消息类型
	 * @param msg_state
	 *            消息状态
	 * @param msgTag
	 *            语音听过标签
	 * @param uuid
	 *            发送消息前与客户端达成共识的uuid
	 * @param drafts
	 *            0/1，默认为0/1=草稿
	 * @return
	 */
	public int insertData(long msgdate, String msg_content, String msg_number, int msg_umid, String msg_name, int circle_id, int msg_id,
			int msg_type, int msg_state, int msgTag, UUID uuid, int drafts) {

		// Stays 0 when a matching row already exists, so 0 means the row was skipped.
		// SQLiteDatabase.insert returns -1 on error; otherwise this is the new row id cast to int.
		int msgId = 0;

		// The duplicate check compares only circle, content, date and umid. Two messages that
		// differ only in number, name, type, state or tag count as the same, and the second is not
		// stored.
		if (!isOneDataExist(msgdate, msg_content, msg_number, msg_umid, msg_name, circle_id, msg_type, msg_state, msgTag)) {

			ContentValues cv = new ContentValues();
			cv.put(DATE, msgdate);
			cv.put(CONTENT, msg_content);
			cv.put(NUMBER, msg_number);
			cv.put(UMID, msg_umid);
			cv.put(NAME, msg_name);
			cv.put(CIRCLEID, circle_id);
			cv.put(MESSAGEID, msg_id);
			cv.put(TYPE, msg_type);
			cv.put(State, msg_state);
			cv.put(TAG, msgTag);
			// key3 is the draft flag; a value of 1 is left out by queryCircleDataByQueryTimes and
			// targeted by the draft methods.
			cv.put(KEY3, drafts);

			// Without a uuid, key2 stays NULL, so deleteByGuid, updatestate, updateMsgTimeByGuid
			// and the guid existence checks can never find this row.
			if (uuid != null) {
				cv.put(KEY2, uuid.toString());
			}

			msgId = (int) mySQLiteDB.insert(TABLE_NAME, null, cv);
		}

		return msgId;
	}

	/**
	 * 
	 * @param msgdate  发送日期
	 * @param msg_content  内容
	 * @param msg_number   发送方的号码
	 * @param msg_umid  发送方Umid
	 * @param msg_name  发送方昵称
	 * @param circle_id  圈子ID
	 * @param msg_id  消息ID
	 * @param msg_type  消息类型
	 * @param msg_state  消息状态
	 * @param msgTag   语音听过标签
	 * @param extraStr 文件的MD5
	 * @param localpath  文件本地路径
	 * @param uuid 发送消息前与客户端达成共识的uuid
	 * @param drafts  0/1，默认为0/1=草稿
	 * @return
	 */
	public int insertData_File(long msgdate, String msg_content, String msg_number, int msg_umid, String msg_name, int circle_id, int msg_id,
			int msg_type, int msg_state, int msgTag, String extraStr, String localpath, UUID uuid, int drafts) {
		// Unlike insertData, there is no duplicate check, so calling this twice with the same
		// values stores two rows.
		int msgId = 0;
		ContentValues cv = new ContentValues();
		cv.put(DATE, msgdate);
		cv.put(CONTENT, msg_content);
		cv.put(NUMBER, msg_number);
		cv.put(UMID, msg_umid);
		cv.put(NAME, msg_name);
		cv.put(CIRCLEID, circle_id);
		cv.put(MESSAGEID, msg_id);

		cv.put(TYPE, msg_type);
		cv.put(State, msg_state);
		cv.put(TAG, msgTag);

		// Per the column notes in DB_CREATE, remark holds the uploaded file's MD5 marker and
		// localpath holds where the file is stored locally.
		cv.put(ExtraInfor, extraStr);
		cv.put(LocalPath, localpath);
		cv.put(KEY3, drafts);
		if (uuid != null) {
			cv.put(KEY2, uuid.toString());
		}
		msgId = (int) mySQLiteDB.insert(TABLE_NAME, null, cv);

		return msgId;
	}

	/**
	 * 
	 * @param msgTime 发送日期
	 * @param msg_content  内容
	 * @param msg_number   发送方的号码
	 * @param msg_umid  发送方的Umid
	 * @param msg_name   发送方的昵称
	 * @param circle_id     圈子ID
	 * @param message_id    消息ID
	 * @param msgType       消息类型
	 * @param msgState      消息编辑的状态
	 * @param msgTag      语音听过的标签
	 * @param extraStr             文件的MD5标识
	 * @param localpath			文件的本地存储路径
	 * @param key0			消息type:1.未查看 ，2=已查看
	 * @param key1			消息已读状态
	 * @param uuid	     发送消息前与客户端达成共识的uuid
	 * @param drafts		0/1，默认为0/1=草稿
	 * @return
	 * @throws Exception
	 */

	public int insertData_File(long msgTime, String msg_content, String msg_number, int msg_umid, String msg_name, int circle_id, int message_id,
			int msgType, int msgState, int msgTag, String extraStr, String localpath, String key0, String key1, String uuid, int drafts)
			throws Exception {
		// Same as the UUID overload, but it also writes key0 and key1 and takes the guid as a
		// ready string.
		int msg_id = 0;
		ContentValues cv = new ContentValues();
		cv.put(DATE, msgTime);
		cv.put(CONTENT, msg_content);
		cv.put(NUMBER, msg_number);
		cv.put(UMID, msg_umid);
		cv.put(NAME, msg_name);
		cv.put(CIRCLEID, circle_id);
		cv.put(MESSAGEID, message_id);

		cv.put(TYPE, msgType);
		cv.put(State, msgState);
		cv.put(TAG, msgTag);

		cv.put(ExtraInfor, extraStr);
		cv.put(LocalPath, localpath);

		// key0 is the viewed state (1 not viewed, 2 viewed). key1 is the read marker that
		// queryMsgData counts as unread when it equals '4'.
		cv.put(KEY0, key0);
		cv.put(KEY1, key1);

		cv.put(KEY3, drafts);
		if (uuid != null) {
			cv.put(KEY2, uuid);
		}

		msg_id = (int) mySQLiteDB.insert(TABLE_NAME, null, cv);

		return msg_id;
	}

	/**
	 * 查询该圈子下是否存在该消息
	 * 
	 * @param date  消息发送时间
	 * @param content 消息内容
	 * @param number   消息发送方号码
	 * @param umid    消息发送方
	 * @param name    消息发送方聊天昵称
	 * @param circleId 所属圈子
	 * @param type    消息类型
	 * @param state    消息状态
	 * @param tag    语音听过标签
	 * @return
	 */
	private boolean isOneDataExist(long date, String content, String number, int umid, String name, int circleId, int type, int state, int tag) {
		// Only the row count is used; the listed columns are never read.
		boolean isexist = false;

		String[] columns = { DATE, CONTENT, UMID, State, TAG, CIRCLEID, NAME, MESSAGEID };
		// Every value is bound as a string. SQLite converts the text to a number before comparing
		// it with the integer-affinity columns, so '5' still matches circleid 5.
		String query = new StringBuilder().append(CIRCLEID).append("=? and ").append(CONTENT).append("=? and ").append(DATE)
				.append(" =? and ").append(UMID).append("=?").toString();

		Cursor cur = mySQLiteDB.query(TABLE_NAME, columns, query, new String[] { String.valueOf(circleId), content, String.valueOf(date),
				String.valueOf(umid) }, null, null, null);

		if (cur != null) {
			if (cur.getCount() > 0)
				isexist = true;
			cur.close();
		}

		return isexist;
	}
	/**
	 * 查询该圈子下是否存在该消息
	 */
	public boolean isOneCircleMessageExist(int circleId, int senderUmid, int messageId) {
		// Opens the database first if needed, so this check works even without an earlier open()
		// call.
		boolean isExist = false;
		if (null == mySQLiteDB)
			open();
		String[] columns = {  CIRCLEID, UMID, MESSAGEID };
		String query = new StringBuilder().append(CIRCLEID).append("=? and ").append(UMID).append("=? and ").append(MESSAGEID).append("=?")
				.toString();
		Cursor cursor = mySQLiteDB.query(TABLE_NAME, columns, query, new String[] { String.valueOf(circleId), String.valueOf(senderUmid),
				String.valueOf(messageId) }, null, null, null);
		if (null != cursor) {
			try {
				if (cursor.getCount() > 0)
					isExist = true;
			} catch (Exception e) {
				// A failure while counting is reported as "exists", so this check errs toward
				// treating the message as already stored.
				isExist = true;
			} finally {
				cursor.close();
			}
		}
		return isExist;
	}

	/**
	 * Matches by guid in key2. Rows stored without a guid have NULL there and never match, because
	 * NULL = ? is never true.
	 */
	public boolean isOneCircleMessageExist(int circleId, int senderUmid, String guid) {
		boolean isExist = false;
		if (null == mySQLiteDB)
			open();
		String[] columns = {  CIRCLEID, UMID, MESSAGEID };
		String query = new StringBuilder().append(CIRCLEID).append("=? and ").append(UMID).append("=? and ").append(KEY2).append("=?")
				.toString();
		Cursor cursor = mySQLiteDB.query(TABLE_NAME, columns, query,
				new String[] { String.valueOf(circleId), String.valueOf(senderUmid), guid }, null, null, null);
		if (null != cursor) {
			try {
				if (cursor.getCount() > 0)
					isExist = true;
			} catch (Exception e) {
				isExist = true;
			} finally {
				cursor.close();
			}
		}
		return isExist;
	}

	/**
	 * 查询该圈子下是否存在该消息
	 */
	public boolean isOneCircleMessageExist(int circleId, int senderUmid, String guid, int messageId) {
		boolean isExist = false;
		if (null == mySQLiteDB)
			open();
		String[] columns = {  CIRCLEID, UMID, MESSAGEID };
		String query, param[];
		// A blank guid, as judged by StringToolKit.isBlank, falls back to matching by message id
		// only.
		if (StringToolKit.isBlank(guid)) {
			query = new StringBuilder().append(CIRCLEID).append("=? and ").append(UMID).append("=? and ").append(MESSAGEID).append("=?")
					.toString();
			param = new String[] { String.valueOf(circleId), String.valueOf(senderUmid), String.valueOf(messageId) };
		} else {
			// The parentheses keep the "or" inside the circle and sender filter. Without them,
			// "and" binds tighter, and a guid match in any circle would count. Example: circle 5,
			// umid 9, messageId 0, guid "g" binds {"5","9","0","g"}, so a row with messageid 0
			// matches as well.
			query = new StringBuilder().append(CIRCLEID).append("=? and ").append(UMID).append("=? and (").append(MESSAGEID).append("=? or ")
					.append(KEY2).append("=?)").toString();
			param = new String[] { String.valueOf(circleId), String.valueOf(senderUmid), String.valueOf(messageId), guid };
		}
		Cursor cursor = null;
		try {
			cursor = mySQLiteDB.query(TABLE_NAME, columns, query, param, null, null, null);
			if (null != cursor) {
				if (cursor.getCount() > 0)
					isExist = true;
			}
		} catch (Exception e) {
			// Here the query itself is inside the try too, so a failed query also reports
			// "exists".
			isExist = true;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return isExist;
	}

	/**
	 * 删除指定时间的消息
	 * 
	 * @param date
	 * @return
	 */
	public boolean deleteOneData(int state, long date) {
		// Removes every row with this msgdate in any circle, and returns true if at least one row
		// went.
		return mySQLiteDB.delete(TABLE_NAME, DATE + "=?", new String[] { Long.toString(date) }) > 0;
	}

	/**
	 * 删除该圈子下的草稿
	 * 
	 * @param circleid
	 * @param drafts
	 */
	public void deleteOneDrafts(int circleid, int drafts) {
		// Removes the circle's rows whose key3 equals drafts. With drafts 1, only that circle's
		// draft rows go.
		mySQLiteDB.delete(TABLE_NAME, CIRCLEID + "=? and " + KEY3 + "=?", new String[] { circleid + "", drafts + "" });
	}

	/**
	 * 根据guid或时间删除消息
	 * 
	 * @param msgGuid
	 * @param curTime
	 */
	public void deleteByGuid(String msgGuid, long curTime) {
		// A row is deleted if either its guid matches or its msgdate equals curTime, in any
		// circle.
		mySQLiteDB.delete(TABLE_NAME, KEY2 + "=? or " + DATE + "=?", new String[] { msgGuid, Long.toString(curTime) });
	}

	/**
	 * Returns true only if the table held at least one row.
	 */
	public boolean deleteAll() {
		return mySQLiteDB.delete(TABLE_NAME, null, null) > 0;
	}

	/**
	 * 更新圈子的消息状态
	 * 
	 * @param date
	 * @return
	 */
	public int updateData(int state, long date) {
		// Sets messagestate on all rows with this msgdate in any circle, and returns how many rows
		// changed.
		ContentValues values = new ContentValues();
		values.put(State, state);
		return mySQLiteDB.update(TABLE_NAME, values, DATE + "=? ", new String[] { Long.toString(date) });
	}

	/**
	 * Matches rows by the guid in key2 and returns the row count from the update on the last line.
	 */
	public int updatestate(int state, String uuid) {
		ContentValues values = new ContentValues();
		values.put(State, state);
		mySQLiteDB.update(TABLE_NAME, values, KEY2 + "=? ", new String[] { uuid });
		return mySQLiteDB.update(TABLE_NAME, values, KEY2 + "=? ", new String[] { uuid });
	}

	/**
	 * 服务器回复-更新圈子的消息状态、更新日期、
	 * 
	 * @param state
	 *            消息状态
	 * @param oldDate
	 *            客户端发送时的消息时间
	 * @param serverDate
	 *            服务器返回的消息时间
	 * @return 若返回0,更新消息失败；否则，更新成功。
	 */
	public int updateMsgStateAndTime(int state, long oldDate, long serverDate) {
		// Changes state and msgdate in one update, matched on the old client time. After that the
		// row can only be found by serverDate, so a repeat call with the same oldDate returns 0.
		ContentValues values = new ContentValues();
		values.put(State, state);
		values.put(DATE, serverDate);
		return mySQLiteDB.update(TABLE_NAME, values, DATE + "=? ", new String[] { oldDate + "" });
	}

	/**
	 * 根据消息guid，修改消息时间
	 * 
	 * @param msgTime
	 * @param uuidstr
	 * @return
	 */
	public int updateMsgTimeByGuid(long msgTime, String uuidstr) {
		// Matching by guid lets the time be replaced without knowing the stored time.
		ContentValues values = new ContentValues();
		values.put(DATE, msgTime);
		return mySQLiteDB.update(TABLE_NAME, values, KEY2 + "=? ", new String[] { uuidstr });
	}

	/**
	 * 更新该圈子下Umid的状态
	 * 
	 * @param state
	 * @param date
	 */
	public void updateOneDataByUmid(int msgtag, long date, int state, int umid) {
		// msgtag, date and umid only select the rows; state is the one value written.
		ContentValues values = new ContentValues();
		values.put(State, state);
		mySQLiteDB.update(TABLE_NAME, values,
				new StringBuilder().append(DATE).append("=? and ").append(UMID).append(" =? and ").append(TAG).append(" = ?").toString(),
				new String[] { Long.toString(date), "" + umid, "" + msgtag });
	}

	/**
	 * 语音播放完后,改变消息的状态为已播放,并将路径置为空
	 */
	public void updateOneFileLocalpathAndState(int msgtag, long date, int msgState, int umid, String localpath) {

		// localpath is written as given, so passing null clears the stored path.
		ContentValues values = new ContentValues();
		values.put(State, msgState);
		values.put(LocalPath, localpath);
		mySQLiteDB.update(TABLE_NAME, values,
				new StringBuilder().append(DATE).append("=? and ").append(UMID).append(" =? and ").append(TAG).append(" = ?").toString(),
				new String[] { Long.toString(date), "" + umid, "" + msgtag });

	}

	/**
	 * 通过圈id获取这个圈子最新的一条消息
	 * 
	 * @param circleId
	 * @return
	 */
	public CircleMessage queryLastestMsgByCircleId(int circleId) {
		// Sorting by msgdate descending and reading only the first row picks the newest message.
		// Drafts are included because key3 is not filtered. The result is null for a circle with
		// no rows.
		Cursor cur = mySQLiteDB.query(TABLE_NAME, new String[] { DATE, CONTENT, UMID, State, TAG, CIRCLEID, NAME, MESSAGEID, ExtraInfor,
				LocalPath, TYPE, KEY0, KEY3 }, CIRCLEID + "=?", new String[] { String.valueOf(circleId) }, null, null, DATE + " desc");
		CircleMessage cm = null;
		int curCount = cur.getCount();
		if (cur != null) {
			if (curCount > 0) {
				cur.moveToFirst();
				cm = new CircleMessage();
				// Each getter index follows the order of the column array in the query, so adding
				// or reordering a column means changing both.
				cm.setMsgdate(cur.getLong(0));
				cm.setContent(cur.getString(1));
				cm.setUmid(cur.getInt(2));
				cm.setMsgstate(cur.getInt(3));
				cm.setMsgtag(cur.getInt(4));
				cm.setCircleid(cur.getInt(5));
				cm.setName(cur.getString(6));
				cm.setMsgid(cur.getInt(7));
				cm.setRemark(cur.getString(8));
				cm.setLocalpath(cur.getString(9));

				cm.setMsgtype(cur.getInt(10));
				cm.setKey0(cur.getString(11));

				cm.setDrafts(cur.getInt(12));
			}
		}
		cur.close();
		return cm;
	}

	/**
	 * 根据内容和日期查询消息，找不到时返回null。
	 * 
	 * @param content
	 * @param date
	 * @return
	 */
	public CircleMessage queryByContentAndDate(String content, long date) {
		// When several rows share content and time, only the first is returned.
		Cursor cur = mySQLiteDB.query(TABLE_NAME,
				new String[] { DATE, CONTENT, UMID, State, TAG, CIRCLEID, NAME, MESSAGEID, ExtraInfor, LocalPath, TYPE, KEY0, KEY3 },
				CONTENT + " =? and " + DATE + " =?", new String[] { content, String.valueOf(date) }, null, null, DATE
						+ " desc");

		CircleMessage cm = null;
		int curCount = cur.getCount();
		if (cur != null) {
			if (curCount > 0) {
				cur.moveToFirst();
				cm = new CircleMessage();
				cm.setMsgdate(cur.getLong(0));
				cm.setContent(cur.getString(1));
				cm.setUmid(cur.getInt(2));
				cm.setMsgstate(cur.getInt(3));
				cm.setMsgtag(cur.getInt(4));
				cm.setCircleid(cur.getInt(5));
				cm.setName(cur.getString(6));
				cm.setMsgid(cur.getInt(7));
				cm.setRemark(cur.getString(8));
				cm.setLocalpath(cur.getString(9));

				cm.setMsgtype(cur.getInt(10));
				cm.setKey0(cur.getString(11));

				cm.setDrafts(cur.getInt(12));
			}
		}
		cur.close();
		return cm;
	}

	/**
	 * 查询草稿
	 * 
	 * @param circleid
	 * @param drafts
	 * @return
	 */
	public String queryContent(int circleid, int drafts) {
		Cursor cur = mySQLiteDB.query(TABLE_NAME, new String[] { CONTENT }, CIRCLEID + "=? and " + KEY3 + "=?",
				new String[] { String.valueOf(circleid), drafts + "" }, null, null, null);

		String content = "";
		// The break means at most one row is read. A circle with no matching row returns the empty
		// string.
		for (cur.moveToFirst(); !cur.isAfterLast();) {
			content = cur.getString(cur.getColumnIndex(CONTENT));
			break;
		}
		cur.close();
		return content;
	}

	/**
	 * Pages in steps of 20 and returns the newest queryTimes*20 non-draft messages, oldest first.
	 * Example: with 50 rows and queryTimes 2, position is 50-40=10, so rows 10 to 49 (40 messages)
	 * come back. With queryTimes 3 (60 > 50), or with queryTimes of 0 or less, position stays 0
	 * and all 50 come back.
	 */
	public List<CircleMessage> queryCircleDataByQueryTimes(int circleId, int queryTimes) {
		List<CircleMessage> list = new ArrayList<CircleMessage>();
		// "key3 <> '1'" drops drafts. It also drops any row whose key3 is NULL, because NULL <>
		// '1' is not true.
		Cursor cur = mySQLiteDB.query(TABLE_NAME, new String[] { DATE, CONTENT, UMID, State, TAG, CIRCLEID, NAME, MESSAGEID, ExtraInfor,
				LocalPath, TYPE, KEY0, KEY2 }, CIRCLEID + "=? and " + KEY3 + "<> ?", new String[] { String.valueOf(circleId), "1" }, null,
				null, DATE + " asc");
		if (null != cur) {
			int curCount = cur.getCount();
			if (curCount > 0) {
				int position = 0;
				if (queryTimes > 0 && curCount >= (queryTimes * 20)) {
					position = curCount - queryTimes * 20;
				}
				for (int i = position; i < curCount; i++) {
					cur.moveToPosition(i);
					CircleMessage cm = new CircleMessage();
					cm.setMsgdate(cur.getLong(0));
					cm.setContent(cur.getString(1));
					cm.setUmid(cur.getInt(2));
					cm.setMsgstate(cur.getInt(3));
					cm.setMsgtag(cur.getInt(4));
					cm.setCircleid(cur.getInt(5));
					cm.setName(cur.getString(6));
					cm.setMsgid(cur.getInt(7));
					cm.setRemark(cur.getString(8));
					cm.setLocalpath(cur.getString(9));

					cm.setMsgtype(cur.getInt(10));
					cm.setKey0(cur.getString(11));
					// Index 12 is key2 here, so this list carries the guid instead of the draft
					// flag.
					cm.setGuid(cur.getString(12));

					list.add(cm);
				}
			}
			cur.close();
		}
		return list;
	}

	/**
	 * 查询该圈子中最新的消息时间
	 * 
	 * @param circleId
	 * @return
	 * @throws Exception
	 */

	public long queryLatestMsgTimeByCircleId(int circleId) throws Exception {
		// Returns 0 for a circle with no rows, which looks the same as a stored time of 0.
		long lastestTime = 0;
		Cursor cur = mySQLiteDB.query(TABLE_NAME, new String[] { DATE }, CIRCLEID + "=?", new String[] { String.valueOf(circleId) }, null,
				null, DATE + " desc");
		int curCount = cur.getCount();
		if (cur != null) {
			if (curCount > 0) {
				cur.moveToFirst();
				lastestTime = cur.getLong(0);
			}
			cur.close();
		}
		return lastestTime;
	}


	/**
	 * Returns one CircleBean per circle that has a row with msgdate > 0. Subquery a takes each
	 * circle's newest time, subquery b counts its rows with key1 '4', and the left join keeps
	 * circles that have none, leaving missed NULL. Example: circle 3 with times 100 and 200 and
	 * one row marked '4' gives (3, 200, 1). The result is never null; with no rows it is an empty
	 * list.
	 */
	public List<Object> queryMsgData() {
		List<Object> list = null;
		Cursor cur = null;

		cur = mySQLiteDB.rawQuery(
				"SELECT a.circleid,a.msgdate,b.missed FROM" + "(SELECT circleid,MAX(msgdate) msgdate FROM " + TABLE_NAME
						+ " where msgdate>0 GROUP BY circleid ORDER BY msgdate ASC) a "
						+ "LEFT JOIN (SELECT circleid,count(*)missed FROM " + TABLE_NAME + " WHERE " + KEY1
						+ "='4' GROUP BY circleid) b ON a.circleid = b.circleid", null);

		if (null != cur) {
			final int COUNT = cur.getCount();
			if (COUNT > 0) {
				list = new ArrayList<Object>(COUNT);
				cur.moveToFirst();
				for (int i = 0; i < COUNT; ++i) {
					cur.moveToPosition(i);
					CircleBean cb = new CircleBean();
					cb.setCircleid(cur.getInt(0));
					cb.setLastmsgdate(cur.getLong(1));
					cb.setUnreadmsgcount(cur.getInt(2));
					list.add(cb);
				}
			}
			cur.close();
		}

		return null == list ? new ArrayList<Object>(2) : list;
	}

	/**
	 * 把该圈子下的所有消息改为已读
	 * 
	 * @param circleid
	 */
	public void updateOneCircleBySetAllHasRead(int circleid) {
		ContentValues values = new ContentValues();
		// The integer 3 goes into a text column, so SQLite stores it as '3'. It then no longer
		// matches the '4' that queryMsgData counts as unread.
		values.put(KEY1, 3);
		mySQLiteDB.update(TABLE_NAME, values, CIRCLEID + "=?  ", new String[] { String.valueOf(circleid) });
	}

	/**
	 * Only rewrites the circle's existing draft row (key3 = 1) and creates nothing when there is
	 * none. Passing drafts 0 turns that draft into a regular row.
	 */
	public void updateOneContent(int circleid, int umid, int drafts, String content) {
		ContentValues values = new ContentValues();
		values.put(CIRCLEID, circleid);
		values.put(UMID, umid);
		values.put(CONTENT, content);
		values.put(KEY3, drafts);
		mySQLiteDB.update(TABLE_NAME, values, CIRCLEID + "=? and " + KEY3 + "=?", new String[] { String.valueOf(circleid), 1 + "" });
	}

	/**
	 * Marks as read only the circle's rows whose sender umid is not myUmid.
	 */
	public void updateOtherChatContentSetHasRead(int circleid, int myUmid) {
		ContentValues values = new ContentValues();
		values.put(KEY1, 3);
		mySQLiteDB.update(TABLE_NAME, values, new StringBuilder().append(CIRCLEID).append("=? and ").append(UMID).append("!=? ").toString(),
				new String[] { String.valueOf(circleid), String.valueOf(myUmid) });
	}

	/**
	 * 删除该圈子下的数据
	 * 
	 * @param circleid
	 */
	public void deleteOneCircleDataByCircleId(int circleid) {
		// Removes every row of the circle, drafts included.
		mySQLiteDB.delete(TABLE_NAME, CIRCLEID + "=?", new String[] { String.valueOf(circleid) });
	}

}
