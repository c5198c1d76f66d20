/*
 * Opens and evolves the app's SQLite database through Android's SQLiteOpenHelper at schema version
 * 26. Callers first obtain a helper through getUMDBHelper or initSQLiteDB, which store it in the
 * static dbHelper. getSQLiteDb and getSQLiteDb2 then hand out a writable handle from that helper,
 * cached in the static sqlite. On first open, onCreate builds the tables. On a version change,
 * onUpgrade either adds columns or rebuilds a table: it renames the table, creates the new schema
 * and copies over the columns that getColumnNames reads and getColumnsString joins.
 */
package cn.beldano.um3.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.data.message.CircleMessagesDB;

public class UMDBHelper  extends SQLiteOpenHelper{
	/**
	 * Helper that getSQLiteDb and getSQLiteDb2 open. Both getUMDBHelper overloads and initSQLiteDB
	 * overwrite it, so the last one called wins, and it is null until one of them has run.
	 */
	public static UMDBHelper dbHelper;
	/**
	 * Writable handle shared by all callers; initSQLiteDB, getSQLiteDb (on first use) and
	 * getSQLiteDb2 set it.
	 */
	private static SQLiteDatabase sqlite;
	/**
	 * Context and name are read by UmdbHolder when its class is first loaded, so they must be set
	 * before the holder is touched.
	 */
	private static Context mContext = null;
	private static String dbStr = null;
	
	/**
	 * Name comes from MConfiguration. SQLiteOpenHelper compares the version 26 passed here with
	 * the stored version to choose between onCreate and onUpgrade, so raising it needs a matching
	 * onUpgrade step.
	 */
	private UMDBHelper(Context context) {
		super(context, MConfiguration.getInstance().getDBName(), null, 26);
	}
	private UMDBHelper(Context context,String dbStr) {
		super(context, dbStr, null, 26);
	}

	
	/**
	 * Opens lazily and then reuses the cached handle. dbHelper must already be set by
	 * getUMDBHelper or initSQLiteDB, and the first getWritableDatabase call may run onCreate or
	 * onUpgrade.
	 */
	public static SQLiteDatabase getSQLiteDb(){
			if (sqlite==null) {
				sqlite=dbHelper.getWritableDatabase();
			}
			return sqlite;
	
	}
	
	/**
	 * Unlike getSQLiteDb, asks dbHelper every time, so the cached handle follows whichever helper
	 * was most recently stored in dbHelper.
	 */
	public static SQLiteDatabase getSQLiteDb2(){
		if (sqlite!=null) {
			sqlite=null;
		}
		sqlite=dbHelper.getWritableDatabase();
		return sqlite;
	
}

	/**
	 * Assigns mContext before reading UmdbHolder.instance, so if this is the first access the
	 * holder builds its helpers with this context.
	 */
	public static UMDBHelper getUMDBHelper(Context context) {
		mContext = context;
		dbHelper =	UmdbHolder.instance;
		return dbHelper;
	}
	
	/**
	 * Sets mContext and dbStr first for the same reason. Once instance2 has a name, later calls
	 * with a different dbStr still return that same helper.
	 */
	public static UMDBHelper getUMDBHelper(Context context,String dbStr) {
		mContext = context;
		UMDBHelper.dbStr = dbStr;
		dbHelper =	UmdbHolder.instance2;
		// getDatabaseName is null when instance2 was built while dbStr was still null, which
		// SQLiteOpenHelper treats as an in-memory database.
		if (dbHelper.getDatabaseName() == null && dbStr != null) {
			UmdbHolder.instance2 = new UMDBHelper(mContext, dbStr);
			dbHelper = UmdbHolder.instance2;
		}
		return dbHelper;
	}
	
