/*
 * Stores, reads, updates and deletes chat message rows in one SQLite table through the handle that
 * open() takes from UMDBHelper, so open() must run before any other method. Rows are located
 * either by phone number plus date or by message id. The state-update methods try the number/date
 * key first and fall back to the message id when no row matched. Raw-Cursor queries leave closing
 * to the caller, while the methods that build Message or MessageDetail objects close their own
 * cursor. The paged chat query loads a whole conversation, then keeps only the newest 20 rows per
 * requested page after filtering by device and save state.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.MessageActivity_Ver3;

import java.util.ArrayList;

public class MessageDetailDBAdapter {
	
	private Context context;
	private UMDBHelper myUMDBHelper;
	/**
	 * Null until open() is called; close() leaves it untouched.
	 */
	private SQLiteDatabase mySQLiteDB;
	
	public static final String TABLE_NAME="messageDetailTable";
	public static final String PHONE="address";
	public static final String TYPE="status";
	public static final String DATE="date";
	public static final String CONTENT="body";
	public static final String STATUS="msg_status";
	public static final String REMARK="remark";
	/**
	 * The stored column names differ from the constant names: the local file path is kept in key0,
	 * the umid in key1 and the device uuid in key2. The umid is stored as text, so every query
	 * passes it as a string.
	 */
	public static final String LOCALPATH="key0";
	public static final String UMID="key1";
	public static final String DEVICE_UUID="key2";
	public static final String MSGID="msgid";
	public static final String DESCRIBE="describe";
	public static final String ISIMPORTANT = "isimportant";
	public static final String ISREADED = "isreaded";


	/** 
	 * 创建表
	 */
	public static final String DB_CREATE="CREATE TABLE "+"if not exists "+TABLE_NAME+
											"("+
											TYPE+" INTEGER,"+
											STATUS+" INTEGER,"+
											DATE+" INTEGER64,"+
											PHONE+" text,"+
											CONTENT+" text,"+
											REMARK+" text,"+
											LOCALPATH+" text,"+
											UMID+" text,"+
											DEVICE_UUID+" text,"+
											MSGID+" text,"+
											DESCRIBE+" text,"+
											ISIMPORTANT+" INTEGER,"+
											ISREADED+" INTEGER"+
											
											")";

	public MessageDetailDBAdapter(Context c) {
		
		this.context=c;
	}

	/**
	 * Without this call mySQLiteDB stays null and every other method throws a
	 * NullPointerException.
	 */
	public void open(){
		mySQLiteDB=UMDBHelper.getSQLiteDb();
	}
	public void close(){
	}
	
	/**
	 * The bkey0, bkey1 and bkey2 arguments fill LOCALPATH, UMID and DEVICE_UUID in that order. The
	 * row id returned by insert is not checked.
	 */
	public void insertData(int type, String content, long date, String number,
			int savestate, String remark, String bkey0, String bkey1,
			String bkey2, String msgid,String msgDescribe, int isimportant, int isreaded){
		ContentValues values= new ContentValues();
		values.put(TYPE, type);
		values.put(DATE, date);
		values.put(CONTENT, content);
		values.put(PHONE, number);
		values.put(STATUS, savestate);
		values.put(REMARK, remark);
		values.put(LOCALPATH, bkey0);
		values.put(UMID, bkey1);
		values.put(DEVICE_UUID, bkey2);
		values.put(MSGID, msgid);
		values.put(DESCRIBE,msgDescribe);
		values.put(ISIMPORTANT, isimportant);
		values.put(ISREADED,isreaded);
		
		mySQLiteDB.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Rewrites every row with this msgid. bkey0 is accepted but not written, so an existing
	 * LOCALPATH value is kept.
	 */
	public void updateDataisimportant(int type, String content, long date, String number,
			int savestate, String remark, String bkey0, String bkey1,
			String bkey2, String msgid, String msgDescribe, int isimportant, int isreaded){
		ContentValues values= new ContentValues();
		values.put(TYPE, type);
		values.put(DATE, date);
		values.put(CONTENT, content);
		values.put(PHONE, number);
		values.put(STATUS, savestate);
		values.put(REMARK, remark);
		values.put(UMID, bkey1);
		values.put(DEVICE_UUID, bkey2);
		values.put(MSGID, msgid);
		values.put(DESCRIBE,msgDescribe);
		values.put(ISIMPORTANT, isimportant);
		values.put(ISREADED,isreaded);
		
		 mySQLiteDB.update(TABLE_NAME, values, MSGID+"=?", new String[]{msgid});
	}
	
	
	public void insertFileData_Umid(int type, String content, long date, String phone, int status, String remark
			, String filelocalpath, int umid, String deviceUUID, String msgid, String msgDescribe
			, int isimportant, int isreaded){
		// umid+"" turns the int into the text form the UMID column holds, e.g. 1052 becomes
		// "1052".
		insertData(type, content, date, phone, status, remark, filelocalpath, umid+"", deviceUUID, msgid,msgDescribe, isimportant, isreaded);
	}
	
	public void insertDataCommonVer1_Umid(int type, String content, long date, String phone, int status,int umid, String deviceUUID, String msgid
			, String msgDescribe, int isimportant, int isreaded){
		// Remark and local path are stored as empty strings rather than null.
		insertData(type, content, date, phone, status, "", "", umid+"", deviceUUID, msgid,msgDescribe,isimportant,isreaded);
	}
	
	
	public boolean deleteOneData(int type, long date){
		// Both type and date must match. Every row sharing that pair is removed, and the result is
		// true if at least one was.
		return (mySQLiteDB.delete(TABLE_NAME, TYPE+"=? and "+DATE+"=?", new String[]{Integer.toString(type),Long.toString(date)})>0);
	}
	public boolean deleteData(String number){
		return (mySQLiteDB.delete(TABLE_NAME,PHONE+"=?", new String[]{number})>0);
	}
	public boolean deleteAll(){
		// A null where clause deletes every row in the table.
		return (mySQLiteDB.delete(TABLE_NAME, null, null)>0);
	}
	
	public Cursor queryData(String number){
		// queryDataByNum reads this cursor by position, so the projection order matters: 0
		// address, 1 type, 2 date, 3 body, 8 device uuid, 10 describe. Rows come oldest first.
		Cursor cursor=mySQLiteDB.query(TABLE_NAME,
				new String[]{PHONE,TYPE,DATE,CONTENT,STATUS,REMARK,LOCALPATH,UMID,DEVICE_UUID,MSGID,DESCRIBE},
				PHONE+"=?", new String[]{number}, null , null, DATE+" asc");
		
		return cursor;
	}
	
	public Cursor queryData(int umid){
		Cursor cursor=mySQLiteDB.query(TABLE_NAME,
				new String[]{TYPE}, UMID+"=?",
				new String[]{umid+""}, null , null, DATE+" asc");
		
		return cursor;
	}
	public Cursor queryDataFromMsgId(String msgid){
		Cursor cursor=mySQLiteDB.query(TABLE_NAME,
				new String[]{REMARK}, MSGID+"=?",
				new String[]{msgid}, null , null, null);
		
		return cursor;
	}

	public Cursor queryLastestMsgTime(int umid){
			// Ordered newest first, so the first row holds the latest date for this umid.
			Cursor cursor=mySQLiteDB.query(TABLE_NAME,
					new String[]{DATE},
					UMID+"=?", new String[]{umid+""}, null , null, DATE+" desc");
			return cursor;
	}
	
	public boolean isMsgExisted(String msgid){
		// True when at least one row carries this msgid. The cursor is closed on both paths.
		Cursor cursor=mySQLiteDB.query(TABLE_NAME,
				new String[]{MSGID}, MSGID+"=?", new String[]{msgid}, null , null, null);
		if(cursor!=null){
			int count=cursor.getCount();
			if(count>0){
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}
	


	public Cursor queryDataByUmid(int umid){
		Cursor cursor=mySQLiteDB.query(TABLE_NAME,
				new String[]{PHONE,TYPE,DATE,CONTENT,STATUS,REMARK,LOCALPATH,UMID,DEVICE_UUID,MSGID}, UMID+"=?",
				new String[]{umid+""}, null , null, DATE+" asc");
		
		return cursor;
	}
	public Cursor queryLastDataByUmid(int umid, String deviceUUID, String mySelfDeviceUUID){
		
		Cursor cursor;
		 // For the user's own umid with a non-blank device uuid, only rows from that device or
		 // from this device are returned. Otherwise every row for the umid is returned, oldest
		 // first.
		 if(umid==DataManager.getInstance().mySelf().UMId() && StringToolKit.notBlank(deviceUUID)) {
					cursor=mySQLiteDB.query(TABLE_NAME,
		 						new String[]{PHONE,TYPE,DATE,CONTENT,STATUS,REMARK,LOCALPATH,UMID,DEVICE_UUID,MSGID, ISIMPORTANT, ISREADED},
								 UMID+"=? and ("+DEVICE_UUID+"=? or "+DEVICE_UUID+"=? )",
										new String[]{umid+"",deviceUUID,mySelfDeviceUUID},
										null , null, DATE+" asc");
			}else{
				cursor=mySQLiteDB.query(TABLE_NAME,
						new String[]{PHONE,TYPE,DATE,CONTENT,STATUS,REMARK,LOCALPATH,UMID,DEVICE_UUID,MSGID,ISIMPORTANT, ISREADED}, UMID+"=?",
						new String[]{umid+""}, null , null, DATE+" asc");
			}
		 return cursor;
	}
	
	
	/**
	 * queryDataByUmid(int umid, String deviceUUID, String mySelfDeviceUUID, int queryTimes)
	 * 修改的聊天记录查询，增加20条
	 * @param umid
	 * @param deviceUUID
	 * @param mySelfDeviceUUID
	 * @param queryTimes 当前是第几次查询
	 * @return
	 */
	public ArrayList<MessageDetail> queryDataByUmid(int umid, String deviceUUID, String mySelfDeviceUUID, int queryTimes){
		// Queries the whole conversation in ascending date order, then builds objects only for its
		// tail. Each call returns all pages up to queryTimes, not just the newest page.
		Cursor cursor;
		if (umid==DataManager.getInstance().mySelf().UMId() && StringToolKit.notBlank(deviceUUID)) {
				cursor = mySQLiteDB.query(TABLE_NAME, new String[]{PHONE, TYPE, DATE, CONTENT, STATUS, REMARK, LOCALPATH, UMID, DEVICE_UUID, MSGID, ISIMPORTANT, ISREADED, DESCRIBE},
						UMID + "=? and (" + DEVICE_UUID + "=? or " + DEVICE_UUID + "=? )",
						new String[]{umid + "", deviceUUID, mySelfDeviceUUID},
						null, null, DATE + " asc");
		} else {
			cursor = mySQLiteDB.query(TABLE_NAME, new String[]{PHONE, TYPE, DATE, CONTENT, STATUS, REMARK, LOCALPATH, UMID, DEVICE_UUID, MSGID, ISIMPORTANT, ISREADED, DESCRIBE},
					UMID + "=?",
					new String[]{umid + ""}, null, null, DATE + " asc");
		}
		ArrayList<MessageDetail> msgList = new ArrayList<MessageDetail>();
		if (cursor != null) {
			int len = cursor.getCount();
			if (len > 0) {
				int start;
				// Keeps the last 20*queryTimes rows. With len=55 and queryTimes=2, start=15 and
				// rows 15..54 are kept (40 rows). With queryTimes=3, 60>55, so start=0 and all 55
				// rows are kept. A queryTimes of 0 gives start=len and an empty list.
				if (len >= 20 * queryTimes) {
					start = len - 20 * queryTimes;
				} else {
					start = 0;
				}
				for (int i = start; i < len; i++) {
					cursor.moveToPosition(i);
					MessageDetail m = new MessageDetail();
					m.setNumber(cursor.getString(cursor.getColumnIndex(PHONE)));
					m.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
					m.setContent(cursor.getString(cursor.getColumnIndex(CONTENT)));
					m.setDate(cursor.getLong(cursor.getColumnIndex(DATE)));
					m.setUmid(cursor.getString(cursor.getColumnIndex(UMID)));
					m.setUuid(cursor.getString(cursor.getColumnIndex(DEVICE_UUID)));
					m.setMsgid(cursor.getString(cursor.getColumnIndex(MSGID)));
					m.setIsimportant(cursor.getInt(cursor.getColumnIndex(ISIMPORTANT)));
					m.setIsread(cursor.getInt(cursor.getColumnIndex(ISREADED)));
					m.setDescribe(cursor.getString(cursor.getColumnIndex(DESCRIBE)));
					// Save state is read before the filter below because the filter tests it for
					// types above 2000.
					if (m.type() > 2000) {
						m.setSavestate(cursor.getInt(cursor.getColumnIndex(STATUS)));
					}
					// When no current device uuid is set, every row passes. Otherwise a row must
					// meet all three tests. First, type is at least 3000, odd, or from this
					// device. Second, type is at most 2000, save state is at least 3, or it is
					// from this device. Third, it is not type 3000 with save state 3. For example,
					// type 2002 from another device with save state 1 fails the second test.
					if (MessageActivity_Ver3.curDeviceUuid == null || MessageActivity_Ver3.curDeviceUuid.equals("")
							|| ((m.type() >= 3000 || m.type() % 2 != 0 || m.getUuid().equals(UMService.mySelfDeviceUUID))
							&& (m.type() <= 2000 || m.getSavestate() >= 3 || m.getUuid().equals(UMService.mySelfDeviceUUID))
							&& (m.type() != 3000 || m.getSavestate() != 3))) {
						switch (m.type()) {
							case -1:
							case 64:
							case 128:
							case 0:
								// Index 4 is STATUS in this projection. A status of 2 rewrites the
								// type to 0 and a status of 1 rewrites it to -1; any other status
								// leaves the type as read.
								int savestate = cursor.getInt(4);
								if (savestate == 2) {
									m.setType(0);
								} else if (savestate == 1) {
									m.setType(-1);
								}
								break;
						}

						// Rows with a type above 2000 also get remark, save state and local path
						// copied.
						if (m.type() > 2000) {
							m.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
							m.setSavestate(cursor.getInt(cursor.getColumnIndex(STATUS)));
							m.setLocalPath(cursor.getString(cursor.getColumnIndex(LOCALPATH)));
						}
						msgList.add(m);
					}
				}
			}
			cursor.close();
		}
		return msgList;
	}
	
	
	/**
	 * Returns null when the number has no rows. Otherwise it returns the newest row, because
	 * queryData sorts ascending and moveToLast is used.
	 */
	public Message queryDataByNum(String number)
	{
		Message m = null;
		
		Cursor cursor = queryData(number);
		int count = cursor.getCount();
		
		if (count>0)
		{
			m = new Message();
			
			cursor.moveToLast();
			m.setNumber(cursor.getString(0));
			m.setLastStatus(cursor.getInt(1));
			m.setLastDate(cursor.getLong(2));
			m.setMsgDeviceUuid(cursor.getString(8));
			String describe = cursor.getString(10);
			// When describe is blank, the body text becomes the last content shown.
			if (StringToolKit.isBlank(describe)) {
				describe = cursor.getString(3);
			}
			m.setLastContent(describe);
		}
		
		cursor.close();
		
		return m;
	}
	
	public MessageDetail queryDataByMsgid(String msgid)
	{
		MessageDetail m = null;
		// Braces are stripped before the lookup, e.g. "{x}" becomes "x".
		msgid = msgid.replace("{", "").replace("}","");
		Cursor cursor = queryDataFromMsgId(msgid);
		int count = cursor.getCount();
		
		if (count>0)
		{
			m = new MessageDetail();
			
			// The query has no ordering, so with several matches the row taken is whichever the
			// cursor returns last. Only the remark is filled in.
			cursor.moveToLast();
			m.setRemark(cursor.getString(0));
		}
		
		cursor.close();
		
		return m;
	}
	
	public Message queryLastSendMsg(String number,int umid, String msgContent)
	{
		Message msg = null;
		String[] columns = new String[]{PHONE,TYPE,DATE,CONTENT,STATUS,REMARK,LOCALPATH,UMID,DEVICE_UUID,MSGID};
		String[] selectionArgs = new String[]{number,msgContent,umid+""};
	    // Matches only type 6 rows with the same number, body and umid. DATE sorts ascending, so
	    // moveToFirst picks the oldest match.
	    Cursor cur = mySQLiteDB.query(TABLE_NAME,columns
	    		, PHONE+"=? and "+ CONTENT+"=? and "+UMID+"=? and "+TYPE+"=6",selectionArgs
	    		,null,null, DATE);
		if(cur!=null){
			int count= cur.getCount();
			if(count>0){
				msg= new Message();
				cur.moveToFirst();
				msg.setNumber(cur.getString(0));
				msg.setLastStatus(cur.getInt(1));
				msg.setLastDate(cur.getLong(2));
				msg.setLastContent(cur.getString(3));
			}
			cur.close(); 
		} 
		return msg;
		
	}
	
	
	/**
	 * Returns null when the umid has no rows. Otherwise it returns the row with the largest date.
	 */
	public Message queryLastMessage(int umid) {
		Message msg = null;

		String[] columns = new String[]{PHONE,TYPE,DATE,CONTENT,STATUS,REMARK,LOCALPATH,UMID,DEVICE_UUID,MSGID};
		
		String[] selectionArgs = new String[] {umid+""};
		
		// Apply the query
		Cursor cur = mySQLiteDB.query(TABLE_NAME,columns
				, UMID+"=?",
				selectionArgs,
				null,
				null,
				DATE+" desc");
	    
		if(cur!=null){
			int count= cur.getCount();
			if(count>0){
				msg= new Message();
				cur.moveToFirst();
				msg.setNumber(cur.getString(0));
				msg.setMsgType(cur.getInt(1));
				msg.setLastDate(cur.getLong(2));
				msg.setLastContent(cur.getString(3));
				msg.setLastStatus(cur.getInt(4));
				
				// These reads by column name fetch the same columns as the positional reads above
				// and overwrite them with the same values.
				msg.setNumber(cur.getString(cur.getColumnIndex(PHONE)));
				msg.setMsgType(cur.getInt(cur.getColumnIndex(TYPE)));
				msg.setLastContent(cur.getString(cur.getColumnIndex(CONTENT)));
				msg.setLastDate(cur.getLong(cur.getColumnIndex(DATE)));
				msg.setLastStatus(cur.getInt(cur.getColumnIndex(STATUS)));
			}
			cur.close();
		}
		return msg;
	}

	
	public int updateData(int type, String number, long date) {
		ContentValues values= new ContentValues();
		values.put(TYPE,type);
		
		// Returns the number of rows whose type changed. The date must equal the stored value
		// exactly.
		return mySQLiteDB.update(TABLE_NAME, values, PHONE+"=? and "+DATE+"=?", new String[]{number,Long.toString(date)});
	}

	public int updateIsReaded(String msgid) {
		ContentValues values= new ContentValues();
		values.put(ISREADED,1);
		
		// Sets the read flag on every row carrying this msgid and returns how many changed.
		return mySQLiteDB.update(TABLE_NAME, values, MSGID+"=?", new String[]{msgid});
	}
	
	/**
	 * Replaces the stored date with serverdate while setting the type. olddate must match the
	 * stored value exactly, or nothing changes.
	 */
	public int updateData(int type,String number, long olddate, long serverdate){
		ContentValues values= new ContentValues();
		values.put(TYPE,type);
		values.put(DATE, serverdate);
		
		return mySQLiteDB.update(TABLE_NAME, values, PHONE+"=? and "+DATE+"=?", new String[]{number,Long.toString(olddate)});
	}
	
	public void updateNumberByUmid(String number, int umid){
		ContentValues values= new ContentValues();
		values.put(PHONE, number);
		
		// Selects rows whose address column currently holds the umid as text and writes the real
		// number into them.
		mySQLiteDB.update(TABLE_NAME, values, PHONE+"=?  ", new String[]{ String.valueOf(umid) });
	}
	
	
	/**
	 * A null or empty number returns false without touching the table. whereArgs follow the clause
	 * order: date, then number.
	 */
	public boolean updateSaveState(int Savestate,String number, long date) {
		boolean result=false;
		if(number != null && number.length()>0){
			ContentValues cv = new ContentValues();
			cv.put(STATUS, Savestate);
			String[] whereArgs={String.valueOf(date),number};
			int resultrow=mySQLiteDB.update(TABLE_NAME, cv, DATE+"=? and "+PHONE+"=?"
					, whereArgs);
			if(resultrow>0){
				result=true;
			}
		}
		
	    return result;
	}
	
	public boolean updateMsgStateById(int state, String msgid) {
		boolean result = false;
		if (StringToolKit.notBlank(msgid)) {
			ContentValues cv = new ContentValues();
			cv.put(STATUS, state);
			String[] whereArgs = {msgid};
			
			int affectRow = mySQLiteDB.update(TABLE_NAME, cv, MSGID+"=? "
					, whereArgs);
			
			if(affectRow > 0){
				result=true;
			}
		} 
		
	    return result;
	}
	/**
	 * Narrows the msgid match to one device uuid, for ids that may occur on several devices.
	 */
	private boolean updateMsgStateById(int state, String msgid, String deviceUuid) {
		boolean result = false;
		if (StringToolKit.notBlank(msgid)) {
			ContentValues cv = new ContentValues();
			cv.put(STATUS, state);
			String[] whereArgs = {msgid, deviceUuid};
			
			int affectRow = mySQLiteDB.update(TABLE_NAME, cv, MSGID+"=? and "+ DEVICE_UUID +"=?"
					, whereArgs);
			
			if(affectRow > 0){
				result=true;
			}
		}
	    return result;
	}
	
	/**
	 * When no row matches number plus date, the message id is used instead, narrowed to the
	 * message's device uuid when it has one.
	 */
	public void updateMsgState(int state, MessageDetail msg, String number) {
		if (!updateSaveState(state, number, msg.date())){
			if(StringToolKit.isBlank(msg.getUuid())){
				updateMsgStateById(state, msg.getMsgid());
			}else{
				updateMsgStateById(state, msg.getMsgid(), msg.getUuid());
			}
			
		}
	}
	
	/**
	 * Moves the row from olddate to serverdate while setting status. It is skipped for a null or
	 * empty number, and nothing is returned.
	 */
	public void updateSaveState(int Savestate,String number, long olddate, long serverdate){
		if(number != null && number.length()>0){
			ContentValues cv = new ContentValues();
			
			cv.put(STATUS, Savestate);
			cv.put(DATE, serverdate);
			
			String[] whereArgs={String.valueOf(olddate),number};
			mySQLiteDB.update(TABLE_NAME, cv, DATE+"=? and "+PHONE+"=?"
					, whereArgs);
		}
		
	}
	
	// 文件状态修改
	public void updateFileState(int saveState, MessageDetail msg, String savePath) {
		// Same fallback as updateMsgState: number plus date first, then the message id when no row
		// changed.
		if (!updateFileSaveState(saveState, msg.number(), msg.date(), savePath))
			updateFileStateById(saveState, msg.getMsgid(), savePath);
	}
	/**
	 * Writes status and local path together. Unlike updateSaveState, the number is not checked for
	 * blank here.
	 */
	public boolean updateFileSaveState(int savestate,String number, long date, String localPath) {
		boolean result=false;
		ContentValues cv = new ContentValues();
		cv.put(STATUS, savestate);
		cv.put(LOCALPATH, localPath);
		
		String[] whereArgs={String.valueOf(date),number};
		int resultrow=mySQLiteDB.update(TABLE_NAME, cv, DATE+"=? and "+PHONE+"=?"
				, whereArgs);
		if(resultrow>0){
			result=true;
		}
		
	    return result;
	}
	
	/**
	 * A blank msgid returns false without updating.
	 */
	public boolean updateFileStateById(int state, String msgid, String filePath) {
		boolean result = false;
		if (StringToolKit.notBlank(msgid)) {
			ContentValues cv = new ContentValues();
			cv.put(STATUS, state);
			cv.put(LOCALPATH, filePath);
			String[] whereArgs = {msgid};
			
			int affectRow = mySQLiteDB.update(TABLE_NAME, cv, MSGID+"=? "
					, whereArgs);
			
			if(affectRow > 0){
				result=true;
			}
		}
	    return result;
	}
	
}
