/*
 * Stores attachment rows for a pack in the orgcrmmsgenclosure SQLite table and reads them back as
 * CrmEnclosureBean lists. A caller builds the adapter with a Context and must call open() before
 * any other method, because every insert, update, query and delete goes through mySQLiteDB, which
 * only open() assigns. Two flags drive the upload flow. QueryYesUpOkAndNoUpFile lists rows with
 * status 1 and upstatus 0, updateStatusAndPath sets upstatus to 1 by md5, and
 * deleteallExceptNoUpOk then removes only rows where both flags are 1. Each query walks its cursor
 * from first row to after-last, so an empty result yields an empty list or false.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.enterprise.db.bean.CrmEnclosureBean;

import java.util.ArrayList;

/**
 * 附件 存名片录像附件
 * 
 */
public class OrgCrmMsgEnclosureAdapter {
    public static final String ID = "_id";
	public static final String ORGID="orgid";
	public static final String UMID="umid";
	public static final String CRMUSERID="crmuserid";//id
	public static final String PACKID="packid";//id
	public static final String ENCLOSUREID="enclosureid";//id  枚举编号
	public static final String ENCLOSURETYPE="enclosuretype";//附件格式  枚举类型
	public static final String ENCLOSURENAME="enclosurename";
    public static final String CREATEDATE="createdate";//创建时间
    public static final String EDITTYPE="edittype";//是否删除 2 删除  0 正常
    public static final String ENCLOSUREPATH="enclosurepath";//附件路径----包括完全路径
    public static final String ENCLOSUREMD5="enclosuremd5";//录像附件md5
    public static final String ENCLOSURENODE="enclosurenode";
    public static final String ACTION="action";//备用
    public static final String STATUS="status";//录像还未上传  0  录像已经上传  1 
    public static final String UPSTATUS="upstatus";//压缩包是否上传成功  0  1
    /**
     * Null until open() runs; every data method dereferences it, so calling one first throws
     * NullPointerException.
     */
    private SQLiteDatabase mySQLiteDB;
    /**
     * Kept only so open() can take its application Context.
     */
    private Context context;
    
    public static final String TABLE_NAME="orgcrmmsgenclosure";
    /**
     * Column types that contain "int", integer64 included, get SQLite INTEGER affinity, so the
     * string arguments "0", "1" and "2" bound in later where-clauses compare as numbers against
     * status, upstatus and edittype. _id is the rowid alias and SQLite assigns it, since
     * insertData never sets it.
     */
    public static final String DB_CREATE="create table if not exists "+TABLE_NAME+""
		    +" ("+ID+" integer primary key,"
		    +ORGID+" integer,"
		    +UMID+" integer,"
		    +CRMUSERID+" text,"
		    +PACKID+" text,"
		    +ENCLOSUREID+" integer,"
		    +ENCLOSURETYPE+" integer,"
		    +ENCLOSURENAME+" text,"
		    +CREATEDATE+" integer64,"
		    +EDITTYPE+" integer,"
		    +ENCLOSUREPATH+" text,"
		    +ENCLOSUREMD5+" text,"
		    +ENCLOSURENODE+" text,"
	    	+ACTION+" integer,"
	    	+STATUS+" integer,"
	    	+UPSTATUS+" integer)";

	/**
	 * 构造方法
	 * @param mContext
	 */
	public OrgCrmMsgEnclosureAdapter(Context mContext){
		context=mContext;
	}
	
