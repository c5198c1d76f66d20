/*
 * Reads and writes callLogTable in the shared SQLite database from UMDBHelper; open() must run
 * first, because every other method uses mySQLiteDB, which stays null until then. Rows hold name,
 * number, optional UMID, type, duration, date, flow and net type, and a syscallLogtype of 0 marks
 * entries copied from the system log. Inserts that carry a UMID merge older rows keyed by that
 * UMID onto the real number. Reads return either Cursors the caller must close or lists of CallLog
 * objects. queryCurrentMonthCallFlow scans every row to build a CallFlowStatistic.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.um3.toolKits.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 通话记录数据库适配器
 *
 * CallLogDBAdapter
 *
 */
public class CallLogDBAdapter
{
	public static final String TABLE_NAME = "callLogTable";

	public static final String CALLLOG_NAME = "name";
	public static final String CALLLOG_NUMBER = "number";
	public static final String CALLLOG_NUMBER_UMID = "umid";
	public static final String CALLLOG_TYPE = "type";
	public static final String CALLLOG_DURATION = "duration";
	public static final String CALLLOG_DATE = "date";
	public static final String CALLLOG_FLOW = "callFlow";//该通话的流量
	public static final String CALLLOG_NET_TYPE = "flowType";//通话的网络类型，0为WiFi，1为移动网络
	public static final String SysCallLogType = "syscallLogtype";//区分系统通话记录与VoIP通话记录，其中 0代表系统的通话记录

	public static final String DB_CREATE = "CREATE TABLE if not exists " + TABLE_NAME + "("
			+ CALLLOG_NAME + " TEXT," + CALLLOG_NUMBER + " TEXT," + CALLLOG_NUMBER_UMID +" INTEGER,"
			+ CALLLOG_TYPE + " INTEGER," + CALLLOG_DURATION + " INTEGER64,"
			+ CALLLOG_DATE + " INTEGER64, " + CALLLOG_FLOW + " INTEGER64,"
			+ SysCallLogType + " INTEGER,"+CALLLOG_NET_TYPE+" INTEGER)";	
	/**
	 * Adds the umid column to a table created before that column existed; DB_CREATE already has
	 * it, so on a fresh table SQLite rejects this as a duplicate column.
	 */
	public static  String addUMIDColumnSql = "ALTER TABLE "+ TABLE_NAME + " ADD  "+CALLLOG_NUMBER_UMID + " INTEGER";
	private Context context = null;
	private SQLiteDatabase mySQLiteDB = null;
	private UMDBHelper myUMDBHelper = null;

	public CallLogDBAdapter(Context con)
	{
		this.context = con;		
	}
	
	public SQLiteDatabase getMySQLiteDB() {
		return mySQLiteDB;
	}

