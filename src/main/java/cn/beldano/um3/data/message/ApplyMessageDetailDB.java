/*
 * Keeps application, recommendation and personal-card message rows in one SQLite table,
 * applyMessageTable, through the database handle shared by UMDBHelper. A caller constructs the
 * class with a Context and calls open() to fetch that handle; every other method then runs its own
 * insert, update, delete or query on it. Each WHERE clause is built from the column-name fields
 * and filters mostly on the state and type columns, with a few combinations hard-coded as string
 * arguments, such as state 1 with type 3 or type 4. The query methods turn cursor rows into
 * CircleApply objects by fixed column index, so each columns array and its getXxx(index) calls
 * must stay in the same order.
 */
package cn.beldano.um3.data.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMDBHelper;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.util.ArrayList;
import java.util.List;

public class ApplyMessageDetailDB {
     private UMDBHelper myUMDBHelper;
     /**
      * Assigned only by open(); every data method dereferences it, so calling any of them before
      * open() throws NullPointerException.
      */
     private SQLiteDatabase mySQLiteDB;
     /**
      * Used by open() to reach the application context and by updatePersonalCardByUmid to build
      * card content.
      */
     private Context context;

     /**
      * Table name used by every statement below; it is static but not final, so reassigning it
      * redirects all of them.
      */
     public  static String TABLE_NAME ="applyMessageTable";
     /**
      * "if not exists" lets this run on every start without failing once the table is there. _id
      * INTEGER PRIMARY KEY makes _id the SQLite rowid, so insert() returns the new _id. applyDate
      * is declared INTEGER64, which SQLite gives integer affinity because the type name contains
      * "INT", so long timestamps are stored as integers.
      */
     public static String DB_CREATE = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
             "_id INTEGER PRIMARY KEY," +
             "applyDate INTEGER64," +
             "content text," +
             "number text," +
             "address text," +
             "umid INTEGER," +
             "name text," +
             "state INTEGER," +
             "type INTEGER," +
             "circlemsgtype INTEGER," +
             "circletype INTEGER," +
             "usersex text," +
             "circlemsgid  INTEGER,"+
             "rec_circlename text,"+
             "rec_name text,"+
             "rec_umid  INTEGER,"+
             "circleid INTEGER)";

    /**
     * These column names must match the names in DB_CREATE exactly; renaming one side only makes
     * every query that uses it fail with a missing-column error.
     */
    public  String Apply_MESSAGE_DATE="applyDate";
    public  String Apply_MESSAGE_CONTENT="content";

    public  String Apply_MESSAGE_NUMBER="number";
    public  String Apply_MESSAGE_UMID="umid";
    public  String Apply_MESSAGE_NAME="name";
    public  String Apply_MESSAGE_STATE="state";
    public  String Apply_MESSAGE_TYPE="type";
    public  String Apply_MESSAGE_CIRCLE_TYPE="circletype";          //公开圈子还是私有圈子
    public  String CIRCLE_MESSAGE_TYPE="circlemsgtype";           //圈子消息类型
    public  String Apply_MESSAGE_CIRCLEID="circleid";
    public  String Apply_MESSAGE_ID="circlemsgid";
    public  String Apply_MESSAGE_Sex="usersex";
     public  String Apply_MESSAGE_Address="address";
     public  String Recommend_MESSAGE_CircleName = "rec_circlename";//建议最终表 ：建议加入的圈子
     public String Recommend_MESSAGE_RecName ="rec_name";//建议最终表 ：推荐者名字
     public String Recommend_MESSAGE_RecUmid = "rec_umid";//建议最终表 ：推荐推荐者的ID

    /**
     * Only stores the Context; no database work happens until open().
     */
    public ApplyMessageDetailDB(Context c)
    {
        this.context=c;
    }

    /**
     * Gets the helper with the application context and then reads the shared database from the
     * static getSQLiteDb(); the helper call comes first so the handle is read after the helper has
     * been obtained.
     */
    public void open()
    {
        UMDBHelper.getUMDBHelper(context.getApplicationContext());
        mySQLiteDB = UMDBHelper.getSQLiteDb();
    }


    /**
     * Has no body, so the handle taken in open() stays usable after this call.
     */
    public void close()
    {
    }

