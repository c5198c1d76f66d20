/*
 * Keeps message records in one SQLite table, orgcrmmsg, and maps its rows to and from CrmMessage
 * beans. Rows are found by pack id, phone message id or CRM user id, and a status column of 0 or 1
 * divides them into two groups. Callers first construct the adapter with a Context and call
 * open(), which fetches the shared database. Every other method reads mySQLiteDB, so calling one
 * before open() dereferences a null field. Writes build ContentValues and use "?" placeholders in
 * their where clauses, and reads walk a cursor row by row into beans before closing it.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.enterprise.db.bean.CrmMessage;

import java.util.ArrayList;

/**
 * Each column-name constant is used both in DB_CREATE and in the queries below, so renaming one
 * changes the schema and every read and write together.
 */
public class OrgCrmMsgAdapter {
    public static final String ID = "_id";
    public static final String TABLE_NAME = "orgcrmmsg";
    public static final String ORGID = "orgid";
    public static final String UMID = "umid";
    public static final String CRMUSERID = "crmuserid";
    public static final String PACKID = "packid";
    public static final String MSG = "msg";
    public static final String CREATEDATE = "createdate";
    public static final String EDITDATE = "editdate";
    public static final String RUNTIME = "runtime";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String ADDRESS = "address";
    public static final String PHONEMSGID = "phonemsgid";
    public static final String ISWARN = "iswarn";
    public static final String EDITTYPE = "edittype";
    public static final String ACTION = "action";
    public static final String STATUS = "status";

    /**
     * "if not exists" lets this statement run against a database that already has the table
     * without failing. Declaring _id as "integer primary key" makes it the SQLite rowid, so
     * insertData can leave it out and SQLite assigns it. SQLite gives "integer64" integer affinity
     * because the type name contains "INT". Nothing makes packid unique, so the updates and
     * deletes keyed on packid act on every row that shares the value.
     */
    public static final String DB_CREATE = "create table if not exists "
            + TABLE_NAME
            + " ("
            + ID
            + " integer primary key,"
            + ORGID
            + " integer,"
            + UMID
            + " integer,"
            + CRMUSERID
            + " text,"
            + PACKID
            + " text,"
            + MSG
            + " text,"
            + CREATEDATE
            + " integer64,"
            + EDITDATE
            + " integer64,"
            + RUNTIME
            + " integer64,"
            + LONGITUDE
            + " real,"
            + LATITUDE
            + " real,"
            + ADDRESS
            + " text, "
            + PHONEMSGID
            + " text, "
            + ISWARN
            + " integer,"
            + EDITTYPE
            + " integer,"
            + ACTION
            + " integer,"
            + STATUS
            + " integer "
            + ")";

    /**
     * Holds the database handed out by UMDBHelper. It stays null until open() runs.
     */
    private SQLiteDatabase mySQLiteDB;
    private Context context;

    public OrgCrmMsgAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Initializes the helper with the application context, then reads the static database handle
     * that the helper exposes.
     */
    public void open() {
        UMDBHelper.getUMDBHelper(context.getApplicationContext());
        this.mySQLiteDB = UMDBHelper.getSQLiteDb();
    }

    /**
     * Does nothing, so the shared database stays open after the adapter is done with it.
     */
    public void close() {
    }

    /**
     * Always adds a new row and never looks for an existing row with the same packid. Calling it
     * twice with one packid therefore leaves two rows, and the packid-based methods then act on
     * both. The value passed for each column is matched by its name, not by its position in the
     * parameter list, so address before longitude here is harmless.
     */
    public void insertData(int orgid, int umid, String crmuserid,
                           String packid, String msg, long createdate, long editdate, long runtime,
                           String address, double longitude, double latitude, int iswarn,
                           int edittype, int action, int status, String phonemsgid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ORGID, orgid);
        initialValues.put(UMID, umid);
        initialValues.put(CRMUSERID, crmuserid);
        initialValues.put(PACKID, packid);
        initialValues.put(MSG, msg);
        initialValues.put(CREATEDATE, createdate);
        initialValues.put(EDITDATE, editdate);
        initialValues.put(RUNTIME, runtime);
        initialValues.put(LONGITUDE, longitude);
        initialValues.put(LATITUDE, latitude);
        initialValues.put(ADDRESS, address);
        initialValues.put(ISWARN, iswarn);
        initialValues.put(EDITTYPE, edittype);
        initialValues.put(ACTION, action);
        initialValues.put(STATUS, status);
        initialValues.put(PHONEMSGID, phonemsgid);

