/*
 * Stores and reads area rows in an SQLite table named "area", using a database handle fetched from
 * UMDBHelper. Call open() or openNormalDb() first to set the sqlite field. Every insert and query
 * goes through that field, so using them before opening, or after close(), throws
 * NullPointerException. insertMoreData writes AreaBean rows in one transaction. QueryProvince
 * returns the level-0 rows as AreaBean objects, QueryCityById returns the names of a parent's
 * child rows, and isExistData reports whether any level-0 row is present.
 */
package cn.beldano.um3.data.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.um3.data.UMDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 群圈省市区地址数据库
 * 
 */
public class AreaDB {
	public final static String TABLE_NAME = "area";
	/**
	 * _id is an INTEGER PRIMARY KEY that inserts never supply, so SQLite assigns it. The other
	 * column names must match the SERIALNO, SNAME, FSERIALNO and LEVELTYPE strings below.
	 */
	public final static String DB_CREATE = "CREATE TABLE if not exists " + TABLE_NAME + "("
			+ "_id" + "  INTEGER PRIMARY KEY," + "serialno" + " Integer," + "sname" + " TEXT,"
			+ "fserialno" + " Integer," + "leveltype" + " Integer"
			+ ")";

	public SQLiteDatabase sqlite = null;
    private UMDBHelper mDbHelper;
	private Context context = null;

	/**
	 * These column names serve both as ContentValues keys and as query projections and selections.
	 * Renaming one without also changing DB_CREATE breaks both.
	 */
	public String SERIALNO = "serialno";
    public String SNAME = "sname";
    public String FSERIALNO = "fserialno";
    public String LEVELTYPE = "leveltype";

	public AreaDB(Context context) {
		this.context = context;
	}

	/**
	 * The database comes from the static UMDBHelper.getSQLiteDb(), not from the returned helper
	 * instance. The helper is only kept so that close() can test it.
	 */
	public void open() throws SQLException {
		
		mDbHelper = UMDBHelper.getUMDBHelper(context.getApplicationContext());
	    sqlite = UMDBHelper.getSQLiteDb();
	}
	
	/**
	 * Unlike open(), this passes the caller's context and an explicit database file name, and
	 * takes the handle from getSQLiteDb2().
	 */
	public void openNormalDb() throws SQLException {
		
		mDbHelper = UMDBHelper.getUMDBHelper(context,"INTEWORK_UM2.db");
	    sqlite = UMDBHelper.getSQLiteDb2();
	} 

	/**
	 * Only drops the references; no close call is made on the database. sqlite is cleared only
	 * when mDbHelper is set.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper = null;
			if (sqlite != null)
				sqlite = null;
		}
	}
	
	


	/** 批量插入记录 */
	public int insertMoreData(List<Object> L) {
		// Returns how many inserts did not return -1. A null or empty list returns 0 without
		// starting a transaction. Each element is cast to AreaBean.
		int T = 0;
		if (L == null || L.size() <= 0)
			return T;
		// One ContentValues is reused and cleared on each pass, so no value from a previous row
		// leaks into the next.
		ContentValues args = new ContentValues();
		// All inserts commit together. A row whose insert returns -1 is only left out of the
		// count, and the rest still commit.
		sqlite.beginTransaction();
		for (int i = 0; i < L.size(); i++) {
			args.clear();
			AreaBean conn = (AreaBean) L.get(i);
			args.put(SERIALNO, conn.getSerialno());
			args.put(SNAME, conn.getSname());
			args.put(LEVELTYPE, conn.getLeveltype());
			args.put(FSERIALNO, conn.getFserialno());
			if (sqlite.insert(TABLE_NAME, null, args) != -1)
				T++;
		}
		// Without marking success, endTransaction would roll back every insert even though T
		// already counted them.
		sqlite.setTransactionSuccessful();
		sqlite.endTransaction();
		return T;
	}
	
	/** 查询省份 */
	public List<Object> QueryProvince() {
		List<Object> list = new ArrayList<Object>();
		// Selects rows with leveltype 0, ordered by serialno ascending.
		Cursor cur = sqlite.query(TABLE_NAME, new String[] {
				SERIALNO,SNAME,FSERIALNO,LEVELTYPE
				}, LEVELTYPE + "=?",
				new String[] {"0"}, null, null, SERIALNO + " asc");
		// Cursor indexes follow the projection order: 0 serialno, 1 sname, 2 fserialno, 3
		// leveltype.
		if (cur != null && cur.getCount() > 0) {
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				AreaBean ab = new AreaBean();
				ab.setSerialno(cur.getInt(0));
				ab.setSname(cur.getString(1));
				ab.setFserialno(cur.getInt(2));
				ab.setLeveltype(cur.getInt(3));
				list.add(ab);
			}
		}
		if (cur != null) {
			cur.close();
		}
		return list;
	}
	
	/** 查询城市 */
	public List<String> QueryCityById(int seriesId) {
		List<String> list = new ArrayList<String>();
		// Selects the children of seriesId. For example, 11 returns the sname of every row whose
		// fserialno is 11, in no set order. The list is empty when there are none.
		Cursor cur = sqlite.query(TABLE_NAME, new String[] {
				SERIALNO,SNAME,FSERIALNO,LEVELTYPE
				}, FSERIALNO + "=?",
				new String[] {String.valueOf(seriesId) }, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				list.add(cur.getString(1));
			}
		}
		if (cur != null) {
			cur.close();
		}
		return list;
	}
	
	/** 判断数据是存在 */
	public boolean isExistData() {
		boolean bl = false;
		// Runs the same level-0 query as QueryProvince without ordering, and returns true as soon
		// as the count is above 0.
		Cursor cur = sqlite.query(TABLE_NAME, new String[] {
				SERIALNO,SNAME,FSERIALNO,LEVELTYPE
				}, LEVELTYPE + "=?",
				new String[] {"0" }, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			bl = true;
		}
		if (cur != null) {
			cur.close();
		}
		return bl;
	}
}