    /**
     * Writes all sixteen data columns; _id is left out so SQLite assigns it. The long returned by
     * insert(), which is the new _id or -1 on failure, is narrowed to int.
     */
    public int insertData( long applydate, String content,String number,int umid,String name,int state,int type,int circletype,
                           int circleid,String sex,int messageid,String address,int circlemsgtype,
                           int recumid,String circlename,String recname) {

        ContentValues cv = new ContentValues();

        cv.put(Apply_MESSAGE_DATE, applydate);
        cv.put(Apply_MESSAGE_CONTENT, content);
        cv.put(Apply_MESSAGE_NUMBER, number);
        cv.put(Apply_MESSAGE_UMID, umid);
        cv.put(Apply_MESSAGE_NAME, name);
        cv.put(Apply_MESSAGE_STATE, state);
        cv.put(Apply_MESSAGE_TYPE, type);
        cv.put(Apply_MESSAGE_CIRCLE_TYPE, circletype);
        cv.put(Apply_MESSAGE_CIRCLEID, circleid);
        cv.put(Apply_MESSAGE_Sex, sex);
        cv.put(Apply_MESSAGE_ID, messageid);
        cv.put(Apply_MESSAGE_Address, address);
        cv.put(CIRCLE_MESSAGE_TYPE, circlemsgtype);
        cv.put(Recommend_MESSAGE_CircleName, circlename);//建议最终表
        cv.put(Recommend_MESSAGE_RecName, recname);
        cv.put(Recommend_MESSAGE_RecUmid, recumid);
        int resultrow=(int) mySQLiteDB.insert(TABLE_NAME, null, cv);

        return resultrow;
    }

    //删除圈子申请信息
    public boolean deleteOneData(int state,long date)
    {
        // Removes every row whose state and applyDate both match, so several rows sharing that
        // pair go together. Returns true when at least one row was deleted.
        boolean flag=mySQLiteDB.delete(TABLE_NAME, Apply_MESSAGE_STATE+"=? and "+Apply_MESSAGE_DATE+"=?", new String[]{Integer.toString(state),Long.toString(date)}) > 0;
        return flag;
    }




    /**
     * 查询是否存在某个状态的数据
     */
    public boolean isEmptyByState(int state)
    {
        boolean isEmpty=true;
        String []columns=new String[] { "_id", Apply_MESSAGE_CIRCLEID, Apply_MESSAGE_TYPE, Apply_MESSAGE_CONTENT,
                 Apply_MESSAGE_DATE, Apply_MESSAGE_NAME,Apply_MESSAGE_Sex,Apply_MESSAGE_UMID,Apply_MESSAGE_Address,Apply_MESSAGE_NUMBER,Apply_MESSAGE_ID,Apply_MESSAGE_CIRCLE_TYPE };


        // The columns fetched are not read; only the row count decides the result. For example,
        // two rows with this state give a count of 2, so the method returns false.
        Cursor cur=mySQLiteDB.query(TABLE_NAME, columns, Apply_MESSAGE_STATE + "=?",new String[]{String.valueOf(state)}, null, null,null);
        Logger.log("isEmptyByState cur.getCount():" + cur.getCount());
        if(cur!=null &&cur.getCount()>0 )
            isEmpty=false;

        cur.close();
        Logger.log("isEmptyByState  isEmpty:" + isEmpty);
        return isEmpty;
    }

    /**
     * 删除没有等于insertdate，即没有发送成功的圈子申请消息。之前发送过的记录，date已经更新了
     */
    public int deleteCircleApplyByNoDate(long date,int circleid,int umid) {

        // Deletes the umid/circleid rows with state 1 and type 3 whose applyDate differs from
        // date. Example: rows dated 100 and 200 with date=200 lose the 100 row, and 1 is returned.
        String where = Apply_MESSAGE_UMID + "=? And " +Apply_MESSAGE_CIRCLEID+"=? And "+
                Apply_MESSAGE_STATE + "=? And " + Apply_MESSAGE_TYPE +"=? And "+Apply_MESSAGE_DATE+" !=?";

        // Argument order follows the placeholders: umid, circleid, state "1", type "3", then the
        // date to keep.
        String[] whereArgs = new String[] { String.valueOf(umid),String.valueOf(circleid),"1","3",String.valueOf(date)};
        int rowvalue= mySQLiteDB.delete(TABLE_NAME, where, whereArgs);
        return rowvalue;
    }