        mySQLiteDB.insert(TABLE_NAME, null, initialValues);
    }
    /**
     * Rewrites every row whose packid matches and leaves orgid, crmuserid, packid and createdate
     * as they were. String.valueOf turns a null packid into the text "null", so a null argument
     * matches only rows that store that literal text.
     */
    public void updateData(int umid,String packid,
                           String msg,  long editdate, long runtime,
                           double longitude, double latitude, String address, int iswarn,
                           int edittype, int action, int status, String phonemsgid) {
        ContentValues initialValues = new ContentValues();
        // editdate is written only when the new status is 1. With status 0 and editdate 500, the
        // stored editdate stays unchanged. With status 1 and editdate 500, it becomes 500.
        if (status==1){
            initialValues.put(EDITDATE, editdate);
        }
        initialValues.put(UMID, umid);
        initialValues.put(MSG, msg);
        initialValues.put(RUNTIME, runtime);
        initialValues.put(LONGITUDE, longitude);
        initialValues.put(LATITUDE, latitude);
        initialValues.put(ADDRESS, address);
        initialValues.put(ISWARN, iswarn);
        initialValues.put(EDITTYPE, edittype);
        initialValues.put(ACTION, action);
        initialValues.put(STATUS, status);
        initialValues.put(PHONEMSGID, phonemsgid);
        mySQLiteDB.update(TABLE_NAME, initialValues, PACKID+ "=? ",
                new String[] { String.valueOf(packid) });
    }
    /**
     * Sets status to 1 and overwrites both dates on every row with this packid. Afterwards those
     * rows drop out of QueryNoUpOk and show up in QueryYesUpOk, as long as their edittype is not
     * 2.
     */
    public void updateUpOk(String packid,long createdate,long editdate){
        ContentValues initialValues = new ContentValues();
        initialValues.put(CREATEDATE, createdate);
        initialValues.put(EDITDATE, editdate);
        initialValues.put(STATUS, 1);
        mySQLiteDB.update(TABLE_NAME, initialValues, PACKID+ "=? ",
                new String[]{packid});
    }
    //存在umid不为0的记录时返回true
    public boolean QueryisHave(String packid) {
        // Only umid is fetched, since it is the sole value the test needs. A packid with no rows,
        // or with only rows whose umid is 0, yields false.
        Cursor cursor = mySQLiteDB.query(TABLE_NAME, new String[]{UMID},
                PACKID + "=?", new String[]{packid}, null, null, null);
        // On an empty result the cursor counts as after the last row, so the loop is skipped and
        // isHave stays false.
        cursor.moveToFirst();//将指针移动到首位
        //遍历结果集
        boolean isHave = false;
        while (!cursor.isAfterLast()) {
            int umid = cursor.getInt(cursor.getColumnIndex(UMID));
            if (umid!=0){
                isHave = true;
                break;
            }
            cursor.moveToNext();//将指针移动到下一位
        }
        cursor.close();
        return isHave;
    }
    //存在umid不为0的记录时返回true
    public boolean QueryisHaveFromPhonemsgid(String phonemsgid) {
        // Same test as QueryisHave, but it selects rows by phonemsgid instead of packid.
        Cursor cursor = mySQLiteDB.query(TABLE_NAME, new String[]{UMID},
                PHONEMSGID + "=?", new String[]{phonemsgid}, null, null, null);
        cursor.moveToFirst();//将指针移动到首位
        //遍历结果集
        boolean isHave = false;
        while (!cursor.isAfterLast()) {
            int umid = cursor.getInt(cursor.getColumnIndex(UMID));
            if (umid!=0){
                isHave = true;
                break;
            }
            cursor.moveToNext();//将指针移动到下一位
        }
        cursor.close();
        return isHave;
    }

    /**
     * Always returns a non-null bean. With no matching row, the bean keeps the defaults that
     * CrmMessage gives it. With several matching rows, each pass overwrites the same bean, so the
     * last row read wins. packid is copied from the argument rather than read from the cursor.
     */
    public CrmMessage QueryMessageFromPackid(String packid) {
        Cursor cursor = mySQLiteDB.query(TABLE_NAME, new String[]{CRMUSERID, PACKID,
                        MSG, RUNTIME, ISWARN, LONGITUDE, LATITUDE, ADDRESS,PHONEMSGID,UMID,STATUS},
                PACKID + "=?", new String[]{packid}, null, null, null);
        CrmMessage crmMessage = new CrmMessage();
        cursor.moveToFirst();//将指针移动到首位
        //遍历结果集
        while (!cursor.isAfterLast()) {
            String crmuserid = cursor.getString(cursor.getColumnIndex(CRMUSERID));
            String msg = cursor.getString(cursor.getColumnIndex(MSG));
            long runtime = cursor.getLong(cursor.getColumnIndex(RUNTIME));
            int iswarn = cursor.getInt(cursor.getColumnIndex(ISWARN));
            double longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE));
            double latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE));
            String address = cursor.getString(cursor.getColumnIndex(ADDRESS));
            String phonemsgid = cursor.getString(cursor.getColumnIndex(PHONEMSGID));
            int umid = cursor.getInt(cursor.getColumnIndex(UMID));
            int status = cursor.getInt(cursor.getColumnIndex(STATUS));

            crmMessage.setPackid(packid);
            crmMessage.setMsg(msg);
            crmMessage.setRuntime(runtime);
            crmMessage.setIswarn(iswarn);
            crmMessage.setLongitude(longitude);
            crmMessage.setLatitude(latitude);
            crmMessage.setAddress(address);
            crmMessage.setPhonemsgid(phonemsgid);
            crmMessage.setCrmuserid(crmuserid);
            crmMessage.setUmid(umid);
            crmMessage.setStatus(status);
            cursor.moveToNext();//将指针移动到下一位
        }
        cursor.close();
        return crmMessage;
    }
    //查询CRMuserid下所有数据，除去edittype=2的
    public ArrayList<CrmMessage> QueryAllMsg(String userid) {
        // The "2" is bound as text, but SQLite converts it to the number 2 before comparing it
        // with the integer-affinity edittype column. Rows whose edittype is NULL are also left
        // out, because NULL <> 2 is not true.
        Cursor cursor = mySQLiteDB.query(TABLE_NAME, new String[]{PACKID,
                        MSG, RUNTIME,ISWARN, LONGITUDE, LATITUDE, ADDRESS,UMID,STATUS,PHONEMSGID},
                CRMUSERID+"=? and "+EDITTYPE+"<>?", new String[]{userid,"2"}, null, null, null);
        ArrayList<CrmMessage> arrayList = new ArrayList<>();
        cursor.moveToFirst();//将指针移动到首位
        //遍历结果集
        while (!cursor.isAfterLast()) {
            CrmMessage crmMessage = new CrmMessage();
            String packid = cursor.getString(cursor.getColumnIndex(PACKID));
            String msg = cursor.getString(cursor.getColumnIndex(MSG));
            long runtime = cursor.getLong(cursor.getColumnIndex(RUNTIME));
            int iswarn = cursor.getInt(cursor.getColumnIndex(ISWARN));
            double longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE));
            double latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE));
            String address = cursor.getString(cursor.getColumnIndex(ADDRESS));
            String phonemsgid = cursor.getString(cursor.getColumnIndex(PHONEMSGID));
            int umid = cursor.getInt(cursor.getColumnIndex(UMID));
            int status = cursor.getInt(cursor.getColumnIndex(STATUS));

            crmMessage.setPackid(packid);
            crmMessage.setMsg(msg);
            crmMessage.setRuntime(runtime);
            crmMessage.setIswarn(iswarn);
            crmMessage.setLongitude(longitude);
            crmMessage.setLatitude(latitude);
            crmMessage.setAddress(address);
            crmMessage.setPhonemsgid(phonemsgid);
            // crmuserid comes from the argument, since the query does not select that column and
            // only rows matching userid are returned.
            crmMessage.setCrmuserid(userid);
            crmMessage.setUmid(umid);
            crmMessage.setStatus(status);

            arrayList.add(crmMessage);
            cursor.moveToNext();//将指针移动到下一位
        }
        cursor.close();
        return arrayList;
    }
    /**
     * The caller supplies the where clause, its arguments and the ORDER BY text directly. For
     * example, selection "status=?" with {"0"} and order "createdate desc" lists pending rows
     * newest first. A null selection returns every row, including those with edittype 2, because
     * this method adds no filter of its own. It is the only list query that also reads createdate.
     */
    public ArrayList<CrmMessage> queryMsg(String selection, String[] selectionArgs, String strOrderBy) {
        Cursor cursor = mySQLiteDB.query(TABLE_NAME, new String[]{CRMUSERID, PACKID,
                        MSG, RUNTIME, ISWARN, LONGITUDE, LATITUDE, ADDRESS,UMID,STATUS,CREATEDATE,PHONEMSGID},
                selection, selectionArgs, null, null, strOrderBy);
        ArrayList<CrmMessage> arrayList = new ArrayList<>();
        cursor.moveToFirst();//将指针移动到首位
        //遍历结果集
        while (!cursor.isAfterLast()) {
            CrmMessage crmMessage = new CrmMessage();
            String crmuserid = cursor.getString(cursor.getColumnIndex(CRMUSERID));
            String packid = cursor.getString(cursor.getColumnIndex(PACKID));
            String msg = cursor.getString(cursor.getColumnIndex(MSG));
            long runtime = cursor.getLong(cursor.getColumnIndex(RUNTIME));
            int iswarn = cursor.getInt(cursor.getColumnIndex(ISWARN));
            double longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE));
            double latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE));
            String address = cursor.getString(cursor.getColumnIndex(ADDRESS));
            String phonemsgid = cursor.getString(cursor.getColumnIndex(PHONEMSGID));
            int umid = cursor.getInt(cursor.getColumnIndex(UMID));
            int status = cursor.getInt(cursor.getColumnIndex(STATUS));
            long createdate = cursor.getLong(cursor.getColumnIndex(CREATEDATE));

            crmMessage.setPackid(packid);
            crmMessage.setMsg(msg);
            crmMessage.setRuntime(runtime);
            crmMessage.setIswarn(iswarn);
            crmMessage.setLongitude(longitude);
            crmMessage.setLatitude(latitude);
            crmMessage.setAddress(address);
            crmMessage.setPhonemsgid(phonemsgid);
            crmMessage.setCrmuserid(crmuserid);
            crmMessage.setUmid(umid);
            crmMessage.setStatus(status);
            crmMessage.setCreatedate(createdate);

            arrayList.add(crmMessage);
            cursor.moveToNext();//将指针移动到下一位
        }
        cursor.close();
        return arrayList;
    }
    public ArrayList<CrmMessage> QueryNoUpOk() {
        // 查询status=0的记录，除去edittype=2的
        Cursor cursor = mySQLiteDB.query(TABLE_NAME, new String[]{CRMUSERID, PACKID,
                        MSG, RUNTIME, ISWARN, LONGITUDE, LATITUDE, ADDRESS,UMID,ACTION,EDITTYPE},
                STATUS + "=? and "+EDITTYPE+"<>?", new String[]{"0","2"}, null, null, null);
        ArrayList<CrmMessage> arrayList = new ArrayList<>();
        cursor.moveToFirst();//将指针移动到首位
        //遍历结果集
        while (!cursor.isAfterLast()) {
            CrmMessage crmMessage = new CrmMessage();
            String crmuserid = cursor.getString(cursor.getColumnIndex(CRMUSERID));
            String packid = cursor.getString(cursor.getColumnIndex(PACKID));
            String msg = cursor.getString(cursor.getColumnIndex(MSG));
            long runtime = cursor.getLong(cursor.getColumnIndex(RUNTIME));
            int iswarn = cursor.getInt(cursor.getColumnIndex(ISWARN));
            double longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE));
            double latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE));
            String address = cursor.getString(cursor.getColumnIndex(ADDRESS));
            int umid = cursor.getInt(cursor.getColumnIndex(UMID));
            int action = cursor.getInt(cursor.getColumnIndex(ACTION));
            int edittype = cursor.getInt(cursor.getColumnIndex(EDITTYPE));

            crmMessage.setPackid(packid);
            crmMessage.setMsg(msg);
            crmMessage.setRuntime(runtime);
            crmMessage.setIswarn(iswarn);
            crmMessage.setLongitude(longitude);
            crmMessage.setLatitude(latitude);
            crmMessage.setAddress(address);
            crmMessage.setCrmuserid(crmuserid);
            crmMessage.setUmid(umid);
            crmMessage.setAction(action);
            crmMessage.setEdittype(edittype);
            // status is set to the constant 0 rather than read from the row, because the where
            // clause only admits rows whose status is 0.
            crmMessage.setStatus(0);

            arrayList.add(crmMessage);
            cursor.moveToNext();//将指针移动到下一位
        }
        cursor.close();
        return arrayList;
    }
    public ArrayList<CrmMessage> QueryYesUpOk() {
        // 查询status=1的记录，除去edittype=2的
        Cursor cursor = mySQLiteDB.query(TABLE_NAME, new String[]{CRMUSERID, PACKID,
                        MSG, RUNTIME, ISWARN, LONGITUDE, LATITUDE, ADDRESS,UMID,EDITTYPE},
                STATUS + "=? and "+EDITTYPE+"<>?", new String[]{"1","2"}, null, null, null);
        ArrayList<CrmMessage> arrayList = new ArrayList<>();
        cursor.moveToFirst();//将指针移动到首位
        //遍历结果集
        while (!cursor.isAfterLast()) {
            CrmMessage crmMessage = new CrmMessage();
            String crmuserid = cursor.getString(cursor.getColumnIndex(CRMUSERID));
            String packid = cursor.getString(cursor.getColumnIndex(PACKID));
            String msg = cursor.getString(cursor.getColumnIndex(MSG));
            long runtime = cursor.getLong(cursor.getColumnIndex(RUNTIME));
            int iswarn = cursor.getInt(cursor.getColumnIndex(ISWARN));
            double longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE));
            double latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE));
            String address = cursor.getString(cursor.getColumnIndex(ADDRESS));
            int umid = cursor.getInt(cursor.getColumnIndex(UMID));
            int edittype = cursor.getInt(cursor.getColumnIndex(EDITTYPE));

            crmMessage.setPackid(packid);
            crmMessage.setMsg(msg);
            crmMessage.setRuntime(runtime);
            crmMessage.setIswarn(iswarn);
            crmMessage.setLongitude(longitude);
            crmMessage.setLatitude(latitude);
            crmMessage.setAddress(address);
            crmMessage.setCrmuserid(crmuserid);
            crmMessage.setUmid(umid);
            crmMessage.setEdittype(edittype);
            // status is set to the constant 1 rather than read from the row, because the where
            // clause only admits rows whose status is 1.
            crmMessage.setStatus(1);

            arrayList.add(crmMessage);
            cursor.moveToNext();//将指针移动到下一位
        }
        cursor.close();
        return arrayList;
    }
    /**
     * A null where clause removes every row but keeps the table and its schema.
     */
    public void deleteAll() {
        mySQLiteDB.delete(TABLE_NAME, null, null);
    }
    /**
     * Removes every row for this CRM user, whatever its status or edittype.
     */
    public void deleteMsgFromUserid(String userid) {
        mySQLiteDB.delete(TABLE_NAME, CRMUSERID + "=?", new String[] { userid });
    }
    /**
     * Removes all rows that share this packid, which can be more than one because packid is not
     * unique.
     */
    public void deleteMsgFromPackid(String packid) {
        mySQLiteDB.delete(TABLE_NAME, PACKID + "=?", new String[] { packid });
    }
}