	/**
	 * open a database table
	 */
	public void open()
	{
		// The returned helper is not kept; the handle comes from the static getSQLiteDb call that
		// follows.
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	
	/**
	 * Has no body, so the handle from open() stays assigned and the adapter remains usable after
	 * close().
	 */
	public void close()
	{
	}
	
	/**
	 * insert one data
	 */
	public void insertData(int orgid,int umid,String crmuserid,String packid,int enclosureid,int enclosuretype,String  enclosurename,
			long createdate,int edittype,String enclosurepath,String enclosuremd5,String enclosurenode,int action,int status,int upstatus){
	    // Adds one row per call with no duplicate check. Inserting the same packid and md5 twice
	    // gives two rows, and later updates and deletes by that pair hit both.
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(ORGID,orgid);
	    initialValues.put(CRMUSERID,crmuserid);
	    initialValues.put(UMID,umid);
	    initialValues.put(PACKID,packid);
	    initialValues.put(ENCLOSUREID,enclosureid);
	    initialValues.put(ENCLOSURETYPE,enclosuretype);
	    initialValues.put(ENCLOSURENAME,enclosurename);
	    initialValues.put(CREATEDATE, createdate);
        initialValues.put(EDITTYPE, edittype);
        initialValues.put(ENCLOSUREPATH,enclosurepath);
        initialValues.put(ENCLOSUREMD5, enclosuremd5);
        initialValues.put(ENCLOSURENODE, enclosurenode);
	    initialValues.put(ACTION,action);
	    initialValues.put(STATUS,status);
	    initialValues.put(UPSTATUS, upstatus);
	    mySQLiteDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Rewrites every row whose packid and enclosuremd5 both match the arguments. The path column
	 * is not among the values, so the stored path survives, and if nothing matches no row is
	 * created. enclosureid arrives as a String here and is stored as given, and INTEGER affinity
	 * converts numeric text.
	 */
	public void updateData(int orgid,int umid,String crmuserid,String packid,String enclosureid,int enclosuretype,String  enclosurename,
			long createdate,int edittype,String enclosuremd5,String enclosurenode,int action,int status,int upstatus){
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(ORGID,orgid);
	    initialValues.put(UMID,umid);
	    initialValues.put(CRMUSERID,crmuserid);
	    initialValues.put(PACKID,packid);
	    initialValues.put(ENCLOSUREID,enclosureid);
	    initialValues.put(ENCLOSURETYPE,enclosuretype);
	    initialValues.put(ENCLOSURENAME,enclosurename);
	    initialValues.put(CREATEDATE, createdate);
        initialValues.put(EDITTYPE, edittype);
        initialValues.put(ENCLOSUREMD5, enclosuremd5);
        initialValues.put(ENCLOSURENODE, enclosurenode);
	    initialValues.put(ACTION,action);
	    initialValues.put(STATUS,status);
	    initialValues.put(UPSTATUS, upstatus);
	    String where = PACKID+"=? and "+ENCLOSUREMD5+"=?";
	    String[] whereValue = { packid,enclosuremd5 };
	    mySQLiteDB.update(TABLE_NAME, initialValues, where, whereValue);
	}
	
	/**
	 * Sets the path on all rows with this md5 in any pack; writing the md5 back to itself leaves
	 * it unchanged.
	 */
	public void updatePath(String enclosurepath,String enclosuremd5){
		ContentValues initialValues = new ContentValues();
	    initialValues.put(ENCLOSUREPATH, enclosurepath);
	    initialValues.put(ENCLOSUREMD5, enclosuremd5);
        String where =ENCLOSUREMD5+"=?";
        String[] whereValue = { enclosuremd5 };
        mySQLiteDB.update(TABLE_NAME, initialValues, where, whereValue);
	}
	
	/**
	 * Matches by md5 alone, so if two packs hold the same md5, both rows get this packid, this
	 * path and upstatus 1. That drops them from QueryYesUpOkAndNoUpFile's result, and once status
	 * is also 1 they fall within deleteallExceptNoUpOk.
	 */
	public void updateStatusAndPath(String packid,String enclosuremd5,String path){
		ContentValues initialValues = new ContentValues();
	    initialValues.put(PACKID, packid);
	    initialValues.put(ENCLOSUREPATH, path);
	    initialValues.put(ENCLOSUREMD5, enclosuremd5);
	    initialValues.put(UPSTATUS, 1);
        String where =ENCLOSUREMD5+"=?";
        String[] whereValue = { enclosuremd5 };
        mySQLiteDB.update(TABLE_NAME, initialValues, where, whereValue);
	}
	

	
	
	/**
	 * Returns every row of the pack whatever its status or edittype, including rows with edittype
	 * 2; packid is copied from the argument, not read from the row.
	 */
	public ArrayList<CrmEnclosureBean> QueryAllFromPackId(String packid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  ENCLOSUREPATH,ENCLOSUREMD5,ENCLOSURENAME,ENCLOSURETYPE,
				EDITTYPE,UPSTATUS,UMID
		},
			PACKID+"=? ", new String[] {packid}, null,null,null);
		ArrayList<CrmEnclosureBean> arrayList = new ArrayList<CrmEnclosureBean>();
		// On an empty cursor isAfterLast is already true, so the loop is skipped and the list
		// comes back empty.
		cursor.moveToFirst();
		    while(!cursor.isAfterLast()){
		    CrmEnclosureBean crmEnclosureBean=new CrmEnclosureBean();
			String enclosurepath = cursor.getString(cursor.getColumnIndex(ENCLOSUREPATH));
			String enclosuremd5 = cursor.getString(cursor.getColumnIndex(ENCLOSUREMD5));
			String enclosurename = cursor.getString(cursor.getColumnIndex(ENCLOSURENAME));
			int enclosuretype= cursor.getInt(cursor.getColumnIndex(ENCLOSURETYPE));
			int edittype = cursor.getInt(cursor.getColumnIndex(EDITTYPE));
			int upstatus = cursor.getInt(cursor.getColumnIndex(UPSTATUS));
			int umid = cursor.getInt(cursor.getColumnIndex(UMID));
			crmEnclosureBean.setEnclosurepath(enclosurepath);
			crmEnclosureBean.setEnclosuremd5(enclosuremd5);
			crmEnclosureBean.setEnclosurename(enclosurename);
			crmEnclosureBean.setEnclosuretype(enclosuretype);
			crmEnclosureBean.setPackid(packid);
			crmEnclosureBean.setEnclosureedittype(edittype);
			crmEnclosureBean.setUpstatus(upstatus);
			crmEnclosureBean.setUmid(umid);
			arrayList.add(crmEnclosureBean);
			cursor.moveToNext();
		    }
		cursor.close();
		return arrayList;
	}
	