    /**
     * Returns false on an already empty table, because no row was deleted.
     */
    public boolean deleteAll () {
        return mySQLiteDB.delete(TABLE_NAME, null, null) > 0;
    }


    /**
     * 删除满足状态的所有圈子申请记录
     * @param state
     * @return
     */
    public boolean deletePartAll(int state) {
        // Deletes every row with this state whatever its type, and reports whether any row went.
        return mySQLiteDB.delete(TABLE_NAME, Apply_MESSAGE_STATE + "=?" , new String[]{String.valueOf(state)}) > 0;
    }

    //更新数据库中会话类型  根据关键字ID
    public void updateDataByKeyID ( int state ,int type,int messageid )
    {
        ContentValues values = new ContentValues();
        values.put(Apply_MESSAGE_TYPE,type);
        // Changes only the row whose _id equals messageid, and only if its state also matches. The
        // update count is discarded, so a miss is silent.
        mySQLiteDB.update(TABLE_NAME, values, Apply_MESSAGE_STATE+"=? And  _id=? ", new String[]{String.valueOf(state),String.valueOf(messageid)});
    }



    /**
     * 更新最近接收到的个人资料，更新该记录的状态为未接收，让其显示到个人资料接收layer上
     * @param state
     * @param type
     */
    public void updatePersonalCardState( int state , int type,int umid)
    {
        ContentValues values = new ContentValues();
        values.put(Apply_MESSAGE_TYPE,type);
        // Only rows currently holding type 2 for this state and umid are moved to the new type;
        // rows with any other type are left as they are.
        int resultrows=mySQLiteDB.update(TABLE_NAME, values, Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_UMID+" =? And "+Apply_MESSAGE_TYPE+" =?", new String[]{String.valueOf(state),String.valueOf(umid),"2"});
        Logger.log("updatePersonalCardState resultrows:" + resultrows);
    }

    /**
     * 更新申请的状态，state：消息未读 已读或发送消息
     * @param state
     * @param type
     */
    public void updateApplyState(int state,int type,int umid,int circleid,int circlemsgtype)
    {
        ContentValues values = new ContentValues();
        values.put(Apply_MESSAGE_TYPE,type);
        // All five conditions must match, and the current type must be 2. The printed count is the
        // only signal of how many rows changed.
        int result=mySQLiteDB.update(TABLE_NAME, values, Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_CIRCLEID+" =? And "+Apply_MESSAGE_UMID+" =? " +
                "And "+Apply_MESSAGE_TYPE+"=? And "+CIRCLE_MESSAGE_TYPE+"=?", new String[]{String.valueOf(state),String.valueOf(circleid),String.valueOf(umid),"2",String.valueOf(circlemsgtype)});
        System.out.println("update rowvalue:" + result);
    }


    /**
     * 根据UMID更新会话状态
     * @param state
     * @param type
     * @param txtid
     * @param umid
     * @return
     */
    public int updateDataByUmid ( int state ,int type,int txtid ,int umid )
    {
        int i=0;
        ContentValues values = new ContentValues();
        values.put(Apply_MESSAGE_TYPE,type);
        // Only rows whose type is currently 0 are changed, so calling this again after type has
        // been moved away from 0 matches nothing and returns 0.
        i= mySQLiteDB.update(TABLE_NAME, values, Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"=0 And "+Apply_MESSAGE_UMID+"=?", new String[]{String.valueOf(state),String.valueOf(umid)});

        return i;
    }

    /**
     * 用于保存到本地，更合理的判断在保存到本地的 文本消息
     * @param state
     * @param type
     * @param txtid
     * @param umid
     * @return
     */
    public int updateDataSaveToLocalByUmid ( int state ,int type,int txtid ,int umid )
    {
        int i=0;
        ContentValues values = new ContentValues();
        values.put(Apply_MESSAGE_TYPE,type);
        // Same as updateDataByUmid but matches rows whose current type is 3.
        i= mySQLiteDB.update(TABLE_NAME, values, Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"=3 And "+Apply_MESSAGE_UMID+"=?", new String[]{String.valueOf(state),String.valueOf(umid)});
        return i;
    }