	/**
	 * Builds a new helper outside UmdbHolder and opens it at once, replacing both dbHelper and the
	 * cached handle.
	 */
	public static void initSQLiteDB(Context context) {
		mContext = context;
		dbHelper = new UMDBHelper(context);
		sqlite=dbHelper.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // The inline statements use if not exists, so onUpgrade can rerun this method. A single
        // try covers every statement, so one that throws skips all the ones after it and the error
        // is only printed.
        try {
        	db.execSQL(MessageDetailDBAdapter.DB_CREATE);     
     
            db.execSQL("CREATE TABLE if not exists callLogTable(name TEXT,number TEXT,umid INTEGER,type INTEGER," +
            		"duration INTEGER64,date INTEGER64, callFlow INTEGER64," +
            		"syscallLogtype INTEGER,flowType INTEGER)");
        	db.execSQL(MessageDBAdapter.DB_CREATE); 
        	db.execSQL("CREATE TABLE if not exists contactTable1 (_id INTEGER PRIMARY KEY,contact_name text,contact_number text," +
					"umerState INTEGER,isDefaultUmer text,umid text,contactId text,ismultiNum INTEGER)");
        	db.execSQL("CREATE TABLE if not exists personalInfor (_id INTEGER PRIMARY KEY,name text,sex text,job text," +
        			"company text,address text,mobile text,phone text,email text,remark text,personalSite text,two_dimension_code text,fax text," +
        			"age text,nickname text,location text,photoType text,photo text,version Integer,profession Integer,role Integer" +
					" )");	
        	db.execSQL(CircleDB.DB_CREATE);	
        	db.execSQL("CREATE TABLE if not exists circlemember(_id  INTEGER PRIMARY KEY,circleid Integer,content TEXT,name TEXT,"+
					"number TEXT,version Integer,usertype Integer,userumid Integer)");
        	db.execSQL(ApplyMessageDetailDB.DB_CREATE);
			db.execSQL(CircleMessagesDB.DB_CREATE);
			db.execSQL("CREATE TABLE if not exists area(_id  INTEGER PRIMARY KEY,serialno Integer,sname TEXT,fserialno Integer,leveltype Integer)");
			db.execSQL("create table if not exists UnityContactTable (_id integer primary key,contactid text,number text,name text," +
					"weight integer,enable integer,display integer,lastDate integer64,umid integer,outer_id integer, outer_id1 text," +
						"outer_id2 text, outer_id3 text,outer_id4 text, memo text,isdefaultumer integer, state integer ,ismultipeople integer )");

			db.execSQL(OrgCrmUserDBSAdapter.DB_CREATE);
			db.execSQL("create table if not exists orgcrmmsg (_id integer primary key,orgid integer,umid integer,crmuserid text,packid text,msg text," +
					"createdate integer64,editdate integer64,runtime integer64,longitude real,latitude real," +
					"address text, phonemsgid text, iswarn integer,edittype integer," +
					"action integer,status integer )");
			db.execSQL(OrgCrmMsgReviewAdapter.DB_CREATE);
			db.execSQL(OrgCrmShareUserAdapter.DB_CREATE);
			db.execSQL(OrgCrmLableAdapter.DB_CREATE);
			db.execSQL(OrgCrmMsgEnclosureAdapter.DB_CREATE);
			db.execSQL(OrgCrmLableUserAdapter.DB_CREATE);
			db.execSQL(OrgCrmMsgWarnAdapter.DB_CREATE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Each branch handles exactly one single-version step. SQLiteOpenHelper passes the
			// stored and the target version, so 22 to 26 matches no branch and reaches the loop at
			// the end, which then runs 22 to 23, 23 to 24, 24 to 25 and 25 to 26 in turn.
			if (oldVersion == 14 && newVersion == 15) {
				db.execSQL(CallLogDBAdapter.addUMIDColumnSql);
			}else if(oldVersion == 15 && newVersion == 16){
				db.execSQL(CircleDB.addUnreadCount);
				db.execSQL(MessageDBAdapter.addOrgid);
			}else if(oldVersion == 17 && newVersion == 18){
				// A table that does not exist gives an empty name list and a null joined string,
				// so the rebuild is skipped.
				String saveColumns= getColumnsString(getColumnNames(db, CircleMessagesDB.TABLE_NAME));
				if(saveColumns != null && saveColumns.length() > 0)
					upgradeTables(db, CircleMessagesDB.TABLE_NAME, CircleMessagesDB.DB_CREATE, saveColumns);
			}else if(oldVersion == 18 && newVersion == 19){
				String saveColumns= getColumnsString(getColumnNames(db, "messageDetailTable"));
				if(saveColumns != null && saveColumns.length() > 0)
					upgradeTables(db, "messageDetailTable", MessageDetailDBAdapter.DB_CREATE, saveColumns);
			}else if(oldVersion == 19 && newVersion == 20){
				String saveColumns= getColumnsString(getColumnNames(db, "messageTable"));
				if(saveColumns != null && saveColumns.length() > 0)
					upgradeTables(db, "messageTable", MessageDBAdapter.DB_CREATE, saveColumns);
			}else if(oldVersion == 20 && newVersion == 21){
				String saveColumns= getColumnsString(getColumnNames(db, "messageDetailTable"));
				if(saveColumns != null && saveColumns.length() > 0)
					upgradeTables(db, "messageDetailTable", MessageDetailDBAdapter.DB_CREATE, saveColumns);
			}else if(oldVersion == 21 && newVersion == 22){
				// Repeats the table creation from the end of onCreate for databases stored at
				// version 21.
				db.execSQL(OrgCrmUserDBSAdapter.DB_CREATE);
				db.execSQL("create table if not exists orgcrmmsg (_id integer primary key,orgid integer,umid integer,crmuserid text,packid text,msg text," +
						"createdate integer64,editdate integer64,runtime integer64,longitude real,latitude real," +
						"address text, phonemsgid text, iswarn integer,edittype integer," +
						"action integer,status integer )");
				db.execSQL(OrgCrmMsgReviewAdapter.DB_CREATE);
				db.execSQL(OrgCrmShareUserAdapter.DB_CREATE);
				db.execSQL(OrgCrmLableAdapter.DB_CREATE);
				db.execSQL(OrgCrmMsgEnclosureAdapter.DB_CREATE);
				db.execSQL(OrgCrmLableUserAdapter.DB_CREATE);
				db.execSQL(OrgCrmMsgWarnAdapter.DB_CREATE);
			}else if(oldVersion == 22 && newVersion == 23){
				// Rebuilds six tables one after another, and each upgradeTables call runs in its
				// own transaction.
				String saveColumns1= getColumnsString(getColumnNames(db, "orgcrmuserdb"));
				if(saveColumns1 != null && saveColumns1.length() > 0)
					upgradeTables(db, "orgcrmuserdb", OrgCrmUserDBSAdapter.DB_CREATE, saveColumns1);

				String saveColumns2= getColumnsString(getColumnNames(db, "orgcrmmsg"));
				if(saveColumns2 != null && saveColumns2.length() > 0)
					upgradeTables(db, "orgcrmmsg","create table if not exists orgcrmmsg (_id integer primary key,orgid integer,umid integer,crmuserid text,packid text,msg text," +
							"createdate integer64,editdate integer64,runtime integer64,longitude real,latitude real," +
							"address text, phonemsgid text, iswarn integer,edittype integer," +
							"action integer,status integer )", saveColumns2);

				String saveColumns3= getColumnsString(getColumnNames(db, "orgcrmshareuser"));
				if(saveColumns3 != null && saveColumns3.length() > 0)
					upgradeTables(db, "orgcrmshareuser", OrgCrmShareUserAdapter.DB_CREATE, saveColumns3);

				String saveColumns4= getColumnsString(getColumnNames(db, "orgcrmmsgenclosure"));
				if(saveColumns4 != null && saveColumns4.length() > 0)
					upgradeTables(db, "orgcrmmsgenclosure", OrgCrmMsgEnclosureAdapter.DB_CREATE, saveColumns4);

				String saveColumns5= getColumnsString(getColumnNames(db, "orgcrmlableuser"));
				if(saveColumns5 != null && saveColumns5.length() > 0)
					upgradeTables(db, "orgcrmlableuser", OrgCrmLableUserAdapter.DB_CREATE, saveColumns5);

				String saveColumns6= getColumnsString(getColumnNames(db, "orgcrmmsgwarn"));
				if(saveColumns6 != null && saveColumns6.length() > 0)
					upgradeTables(db, "orgcrmmsgwarn", OrgCrmMsgWarnAdapter.DB_CREATE, saveColumns6);

			}else if(oldVersion == 23 && newVersion == 24){
				String saveColumns= getColumnsString(getColumnNames(db, CircleMessagesDB.TABLE_NAME));
				if(saveColumns != null && saveColumns.length() > 0)
					upgradeTables(db, CircleMessagesDB.TABLE_NAME, CircleMessagesDB.DB_CREATE, saveColumns);
			}else if(oldVersion == 24 && newVersion == 25){
				String saveColumns= getColumnsString(getColumnNames(db, "orgcrmmsg"));
				if(saveColumns != null && saveColumns.length() > 0)
					upgradeTables(db, "orgcrmmsg", "create table if not exists orgcrmmsg (_id integer primary key,orgid integer,umid integer,crmuserid text,packid text,msg text," +
							"createdate integer64,editdate integer64,runtime integer64,longitude real,latitude real," +
							"address text, phonemsgid text, iswarn integer,edittype integer," +
							"action integer,status integer )", saveColumns);
			}else if(oldVersion == 25 && newVersion == 26){
				String saveColumns= getColumnsString(getColumnNames(db, "messageDetailTable"));
				if(saveColumns != null && saveColumns.length() > 0)
					upgradeTables(db, "messageDetailTable", MessageDetailDBAdapter.DB_CREATE, saveColumns);
			}else {
				// A jump over several versions runs each single step above in order; then only
				// tables that are still absent are created.
				if (newVersion - oldVersion > 1) {
					for (int v = oldVersion; v < newVersion; v++) {
						onUpgrade(db, v, v + 1);
					}
				}
				// Also runs after a single step with no branch above, such as 16 to 17, so such a
				// step only adds missing tables.
				onCreate(db);
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	// Renames the table, recreates it with the new schema and copies the saved columns back
	protected void upgradeTables(SQLiteDatabase db,String tableName,String sqlCreateTable,String saveColumns) {
		try {
			// Everything runs in one transaction. If any statement throws,
			// setTransactionSuccessful is skipped and endTransaction in finally rolls back,
			// leaving the table under its old name and schema.
			db.beginTransaction();
			String tempTableName = tableName + "_temp";
			// Renaming frees the original name, so sqlCreateTable builds the new schema under it
			// even when it says if not exists.
			String sqlBakupTable = "ALTER TABLE "+ tableName +" RENAME TO "+ tempTableName;
			db.execSQL(sqlBakupTable);
			
			db.execSQL(sqlCreateTable);
			
			// saveColumns lists the old table's columns, so each must still exist in the new
			// schema or the insert fails and everything rolls back. For example, old columns
			// _id,msg give INSERT INTO messageDetailTable (_id,msg) SELECT _id,msg FROM
			// messageDetailTable_temp, and new columns get their defaults.
			String sqlCopyFromTmpTable = "INSERT INTO "+ tableName +" ("+ saveColumns +") "+" SELECT "+saveColumns+" FROM "+tempTableName  ;
			db.execSQL(sqlCopyFromTmpTable);
			String sqldeleteTempTable = "DROP TABLE IF EXISTS " + tempTableName;
			db.execSQL(sqldeleteTempTable);
			db.setTransactionSuccessful();
		}catch (SQLException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
	}
	
	protected String[] getColumnNames(SQLiteDatabase db,String tableName) {
        String[] result = null;  
        Cursor c = null;  
        try {  
            c = db.rawQuery( "PRAGMA table_info(" + tableName + ")", null);  
            if (null == c) {  
                return null;  
            }  
            int columnIndex = c.getColumnIndex("name");  
            if (-1 == columnIndex) {  
                return null;  
            }  
              
            int index = 0;  
            result = new String[c.getCount()];  
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), index++) {  
                result[index] = c.getString(columnIndex);  
            }  
        }catch (Exception e) {
        	e.printStackTrace();
		}finally{
            if (null != c) 
            	c.close();
		}
        return result;  
    }

	// Joins the column names with commas
	private String getColumnsString(String[] columns) {  
  
        final int columnsCount = columns.length;  
        String tColumnsString = null;  
        // An empty array gives null, which callers read as nothing to copy. For example, {_id,
        // name, sex} gives "_id,name,sex" and {_id} gives "_id".
        if (0 == columnsCount) {  
            return tColumnsString;  
        }  
         
        StringBuilder tStringBuilder = new StringBuilder();  
        if (columnsCount >= 2) {  
            for (int i = 0; i < columnsCount; i++) {  
                if (i != columnsCount - 1) {  
                    tStringBuilder.append(columns[i] + ",");  
                } else {  
                    tStringBuilder.append(columns[i]);  
                }  
            }  
        } else if (1 == columnsCount) {  
            tStringBuilder.append(columns[0]);  
        }  
  
        tColumnsString = tStringBuilder.toString();  
  
        return tColumnsString;  
    } 

	/**
	 * Both instances are built once, the first time UmdbHolder is accessed, from mContext and
	 * dbStr as they are at that moment; instance2 is rebuilt once if it was built without a name.
	 */
	private static class UmdbHolder {
		private static UMDBHelper instance = new UMDBHelper(mContext);
		private static UMDBHelper instance2 = new UMDBHelper(mContext, dbStr);
	}
	
}
