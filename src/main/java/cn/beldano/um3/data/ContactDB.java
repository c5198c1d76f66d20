/*
 * Stores phone contacts in a SQLite table with one row per number. Each contact's default number
 * gets an extra row with isDefaultUmer "1" (text), and that row has ismultiNum 1 when the contact
 * has more than one number. insertContactData writes the rows through inserOneData, and
 * queryAllContact rebuilds User objects from them in two passes; the update and delete methods
 * edit rows by contactId or by number. Rows become UMer objects shared through DataManager's
 * UMerMap, keyed by number, and an existing entry is reused rather than recreated. open() must run
 * before most methods, because they use sqlite without checking it.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cn.beldano.um3.toolKits.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContactDB {
	/**
	 * Null until open() runs; isContainNum, isContainName and inserOneData reopen it when it is
	 * null or closed, while the other methods assume it is ready.
	 */
	private SQLiteDatabase sqlite = null;
	public static final String TABLE_NAME = "contactTable1";
	
	
	private Context context = null;

	
	public ContactDB(Context context) {
		this.context = context;
	}
	
	// 创建数据库
	public static final String DB_CREATE = "CREATE TABLE if not exists "
			+ TABLE_NAME + " (" + BaseColumns._ID
			+ " INTEGER PRIMARY KEY,contact_name text,contact_number text,umerState INTEGER," +
					"isDefaultUmer text,umid text,contactId text,ismultiNum INTEGER)";



	public void open() throws SQLException {
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		sqlite = UMDBHelper.getSQLiteDb();
	}

	public void close() {
		
	}
	/**
	 * 判断表在sqlite_master中是否存在
	 */
	public boolean isTableExist(String tablename){
		// Any matching sqlite_master row gives true; no row, a null cursor or a thrown query all
		// give false.
		boolean result = false;
		String istableExist = "SELECT * FROM sqlite_master WHERE type='table' AND name=?";
		Cursor cursor = null;  
		try {  
		    cursor = sqlite.rawQuery(istableExist, new String[]{tablename});
		    if (cursor == null || !cursor.moveToNext()) {  
		        return result;  
		    }  
		    // 表存在
		    int count = cursor.getCount();  
		    if (count > 0) {  
		        result = true;  
		    }  
		}catch (Exception e) {  
		    e.printStackTrace();  
		} finally {  
			if (cursor != null) {  
				cursor.close();  
			}  
		}
		return result;  
	}
	
	public boolean isExistContactData (){
		// True when the table holds at least one row of any kind; false when it is empty or the
		// query fails.
		String[] cloumns = new String[]{"contact_name","contact_number","umid"};//将要查出的数据的列
		Cursor cursor = null;
		try {
			cursor = sqlite.query(TABLE_NAME, cloumns, null, null, null,
					null, null);
			if (cursor != null & cursor.getCount()>0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  finally {  
			if (cursor != null) {  
				cursor.close();  
			}  
		}
		return false;
	}
	
	public boolean isContainNum(String num){
		String[] cloumns = new String[]{"contact_number"};
		String condition = "contact_number=?";
		String[] args = new String[]{num};
		Cursor cursor = null;
		// Reopens through the helper, creating the helper first if needed, so this check works
		// even when open() was never called.
		if(sqlite == null || !sqlite.isOpen()){
			if(UMDBHelper.dbHelper == null ){
				UMDBHelper.getUMDBHelper(context.getApplicationContext());
			}
			sqlite = UMDBHelper.getSQLiteDb2();
		}
		try {
			cursor = sqlite.query(TABLE_NAME, cloumns, condition, args, null,
					null, null);
			if (cursor != null & cursor.getCount()>0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  finally {  
			if (cursor != null) {  
				cursor.close();  
			}  
		}
		return false;
	}
	
	public boolean isContainName(String name){
		// A missing name, the literal text "null" or an empty string returns true without any
		// query, the same answer as a stored name.
		if(name == null || "null".equals(name) || name.length() == 0){
			return true;
		}
		
		String[] cloumns = new String[]{"contact_name"};
		String condition = "contact_name=?";
		String[] args = new String[]{name};
		Cursor cursor = null;
		if(sqlite == null || !sqlite.isOpen()){
			if(UMDBHelper.dbHelper == null ){
				UMDBHelper.getUMDBHelper(context.getApplicationContext());
			}
			sqlite = UMDBHelper.getSQLiteDb2();
		}
		try {
			cursor = sqlite.query(TABLE_NAME, cloumns, condition, args, null,
					null, null);
			if (cursor != null & cursor.getCount()>0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  finally {  
			if (cursor != null) {  
				cursor.close();  
			}  
		}
		return false;
	}
	
	/***
	 * 插入联系人数据
	 */
	public void insertContactData(List<User> uList){
		// For each user, umer1, umer2 and umer3 with a non-empty key each become a row with
		// isDefaultUmer "0" and ismultiNum 0, and the default UMer then adds a row with "1".
		// Example: a user with umer1, umer2 and a default writes three rows, and the last is
		// flagged ismultiNum 1 because umer2 was present; umer1 alone leaves it 0. State is
		// written as 2 for every row.
		String contactId;
		String name;
		if(null != uList){
			int size = uList.size();
			if(size > 0){
				// The try wraps the whole loop, so an exception such as a null key stops the
				// insert of all remaining users.
				try {
					for(int i = 0; i < size; i++){
						User u = uList.get(i);
						contactId = String.valueOf(u.id());
						name = u.name();
						int ismultinum = 0;
						String umerNum;
						int umerState = 2;
						String umid;
						if(u.umer1() != null && u.umer1().key().length()>0){
							umerNum = u.umer1().key();
							umid = String.valueOf(u.umer1().UMId());
							inserOneData(name,umerNum,umid,contactId,umerState,"0",0);
						}
						
						if(u.umer2() != null && u.umer2().key().length()>0){
							umerNum = u.umer2().key();
							umid = String.valueOf(u.umer2().UMId());
							inserOneData(name,umerNum,umid,contactId,umerState,"0",0);
							ismultinum = 1;
						}
						if(u.umer3() != null && u.umer3().key().length()>0){
							umerNum = u.umer3().key();
							umid = String.valueOf(u.umer3().UMId());
							ismultinum =1;
							inserOneData(name,umerNum,umid,contactId,umerState,"0",0);
						}
						if(u.defaultUmer() != null && u.defaultUmer().key().length()>0){//这里需要设置默认的UMer
							umerNum = u.defaultUmer().key();
							umid = String.valueOf(u.defaultUmer().UMId());
							inserOneData(name,umerNum,umid,contactId,umerState,"1",ismultinum);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 插入一条联系人
	 */
	public void inserOneData(String name,String umerNum,String umid,String contactId,int status,String isDeafaultUmer,int ismultinum){
		try {
			// Inserts are serialised on MyApp.DatabaseLock, the same lock
			// UpdateContactStateAndUmidByNumber takes, and a closed connection is reopened inside
			// the lock.
			synchronized (MyApp.DatabaseLock) {
				if(sqlite == null||!sqlite.isOpen()){
					open();
				}
				ContentValues cv = new ContentValues();
				cv.put("contact_name", name);
				cv.put("contact_number", umerNum);
				cv.put("umerState", status);
				cv.put("isDefaultUmer", isDeafaultUmer);
				cv.put("umid", umid);
				cv.put("contactId", contactId);
				cv.put("ismultiNum", ismultinum);
				sqlite.insert(TABLE_NAME, null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 从数据库中读取数据，并显示
	 */
	public List<User> queryAllContact(){
		// First pass: default rows of single-number contacts (ismultiNum 0) each become a User
		// whose default and umer1 are the same UMer; the second pass handles multi-number
		// contacts. Integer.parseInt on contactId or umid throws straight out of this method,
		// since no catch surrounds it.
		Logger.O("======\u8bfb\u53d6\u672c\u5730\u6570\u636e\u5e93\u8054\u7cfb\u4eba\u6570\u636e==============");
	    String[] strs = new String[2];
		String[] cloumns = new String[]{"contact_name","contact_number",
				"umerState","isDefaultUmer","umid","contactId","ismultiNum"};
		List<User> uList = new ArrayList<User>();
		User u ;


		String con = "isDefaultUmer=? and ismultiNum=?";
		strs[0]="1";
		strs[1]="0";
		Cursor cursor = sqlite.query(TABLE_NAME, cloumns, con, strs,
				null, null, null);
		if(null != cursor){
			
			int count = cursor.getCount();
			if(count > 0){
				cursor.moveToFirst();
				for(int i = 0; i < count; i++){
					u = new User();
					String name = cursor.getString(0);
					String numberStr = cursor.getString(1);
					int umerState = cursor.getInt(2);
					String umid = cursor.getString(4);
					String contactId = cursor.getString(5);
					u.setName(name);
					u.setId(Integer.parseInt(contactId));
					
					// Reuses the UMer already in the shared map for this number; only a newly
					// created one takes its status and UMId from the row.
					UMer temp = DataManager.getInstance().UMerMap().get(numberStr);
					if(temp == null){
						temp = new UMer();
						temp.setKey(numberStr);
						temp.setStatus(umerState);
						temp.setUMId(context, Integer.parseInt(umid));
						DataManager.getInstance().UMerMap().put(numberStr, temp);
					}

					u.setDefaultUmer(temp);
					u.setUmer1(temp);
					
					// Duplicates are dropped only as far as User's equals recognises them.
					if(!uList.contains(u))
						uList.add(u);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
        

		// Second pass: multi-number contacts. Their extra numbers come from the non-default rows
		// with the same contactId.
		con = "isDefaultUmer=? and ismultiNum=?";
		strs[0]="1";
		strs[1]="1";
		Cursor cursor2 = sqlite.query(TABLE_NAME, cloumns, con, strs,
				null, null, null);
		if(null != cursor2){
			int count2 = cursor2.getCount();
			if(count2 > 0){
				cursor2.moveToFirst();
				for(int i = 0; i < count2; i++){
					u = new User();
					String name = cursor2.getString(0);
					String numberStr = cursor2.getString(1);
					// Unlike the first pass, a newly created default UMer here gets no status from
					// the row.
					cursor2.getInt(2);
					String umid = cursor2.getString(4);
					String contactId = cursor2.getString(5);
					u.setName(name);
					u.setId(Integer.parseInt(contactId));
					
					UMer temp = DataManager.getInstance().UMerMap().get(numberStr);
					if(temp == null){
						temp = new UMer();
						temp.setKey(numberStr);
						temp.setUMId(context, Integer.parseInt(umid));
						DataManager.getInstance().UMerMap().put(numberStr, temp);
					}
					
					u.setDefaultUmer(temp);
					
					
					// Extra numbers come from the contact's non-default rows; new extra UMer
					// objects get only a key and a status, no UMId.
					String condition = "contactId=? and isDefaultUmer='0'";
					if(null != name){
						String[] param = new String[]{contactId};
						Cursor c = sqlite.query(TABLE_NAME, cloumns, condition, param,
								null, null, null);
						if(null != c){
							String umerNum1="";
							int umerState1=2;
							String umerNum2="";
							int umerState2=2;
							String umerNum3="";
							int umerState3=2;
							int count = c.getCount();
							if(count > 0){
								c.moveToFirst();
								int extraCount =0;
								for(int j = 0; j < count; j++){
									String number = c.getString(1);
									int state = c.getInt(2);
									// extraCount fills slots 1 to 3 in cursor order, and a fourth
									// or later row matches no case and is ignored. Example: rows B
									// and C give umer1=B and umer2=C, and umer3 stays unset
									// because its slot is still empty.
									switch(extraCount){
									case 0:
										umerNum1 = number.trim();
										umerState1 = state;
										extraCount++;
										break;
									case 1:
										umerNum2 = number.trim();
										umerState2 = state;
										extraCount++;
										break;
									case 2:
										umerNum3 =number.trim();
										umerState3 = state;
										extraCount++;
										break;
									}
									c.moveToNext();
								}
							}
							c.close();
							
							UMer extraUmer;
							if(umerNum1!=null&&umerNum1.length()>0){
								extraUmer = DataManager.getInstance().UMerMap().get(umerNum1);
								if(extraUmer == null){
									extraUmer = new UMer();
									extraUmer.setKey(umerNum1);
									extraUmer.setStatus(umerState1);
									DataManager.getInstance().UMerMap().put(umerNum1, extraUmer);
								}
								u.setUmer1(extraUmer);
							}					
								
							
							if(umerNum2!=null&&umerNum2.length()>0){
								extraUmer = DataManager.getInstance().UMerMap().get(umerNum2);
								if(extraUmer == null){
									extraUmer = new UMer();
									extraUmer.setKey(umerNum2);
									extraUmer.setStatus(umerState2);
									DataManager.getInstance().UMerMap().put(umerNum2, extraUmer);
								}
								u.setUmer2(extraUmer);
							}
								
							
							
							if(umerNum3!=null&&umerNum3.length()>0){
								extraUmer = DataManager.getInstance().UMerMap().get(umerNum3);
								if(extraUmer == null){
									extraUmer = new UMer();
									extraUmer.setKey(umerNum3);
									extraUmer.setStatus(umerState3);
									DataManager.getInstance().UMerMap().put(umerNum3, extraUmer);
								}
								u.setUmer3(extraUmer);
							}
						}
					}
					if(!uList.contains(u))
						uList.add(u);
					cursor2.moveToNext();
				}
			}
			cursor2.close();
		}
		return uList;
	}

	/**
	 * The caller owns the returned cursor and must close it; the result is null if the query
	 * threw.
	 */
	public Cursor queryAllNum(){
		String[] cloumns = new String[]{"contact_name","contact_number","contactId"};
		Cursor cursor = null;
		try {
			cursor = sqlite.query(TABLE_NAME, cloumns, null, null, null,
					null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * 删除所有的数据
	 */
	public boolean deleteAllData() {
		// True only when at least one row was removed, so an empty table gives false just as a
		// failure does.
		boolean flag = false;
		try {
			int count = sqlite.delete(TABLE_NAME, null, null);
			if (count > 0) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 删除一条数据，根据联系人id
	 */
	public int deleteOneRowData(String contactId) {
		// Removes every row of the contact, default and extra numbers alike; 0 on failure.
		int count = 0;
		String[] args = new String[]{contactId};
		try {
			count = sqlite.delete(TABLE_NAME, "contactId=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Removes every row with this number, so a number with both a default and a non-default row
	 * loses both.
	 */
	public int deleteOneNum(String number) {
		int count = 0;
		String[] args = new String[]{number};
		try {
			count = sqlite.delete(TABLE_NAME, "contact_number=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 判定联系人的号码是否是默认的，并删除该号码
	 */
	public String isContactDefaultUmerByNum (String number){
	    // Returns the contactId only when the number has a default row, otherwise null, and null
	    // also on exception. Whenever the query does not throw, all rows with the number are
	    // deleted afterwards, whether or not a default row matched.
	    String contactId=null;
		String[] cloumns = new String[]{"contactId","contact_name","contact_number","isDefaultUmer"};
		String condition = "contact_number=? and isDefaultUmer='1'";
		String[] args = new String[]{number};
		try {
			Cursor cursor = sqlite.query(TABLE_NAME, cloumns, condition, args,
					null, null, null);
			if(null != cursor){
				int count = cursor.getCount();
				if(count > 0){
					cursor.moveToFirst();
					contactId = cursor.getString(0);
				}
				cursor.close();
			}
			deleteOneNum(number);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}  
		return contactId;
	}

	/**
	 * 判定联系人是否是多号码，来修改联系人表中的isdefault字段
	 */
	public void UpdateContactByContactId(String contactId){
		// Reads the rows left for a contact; if the first is not a default row, it inserts a copy
		// as the default with umid "0" and state 2, and the original row stays. Example: with rows
		// A and B left, count 2 gives ismultiNum 1 and a new default row for A. A contact with no
		// rows is left alone.
		int ismultinum = 0;
		String[] cloumns = new String[]{"contactId","contact_name","contact_number","isDefaultUmer","ismultiNum"};
		String condition = "contactId=? ";
		String[] args = new String[]{contactId};
		try {
			Cursor cursor = sqlite.query(TABLE_NAME, cloumns, condition, args,
					null, null, null);
			if(null != cursor){
				int count = cursor.getCount();
				if(count > 1){
					ismultinum = 1;
				}
				if(cursor.moveToFirst()){
				String name = cursor.getString(1);
				String num = cursor.getString(2);
				String isdefaultumer = cursor.getString(3);
				if(!"1".equals(isdefaultumer)){
					inserOneData(name, num, "0",contactId, 2, "1",ismultinum);
				}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
	
	/***
	 * 通过联系人id来改变联系人姓名
	 */
	public int UpdateContactNameByContactId(String contactId,String name){
		// -1 means the update threw; otherwise it is the count of renamed rows, 0 for an unknown
		// contactId.
		int row = -1;
		String condition = "contactId=? ";
		String[] args = new String[]{contactId};
		try {
			ContentValues values = new ContentValues();
			values.put("contact_name", name);
			row = sqlite.update(TABLE_NAME, values, condition, args);
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return row;
	}

	
	/**
	 * 根据号码更新本地数据库中的状态和umid
	 */
	public int UpdateContactStateAndUmidByNumber(List<UMer> umList){
		// Starts at -1 and adds each update's row count, so two numbers matching one row each
		// return 1 and no matches return -1. The first exception stops the loop and keeps the
		// total so far.
		int row = -1;
		if(null != umList){
			int listsize = umList.size();
			if(listsize > 0){
				String number;
				int state;
				int uid;
				
				for(int n=0; n < listsize; n++){
					try {
						UMer u = umList.get(n);
						number = u.key();
						state= u.status();
						uid = u.UMId();
						
						String condition = "contact_number=? ";
						String[] args = new String[]{number};

						ContentValues values = new ContentValues();
						values.put("umerState", state);
						values.put("umid", uid);
						synchronized (MyApp.DatabaseLock) {
							row = row + sqlite.update(TABLE_NAME, values, condition, args);
						}
					}catch (Exception e) {
						e.printStackTrace();
						break;
					}  
				}
			}
		}
		
		return row;
	}
	
	
	/***
	 * 根据联系人的电话号码查询对应的联系人id
	 */
	public String queryContactIdByNum (String num){
	    // The first matching row's contactId, or null when no row matches or the query throws.
	    String contactId=null;
		String[] cloumns = new String[]{"contactId","contact_name","contact_number"};
		String condition = "contact_number=?";
		String[] args = new String[]{num};
		try {
			Cursor cursor = sqlite.query(TABLE_NAME, cloumns, condition, args,
					null, null, null);
			if(null != cursor){
				int count = cursor.getCount();
				if(count > 0){
					cursor.moveToFirst();
					contactId = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}  
		return contactId;
	}
	
	
	/***
	 * 根据电话号码删除联系人
	 */
	public int delOneRowByNum(String num){
		// Performs the same delete as deleteOneNum.
		int count = 0;
		String[] args = new String[]{num};
		try {
			count = sqlite.delete(TABLE_NAME, "contact_number=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
}