    /**
     * 根据Umid更新会话状态 保存接收到的个人资料，更新个人资料
     * @param state
     * @param type
     * @param txtid
     * @param umid
     * @return
     */
    public int updatePersonalCardByUmid ( int state ,int type,int txtid ,int umid,PersonalInfor personalInfor )
    {
        int i=0;
        // When the built content is null or empty the update is skipped and 0 is returned.
        String content= PersonalCardToolKit.getPersonalInforEntity(personalInfor,context);
        if(content!=null && content.length()>0){
            ContentValues values = new ContentValues();
            values.put(Apply_MESSAGE_TYPE,type);
            values.put(Apply_MESSAGE_CONTENT,content);
            // Mobile and name are written only when non-empty, so an empty value keeps what the
            // row already stores.
            if(personalInfor.getMobile()!=null && personalInfor.getMobile().length()>0)
            values.put(Apply_MESSAGE_NUMBER,personalInfor.getMobile());
            if(personalInfor.getName()!=null && personalInfor.getName().length()>0)
            values.put(Apply_MESSAGE_NAME,personalInfor.getName());
            // Same filter as updateDataByUmid: state, umid and current type 0.
            i= mySQLiteDB.update(TABLE_NAME, values, Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"=0 And "+Apply_MESSAGE_UMID+"=?", new String[]{String.valueOf(state),String.valueOf(umid)});
        }

        return i;
    }

    /**
     * 查看ID是state 的所有记录信息
     * @param state
     */
    public List<Object> queryDataByState(int state)
    {
        List<Object> list=new ArrayList<Object>();
        String []columns=new String[]{ "_id", Apply_MESSAGE_CIRCLEID, Apply_MESSAGE_TYPE, Apply_MESSAGE_CONTENT,
                Apply_MESSAGE_DATE, Apply_MESSAGE_NAME,Apply_MESSAGE_Sex,Apply_MESSAGE_UMID,Apply_MESSAGE_Address,
                Apply_MESSAGE_NUMBER,Apply_MESSAGE_ID,Apply_MESSAGE_CIRCLE_TYPE ,
                CIRCLE_MESSAGE_TYPE,Recommend_MESSAGE_CircleName,Recommend_MESSAGE_RecName,Recommend_MESSAGE_RecUmid};

        // Returns rows with this state and a non-negative type, oldest date first. Rows set to
        // type -1 by updatePersoncardApplyForLocal are therefore left out here.
        Cursor cur=mySQLiteDB.query(TABLE_NAME, columns,Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+">=0",
				new String[]{String.valueOf(state)}, null, null, Apply_MESSAGE_DATE+" asc");

        cur.moveToFirst();//不是必须的 但在某些机型上 必须加上这句才能取到值

        int count = cur.getCount();

        for(int i=0;i<count;i++){
            System.out.println("==============umId:"+cur.getInt(7)+" name:"+cur.getString(5)+" txt:"+cur.getString(3));//日志

            // Each pass moves to row i before the fields are read, so row i fills the CircleApply
            // added in pass i.
            cur.moveToPosition(i);

            CircleApply ca =new CircleApply();

            // Indexes follow the columns array: 0 _id, 1 circleid, 2 type, 3 content, 4 date, 5
            // name, 6 sex, 7 umid, 8 address, 9 number, 10 circlemsgid, 11 circletype, 12
            // circlemsgtype, 13 rec_circlename, 14 rec_name, 15 rec_umid.
            ca.setNumber(cur.getString(9));
            ca.setAddress(cur.getString(8));
            ca.setMsgkeyid(cur.getInt(0));
            ca.setApplycircleid(cur.getInt(1));
            ca.setMsgtype(cur.getInt(2));
            ca.setApplytxt(cur.getString(3));
            ca.setMsgdate(cur.getLong(4));
            ca.setName(cur.getString(5));
            ca.setSex(cur.getString(6));
            ca.setApplyumid(cur.getInt(7));
            ca.setMsgtxtid(cur.getInt(10));
            ca.setCircletype(cur.getInt(11));  //公开圈子或私有圈子
            ca.setCirclemsgtype(cur.getInt(12)); //申请圈子或是建议加入圈子
            ca.setCircleName(cur.getString(13));
            ca.setRec_name(cur.getString(14));
            ca.setRecumid(cur.getInt(15));
            Logger.log("=="+"circlename:"+ca.getCircletype()+ca.getCircleName()+" circleid:"+ca.getApplycircleid()+" ca.getmsgtype():"+ ca.getMsgtype() );
            list.add(ca);
        }
        cur.close();
        return list;
    }


