/*
 * Keeps, for each userid, a local list of umid entries in the orgcrmshareuser SQLite table, along
 * with share type, edit type, action and an upload status, and reads them back as lists or bean
 * lists. open() must run before any other method, because it is the only place that fills
 * mySQLiteDB from UMDBHelper; until then every query or write hits a null handle and throws
 * NullPointerException. Rows with status 0 are read by QueryNoUpOk and survive
 * deleteallExceptNoUpOk. Rows with status 1 are read by QueryYesUpOk and are the ones that method
 * removes. close() is empty, so the shared database stays open.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.enterprise.db.bean.CrmShareUser;

import java.util.ArrayList;

public class OrgCrmShareUserAdapter 
{
	private Context context=null;
	private SQLiteDatabase mySQLiteDB = null;
	public OrgCrmShareUserAdapter(Context context)
	{
		this.context=context;
	}
	public static final String TABLE_NAME = "orgcrmshareuser";
	public static final String ID = "_id";
	public static final String ORGID = "orgid";
	public static final String UMID = "umid";
	public static final String USERID = "userid";
	public static final String SHARETYPE = "sharetype";
	public static final String EDITTYPE = "edittype";
	public static final String ACTION = "action";
	public static final String STATUS = "status";
	/**
	 * Schema for the table. "if not exists" makes running it again harmless. userid is the only
	 * text column, so methods bind it directly and turn the int arguments into strings before
	 * binding.
	 */
	public static final String DB_CREATE = "create table if not exists " + TABLE_NAME + " ("
		    + ID + " integer primary key,"
		    + ORGID + " integer," 
		    + UMID + " integer,"
		    + USERID + " text,"
		    + SHARETYPE + " integer,"
		    + EDITTYPE + " integer,"
		    + ACTION + " integer,"
		    + STATUS + " integer)" ;	
	public void open() {
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	public void close() {
	}
	/*插入一条orgcrmshareuser表信息*/
	public void insertData(int orgid, int umid, String userid, int sharetype,
			int edittype, int action, int status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ORGID, orgid);
		initialValues.put(UMID, umid);
		initialValues.put(USERID, userid);
		initialValues.put(SHARETYPE, sharetype);
		initialValues.put(EDITTYPE, edittype);
		initialValues.put(ACTION, action);
		initialValues.put(STATUS, status);
		mySQLiteDB.insert(TABLE_NAME, null, initialValues);
	}
	/*更新一条orgcrmshareuser表信息*/
	public void updateData(int orgid,int umid,String userid,int sharetype,int edittype,int action,int status) {
		ContentValues args = new ContentValues();
		args.put(ORGID, orgid);
		args.put(UMID, umid);
		args.put(USERID, userid);
		args.put(SHARETYPE, sharetype);
		args.put(EDITTYPE, edittype);
		args.put(ACTION, action);
		args.put(STATUS, status);
		
		// Rows are matched by userid alone, so every row with that userid receives the same seven
		// values, umid included.
		mySQLiteDB.update(TABLE_NAME, args, USERID + "=? ",new String[]{String.valueOf(userid)});
	}
	/*查询所有未上传成功的贡献者信息*/
	public ArrayList<CrmShareUser> QueryNoUpOk(String userid) {

		// Only umid and edittype are selected. On an empty result moveToFirst fails and
		// isAfterLast is true, so the loop is skipped and an empty list is returned.
		Cursor  c = mySQLiteDB.query(TABLE_NAME, new String[] { UMID,EDITTYPE},
				USERID + "=? and "+ STATUS +"=?", new String[] {userid,"0"}, null, null, null);
		ArrayList<CrmShareUser> list = new ArrayList<CrmShareUser>();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			CrmShareUser bean = new CrmShareUser();
			int umid = c.getInt(c.getColumnIndex(UMID));
			int edittype = c.getInt(c.getColumnIndex(EDITTYPE));
			bean.setUmid(umid);
			bean.setEdittype(edittype);
			list.add(bean);
			c.moveToNext();
		}c.close();return list;
	}
	/*查询Umid值*/
	public ArrayList<Integer> QueryYesUpOk(String userid) {
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { UMID },
				USERID + "=? and "+ STATUS +"=?", new String[] {userid,"1"}, null, null, null);
		ArrayList<Integer> list = new ArrayList<Integer>();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int umid = c.getInt(c.getColumnIndex(UMID));
			// getInt reads a NULL umid as 0, so rows with a missing or zero umid are left out of
			// the list.
			if(umid!=0)
			{
				list.add(umid);
			}
			c.moveToNext();
		}c.close();return list;	
	}
	/*查询分享名单umid*/
	public ArrayList<Integer> QueryShareUmid(String userid,int orgid) {
		// Rows whose edittype is 2 are excluded. A row with a NULL edittype is excluded too,
		// because a NULL compared with <> is never true in SQL. orgid is turned into a string with
		// +"" for binding.
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {UMID},
				USERID + "=? and "+ EDITTYPE +"<>? and "+ ORGID +"=?", new String[] {userid,"2",orgid+""}, null, null, null);
		ArrayList<Integer> list = new ArrayList<Integer>();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int umid = c.getInt(c.getColumnIndex(UMID));
			if(umid!=0)
			{
				list.add(umid);
			}
			c.moveToNext();
		}c.close();return list;			
	}
	/*查询是否该贡献名单已经存在*/
	public boolean QueryIsHave(int umid,String userid)
	{
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[]{UMID},
				
				USERID + "=? and "+ UMID +"=?", new String[] {userid,String.valueOf(umid)}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			int umids = c.getInt(c.getColumnIndex(UMID));
			// umid is also in the where clause, so a call with umid 0 can only find rows with umid
			// 0 and returns false. For example, QueryIsHave(0, "u") is false even when matching
			// rows exist.
			if(umids!=0)
			{
				c.close();
				return true;
			}
			c.moveToNext();			
		}
		c.close();
		return false;
	}
	/*删除一条信息*/
	public void deleteDataFromUmidAndUserid(int umid,String userid) {
		mySQLiteDB.delete(TABLE_NAME, UMID + "=? and "+ USERID + "=?", new String[] {String.valueOf(umid),userid});
	}
	/*删除该用户所有信息*/
	public void deleteDataFromUserid(String userid) {
		mySQLiteDB.delete(TABLE_NAME, USERID + "=?", new String[] {userid});
	}
	/*删除不是没上传成功的员员信息*/
	public void deleteallExceptNoUpOk(String userid) {
		// Removes only the status 1 rows for this userid, so the status 0 rows stay for a later
		// QueryNoUpOk.
		mySQLiteDB.delete(TABLE_NAME, STATUS +"=? and "+ USERID + "=?", new String[] { "1",userid });
	}
	/*删除所有信息*/
	public void deleteAll()
	{
		// A null where clause deletes every row for every userid.
		mySQLiteDB.delete(TABLE_NAME, null,null);
	}
}
