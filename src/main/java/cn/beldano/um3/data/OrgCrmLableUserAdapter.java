/*
 * Keeps the links between users and label numbers in the SQLite table orgcrmlableuser, together
 * with an action code and a status of 0 or 1. As with the label table, open() must run before any
 * other call, and close() does nothing. Lookups return label numbers for one user: all of them,
 * only status 0, or only status 1. The bulk delete removes status-1 rows and leaves status-0 rows
 * in place.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class OrgCrmLableUserAdapter {
	private SQLiteDatabase mySQLiteDB;
	private Context context;
	public static final String TABLE_NAME = "orgcrmlableuser";            //机构标签用户表
	public static final String ID = "_id";
	public static final String ORGID = "orgid";
	public static final String USERID = "userid";
	public static final String LABLENO = "lableno";
	public static final String ACTION = "action";
	public static final String STATUS = "status";
	
	public static final String DB_CREATE = "create table if not exists "
		+ TABLE_NAME + " ("
		+ ID + " integer primary key,"
		+ ORGID + " integer,"
		+ USERID + " text,"
		+ LABLENO + " text,"
		+ ACTION + " integer,"
		+ STATUS + " integer"
		+ ")";
	public OrgCrmLableUserAdapter(Context _context)
	{
		this.context = _context;
	}
	
	public void open() 
	{
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		// The database handle is shared through UMDBHelper; without this call mySQLiteDB stays
		// null.
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	
	public void close() 
	{
	    
	}
	
	/**
	 * No duplicate check is made, so the same user and label can be stored twice, and both rows
	 * then show up in the queries below.
	 */
	public void insertData(int orgid,String  userid, String lableno, int action,
			int status) 
	{
		ContentValues initialValues=new ContentValues();
		
		initialValues.put(ORGID, orgid);
		initialValues.put(USERID, userid);
		initialValues.put(LABLENO, lableno);
		initialValues.put(ACTION, action);
		initialValues.put(STATUS, status);
		
		mySQLiteDB.insert(TABLE_NAME, null, initialValues);
	}
	/**
	 * If no row matches, nothing is inserted; every column, including orgid and the key fields
	 * themselves, is overwritten with the given values.
	 */
	public void updateData(int orgid,String  userid, String lableno, int action,
			   int status) 
	{
		ContentValues updateValues=new ContentValues();
		
		updateValues.put(ORGID, orgid);
		updateValues.put(USERID, userid);
		updateValues.put(LABLENO, lableno);
		updateValues.put(ACTION, action);
		updateValues.put(STATUS, status);
		
		// Rows are matched on lableno and userid, so only this user's row with that label is updated.
		mySQLiteDB.update(TABLE_NAME, updateValues, LABLENO+"=? and "+USERID+"=?", new String[]{String.valueOf(lableno), userid});
	}
    /***
     * 查询用户的标签编号
     * @param userid
     * @return
     */
	public ArrayList<String>  QueryLableno(String userid ) 
	{	
		
	
		 ArrayList<String>  groupNoList = new  ArrayList<String>() ;
		 // Returns the user's label numbers whatever their status or orgid, duplicates included;
		 // an unknown user gives an empty list.
		 Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {
				LABLENO
		  }, USERID + "=?", 
		  new String[] { userid }, null, null, null);
		  c.moveToFirst();
		  while (!c.isAfterLast()) 
		  {
			  String lableno = c.getString(c.getColumnIndex(LABLENO));
			  
			  groupNoList.add(lableno);
			  c.moveToNext();
			  
		  }
		  c.close();
		return groupNoList;
	}

	public ArrayList<String>  QueryLablenoUpNoOk(String userid ) 
	{	
		
	
		 ArrayList<String>  groupNoList = new  ArrayList<String>() ;
		 // Only status 0 rows are returned; the "0" is compared as a number because the column has
		 // integer affinity.
		 Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {
				LABLENO
		  }, USERID + "=? and "+STATUS + "=?", 
		  new String[] { userid,"0"}, null, null, null);
		  c.moveToFirst();
		  while (!c.isAfterLast()) 
		  {
			  String lableno = c.getString(c.getColumnIndex(LABLENO));
			  
			  groupNoList.add(lableno);
			  c.moveToNext();
			  
		  }
		  c.close();
		return groupNoList;
	}
	public ArrayList<String>  QueryLableYesUpNoOk(String userid ) 
	{	
		
	
		 ArrayList<String>  groupNoList = new  ArrayList<String>() ;
		 // This is the same query as above but for status 1, so together the two lists split the
		 // user's rows by status, and rows with any other status appear in neither.
		 Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {
				LABLENO
		  }, USERID + "=? and "+STATUS + "=?", 
		  new String[] { userid,"1"}, null, null, null);
		  c.moveToFirst();
		  while (!c.isAfterLast()) 
		  {
			  String lableno = c.getString(c.getColumnIndex(LABLENO));
			  
			  groupNoList.add(lableno);
			  c.moveToNext();
			  
		  }
		  c.close();
		return groupNoList;
	}
	
	public void deletelableuser(String userid ) 
	{	   
		// Removes every link for this user, whatever its status.
		mySQLiteDB.delete(TABLE_NAME, USERID+"=?", new String[]{userid});
	}
	
	public void deleteall() 
	{	   
		mySQLiteDB.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * 删除除了上传还末成功以外数据
	 * 
	 * 
	 * */
	
	public void deleteallExceptNoUpOk() 
	{	   
		// Only rows with status 1 are deleted, so status 0 rows and rows with any other status
		// remain.
		mySQLiteDB.delete(TABLE_NAME, STATUS+"=?", new String[]{"1"});
	}
	
}