    /**
     * 查询圈子申请信息
     * @param type 0:为某状态(即已接收)的圈子申请
     */
    public List<Object> queryCircleApplyData(int type)
    {
        List<Object> list=new ArrayList<Object>();
        String []columns=new String[]{ "_id", Apply_MESSAGE_CIRCLEID, Apply_MESSAGE_TYPE, Apply_MESSAGE_CONTENT,
                Apply_MESSAGE_DATE, Apply_MESSAGE_NAME,Apply_MESSAGE_Sex,Apply_MESSAGE_UMID,Apply_MESSAGE_Address,
                Apply_MESSAGE_NUMBER,Apply_MESSAGE_ID,Apply_MESSAGE_CIRCLE_TYPE ,
                CIRCLE_MESSAGE_TYPE,Recommend_MESSAGE_CircleName,Recommend_MESSAGE_RecName,Recommend_MESSAGE_RecUmid,
                Apply_MESSAGE_STATE};

        // The argument named type is matched against the state column. type<3 keeps types 0, 1, 2
        // and also -1, and leaves out 3 and 4, unlike queryDataByState, which keeps 3 and 4 and
        // leaves out -1.
        Cursor cur=mySQLiteDB.query(TABLE_NAME, columns,Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"<3",
                new String[]{String.valueOf(type)}, null, null, Apply_MESSAGE_DATE+" asc");

        cur.moveToFirst();//不是必须的 但在某些机型上 必须加上这句才能取到值

        int count = cur.getCount();

        for(int i=0;i<count;i++){
            System.out.println("==============umId:"+cur.getInt(7)+" name:"+cur.getString(5)+" txt:"+cur.getString(3));//日志

            cur.moveToPosition(i);

            CircleApply ca =new CircleApply();

            ca.setNumber(cur.getString(9));
            ca.setAddress(cur.getString(8));
            ca.setMsgkeyid(cur.getInt(0));
            ca.setApplycircleid(cur.getInt(1));
            ca.setMsgtype(cur.getInt(2));
            ca.setApplytxt(cur.getString(3));
            ca.setMsgdate(cur.getLong(4));
            ca.setName(cur.getString(5));
            ca.setSex(cur.getString(6));
            ca.setApplyumid(cur.getInt(7));
            ca.setMsgtxtid(cur.getInt(10));
            ca.setCircletype(cur.getInt(11));
            ca.setCirclemsgtype(cur.getInt(12)); //申请圈子或是建议加入圈子
            ca.setCircleName(cur.getString(13));
            ca.setRec_name(cur.getString(14));
            ca.setRecumid(cur.getInt(15));
            // Index 16 is the state column, the last entry in this method's columns array.
            ca.setMsgState(cur.getInt(16));
            Logger.log("=="+"circlename:"+ca.getCircletype()+ca.getCircleName()+" circleid:"+ca.getApplycircleid()+" ca.getmsgtype():"+ ca.getMsgtype() );
            list.add(ca);
        }
        cur.close();
        return list;
    }

    public boolean queryIsExistCircleApplyInfor(int circleid,int umid)
    {
        boolean tag=false;
        String []columns=new String[] { "_id", Apply_MESSAGE_CIRCLEID, Apply_MESSAGE_TYPE, Apply_MESSAGE_CONTENT,
                Apply_MESSAGE_DATE, Apply_MESSAGE_NAME,Apply_MESSAGE_Sex,Apply_MESSAGE_UMID,Apply_MESSAGE_Address,Apply_MESSAGE_NUMBER,Apply_MESSAGE_ID };

        // Rows come back newest first, so moveToLast() below lands on the oldest matching date.
        Cursor cur=mySQLiteDB.query(TABLE_NAME, columns,Apply_MESSAGE_UMID+"=? And "+Apply_MESSAGE_CIRCLEID+"=? And "+
                        Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"=?",
                new String[]{ String.valueOf(umid),String.valueOf(circleid),"1","3"}, null, null, Apply_MESSAGE_DATE+" desc");
        if(cur!=null && cur.getCount()>0){
            tag=true;
            cur.moveToLast();
            long date=cur.getLong(4);
            if(date>0){
                // Keeps only rows that carry the oldest date and deletes the rest. Example: dates
                // 200 and 100 are ordered as 200 then 100, the last row gives 100, and the row
                // dated 200 is deleted. A date of 0 or less skips the deletion; the method still
                // returns true because a match existed.
                int resultcount=deleteCircleApplyByNoDate(date,circleid,umid);
                Logger.log("delete resultcount:" + resultcount);
            }

        }
        cur.close();
        return tag;
    }