 	public void open() throws SQLException
	{
		// The returned helper is not kept; the call is made so that getSQLiteDb can then hand back
		// the shared handle.
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
 
 	/**
 	 * Does nothing: the shared database stays open and mySQLiteDB keeps its reference.
 	 */
 	public void close()
 	{
	}

	public void insertData(String name, String num, int type, int duration,
			long date, long flow, int netType,int syslogtag)
	{
		// Values are bound through placeholders; the umid column is not listed, so it is left NULL
		// since DB_CREATE gives it no default.
		mySQLiteDB.execSQL("insert into " + TABLE_NAME + " (" + CALLLOG_NAME
				+ "," + CALLLOG_NUMBER + "," + CALLLOG_TYPE + ","
				+ CALLLOG_DURATION + "," + CALLLOG_DATE + "," + CALLLOG_FLOW+","+CALLLOG_NET_TYPE+","+SysCallLogType+" ) values (?,?,?,?,?,?,?,?)",
				new Object[] { name, num, type, duration, date, flow, netType, syslogtag });
	}
	
	public void insertData(String name, String num, int type, int duration,
			long date, long flow, int netType,int syslogtag,int umid)
	{
		String[] col = { CALLLOG_NAME, CALLLOG_NUMBER , CALLLOG_NUMBER_UMID, CALLLOG_DATE };
		String whereClause = CALLLOG_NUMBER+"=?";
		// The number column, not the umid column, is matched against the UMID's decimal text here.
		String [] args = {""+umid};
		
		Cursor cur = mySQLiteDB.query(TABLE_NAME, col,
				whereClause, args, null, null, null);
		Logger.O("insert Calllog name:"+name+" number:"+num+" umid:"+umid);
		if(cur != null){
			int count = cur.getCount();
			if(count>0 && umid>0)
			{
				// 以UMID作为号码保存的旧记录，改为真实号码并记录UMID
				for(int i = 0;i<count;i++){
					cur.moveToPosition(i);
					String m_number = cur.getString(1);
					if(m_number.equals(""+umid)){
						long m_date = cur.getLong(3);
						ContentValues cv = new ContentValues();
						cv.put(CALLLOG_NUMBER, num);
						cv.put(CALLLOG_NUMBER_UMID, umid);				
						// Old rows are matched by date value alone. Example: umid 1234 with num
						// "5550100" turns a row stored with number "1234" into number "5550100",
						// umid 1234.
						mySQLiteDB.update(TABLE_NAME, cv, CALLLOG_DATE+"=?", new String[]{""+m_date});
					}
				}
			}
		}
		cur.close();
		// When the caller only knows the UMID, the number of the first row already tagged with
		// that umid is used instead; with no such row, num stays the UMID text.
		if (umid>0 && num.equals(""+umid)){
			String whereClause_ = CALLLOG_NUMBER_UMID + "=?";
			String [] args_ = {""+umid};
			cur = mySQLiteDB.query(TABLE_NAME, col, whereClause_,
					args_, null, null, null);	
			if (cur!= null && cur.getCount()>0){
				cur.moveToFirst();
				String m_number = cur.getString(1); //取该UMID已有记录中的号码
				num = m_number;
			}
			cur.close();
		}
		// The insert runs on every call, including when umid is 0 and both merge steps are
		// skipped.
		ContentValues cv = new ContentValues();
		cv.put(CALLLOG_NAME, name);
		cv.put(CALLLOG_NUMBER, num);
		cv.put(CALLLOG_TYPE, type);
		cv.put(CALLLOG_DURATION, duration);
		cv.put(CALLLOG_DATE, date);
		cv.put(CALLLOG_FLOW, flow);
		cv.put(CALLLOG_NET_TYPE, netType);
		cv.put(SysCallLogType, syslogtag);
		cv.put(CALLLOG_NUMBER_UMID, umid);

		mySQLiteDB.insert(TABLE_NAME, null, cv);
	}

	/**
	 * 根据号码，通话类型、日期删除一个通话记录
	 * @param num
	 * @param type
	 * @param date
	 */
	public boolean deleteOneData(String num, int type, long date)
	{
		// True when at least one row matched number, type and date all together.
		return mySQLiteDB.delete(TABLE_NAME, CALLLOG_NUMBER + "=? and " + CALLLOG_TYPE + "=? AND " + CALLLOG_DATE + "=?", new String[] { num ,String.valueOf(type), String.valueOf(date) }) > 0;
	}

	public boolean deletePartLogByNumber(String num)
	{
		// Removes every row of that number whatever its type or date.
		return mySQLiteDB.delete(TABLE_NAME, CALLLOG_NUMBER + "=? ", new String[] { num }) > 0;
	}
	
	public boolean deleteAllData()
	{
		return mySQLiteDB.delete(TABLE_NAME, null, null) > 0;
	}

	/**
	 * 获取所有通话记录的cursor对象
	 */
	public Cursor queryAllData()
	{
		// Newest first; the caller must close the cursor.
		String [] col = { CALLLOG_NAME, CALLLOG_NUMBER , CALLLOG_TYPE, CALLLOG_DURATION, CALLLOG_DATE, CALLLOG_FLOW };
		Cursor cur = mySQLiteDB.query(TABLE_NAME, col,
				null, null, null, null, CALLLOG_DATE + " DESC");
		return cur;
	}
	
	/**
	 * 按号码分组查询通话记录，并附带每个号码的记录数
	 */
	public Cursor queryAllData1()
	{
		// Subquery a keeps one row per number, SQLite taking the bare columns from one row of each
		// group; b counts rows per number as aaaa. Result columns: 0 name, 1 number, 2 type, 3
		// duration, 4 date, 5 callFlow, 6 row count, 7 umid.
		String sql = "SELECT a.name,a.number,a.type,a.duration,a.date,a.callFlow ,b.aaaa,a.umid  FROM (SELECT * FROM callLogTable GROUP BY number ORDER BY date desc) a LEFT JOIN (SELECT number,count(*)aaaa FROM callLogTable  GROUP BY number) b ON a.number = b.number";
		Cursor cur = mySQLiteDB.rawQuery(sql, null);
		return cur;
	}
	
	/**
	 * 根据通话记录中的电话号码查找所有该号码相关的通话记录
	 * 
	 * @param num
	 */
	public List<Object> queryDataByNum(String num)
	{
		//查询号码相同的通话记录
		String [] colname = { CALLLOG_NAME, CALLLOG_NUMBER, CALLLOG_TYPE, CALLLOG_DURATION, CALLLOG_DATE, CALLLOG_FLOW, CALLLOG_NUMBER_UMID };
		// Cursor columns are read by their index in colname, so reordering that array means
		// changing each getter index below.
		Cursor cur = mySQLiteDB.query(TABLE_NAME, colname, CALLLOG_NUMBER + "=?",
				new String[] { num }, null, null, CALLLOG_DATE + " DESC");
		List<Object> calloglist = new ArrayList<Object>();
		// With no matching rows the method returns an empty list, never null.
		if(cur != null && cur.getCount() > 0)
		{
			cur.moveToFirst();
			for(int i = 0;i < cur.getCount(); i++)
			{
				cur.moveToPosition(i);
				CallLog callog = new CallLog();
				callog.setName(cur.getString(0));
				callog.setNum(cur.getString(1));
				callog.setType(cur.getInt(2));
				callog.setDuration(cur.getLong(3));
				callog.setDate(cur.getLong(4));
				callog.setCallFlow(cur.getLong(5));
				callog.setUmid(cur.getInt(6));
				calloglist.add(callog);
			}
		}
		cur.close();
		return calloglist;
	}
	
	/**
	 * Same mapping as queryDataByNum but filters on the umid column, with the UMID passed as text.
	 */
	public List<Object> queryDataByUMID(String umid)
	{		
		String [] colname = { CALLLOG_NAME, CALLLOG_NUMBER, CALLLOG_TYPE, CALLLOG_DURATION, CALLLOG_DATE, CALLLOG_FLOW, CALLLOG_NUMBER_UMID };
		Cursor cur = mySQLiteDB.query(TABLE_NAME, colname, CALLLOG_NUMBER_UMID + "=?",
				new String[] { umid }, null, null, CALLLOG_DATE + " DESC");
		List<Object> calloglist = new ArrayList<Object>();
		if(cur != null && cur.getCount() > 0)
		{
			cur.moveToFirst();
			for(int i = 0;i < cur.getCount(); i++)
			{
				cur.moveToPosition(i);
				CallLog callog = new CallLog();
				callog.setName(cur.getString(0));
				callog.setNum(cur.getString(1));
				callog.setType(cur.getInt(2));
				callog.setDuration(cur.getLong(3));
				callog.setDate(cur.getLong(4));
				callog.setCallFlow(cur.getLong(5));
				callog.setUmid(cur.getInt(6));
				calloglist.add(callog);
			}
		}
		cur.close();
		return calloglist;
	}
	
	/**
	 * Each element must be a CallLog or the cast throws. All inserts share one transaction, and
	 * each goes through the nine-argument insertData with umid 0, so the merge step is skipped;
	 * flow, net type and syscallLogtype are 0, and duration is narrowed to int.
	 */
	public void insertSysLog(List<Object> list)
	{
		if(list != null)
		{
			int size = list.size();
			if(size > 0)
			{
				mySQLiteDB.beginTransaction();
				for(int i = 0;i < size;i ++)
				{
					CallLog callog = (CallLog) list.get(i);
					insertData(callog.name(), callog.num(), callog.type(), (int)callog.duration(),
							callog.date(), 0, 0,0,0);
				}
				mySQLiteDB.setTransactionSuccessful();			
				mySQLiteDB.endTransaction();
			}
		}
	}
	
	public void deleteSysLog(){
		// Removes every row whose syscallLogtype is 0, including any written by the eight-argument
		// insertData with syslogtag 0.
		mySQLiteDB.delete(TABLE_NAME, SysCallLogType + "=?", new String[] { "0" });
	}
	
	/**
	 * 查询未接来电的信息
	 */
	public Cursor queryAllMissed()
	{
		// Type 7 rows, newest first; the caller must close the cursor.
		return mySQLiteDB.query(TABLE_NAME, new String[] { CALLLOG_NAME, CALLLOG_NUMBER , CALLLOG_TYPE, CALLLOG_DURATION, CALLLOG_DATE },
				 CALLLOG_TYPE+"=7", null, null, null,
				CALLLOG_DATE + " DESC");
	}
	
	/**
	 * 查询未接来电的数量
	 */
	public int queryMissedCallNum()
	{
		Cursor cusor = mySQLiteDB.query(TABLE_NAME, new String[] { CALLLOG_NAME, CALLLOG_NUMBER , CALLLOG_TYPE, CALLLOG_DURATION, CALLLOG_DATE },
				CALLLOG_TYPE+"=7", null, null, null,
				CALLLOG_DATE + " DESC");
		// The count comes from fetching every matching row.
		int num = cusor==null? 0:cusor.getCount();
		if (cusor != null) cusor.close();
		return num;
	}
	/**
	 * 将未接来电的类型由7改为5
	 */
	public void updateMissedCallNum()
	{
		ContentValues cv = new ContentValues();
		cv.put(CALLLOG_TYPE, 5);	
		// Afterwards queryMissedCallNum returns 0 until new type-7 rows are inserted.
		mySQLiteDB.update(TABLE_NAME, cv, CALLLOG_TYPE+" = ?", new String[] { "7"});		
	}

	
	/**
	 * 删除所有未接来电的信息
	 */
	public synchronized void deleteAllMissed()
	{
		// Deletes the same type-7 rows that queryAllMissed returns.
		mySQLiteDB.execSQL("delete from " + TABLE_NAME + " where type=7");
	}

	/**
	 * 根据电话号码查询相对应的通话记录
	 * 
	 * @param number
	 */
	public Cursor queryData(String number)
	{
		// A null number uses IS NULL because a comparison with = never matches NULL in SQL.
		String selection = number == null ? CALLLOG_NUMBER + " IS NULL" : CALLLOG_NUMBER + "=?";
		String[] selectionArgs = number == null ? null : new String[] { number };
		return mySQLiteDB.query(TABLE_NAME, new String[] { CALLLOG_NAME, CALLLOG_NUMBER , CALLLOG_TYPE, CALLLOG_DURATION, CALLLOG_DATE,
				CALLLOG_FLOW }, selection, selectionArgs, null, null, CALLLOG_DATE + " DESC");
	}

	/**
	 * 更新记录
	 * 
	 * @param name
	 * @param num
	 * @param type
	 * @param duration
	 * @param date
	 * @param flow
	 */
	public void updateData(String name, String num, int type, int duration,
			long date, long flow)
	{
		// Every row with that number gets the same name, type, duration, date and flow.
		mySQLiteDB.execSQL("update " + TABLE_NAME + " set " + CALLLOG_NAME + "=?," + CALLLOG_TYPE + "=?," + CALLLOG_DURATION + "=?,"
				+ CALLLOG_DATE + "=?," + CALLLOG_FLOW + "=? where " + CALLLOG_NUMBER + "=?",
				new Object[] { name, type, duration, date, flow, num });
	}
	
	/**
	 * 通过号码更新通话记录的名称
	 * @param name
	 * @param num
	 */	
	public void updateNameByNumber(String name, String num){
		ContentValues cv = new ContentValues();
		cv.put(CALLLOG_NAME, name);
		
		// Renames every row with that number.
		mySQLiteDB.update(TABLE_NAME, cv, CALLLOG_NUMBER+"=?", new String[]{num});
	}
	
	

	/**
	 * 该函数用于获取到当月使用的wifi流量和总的wifi流量，以及当月使用的gprs流量和总的gprs流量
	 */
	public CallFlowStatistic queryCurrentMonthCallFlow(String netType){
		CallFlowStatistic callFlowStat = new CallFlowStatistic();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		int nettype;
		String sdfStr;
		long total_wifi = 0L;
		long total_mobile = 0L;
		long month_wifi = 0L ;
		long month_mobile = 0L;
		long month_duration = 0L; //当月通话时长
		
		String [] columns = {CALLLOG_FLOW, CALLLOG_NET_TYPE, CALLLOG_DATE,CALLLOG_DURATION};
		Cursor cursor = mySQLiteDB.query(TABLE_NAME, columns, null, null, null, null, null);
	    
		// On an empty table the loop runs zero times and every figure stays 0.
		int count = cursor.getCount();
		cursor.moveToFirst();
		// The current month is fixed once before the loop, so all rows are compared against the
		// same month.
		String currentMonth = sdf.format(System.currentTimeMillis());
		long callflow;
		long duration;
		for(int i = 0; i < count; i++){
			callflow = cursor.getLong(0);
			nettype = cursor.getInt(1);
			sdfStr = sdf.format(cursor.getLong(2));
			duration = cursor.getLong(3);
			if(nettype == 0){
				if(sdfStr.equals(currentMonth)){
					month_wifi += callflow;
					month_duration += duration;
				}
				total_wifi += callflow;
			}else if(nettype == 1){
				if(sdfStr.equals(currentMonth)){
					month_mobile += callflow;
					month_duration += duration;
				}
				total_mobile += callflow;
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		callFlowStat.setDuration(month_duration);
		callFlowStat.setMonthMobileFlow(month_mobile);
		callFlowStat.setMonthWifiFlow(month_wifi);
		callFlowStat.setTotalMobileFlow(total_mobile);
		callFlowStat.setTotalWifiFlow(total_wifi);
		
		return callFlowStat;
	}
}