	/**
	 * Lists rows of the pack with status 0. The bean's status is set to the literal 0 because the
	 * where-clause guarantees that value. Unlike QueryAllFromPackId, it fills crmuserid and
	 * enclosurenode but not upstatus or umid.
	 */
	public ArrayList<CrmEnclosureBean> QueryNoUpOk(String packid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  CRMUSERID,ENCLOSUREPATH,ENCLOSUREMD5,ENCLOSURENAME,ENCLOSURETYPE,ENCLOSURENODE,
				EDITTYPE,STATUS,
		},STATUS+"=? and "+
			PACKID+"=?", new String[] {"0",packid}, null,null,null);
		ArrayList<CrmEnclosureBean> arrayList = new ArrayList<CrmEnclosureBean>();
		cursor.moveToFirst();
		    while(!cursor.isAfterLast()){
		    CrmEnclosureBean crmEnclosureBean=new CrmEnclosureBean();
			String crmuserid = cursor.getString(cursor.getColumnIndex(CRMUSERID));
			String enclosurepath = cursor.getString(cursor.getColumnIndex(ENCLOSUREPATH));
			String enclosuremd5 = cursor.getString(cursor.getColumnIndex(ENCLOSUREMD5));
			String enclosurename = cursor.getString(cursor.getColumnIndex(ENCLOSURENAME));
			int enclosuretype= cursor.getInt(cursor.getColumnIndex(ENCLOSURETYPE));
			String enclosurenode = cursor.getString(cursor.getColumnIndex(ENCLOSURENODE));
			int edittype = cursor.getInt(cursor.getColumnIndex(EDITTYPE));
			crmEnclosureBean.setCrmuserid(crmuserid);
			crmEnclosureBean.setEnclosurepath(enclosurepath);
			crmEnclosureBean.setEnclosuremd5(enclosuremd5);
			crmEnclosureBean.setEnclosurename(enclosurename);
			crmEnclosureBean.setEnclosuretype(enclosuretype);
			crmEnclosureBean.setPackid(packid);
			crmEnclosureBean.setEnclosurenode(enclosurenode);
			crmEnclosureBean.setEnclosureedittype(edittype);
			crmEnclosureBean.setStatus(0);
			arrayList.add(crmEnclosureBean);
			cursor.moveToNext();
		    }
		cursor.close();
		return arrayList;
	}
	
	/**
	 * Same shape as QueryNoUpOk but for status 1, and without crmuserid or enclosurenode; the
	 * bean's status is the literal 1 fixed by the filter.
	 */
	public ArrayList<CrmEnclosureBean> QueryYesUpOk(String packid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  ENCLOSUREPATH,ENCLOSUREMD5,ENCLOSURENAME,ENCLOSURETYPE,
				EDITTYPE,STATUS,
		},STATUS+"=? and "+
			PACKID+"=?", new String[] {"1",packid}, null,null,null);
		ArrayList<CrmEnclosureBean> arrayList = new ArrayList<CrmEnclosureBean>();
		cursor.moveToFirst();
		    while(!cursor.isAfterLast()){
		    CrmEnclosureBean crmEnclosureBean=new CrmEnclosureBean();
			String enclosurepath = cursor.getString(cursor.getColumnIndex(ENCLOSUREPATH));
			String enclosuremd5 = cursor.getString(cursor.getColumnIndex(ENCLOSUREMD5));
			String enclosurename = cursor.getString(cursor.getColumnIndex(ENCLOSURENAME));
			int enclosuretype= cursor.getInt(cursor.getColumnIndex(ENCLOSURETYPE));
			int edittype = cursor.getInt(cursor.getColumnIndex(EDITTYPE));
			crmEnclosureBean.setEnclosurepath(enclosurepath);
			crmEnclosureBean.setEnclosuremd5(enclosuremd5);
			crmEnclosureBean.setEnclosurename(enclosurename);
			crmEnclosureBean.setEnclosuretype(enclosuretype);
			crmEnclosureBean.setPackid(packid);
			crmEnclosureBean.setEnclosureedittype(edittype);
			crmEnclosureBean.setStatus(1);
			arrayList.add(crmEnclosureBean);
			cursor.moveToNext();
		    }
		cursor.close();
		return arrayList;
	}
	
	/**
	 * Scans all packs for rows with status 1 and upstatus 0, so packid is read from each row
	 * instead of taken from an argument. Both flags on the bean are set from the filter values.
	 */
	public ArrayList<CrmEnclosureBean> QueryYesUpOkAndNoUpFile(){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  PACKID,ENCLOSUREPATH,ENCLOSUREMD5,ENCLOSURENAME,ENCLOSURETYPE,
				EDITTYPE,STATUS,
		},STATUS+"=? and "+
				UPSTATUS+"=?", new String[] {"1","0"}, null,null,null);
		ArrayList<CrmEnclosureBean> arrayList = new ArrayList<CrmEnclosureBean>();
		cursor.moveToFirst();
		    while(!cursor.isAfterLast()){
		    CrmEnclosureBean crmEnclosureBean=new CrmEnclosureBean();
			String enclosurepath = cursor.getString(cursor.getColumnIndex(ENCLOSUREPATH));
			String enclosuremd5 = cursor.getString(cursor.getColumnIndex(ENCLOSUREMD5));
			String enclosurename = cursor.getString(cursor.getColumnIndex(ENCLOSURENAME));
			int enclosuretype= cursor.getInt(cursor.getColumnIndex(ENCLOSURETYPE));
			int edittype = cursor.getInt(cursor.getColumnIndex(EDITTYPE));
			String packid = cursor.getString(cursor.getColumnIndex(PACKID));
			crmEnclosureBean.setPackid(packid);
			crmEnclosureBean.setEnclosurepath(enclosurepath);
			crmEnclosureBean.setEnclosuremd5(enclosuremd5);
			crmEnclosureBean.setEnclosurename(enclosurename);
			crmEnclosureBean.setEnclosuretype(enclosuretype);
			crmEnclosureBean.setEnclosureedittype(edittype);
			crmEnclosureBean.setStatus(1);
			crmEnclosureBean.setUpstatus(0);
			arrayList.add(crmEnclosureBean);
			cursor.moveToNext();
		    }
		cursor.close();
		return arrayList;
	}
	
	/**
	 * True as soon as one row of the pack not marked edittype 2 has a non-null, non-empty md5.
	 * Rows whose edittype is NULL fail the <> test in SQL and are not counted.
	 */
	public boolean QueryisHaveEnclosure(String pack){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  ENCLOSUREMD5
		},
			PACKID+"=? and "+EDITTYPE+"<>?", new String[] {pack,"2"}, null,null,null);
		boolean flag=false;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String enclosuremd5 = cursor.getString(cursor.getColumnIndex(ENCLOSUREMD5));
			// The break stops the scan at the first usable md5 and still reaches the cursor close
			// below.
			if((enclosuremd5!=null)&&(enclosuremd5.length()!=0)){
				flag = true;
				break;
			}
			cursor.moveToNext();
		    }
		cursor.close();
		return flag;
	}
	
	/**
	 * True when some row holds both this md5 and this packid. packid is also in the where-clause,
	 * so a match passes the length check unless packid is an empty string.
	 */
	public boolean QueryisHave(String enclosuremd5,String packid){
		Cursor cursor = mySQLiteDB.query(TABLE_NAME,new String[] {  PACKID
		},
			ENCLOSUREMD5+"=? and "+PACKID+"=?", new String[] {enclosuremd5,packid}, null,null,null);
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
	 * Removes rows matching both keys; no match is a no-op.
	 */
	public void deleteEnclosureFromPackidAndMd5(String packid,String md5)
	{
		mySQLiteDB.delete(TABLE_NAME,PACKID+"=? and "+ENCLOSUREMD5+"=?", new String[]{packid,md5});
	}
	
	public void deleteEnclosureFromPackid(String packid)
	{
		mySQLiteDB.delete(TABLE_NAME,PACKID+"=? ", new String[]{packid});
	}
	
	/**
	 * Removes this crmuserid's attachments across every pack.
	 */
	public void deleteEnclosureFromUserid(String userid)
	{
		mySQLiteDB.delete(TABLE_NAME,CRMUSERID+"=?", new String[]{userid});
	}
	
	public void deleteall(){
		mySQLiteDB.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Keeps every row not both uploaded (status 1) and upstatus 1. For example, a row with status
	 * 1 and upstatus 0 survives for the next QueryYesUpOkAndNoUpFile pass.
	 */
	public void deleteallExceptNoUpOk(){
		mySQLiteDB.delete(TABLE_NAME, STATUS+"=? and "+UPSTATUS+"=?", new String[]{"1","1"});
	}
}
