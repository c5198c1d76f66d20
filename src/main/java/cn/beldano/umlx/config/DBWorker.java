/*
 * Keeps the org id and user id that pick which per-user database files are opened, and rebuilds
 * the app's shared database handles from them. initDB and resetDB run the same steps in the same
 * order: clear cached table info, open the FinalDb file, record the SQLite name, then initialise
 * the SQLite helper.
 */
package cn.beldano.umlx.config;

import android.content.Context;
import android.util.Log;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMDBHelper;

import com.afinal.FinalDb;
import com.afinal.db.table.TableInfo;

public class DBWorker {
	private static final String LogTAG = "DB";

	private int orgId;
	private String umid;
	public static final String UnLoginDB_Name = "INTEWORK_UM2.db";

	private DBWorker()
	{

	}

	public static DBWorker db = null;

	public static DBWorker getInstance()
	{
		if(db == null)
			db = new DBWorker();

		return db;

	}

	public void setDBKeyWords(int orgId, int umid)
	{
		this.orgId = orgId;
		this.umid = umid+"";
	}

	public void resetDBKeyWords()
	{
		// -1 is the "no org" marker that initAfinalDB checks for; a fresh instance holds 0 until a
		// reset.
		orgId = -1;
		umid = null;
	}
	/**
	 * For umid 345 and orgId 12 this gives INTEWORK_UM2_345_12.db, while a null or "0" umid gives
	 * the shared not-logged-in name; every call also stores the chosen name in MConfiguration.
	 */
	public String getSQLiteDBName(){
		String dbname = "";
		if (umid != null && umid.equals("0") == false) {

			dbname =  "INTEWORK_UM2_" + umid + "_" + orgId + ".db";

			MConfiguration.getInstance().saveDBName(dbname);
		}else{
			dbname = UnLoginDB_Name;
			MConfiguration.getInstance().saveDBName(dbname);
		}
		return dbname;
	}
	
	public FinalDb initAfinalDB(Context context)
	{
		FinalDb db = null;
		// Needs a non-empty umid other than "0" and an orgId other than -1, otherwise FinalDb's
		// default file is used; umid 345 with orgId 12 opens UMLX_345_12.db.
		if(umid!=null && !umid.equals("0") && !umid.equals("") && orgId != -1)
		{
			String dbFile = "UMLX_" + umid + "_" +orgId+".db";
			db = FinalDb.create(context, dbFile, false);
		}
		else
		{
			db = FinalDb.create(context, false);
		}
		return db;
	}
	public void resetDB()
	{
		resetDBKeyWords();
		if(TableInfo.tableInfoMap != null)
		TableInfo.tableInfoMap.clear();
		if(MyApp.myApp == null)
		{
			MyApp.myApp = new MyApp();
		}
		MyApp.db = initAfinalDB(MyApp.myApp);
		MyApp.DB_NAME = getSQLiteDBName();
		UMDBHelper.initSQLiteDB(MyApp.myApp);
	}
	public void initDB(int orgid,int umid)
	{
		Log.i(LogTAG, "orgid-->: " + orgid + "umid-->" + umid);

		// Zero or negative ids leave the current keys and open databases untouched.
		if(orgid > 0 && umid >0)
		{
			setDBKeyWords(orgid,umid);
			if(TableInfo.tableInfoMap!=null)
			TableInfo.tableInfoMap.clear();

			if(MyApp.myApp == null)
				MyApp.myApp = new MyApp();
			MyApp.db = initAfinalDB(MyApp.myApp);
			MyApp.DB_NAME = getSQLiteDBName();
			UMDBHelper.initSQLiteDB(MyApp.myApp);

		}
	}




}
