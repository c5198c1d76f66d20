/*
 * Reads and writes label rows (label number, name, edit type) in the SQLite table orgcrmlable.
 * open() must be called first, because it is what sets the shared database handle; without it
 * every method fails on a null handle. close() does nothing, so the database obtained from
 * UMDBHelper stays open for other users of it. Updates, deletes and lookups all match rows on
 * lableno rather than _id. The full listing leaves out rows whose iedittype is 2.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.enterprise.db.bean.CrmLableBean;
import cn.beldano.enterprise.db.bean.CrmLableNoAndLableName;

import java.util.ArrayList;

public class OrgCrmLableAdapter {
	private SQLiteDatabase mySQLiteDB;
	private Context context;
	public static final String TABLE_NAME = "orgcrmlable";            //机构标签表
	public static final String ID = "_id";
	public static final String ORGID = "orgid";
	public static final String LABLENO = "lableno";
	public static final String LABLENAME = "lablename";
	public static final String ORDERID = "orderid";
	public static final String CREATEDATE = "createdate";
	public static final String EDITDATE = "editdate";
	public static final String IEDITTYPE = "iedittype";
	
	/**
	 * SQLite accepts "integer64" as a type name; because it contains "INT", the date columns get
	 * integer affinity.
	 */
	public static final String DB_CREATE = "CREATE TABLE if not exists "
		+ TABLE_NAME + " ("
		+ ID + " integer primary key,"
		+ ORGID + " integer,"
		+ LABLENO + " text,"
		+ LABLENAME + " text,"
		+ ORDERID + " integer,"
		+ CREATEDATE + " integer64,"
		+ EDITDATE + " integer64,"
		+ IEDITTYPE + " integer"
		+ ")";
	public OrgCrmLableAdapter(Context _context)
	{
		this.context = _context;
	}
	
	public void open() 
	{
		// The helper's return value is discarded; the handle is then read from the static
		// UMDBHelper.getSQLiteDb().
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	
	/**
	 * Left empty, so pairing open() with close() never closes the shared database.
	 */
	public void close() 
	{
	    
	}
	
	/**
	 * orderid is not set here, so a new row keeps NULL in that column until updateData writes it.
	 * The row id returned by insert is not used.
	 */
	public void insertData(int orgid,String  lableno,
			String lablename,long createdate,long editdate,int iedittype ) 
	{
		ContentValues initialValues=new ContentValues();
		
		initialValues.put(ORGID, orgid);
		initialValues.put(LABLENO, lableno);
		initialValues.put(LABLENAME, lablename);
		initialValues.put(CREATEDATE, createdate);
		initialValues.put(EDITDATE, editdate);
		initialValues.put(IEDITTYPE, iedittype);
		

		
		mySQLiteDB.insert(TABLE_NAME, null, initialValues);
	}
	/**
	 * Every row with this lableno gets the new values, while createdate is left unchanged; if no
	 * row matches, nothing is written and nothing is inserted.
	 */
	public void updateData(int orgid,String  lableno, String lablename,
			   int orderid,long editdate,int iedittype ) 
	{
		ContentValues updateValues=new ContentValues();
		
		updateValues.put(ORGID, orgid);
		updateValues.put(LABLENO, lableno);
		updateValues.put(LABLENAME, lablename);
		updateValues.put(ORDERID, orderid);
		updateValues.put(EDITDATE, editdate);
		updateValues.put(IEDITTYPE, iedittype);
		
		// String.valueOf turns a null lableno into the text "null", which is then bound as the
		// match value.
		mySQLiteDB.update(TABLE_NAME, updateValues, LABLENO+"=? ", new String[]{String.valueOf(lableno)});
	}
    /***
     * 根据编号判断是否存在
     * @param lableno
     * @return
     */
	
	public boolean QueryisHave(String lableno) 
	{	
		
	
		
		// A label counts as present only if a matching row has a non-empty name; rows whose name
		// is null or "" give false.
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {
				LABLENAME
			 }, LABLENO + "=?", 
			 new String[] { lableno }, null, null, null);
		c.moveToFirst();
		boolean ishanve = false;
		while (!c.isAfterLast()) 
		{
			String lablename = c.getString(c.getColumnIndex(LABLENAME));
		    if (lablename != null && lablename.length()!=0)
		    {
		     ishanve = true ;
		    break ;
		    }
		    c.moveToNext();
		
		}
		c.close();
		return ishanve;
	}
	public CrmLableNoAndLableName QueryLablename(String lableno) 
	{	
		
	
		CrmLableNoAndLableName bean=new CrmLableNoAndLableName();
		
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {
				LABLENAME
			 }, LABLENO + "=?", 
			 new String[] { lableno }, null, null, null);
		// Only the first matching row is read. With no match the method returns null, and with a
		// match the returned name itself may still be null.
		c.moveToFirst();
		if (!c.isAfterLast()) 
		{
			String lablename = c.getString(c.getColumnIndex(LABLENAME));
			bean.setLableno(lableno);
			bean.setLablename(lablename);
		}
		else
		{
			bean = null;
		}
		c.close();
		return bean;
	}
		public  ArrayList<String> QueryLableString(String lableno) 
		{	 
			ArrayList<String> lablestring = new ArrayList<String>();
			
		
			
			// Returns every name for this number in cursor order, null names included, or an empty
			// list when no row matches.
			Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {
					LABLENAME
				 }, LABLENO + "=?", 
				 new String[] { lableno }, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) 
			{
				String   lablename = c.getString(c.getColumnIndex(LABLENAME));
				lablestring.add(lablename);
			    c.moveToNext();
			
			}
			c.close();
			return  lablestring;
		}
	public ArrayList<CrmLableBean> QueryAllLable( ) 
	{	
		
	
		ArrayList<CrmLableBean>  crmlable = new ArrayList<CrmLableBean>();
		
		// The integer-affinity column converts the text "2" to a number before comparing. Rows
		// whose iedittype is NULL are also left out, because NULL <> 2 is not true in SQL.
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] {
				LABLENO,LABLENAME,IEDITTYPE
			 }, IEDITTYPE + "<>?", 
			 new String[] {"2"}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) 
		{
			CrmLableBean bean=new CrmLableBean();
			String   lableno = c.getString(c.getColumnIndex(LABLENO));
			String   lablename = c.getString(c.getColumnIndex(LABLENAME));
			int  iedittype = c.getInt(c.getColumnIndex(IEDITTYPE));
			if (iedittype != 2) {
				bean.setLableno(lableno);
				bean.setLablename(lablename);
				crmlable.add(bean);
				
			}
			
		    
		    c.moveToNext();
		
		}
		c.close();
		return crmlable;
	}
	public void deleteall() 
	{	   
		// Removes every label row for all orgids.
		mySQLiteDB.delete(TABLE_NAME, null, null);
	}
	
	
	public void  deleteLable(String lableno ) 
	{	   
		// Deletes all rows with this number, whatever their orgid.
		mySQLiteDB.delete(TABLE_NAME, LABLENO+"=?", new String[]{lableno});  
	}
	

	}
