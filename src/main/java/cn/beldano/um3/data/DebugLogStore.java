package cn.beldano.um3.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The engineering-mode log that DebugActivity pages through: one row per line (content,
 * timestamp in milliseconds), kept on the UMDBHelper database, newest first.
 */
public class DebugLogStore {
	public static final String TABLE_NAME = "debugLog";
	public static final int PAGE_SIZE = 20;
	private static final String DB_CREATE = "CREATE TABLE if not exists " + TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY,content TEXT,timestamp INTEGER64)";

	private Context context;
	private SQLiteDatabase db;

	public DebugLogStore(Context context) {
		this.context = context;
	}

	public void open() {
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		db = UMDBHelper.getSQLiteDb();
		db.execSQL(DB_CREATE);
	}

	/** The database belongs to UMDBHelper and stays open. */
	public void close() {
	}

	public int getPageCount() {
		Cursor c = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME, null);
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return Math.max(1, (n + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	/** The rows of the given 1-based page. */
	public Cursor queryPage(int page) {
		return db.query(TABLE_NAME, new String[] { "content", "timestamp" }, null, null, null, null,
				"timestamp DESC", ((page - 1) * PAGE_SIZE) + "," + PAGE_SIZE);
	}

	public void clear() {
		db.delete(TABLE_NAME, null, null);
	}
}
