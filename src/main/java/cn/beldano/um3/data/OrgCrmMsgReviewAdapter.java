/*
 * Keeps reply messages for a pack in the orgcrmmsgreview table and returns the live ones for a
 * pack as CrmReviewMsg objects. open() must run before anything else, since only it assigns
 * mySQLiteDB. insertData adds rows without checking, while updateData, QueryisHave and
 * deleteDataFromId all key on reviewpackid. queryall keys on packid and skips rows marked edittype
 * 2.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.enterprise.db.bean.CrmReviewMsg;

import java.util.ArrayList;

/**
 * 批复处理表
 * 
 */
public class OrgCrmMsgReviewAdapter {
    public static final String ID = "_id";
    public static final String REVIEWPACKID = "reviewpackid";
	public static final String ORGID="orgid";
	public static final String UMID="umid";
	public static final String CRMUSERID="crmuserid";//id
	public static final String PACKID="packid";//id
	public static final String REVIEWUMID="reviewumid";//  批复人ID
	public static final String MSG="msg";//批复内容
    public static final String CREATEDATE="createdate";//创建时间
    public static final String EDITDATE="editdate";//编辑时间
    public static final String EDITTYPE="edittype";//是否删除 2 删除  0 正常
    /**
     * Null until open(); all data methods use it.
     */
    private SQLiteDatabase mySQLiteDB;
    private Context context;
    
    public static final String TABLE_NAME="orgcrmmsgreview";
    /**
     * createdate and editdate use integer64, which SQLite gives INTEGER affinity, so the long
     * values from insertData are stored as integers. Likewise edittype compares numerically with
     * the bound "2".
     */
    public static final String DB_CREATE="create table if not exists "+TABLE_NAME+""
		    +" ("+ID+" integer primary key,"
            +REVIEWPACKID+" text,"
		    +ORGID+" integer,"
		    +UMID+" integer,"
		    +CRMUSERID+" text,"
		    +PACKID+" text,"
		    +REVIEWUMID+" integer,"
		    +MSG+" text,"
		    +CREATEDATE+" integer64,"
		    +EDITDATE+" integer64,"
		    +EDITTYPE+" integer)";
	/**
	 * 构造方法
	 * @param mContext
	 */
	public OrgCrmMsgReviewAdapter(Context mContext){
		context=mContext;
	}
	
	/**
	 * open a database table
	 */
	public void open()
	{
		// The helper result is discarded; the handle comes from the static getter.
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	
	/**
	 * Empty body; the handle stays assigned after the call.
	 */
	public void close()
	{
	}
	
	/**
	 * insert one data
	 */
	public void insertData(int orgid,int umid,String crmuserid,
		    String packid,String  reviewpackid,int reviewumid,
		    String msg,long createdate,long editdate,int edittype){
	    // Does not look up reviewpackid first, so a second insert with the same value makes a
	    // duplicate, and updateData then overwrites both together.
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(ORGID,orgid);
	    initialValues.put(UMID,umid);
	    initialValues.put(CRMUSERID,crmuserid);
	    initialValues.put(PACKID,packid);
	    initialValues.put(REVIEWPACKID, reviewpackid);
	    initialValues.put(REVIEWUMID, reviewumid);
	    initialValues.put(MSG,msg);
	    initialValues.put(CREATEDATE, createdate);
        initialValues.put(EDITDATE, editdate);
        initialValues.put(EDITTYPE, edittype);
	    mySQLiteDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Overwrites every column of each row with this reviewpackid, packid included. A missing row
	 * is not created, so an insert-or-update has to test QueryisHave first.
	 */
	public void updateData(int orgid,int umid,String crmuserid,
		    String packid,String  reviewpackid,int reviewumid,
		    String msg,long createdate,long editdate,int edittype){
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(ORGID,orgid);
	    initialValues.put(UMID,umid);
	    initialValues.put(CRMUSERID,crmuserid);
	    initialValues.put(PACKID,packid);
	    initialValues.put(REVIEWPACKID, reviewpackid);
	    initialValues.put(REVIEWUMID, reviewumid);
	    initialValues.put(MSG,msg);
	    initialValues.put(CREATEDATE, createdate);
        initialValues.put(EDITDATE, editdate);
        initialValues.put(EDITTYPE, edittype);
        String where =REVIEWPACKID+"=? ";
        String[] whereValue = { reviewpackid };
        mySQLiteDB.update(TABLE_NAME, initialValues, where, whereValue);
	}
	
	/**
	 * Reads only reviewer, text and creation time. Rows with edittype 2 are left out, as are rows
	 * with NULL edittype, because <> yields NULL for them. No ORDER BY is given, so rows come in
	 * whatever order SQLite returns.
	 */
	public ArrayList<CrmReviewMsg> queryall(String packid){
		Cursor c = mySQLiteDB.query(TABLE_NAME,new String[] {  REVIEWUMID,MSG,CREATEDATE
				},
			PACKID+"=? and "+EDITTYPE+"<>?", new String[] {packid,"2"}, null,null,null);
		ArrayList<CrmReviewMsg> arrayList = new ArrayList<CrmReviewMsg>();
		c.moveToFirst();
		    while(!c.isAfterLast()){
		    CrmReviewMsg crmReviewMsg = new CrmReviewMsg();
		    crmReviewMsg.setUmid(c.getInt(c.getColumnIndex(REVIEWUMID)));
		    crmReviewMsg.setMsg(c.getString(c.getColumnIndex(MSG)));
		    crmReviewMsg.setCreatetime(c.getLong(c.getColumnIndex(CREATEDATE)));
		    arrayList.add(crmReviewMsg);
			c.moveToNext();
		    }
		c.close();
		return arrayList;
	}
	
	/**
	 * True when a row with this reviewpackid has a non-empty packid; a row stored with a null or
	 * empty packid counts as absent. The local enclosuremd5msg holds the packid value.
	 */
	public boolean QueryisHave(String reviewpackid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  PACKID
		},
				REVIEWPACKID+"=? ", new String[] {reviewpackid}, null,null,null);
		boolean flag=false;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String enclosuremd5msg = cursor.getString(cursor.getColumnIndex(PACKID));
			if((enclosuremd5msg!=null)&&(enclosuremd5msg.length()!=0)){
				flag = true;
				break;
			}
			cursor.moveToNext();
		    }
		cursor.close();
		return flag;
	}
	
	/**
	 * Deletes by reviewpackid, the same key updateData matches.
	 */
	public void deleteDataFromId(String reviewpackid){
		mySQLiteDB.delete(TABLE_NAME,REVIEWPACKID+"=?", new String[]{reviewpackid});
	}
	
	public void deleteDataFromUserid(String userid)
	{
		mySQLiteDB.delete(TABLE_NAME,CRMUSERID+"=?", new String[]{userid});
	}
	
	
	/**
	 * Empties the table; the schema remains.
	 */
	public void deleteall(){
		mySQLiteDB.delete(TABLE_NAME, null, null);
	}
}