    /**
     * 删除圈子申请信息
     * @return
     */
    public boolean deleteCircleApplyInfor(int circleid,int umid)
    {
        // Uses the same state 1, type 3 filter as queryIsExistCircleApplyInfor; true if any row
        // was deleted.
        boolean flag=mySQLiteDB.delete(TABLE_NAME, Apply_MESSAGE_UMID+"=? And "+Apply_MESSAGE_CIRCLEID+"=? And "+
                Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"=?", new String[]{String.valueOf(umid),String.valueOf(circleid),"1","3"}) > 0;
        return flag;

    }

    /**
     * 更新圈子申请信息
     * @param circleid
     * @param umid
     * @param type
     * @param date
     * @param content
     * @return
     */
    public int UpdateCircleApplyInfor(int circleid,int umid,int type,long date,String content)
    {
        ContentValues values = new ContentValues();
        // Type is part of both the new values and the filter, so passing a type other than 3 moves
        // the rows out of later state 1, type 3 lookups.
        values.put(Apply_MESSAGE_TYPE,type);
        values.put(Apply_MESSAGE_DATE,date);
        values.put(Apply_MESSAGE_CONTENT,content);
        String []whereArgs=new String[]{String.valueOf(umid),String.valueOf(circleid),"1","3"};
        String whereClause=Apply_MESSAGE_UMID+"=? And "+Apply_MESSAGE_CIRCLEID+"=? And "+
                Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"=?";
        int resultRow= mySQLiteDB.update(TABLE_NAME, values, whereClause, whereArgs);
        return resultRow;
    }

    /**
     * 更新圈子建议信息
     * @param circleid
     * @param umid
     * @param type
     * @param date
     * @param content
     * @return
     */
    public int UpdateCircleRecApplyInfor(int circleid,int umid,int type,long date,String content,String resultstr,String number)
    {
        ContentValues values = new ContentValues();
        values.put(Apply_MESSAGE_DATE,date);
        values.put(Apply_MESSAGE_CONTENT,content);
        // resultstr is written into the name column, not into a column of its own.
        values.put(Apply_MESSAGE_NAME,resultstr);
        values.put(Apply_MESSAGE_TYPE,type);
        String []whereArgs=new String[]{String.valueOf(umid),String.valueOf(circleid)
                ,"1","4","3",number};
        // Matches state 1, type 4, circlemsgtype 3 and the exact number together with umid and
        // circleid; a row that differs in any of these stays unchanged and 0 is returned.
        String whereClause=Apply_MESSAGE_UMID+"=? And "+Apply_MESSAGE_CIRCLEID+"=? And "+
                Apply_MESSAGE_STATE+"=? And "+Apply_MESSAGE_TYPE+"=? And "+
                CIRCLE_MESSAGE_TYPE+"=? And "+Apply_MESSAGE_NUMBER+" =? ";
        int resultrow=mySQLiteDB.update(TABLE_NAME, values, whereClause, whereArgs);
        Logger.log("resultrow:" + resultrow);
        return resultrow;
    }

    /**
     * 查询圈子申请的圈子名称
     * @param umid
     * @return 若查询到该记录
     */
    public String queryCircleApplyName( int circleid, int umid)
    {
        String circlename="";
        String []columns=new String[]{ "_id", Apply_MESSAGE_CIRCLEID, Apply_MESSAGE_TYPE, Apply_MESSAGE_CONTENT,
                Apply_MESSAGE_DATE, Apply_MESSAGE_NAME,Apply_MESSAGE_Sex,Apply_MESSAGE_UMID,
                Apply_MESSAGE_Address,Apply_MESSAGE_NUMBER,Apply_MESSAGE_ID,Recommend_MESSAGE_CircleName };

        // Any type matches here, and with no ORDER BY, which matching row comes first is left to
        // SQLite.
        Cursor cur=mySQLiteDB.query(TABLE_NAME, columns,Apply_MESSAGE_UMID+"=? And "+Apply_MESSAGE_CIRCLEID+"=? And "+
                        Apply_MESSAGE_STATE+"=? ",
                new String[]{ String.valueOf(umid),String.valueOf(circleid),"1"}, null, null, null);

        if(cur!=null && cur.getCount()>0){
            cur.moveToFirst();
            // Index 11 in this column list is the circle name column. Without a match, the empty string
            // from initialisation is returned.
            circlename=cur.getString(11);
        }
        cur.close();
        return circlename;
    }

