/*
 * Records time-and-message entries for a pack in the orgcrmmsgwarn table and reads back their
 * warntime values as Long lists. open() must come before every other call, because only it assigns
 * mySQLiteDB. status splits the rows into two groups. QueryNoUpOk and QueryYesUpOk each read one
 * group, and deleteallExceptNoUpOk removes only the status 1 group.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 
 * 名片提醒  拍照录像位置
 * 
 */
public class OrgCrmMsgWarnAdapter {
    public static final String ID = "_id";
	public static final String ORGID="orgid";
	public static final String UMID="umid";
	public static final String CRMUSERID="crmuserid";//拍照录像id
	public static final String PACKID="packid";//上传服务器的id
	public static final String WARNTIME="warntime";//拍照录像位置---时间
    public static final String WARNMSG="warnmsg";//拍照录像位置---信息
    public static final String ACTION="action";//标识
    public static final String STATUS="status";//   0  拍照录像位置---未同步到服务器   1 ---已同步
    /**
     * Null until open().
     */
    private SQLiteDatabase mySQLiteDB;
    private Context context;
    
    public static final String TABLE_NAME="orgcrmmsgwarn";
    /**
     * warntime is declared integer64 and so gets INTEGER affinity, and the status filters bound as
     * "0" and "1" compare numerically against the integer status column.
     */
    public static final String DB_CREATE="create table if not exists "+TABLE_NAME+""
		    +" ("+ID+" integer primary key,"
		    +ORGID+" integer,"
		    +UMID+" integer,"
		    +CRMUSERID+" text,"
		    +PACKID+" text,"
		    +WARNTIME+" integer64,"
		    +WARNMSG+" text,"
		    +ACTION+" integer,"
		    +STATUS+" integer)";

	/**
	 * 构造方法
	 * @param mContext
	 */
	public OrgCrmMsgWarnAdapter(Context mContext){
		context=mContext;
	}
	
	/**
	 * open a database table
	 */
	public void open()
	{
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	
	public void close()
	{
	}
	
	/**
	 * insert one data
	 */
	public void insertData(int orgid,int umid,String crmuserid,String packid,long warntime,String warnmsg,
			int action,int status){
	    // No duplicate check; each call adds a row and SQLite assigns _id.
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(ORGID,orgid);
	    initialValues.put(UMID,umid);
	    initialValues.put(CRMUSERID,crmuserid);
	    initialValues.put(PACKID,packid);
	    initialValues.put(WARNTIME,warntime);
	    initialValues.put(WARNMSG, warnmsg);
	    initialValues.put(ACTION, action);
        initialValues.put(STATUS, status);
	    mySQLiteDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Collects warntime for every row of the pack regardless of status and drops zero values. For
	 * example, stored times 0, 1500 and 1500 give [1500, 1500]. QueryNoUpOk and QueryYesUpOk keep
	 * zeros.
	 */
	public ArrayList<Long> QueryWarnTime(String packid){
			Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  WARNTIME
			},
					PACKID+"=?", new String[] {packid}, null,null,null);
			ArrayList<Long> arrayList = new ArrayList<Long>();
			cursor.moveToFirst();
			    while(!cursor.isAfterLast()){
				long warntime=cursor.getLong(cursor.getColumnIndex(WARNTIME));
				if(warntime!=0){
					arrayList.add(warntime);
				}
				
				cursor.moveToNext();
			    }
			cursor.close();
			return arrayList;
	}
	
	public ArrayList<Long> QueryNoUpOk(String packid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  WARNTIME
		},
			STATUS+"=? and "+PACKID+"=?", new String[] {"0",packid}, null,null,null);
		ArrayList<Long> arrayList = new ArrayList<Long>();
		cursor.moveToFirst();
		    while(!cursor.isAfterLast()){
			long warntime=cursor.getLong(cursor.getColumnIndex(WARNTIME));
			arrayList.add(warntime);
			cursor.moveToNext();
		    }
		cursor.close();
		return arrayList;
	}
	
	/**
	 * Returns the crmuserid of the first row the cursor yields for this pack, or null when the
	 * pack has no rows. The loop body returns on its first pass, so it never moves further.
	 */
	public String QueryUseridFromPackid(String packid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] { CRMUSERID
		},
			PACKID+"=?", new String[] {packid}, null,null,null);
		cursor.moveToFirst();
		    while(!cursor.isAfterLast()){
			String crmuserid= cursor.getString(cursor.getColumnIndex(CRMUSERID));
			// Closed here because the return skips the close below.
			cursor.close();
			return crmuserid;
		    }
		cursor.close();
		return null;
	}
	
	public ArrayList<Long> QueryYesUpOk(String packid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  WARNTIME
		},
			STATUS+"=? and "+PACKID+"=?", new String[] {"1",packid}, null,null,null);
		ArrayList<Long> arrayList = new ArrayList<Long>();
		cursor.moveToFirst();
		    while(!cursor.isAfterLast()){
			long warntime=cursor.getLong(cursor.getColumnIndex(WARNTIME));
			arrayList.add(warntime);
			cursor.moveToNext();
		    }
		cursor.close();
		return arrayList;
	}
	
	public void deleteDataFromPackid(String packid){
		mySQLiteDB.delete(TABLE_NAME,PACKID+"=?", new String[]{packid});
	}
	
	
	public void deleteDataFromUserid(String userid){
		mySQLiteDB.delete(TABLE_NAME,CRMUSERID+"=?", new String[]{userid});
	}
	/**
	 * Empties the table; the schema remains.
	 */
	public void deleteAll(){
		mySQLiteDB.delete(TABLE_NAME, null, null);
	}
	/**
	 * Deletes only rows with status 1, so status 0 entries survive for a later upload, as do rows
	 * holding any other status value.
	 */
	public void deleteallExceptNoUpOk(){
		mySQLiteDB.delete(TABLE_NAME, STATUS+"=?", new String[]{"1"});
	}
}