    /**
     * 查询圈子申请的被建议人是否存在
     * @param umid
     * @return 若查询到该记录
     */
    public int isExistRecommendApplyNumber( int umid,int circleid,String number)
    {
        int key=-1;
        String []columns=new String[]{ "_id", Apply_MESSAGE_CIRCLEID, Apply_MESSAGE_TYPE, Apply_MESSAGE_CONTENT,
                Apply_MESSAGE_DATE, Apply_MESSAGE_NAME,Apply_MESSAGE_Sex,Apply_MESSAGE_UMID,
                Apply_MESSAGE_Address,Apply_MESSAGE_NUMBER,Apply_MESSAGE_ID };

        // Same filter as UpdateCircleRecApplyInfor without the circlemsgtype condition; the _id of
        // the first match is returned, or -1 when none exists.
        Cursor cur=mySQLiteDB.query(TABLE_NAME, columns,Apply_MESSAGE_UMID+"=? And "+Apply_MESSAGE_CIRCLEID+"=? And "+
                        Apply_MESSAGE_STATE+"=?  And "+Apply_MESSAGE_TYPE+"=? And "+Apply_MESSAGE_NUMBER+" =?",
                new String[]{ String.valueOf(umid),String.valueOf(circleid),"1","4",number}, null, null, null);

        if(cur!=null && cur.getCount()>0){
            cur.moveToFirst();
            key=cur.getInt(0);
        }
        cur.close();
        return key;
    }

    /**
     * 查询是否存在接收的个人名片记录，若存在，就取本地记录号
     * @param umid
     * @return 若查询到该记录
     */
    public int isExistPersoncardApplyForLocal( int umid,int type,int state)
    {
        int key=-1;
        String []columns=new String[]{ "_id", Apply_MESSAGE_CIRCLEID, Apply_MESSAGE_TYPE, Apply_MESSAGE_CONTENT,
                Apply_MESSAGE_DATE, Apply_MESSAGE_NAME,Apply_MESSAGE_Sex,Apply_MESSAGE_UMID,
                Apply_MESSAGE_Address,Apply_MESSAGE_NUMBER,Apply_MESSAGE_ID };

        // Returns the _id of the first row matching umid, state and type, or -1. That _id is the
        // key expected by updatePersoncardApplyForLocal.
        Cursor cur=mySQLiteDB.query(TABLE_NAME, columns,Apply_MESSAGE_UMID+"=? And "+Apply_MESSAGE_STATE+"=?  And "+Apply_MESSAGE_TYPE+"=?",
                new String[]{ String.valueOf(umid),String.valueOf(state),String.valueOf(type)}, null, null, null);

        if(cur!=null && cur.getCount()>0){
            cur.moveToFirst();
            key=cur.getInt(0);
        }
        cur.close();
        return key;
    }

    /**
     * 按本地记录号更新接收的个人名片记录
     * @return 更新的行数
     */
        public int updatePersoncardApplyForLocal(String name,String content, int key,String sex,long time,int type,int messsageid) {
            int resultrows = 0;
            ContentValues values = new ContentValues();
            // Only when type is -1 are content, name and sex overwritten; for any other type those
            // columns keep their stored values.
            if (type == -1) {  //-1代表保存接收到的个人资料到本地
                values.put(Apply_MESSAGE_CONTENT, content);
                values.put(Apply_MESSAGE_NAME, name);
                values.put(Apply_MESSAGE_Sex, sex);
            }
            // Date, type and message id are written for every type value.
            values.put(Apply_MESSAGE_DATE,time);
            values.put(Apply_MESSAGE_TYPE, type);//更新保存到本地已被接收的标识
            values.put(Apply_MESSAGE_ID, messsageid);
            // Updates by _id alone, so a key of -1 or one with no row returns 0.
            resultrows = mySQLiteDB.update(TABLE_NAME, values, "_id=?", new String[]{String.valueOf(key)});
            return resultrows;
        }
}
