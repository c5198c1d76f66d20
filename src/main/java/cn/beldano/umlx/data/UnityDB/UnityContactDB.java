/*
 * Maps contact rows of one SQLite table, UnityContactTable, to and from UnityContactDataBean
 * objects. Callers build it with a Context and call open before anything else, because open sets
 * the database handle that every insert, update, delete and query uses. Only isContainOne and
 * UpdateContactNameByContactId fetch a handle themselves when it is null or closed. Rows are
 * matched by combinations of umid, number, outer_id and outer_id1, and outer_id picks the branch
 * of delete logic that applies. Full-row reads select the column array and rebuild beans by
 * position. Most methods catch exceptions, print them and return a default.
 */
package cn.beldano.umlx.data.UnityDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMDBHelper;

import java.util.ArrayList;
import java.util.List;

public class UnityContactDB {
	
	/**
	 * These names are used both in DB_CREATE and in every where clause. Changing a value changes
	 * the SQL column name, and because DB_CREATE uses "if not exists", a table that already exists
	 * keeps its old columns.
	 */
	public static final String TABLE_NAME = "UnityContactTable";
	public static final String ID ="_id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String WEiGHT = "weight";
	public static final String DISPLAY = "display";
	public static final String LAST_DATE = "lastDate";
	public static final String UMID = "umid";
	public static final String ENABLE = "enable";
	public static final String MEMO = "memo";
	public static final String isDefaultUmer ="isdefaultumer";
	public static final String ContactID ="contactid";
	public static final String Outer_ID = "outer_id";
	public static final String Outer_ID1 = "outer_id1";
	public static final String Outer_ID2 = "outer_id2";
	public static final String Outer_ID3 = "outer_id3";
	public static final String Outer_ID4 = "outer_id4";
	public static final String State = "state";
	public static final String isMultiPeople="ismultipeople";
	/**
	 * Projection for every full-row read. queryisContainOne, both queryDisplayName methods,
	 * queryAll, queryAllLocalContact and queryOneEnterpriseAllMember read the cursor by index 0 to
	 * 16 in exactly this order (contactid at 0, number at 1, through ismultipeople at 16).
	 * Inserting or reordering an entry shifts every one of those getString/getInt calls. _id is
	 * not selected.
	 */
	private String[] column={
			UnityContactDB.ContactID,
			UnityContactDB.NUMBER,
			UnityContactDB.NAME,
			UnityContactDB.WEiGHT,
			UnityContactDB.ENABLE,
			UnityContactDB.DISPLAY,
			UnityContactDB.LAST_DATE,
			UnityContactDB.UMID,
			UnityContactDB.Outer_ID,
			UnityContactDB.Outer_ID1,
			UnityContactDB.Outer_ID2,
			UnityContactDB.Outer_ID3,
			UnityContactDB.Outer_ID4,
			UnityContactDB.MEMO,
			UnityContactDB.isDefaultUmer,
			UnityContactDB.State,
			UnityContactDB.isMultiPeople
	};
	
	/**
	 * No writer puts _id, so SQLite assigns the integer primary key on insert. "if not exists"
	 * makes this a no-op when the table is already present.
	 */
	public static final String DB_CREATE = "create table if not exists "
			+UnityContactDB.TABLE_NAME+" ("
			+UnityContactDB.ID + " integer primary key,"
			+ UnityContactDB.ContactID+" text,"
			+ UnityContactDB.NUMBER+" text,"
			+UnityContactDB.NAME + " text,"
			+UnityContactDB.WEiGHT + " integer,"
			+UnityContactDB.ENABLE + " integer,"
			+UnityContactDB.DISPLAY+ " integer,"
			+UnityContactDB.LAST_DATE + " integer64,"
			+UnityContactDB.UMID + " integer,"
			+UnityContactDB.Outer_ID +" integer, "
			+UnityContactDB.Outer_ID1 + " text,"
			+UnityContactDB.Outer_ID2 +" text, "
			+UnityContactDB.Outer_ID3 + " text,"
			+UnityContactDB.Outer_ID4 +" text, "
			+UnityContactDB.MEMO +" text,"
			+UnityContactDB.isDefaultUmer +" integer, "
			+UnityContactDB.State +" integer ,"
			+UnityContactDB.isMultiPeople +" integer )"
			;
	
	
	
	
	/**
	 * Null until open (or the reopen in isContainOne / UpdateContactNameByContactId) assigns it.
	 * Calls made before that fail on a null handle.
	 */
	private SQLiteDatabase mySQLiteDB;
	private Context context;
	
	/**
	 * Only stores the Context; no database work happens until open.
	 */
	public UnityContactDB(Context context){
		this.context=context;
	}
	
	/**
	 * Calls UMDBHelper.getUMDBHelper with the application context rather than the passed one, then
	 * takes the handle from UMDBHelper.getSQLiteDb. isContainOne follows the same order: helper
	 * call first, then handle fetch.
	 */
	public void open(){
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	
	public void close(){
		
	}
	// 插入数据
	public void insertOneData(String Name,String Number,int umid,int Weight, int ENABLE,int DISPLAY,long lastDate,
			String contactID,
			String outer_id, String outer_id1,String outer_id2, String outer_id3,String outer_id4,String Memo,int isDefaultUmer,int isMultiUmer, int State){
		// Puts the seventeen values for every column except _id, keyed by the column constants, so
		// the order of the put calls does not matter. The parameter isMultiUmer goes to
		// ismultipeople. insert returns the new row id, or -1 on failure, and that value is not
		// used here. The catch only sees thrown exceptions, such as a null handle.
		try{
			ContentValues values = new ContentValues();
			values.put(UnityContactDB.NAME, Name);
			values.put(UnityContactDB.NUMBER, Number);
			values.put(UnityContactDB.UMID, umid);
			values.put(UnityContactDB.WEiGHT, Weight);
			values.put(UnityContactDB.ENABLE, ENABLE);
			values.put(UnityContactDB.DISPLAY, DISPLAY);
			values.put(UnityContactDB.LAST_DATE, lastDate);
			values.put(UnityContactDB.ContactID, contactID);
			values.put(UnityContactDB.Outer_ID, outer_id);
			values.put(UnityContactDB.Outer_ID1, outer_id1);
			values.put(UnityContactDB.Outer_ID2, outer_id2);
			values.put(UnityContactDB.Outer_ID3, outer_id3);
			values.put(UnityContactDB.Outer_ID4, outer_id4);
			values.put(UnityContactDB.MEMO, Memo);
			values.put(UnityContactDB.isDefaultUmer, isDefaultUmer);
			values.put(UnityContactDB.isMultiPeople, isMultiUmer);
			values.put(UnityContactDB.State, State);
			mySQLiteDB.insert(UnityContactDB.TABLE_NAME, null, values);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// 插入一批联系人数据bean
	public void insertMore(List<UnityContactDataBean> contacts){
		// All per-contact inserts share one transaction, so N rows commit once instead of N times.
		// Each insertOneData catches its own exceptions, so one failing contact does not stop the
		// others from committing. An empty list begins and commits an empty transaction.
		mySQLiteDB.beginTransaction();
		for(UnityContactDataBean contact : contacts){
			insertOneData(contact);
		}
		// Must come before endTransaction; without it, endTransaction rolls back every row
		// inserted in the loop.
		mySQLiteDB.setTransactionSuccessful();
		mySQLiteDB.endTransaction();
	}
	// 插入一条联系人数据bean
	public void insertOneData(UnityContactDataBean contact){
		// Same column mapping as the parameter overload, with values taken from the bean's
		// getters. A null contact throws inside the try and is printed, and nothing is inserted.
		try{
			ContentValues values = new ContentValues();
			values.put(UnityContactDB.NAME, contact.getName());
			values.put(UnityContactDB.NUMBER, contact.getNumber());
			values.put(UnityContactDB.UMID, contact.getUMID());
			values.put(UnityContactDB.WEiGHT, contact.getWeight());
			values.put(UnityContactDB.ENABLE, contact.getEnable());
			values.put(UnityContactDB.DISPLAY, contact.getDisplay());
			values.put(UnityContactDB.LAST_DATE, contact.getLAST_DATE());
			values.put(UnityContactDB.ContactID, contact.getContactID());
			values.put(UnityContactDB.Outer_ID, contact.getOuter_ID());
			values.put(UnityContactDB.Outer_ID1, contact.getOuter_ID1());
			values.put(UnityContactDB.Outer_ID2, contact.getOuter_ID2());
			values.put(UnityContactDB.Outer_ID3, contact.getOuter_ID3());
			values.put(UnityContactDB.Outer_ID4, contact.getOuter_ID4());
			values.put(UnityContactDB.MEMO, contact.getMEMO());
			values.put(UnityContactDB.isDefaultUmer, contact.getIsDefaultUmer());
			values.put(UnityContactDB.isMultiPeople, contact.getIsMultiPeople());
			values.put(UnityContactDB.State, contact.getState());
			mySQLiteDB.insert(UnityContactDB.TABLE_NAME, null, values);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	//更新数据库
		public void updateOneData(String Name,String Number,int umid,int Weight, int ENABLE,int DISPLAY,long lastDate,
				String contactID,
				String outer_id, String outer_id1,String outer_id2, String outer_id3,String outer_id4,String Memo,int isDefaultUmer,int isMultiUmer, int State){
			try{
				ContentValues values = new ContentValues();
				values.put(UnityContactDB.NAME, Name);
				values.put(UnityContactDB.NUMBER, Number);
				values.put(UnityContactDB.UMID, umid);
				values.put(UnityContactDB.WEiGHT, Weight);
				values.put(UnityContactDB.ENABLE, ENABLE);
				values.put(UnityContactDB.DISPLAY, DISPLAY);
				values.put(UnityContactDB.LAST_DATE, lastDate);
				values.put(UnityContactDB.ContactID, contactID);
				values.put(UnityContactDB.Outer_ID, outer_id);
				values.put(UnityContactDB.Outer_ID1, outer_id1);
				values.put(UnityContactDB.Outer_ID2, outer_id2);
				values.put(UnityContactDB.Outer_ID3, outer_id3);
				values.put(UnityContactDB.Outer_ID4, outer_id4);
				values.put(UnityContactDB.MEMO, Memo);
				values.put(UnityContactDB.isDefaultUmer, isDefaultUmer);
				values.put(UnityContactDB.isMultiPeople, isMultiUmer);
				values.put(UnityContactDB.State, State);
				
				// The key is the same umid, number, outer_id and outer_id1 that the values
				// rewrite, so this updates rows in place but cannot move a row to a different key.
				// If nothing matches, update returns 0, which is discarded, and no row is
				// inserted. Example: umid 5, number "100", outer_id "1", outer_id1 "a" changes
				// only rows holding exactly those four values.
				mySQLiteDB.update(UnityContactDB.TABLE_NAME, values, UnityContactDB.UMID+"=? and "+UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=? and "+UnityContactDB.Outer_ID1+"=?", new String[]{umid+"",Number,outer_id,outer_id1});

			}catch(Exception e){
				e.printStackTrace();
			}
		}
		//更新数据库 
		public void updateOneData(UnityContactDataBean unity){
			
			// The row is keyed by umid, number, outer_id and outer_id1, for any outer_id. The
			// values also rewrite those same columns with the bean's values.
			try {
				ContentValues values = new ContentValues();
				values.put(UnityContactDB.NAME, unity.getName());
				values.put(UnityContactDB.NUMBER, unity.getNumber());
				values.put(UnityContactDB.UMID, unity.getUMID());
				values.put(UnityContactDB.WEiGHT, unity.getWeight());
				values.put(UnityContactDB.ENABLE, unity.getEnable());
				values.put(UnityContactDB.DISPLAY, unity.getDisplay());
				values.put(UnityContactDB.LAST_DATE, unity.getLAST_DATE());
				values.put(UnityContactDB.ContactID, unity.getContactID());
				values.put(UnityContactDB.Outer_ID, unity.getOuter_ID());
				values.put(UnityContactDB.Outer_ID1, unity.getOuter_ID1());
				values.put(UnityContactDB.Outer_ID2, unity.getOuter_ID2());
				values.put(UnityContactDB.Outer_ID3, unity.getOuter_ID3());
				values.put(UnityContactDB.Outer_ID4, unity.getOuter_ID4());
				values.put(UnityContactDB.MEMO, unity.getMEMO());
				values.put(UnityContactDB.isDefaultUmer, unity.getIsDefaultUmer());
				values.put(UnityContactDB.isMultiPeople,unity.getIsMultiPeople());
				values.put(UnityContactDB.State, unity.getState());
				String selection=UnityContactDB.UMID+"=? and "+UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=? and "+UnityContactDB.Outer_ID1+"=?";
				// Integers are bound as strings with +"". The umid and outer_id columns have
				// integer affinity, so SQLite converts "5" to 5 before comparing.
				String [] selectygs = new String[]{unity.getUMID()+"",unity.getNumber(),unity.getOuter_ID()+"",unity.getOuter_ID1()};
				int outerID = unity.getOuter_ID();
				switch (outerID) {
					case 1://本地联系人
						selection=UnityContactDB.UMID+"=? and "+UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=? and "+UnityContactDB.Outer_ID1+"=?";
						selectygs = new String[]{unity.getUMID()+"",unity.getNumber(),unity.getOuter_ID()+"",unity.getOuter_ID1()};
						break;
					case 2:// 企业联系人
						selection=UnityContactDB.UMID+"=? and "+UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=? and "+UnityContactDB.Outer_ID1+"=?";
						selectygs = new String[]{unity.getUMID()+"",unity.getNumber(),unity.getOuter_ID()+"",unity.getOuter_ID1()};
						break;
					case 3:
						selection=UnityContactDB.UMID+"=? and "+UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=? and "+UnityContactDB.Outer_ID1+"=?";
						selectygs = new String[]{unity.getUMID()+"",unity.getNumber(),unity.getOuter_ID()+"",unity.getOuter_ID1()};
						break;
					case 4:
						selection=UnityContactDB.UMID+"=? and "+UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=? and "+UnityContactDB.Outer_ID1+"=?";
						selectygs = new String[]{unity.getUMID()+"",unity.getNumber(),unity.getOuter_ID()+"",unity.getOuter_ID1()};
						break;
				
				default:
					break;
				}
				
				// update's count of changed rows is not returned; an unmatched key leaves the
				// table unchanged.
				mySQLiteDB.update(UnityContactDB.TABLE_NAME, values, selection, selectygs);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		}
	
	//删除数据库
		public void deleteAll(){
			try {
				// A null where clause makes delete remove every row while keeping the table.
				mySQLiteDB.delete(UnityContactDB.TABLE_NAME, null,null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//删除联系人数据   参数为联系人的数据属性 UmID 和 Number,
		public int deleteOne(UnityContactDataBean unity){
			// Chooses the delete key from which fields the bean has. Returns the count of deleted
			// rows, or 0 when none matched or an exception was caught.
			int result=0;
			try {
				//删除一条默认值。
				String whereClause = UnityContactDB.UMID+"=? and "+UnityContactDB.NUMBER+" =? and "+UnityContactDB.Outer_ID+" =?";
				String [] whereargs = {unity.getUMID()+"",unity.getNumber(),unity.getOuter_ID()+""};
				
				// A non-empty ContactID takes priority. The value from getContactID is matched
				// against the outer_id1 column, not contactid, together with outer_id. Example:
				// ContactID "42" and Outer_ID 1 delete rows with outer_id1 = '42' and outer_id =
				// '1'. A null ContactID throws here and the method returns 0.
				if (unity.ContactID.length() > 0){
					whereClause = UnityContactDB.Outer_ID1+"=? and "+UnityContactDB.Outer_ID+" =?";
					whereargs = new String[]{unity.getContactID(),unity.getOuter_ID()+""};
				}
				else {
					// With no ContactID and umid 0, umid is dropped from the key, so rows stored
					// without a umid are still found by number and outer_id. A nonzero umid keeps
					// the three-column default.
					if (unity.getUMID()==0){
						whereClause = UnityContactDB.NUMBER+" =? and "+UnityContactDB.Outer_ID+" =?";
						whereargs = new String[]{unity.getNumber(),unity.getOuter_ID()+""};
					}
				}
				
				result = mySQLiteDB.delete(UnityContactDB.TABLE_NAME, whereClause, whereargs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		//删除联系人数据   参数为联系人的数据属性 UmID 和 Number,
		public int deleteOne1(UnityContactDataBean unity){
			int result=0;
			try {
				// 删除一条默认值。
				String whereClause = UnityContactDB.UMID + "=? and " + UnityContactDB.NUMBER + " =? and "
						+ UnityContactDB.Outer_ID + " =? and " + UnityContactDB.Outer_ID1 + " =?";
				// This four-column default stays for every outer_id other than 2 and 3, and for
				// the case-3 paths that assign nothing.
				String[] whereargs = { unity.getUMID() + "", unity.getNumber(),
						unity.getOuter_ID() + "", unity.getOuter_ID1() };

				switch (unity.Outer_ID) {
				case 2:// 企业联系人
						// For outer_id 2, umid is never part of the key. A non-empty outer_id2
						// narrows the match to number, outer_id, outer_id1 and outer_id2. An empty
						// one matches every row with that number, outer_id and outer_id1, whatever
						// its outer_id2. A null outer_id2 throws, and the method returns 0.
						if (unity.getOuter_ID2().length()>0) {
							whereClause = UnityContactDB.NUMBER + " =? and " + UnityContactDB.Outer_ID
									+ " =? and " + UnityContactDB.Outer_ID1 + " =? and "+
									UnityContactDB.Outer_ID2 + "=?";
							whereargs = new String[] { unity.getNumber(), unity.getOuter_ID() + "",
									unity.getOuter_ID1() ,unity.getOuter_ID2()};
						}else{
							whereClause = UnityContactDB.NUMBER + " =? and " + UnityContactDB.Outer_ID
									+ " =? and " + UnityContactDB.Outer_ID1 + " =?";
							whereargs = new String[] { unity.getNumber(), unity.getOuter_ID() + "",
									unity.getOuter_ID1() };

						}
					break;
				case 3:
					// For outer_id 3 with a non-empty outer_id1, number is preferred over umid. If
					// number is empty and umid is 0 or below, or if outer_id1 is empty, the
					// four-column default stays, including number = '' and umid = '0'.
					if (unity.Outer_ID1.length()>0) {
						if (unity.Number.length() >0) {
							whereClause = UnityContactDB.NUMBER + " =? and " + UnityContactDB.Outer_ID
									+ " =? and " + UnityContactDB.Outer_ID1 + " =?";
							whereargs = new String[] { unity.getNumber(), unity.getOuter_ID() + "",
									unity.getOuter_ID1() };
						} else{
							if (unity.UMID>0) {
								whereClause = UnityContactDB.UMID + " =? and " + UnityContactDB.Outer_ID
										+ " =? and " + UnityContactDB.Outer_ID1 + " =?";
								whereargs = new String[] { unity.getUMID()+"", unity.getOuter_ID() + "",
										unity.getOuter_ID1() };
							}
						}
					}
					
					break;

				default:
					break;
				}
				
				// Example: Outer_ID 3, Outer_ID1 "g1", empty Number and UMID 7 delete rows with
				// umid = 7, outer_id = 3 and outer_id1 = 'g1'.
				result = mySQLiteDB.delete(UnityContactDB.TABLE_NAME, whereClause, whereargs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		//删除联系人数据   参数为联系人的数据属性 UmID 和 Number,
		public int deleteOne2(UnityContactDataBean unity, String  sqlString ,String[] selectArgs){
			int result=0;
			try {
				// 删除一条默认值。
				String whereClause = UnityContactDB.UMID + "=? and " + UnityContactDB.NUMBER + " =? and "
						+ UnityContactDB.Outer_ID + " =? and " + UnityContactDB.Outer_ID1 + " =?";
				String[] whereargs = { unity.getUMID() + "", unity.getNumber(),
						unity.getOuter_ID() + "", unity.getOuter_ID1() };

				switch (unity.Outer_ID) {
				case 2:// 企业联系人
						if (unity.getOuter_ID2().length()>0) {
							whereClause = UnityContactDB.NUMBER + " =? and " + UnityContactDB.Outer_ID
									+ " =? and " + UnityContactDB.Outer_ID1 + " =? and "+
									UnityContactDB.Outer_ID2 + "=?";
							whereargs = new String[] { unity.getNumber(), unity.getOuter_ID() + "",
									unity.getOuter_ID1() ,unity.getOuter_ID2()};
						}else{
							
							// This is the only difference from deleteOne1. For outer_id 2 with an
							// empty outer_id2, the caller's clause and arguments are used as
							// given, so the number of ? in sqlString must equal selectArgs'
							// length. A null sqlString here deletes every row, as deleteAll does.
							// On all other paths both parameters are ignored.
							whereClause = sqlString;
							whereargs =selectArgs;

						}
					break;
				case 3:
					if (unity.Outer_ID1.length()>0) {
						if (unity.Number.length() >0) {
							whereClause = UnityContactDB.NUMBER + " =? and " + UnityContactDB.Outer_ID
									+ " =? and " + UnityContactDB.Outer_ID1 + " =?";
							whereargs = new String[] { unity.getNumber(), unity.getOuter_ID() + "",
									unity.getOuter_ID1() };
						} else{
							if (unity.UMID>0) {
								whereClause = UnityContactDB.UMID + " =? and " + UnityContactDB.Outer_ID
										+ " =? and " + UnityContactDB.Outer_ID1 + " =?";
								whereargs = new String[] { unity.getUMID()+"", unity.getOuter_ID() + "",
										unity.getOuter_ID1() };
							}
						}
					}
					
					break;

				default:
					break;
				}
				
				result = mySQLiteDB.delete(UnityContactDB.TABLE_NAME, whereClause, whereargs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		// 查询判断联系人数据库中是否存在数据
		public boolean isExistContactData(){
			boolean result=false;
			int number=0;
			Cursor cursor=null;
			String []columns={UnityContactDB.NUMBER,UnityContactDB.UMID,UnityContactDB.NAME};
			
			try{
				// Reads three columns of every row only to count them; the result is true when at
				// least one row exists. A caught exception leaves false, and finally closes any
				// cursor that was obtained.
				cursor=mySQLiteDB.query(UnityContactDB.TABLE_NAME, columns, null, null, null, null, null);
				if(cursor==null)
					return false;
				number=cursor.getCount();
				if(number>0){
					result=true;
				}
					
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor!=null)
					cursor.close();
				}
			return result;
		}
		
		// 查询判断该号码是否在本地联系人中
		public boolean isContainNum(String Number){
			boolean result=false;
			int number=0;
			Cursor cursor=null;
			String []columns={UnityContactDB.NUMBER};
			String [] selectygs = {Number};
			
			try{
				// outer_id 1 is written into the SQL and only the number is bound; "==" is
				// SQLite's other spelling of "=". Returns true if any such row exists.
				cursor=mySQLiteDB.query(UnityContactDB.TABLE_NAME, columns, UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"==1", selectygs, null, null, null);
				if(cursor==null)
					return false;
				number=cursor.getCount();
				if(number>0){
					result=true;
				}
					
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor!=null)
					cursor.close();
				}
			return result;
		}
		
		
		// 此方法仅仅是确定联系人 在联系人表里面是否存在。
		public boolean isContainOne(UnityContactDataBean unity){
			boolean result=false;
			int number=0;
			Cursor cursor=null;
			String []columns={UnityContactDB.NUMBER};
			// The arguments follow the where clause below: number, outer_id, outer_id1, umid.
			// Reordering one without the other mismatches the bindings.
			String [] selectygs = {unity.getNumber(),unity.getOuter_ID()+"",unity.getOuter_ID1(),unity.getUMID()+""};
			// If the handle is null or closed, the helper is created when UMDBHelper.dbHelper is
			// still null, and the handle is replaced from getSQLiteDb2, not the getSQLiteDb that
			// open uses. This lets the check run even if open was never called or the handle has
			// been closed.
			if (mySQLiteDB != null) {
				if (!mySQLiteDB.isOpen()) {
					if (UMDBHelper.dbHelper == null) {
						UMDBHelper.getUMDBHelper(context .getApplicationContext());
					}
					mySQLiteDB = UMDBHelper.getSQLiteDb2();
				}
			}else {
				if (UMDBHelper.dbHelper == null) {
					UMDBHelper.getUMDBHelper(context .getApplicationContext());
				}
				mySQLiteDB = UMDBHelper.getSQLiteDb2();
			}
						
			try{
				cursor=mySQLiteDB.query(UnityContactDB.TABLE_NAME, columns, UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=?  and "+UnityContactDB.Outer_ID1+" =? and "+UnityContactDB.UMID+"=?", selectygs, null, null, null);
				if(cursor==null)
					return false;
				number=cursor.getCount();
				if(number>0){
					result=true;
				}
					
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor!=null)
					cursor.close();
				}
			return result;
		}
		
		
		
		
		
		// 查询确定 联系人是否在表中存在，存在的话，返回本条数据
		public UnityContactDataBean queryisContainOne(UnityContactDataBean unity){
			UnityContactDataBean contact = null;
			
			Cursor cursor=null;
			String []columns=column;
						
			try{
				String [] selectygs = {unity.getNumber(),unity.getOuter_ID()+"",unity.getOuter_ID1(),unity.getUMID()+""};
				cursor=mySQLiteDB.query(UnityContactDB.TABLE_NAME, columns, UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+"=? and "+UnityContactDB.Outer_ID1+" =? and "+UnityContactDB.UMID+"=?", selectygs, null, null, null);
				if(cursor==null)
					return null;
				int number=cursor.getCount();
				// Same four-column match as isContainOne. Returns the first matching row as a
				// bean, or null when nothing matches, the cursor is null or an exception is
				// caught. No ORDER BY is given, so when several rows match, which one comes first
				// is not fixed.
				if (number > 0) {
					cursor.moveToFirst();
					
					// Indexes 0 to 16 follow the column array. The constructor takes name before
					// number and ismultipeople before state, unlike the read order, and the same
					// argument order recurs in every reader below.
					String contactid = cursor.getString(0);
					String number1 = cursor.getString(1);
					String name = cursor.getString(2);
					int weight = cursor.getInt(3);
					int enable = cursor.getInt(4);
					int display = cursor.getInt(5);
					long lastDate = cursor.getLong(6);
					int umid = cursor.getInt(7);
					int outer_id = cursor.getInt(8);
					String outer_id1 = cursor.getString(9);
					String outer_id2 = cursor.getString(10);
					String outer_id3 = cursor.getString(11);
					String outer_id4 = cursor.getString(12);
					String memo = cursor.getString(13);
					int isdefaultUmer = cursor.getInt(14);
					int state = cursor.getInt(15);
					int ismultiPeple = cursor.getInt(16);
					
					 contact = new UnityContactDataBean(contactid,
							 name, number1,weight, enable,display,lastDate,umid,
							 outer_id,outer_id1,outer_id2,outer_id3,outer_id4, memo,isdefaultUmer,ismultiPeple,state);
				}
				
				cursor.close();
			}catch(Exception e){
				e.printStackTrace();
				contact = null;
			}
			return contact;
		}
		
		
		
		
		//根据 number 或UMid 号从表中取显示名
		public String queryDisplayName(UnityContactDataBean unity){
			String DisplayName = "";
		
		Cursor cursor=null;
		try{
			String strNumber=unity.getNumber();
			String strUmid  = unity.getUMID()+"";
			String []columns=column;
			String [] selectygs = {strNumber,strUmid};
			String there = UnityContactDB.NUMBER+"=? and "+UnityContactDB.UMID+"=?  ";
			// Picks the clause from the identifiers it has. Number with umid 0 matches on number;
			// an empty number with umid > 0 matches on umid; an empty number with umid 0 returns a
			// fixed placeholder string without querying. Any other mix, including a negative umid
			// with an empty number, matches on both columns. A null number throws and "" is
			// returned.
			if (strNumber.length()>0 && unity.getUMID()==0 ) {// 知道了number 查名字
				there = UnityContactDB.NUMBER+"=? ";
				selectygs = new String[]{strNumber};
			}else if (strNumber.length() ==0 && unity.getUMID()>0) {
				there = UnityContactDB.UMID+"=? ";
				selectygs = new String[]{strUmid};
			}else if (strNumber.length() ==0 && unity.getUMID()==0) {
				return "未知联系人";
			}
			
			// Rows are ordered by weight ascending, so the first row the loop accepts is the
			// lowest-weight match.
			cursor=mySQLiteDB.query(UnityContactDB.TABLE_NAME, columns, there, selectygs, null, null, UnityContactDB.WEiGHT);
			int orgid = 0;
			// orgid stays 0 when MyApp.myApp is null, and in that case no weight-2 row can be
			// accepted.
			if (MyApp.myApp  != null) {
				orgid = MyApp.myApp.getOrgid();
			}
			if((cursor!=null)&&cursor.getCount()>0){
				int leng=cursor.getCount();
				for(int i=0;i<leng;i++)
				{
					cursor.moveToPosition(i);
					String contactid = cursor.getString(0);
					String number = cursor.getString(1);
					String name = cursor.getString(2);
					int weight = cursor.getInt(3);
					int enable = cursor.getInt(4);
					int display = cursor.getInt(5);
					long lastDate = cursor.getLong(6);
					int umid = cursor.getInt(7);
					int outer_id = cursor.getInt(8);
					String outer_id1 = cursor.getString(9);
					String outer_id2 = cursor.getString(10);
					String outer_id3 = cursor.getString(11);
					String outer_id4 = cursor.getString(12);
					String memo = cursor.getString(13);
					int isdefaultUmer = cursor.getInt(14);
					int state = cursor.getInt(15);
					int ismultiPeple = cursor.getInt(16);
					
					UnityContactDataBean contact2 = new UnityContactDataBean(contactid,
							 name, number,weight, enable,display,lastDate,umid,
							 outer_id,outer_id1,outer_id2,outer_id3,outer_id4, memo,isdefaultUmer,ismultiPeple,state);
					// Because the outer test already requires orgid != 0, a weight-2 row is taken
					// only when orgid's decimal string equals its outer_id1. Example: orgid 12
					// accepts outer_id1 "12" and skips "15". Rows of any other weight are taken at
					// once. If every row is skipped, the result stays "".
					if (weight == 2) {// 企业联系人，只取当前企业的记录
						if (orgid != 0) {
							if (orgid ==0 || (orgid==0 || ((orgid+"")).equals(outer_id1))) {
								DisplayName = name;
								break;
							}
						}
						
					}else {
						DisplayName = name;
						break;
					}
					
				}
			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
			
		if(cursor!=null)
			cursor.close();
		return DisplayName;
}
		
		public List<UnityContactDataBean> queryAll(){
			List<UnityContactDataBean> contacts=new ArrayList<UnityContactDataBean>();;
			Cursor cursor=null;
			// Returns only rows with display 0, as a DISTINCT query over the column array, so rows
			// equal in all 17 selected columns collapse into one because _id is not selected.
			// Results are ordered by weight ascending. An empty table or a caught exception gives
			// an empty list, never null.
			String selection="display=0";
		try{
			cursor=mySQLiteDB.query(true,UnityContactDB.TABLE_NAME, column, selection, null, null, null, UnityContactDB.WEiGHT, null);
			if(cursor!=null&&cursor.getCount()>0){
				cursor.moveToFirst();
				// The getCount check above guarantees moveToFirst lands on a row; do/while then
				// reads each row exactly once.
				do {
					String contactid = cursor.getString(0);
					String number = cursor.getString(1);
					String name = cursor.getString(2);
					int weight = cursor.getInt(3);
					int enable = cursor.getInt(4);
					int display = cursor.getInt(5);
					long lastDate = cursor.getLong(6);
					int umid = cursor.getInt(7);
					int outer_id = cursor.getInt(8);
					String outer_id1 = cursor.getString(9);
					String outer_id2 = cursor.getString(10);
					String outer_id3 = cursor.getString(11);
					String outer_id4 = cursor.getString(12);
					String memo = cursor.getString(13);
					int isdefaultUmer = cursor.getInt(14);
					int state = cursor.getInt(15);
					int ismultiPeple = cursor.getInt(16);
					
					UnityContactDataBean contact = new UnityContactDataBean(contactid,
							 name, number,weight, enable,display,lastDate,umid,
							 outer_id,outer_id1,outer_id2,outer_id3,outer_id4, memo,isdefaultUmer,ismultiPeple,state);
					contacts.add(contact);
				} while (cursor.moveToNext());
				
			}
		
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
			
		if(cursor!=null)
			cursor.close();
		return contacts;
	}
		/**
		 * 查询所有的个人联系人
		 */
		public List<UnityContactDataBean> queryAllLocalContact(){
			List<UnityContactDataBean> contacts=new ArrayList<UnityContactDataBean>();;
			Cursor cursor=null;
			// Selects rows with outer_id 1 and isdefaultumer 1, distinct and ordered by outer_id2.
			// The beans store outer_id2 as text, so the rows sort by string comparison ("10"
			// before "9").
			String selection ="outer_id=1 and isdefaultumer=1";
			try{
				cursor=mySQLiteDB.query(true,UnityContactDB.TABLE_NAME, column, selection, null, null, null, UnityContactDB.Outer_ID2, null);
				if(cursor!=null&&cursor.getCount()>0){
					cursor.moveToFirst();
					do {
						String contactid = cursor.getString(0);
						String number = cursor.getString(1);
						String name = cursor.getString(2);
						int weight = cursor.getInt(3);
						int enable = cursor.getInt(4);
						int display = cursor.getInt(5);
						long lastDate = cursor.getLong(6);
						int umid = cursor.getInt(7);
						int outer_id = cursor.getInt(8);
						String outer_id1 = cursor.getString(9);
						String outer_id2 = cursor.getString(10);
						String outer_id3 = cursor.getString(11);
						String outer_id4 = cursor.getString(12);
						String memo = cursor.getString(13);
						int isdefaultUmer = cursor.getInt(14);
						int state = cursor.getInt(15);
						int ismultiPeple = cursor.getInt(16);
						
						UnityContactDataBean contact = new UnityContactDataBean(contactid,
								 name, number,weight, enable,display,lastDate,umid,
								 outer_id,outer_id1,outer_id2,outer_id3,outer_id4, memo,isdefaultUmer,ismultiPeple,state);
						contacts.add(contact);
					} while (cursor.moveToNext());
					
				}
			
			
			}catch(Exception e){
				e.printStackTrace();
			}
			
				
			if(cursor!=null)
				cursor.close();
			return contacts;
		}
		/**
		 * 查询一个企业所有的成员
		 */
		public List<UnityContactDataBean> queryOneEnterpriseAllMember(int orgid){
			List<UnityContactDataBean> contacts=new ArrayList<UnityContactDataBean>();;
			Cursor cursor=null;
			// Members of one organization are rows with outer_id 2 whose outer_id1 equals orgid's
			// decimal string; for example, orgid 8 binds "8". They are ordered by outer_id2 and
			// are distinct over the selected columns.
			String selection = "outer_id1=? And outer_id=2  ";
			String [] selectygs = {orgid+""};
			try{
				cursor=mySQLiteDB.query(true,UnityContactDB.TABLE_NAME, column, selection, selectygs, null, null, UnityContactDB.Outer_ID2, null);
				if(cursor!=null&&cursor.getCount()>0){
					cursor.moveToFirst();
					do {
						String contactid = cursor.getString(0);
						String number = cursor.getString(1);
						String name = cursor.getString(2);
						int weight = cursor.getInt(3);
						int enable = cursor.getInt(4);
						int display = cursor.getInt(5);
						long lastDate = cursor.getLong(6);
						int umid = cursor.getInt(7);
						int outer_id = cursor.getInt(8);
						String outer_id1 = cursor.getString(9);
						String outer_id2 = cursor.getString(10);
						String outer_id3 = cursor.getString(11);
						String outer_id4 = cursor.getString(12);
						String memo = cursor.getString(13);
						int isdefaultUmer = cursor.getInt(14);
						int state = cursor.getInt(15);
						int ismultiPeple = cursor.getInt(16);
						
						UnityContactDataBean contact = new UnityContactDataBean(contactid,
								 name, number,weight, enable,display,lastDate,umid,
								 outer_id,outer_id1,outer_id2,outer_id3,outer_id4, memo,isdefaultUmer,ismultiPeple,state);
						contacts.add(contact);
					} while (cursor.moveToNext());
					
				}
			
			
			}catch(Exception e){
				e.printStackTrace();
			}
			
				
			if(cursor!=null)
				cursor.close();
			return contacts;
		}
		
		//根据 number 或UMid 号从表中取显示名，isLoalUnity 为 1 时只查本地联系人
				public String queryDisplayName(UnityContactDataBean unity,int isLoalUnity){
					String DisplayName = "";
				
				Cursor cursor=null;
				String []columns=column;
				String there = UnityContactDB.NUMBER+"=? and "+UnityContactDB.UMID+"=?  ";
				String [] selectygs = {unity.getNumber(),unity.getUMID()+""};
				String strNumber=unity.getNumber();
				String strUmid  = unity.getUMID()+"";
					// Unlike the one-argument version, the number/umid branching runs only when
					// isLoalUnity is 1, and those branches add outer_id = 1. With isLoalUnity 1
					// and both identifiers present, or with any other isLoalUnity, the query
					// matches number and umid together and has no outer_id filter.
					if (isLoalUnity==1) {
						if (strNumber.length()>0 && unity.getUMID()==0 ) {// 知道了number 查名字
							there = UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+" =1";
							selectygs = new String[]{strNumber};
						}else if (strNumber.length() ==0 && unity.getUMID()>0) {
							there = UnityContactDB.UMID+"=? and "+UnityContactDB.Outer_ID+" =1";
							selectygs = new String[]{strUmid};
						}else if (strNumber.length() ==0 && unity.getUMID()==0) {
							return "未知联系人";
						}
					}
					
					// This query and the reads below sit outside any try, so exceptions from here
					// on reach the caller instead of producing "".
					cursor=mySQLiteDB.query(UnityContactDB.TABLE_NAME, columns, there, selectygs, null, null, UnityContactDB.WEiGHT);
					int orgid = 0;
					// This condition tests MyApp.myApp.company, where the other queryDisplayName
					// tests MyApp.myApp; orgid stays 0 when company is null.
					if (MyApp.myApp.company != null) {
						orgid = MyApp.myApp.getOrgid();
					}
					
					if((cursor!=null)&cursor.getCount()>0){
						int leng=cursor.getCount();
						for(int i=0;i<leng;i++)
						{
							cursor.moveToPosition(i);
							
							String contactid = cursor.getString(0);
							String number = cursor.getString(1);
							String name = cursor.getString(2);
							int weight = cursor.getInt(3);
							int enable = cursor.getInt(4);
							int display = cursor.getInt(5);
							long lastDate = cursor.getLong(6);
							int umid = cursor.getInt(7);
							int outer_id = cursor.getInt(8);
							String outer_id1 = cursor.getString(9);
							String outer_id2 = cursor.getString(10);
							String outer_id3 = cursor.getString(11);
							String outer_id4 = cursor.getString(12);
							String memo = cursor.getString(13);
							int isdefaultUmer = cursor.getInt(14);
							int state = cursor.getInt(15);
							int ismultiPeple = cursor.getInt(16);
							
							UnityContactDataBean contact2 = new UnityContactDataBean(contactid,
									 name, number,weight, enable,display,lastDate,umid,
									 outer_id,outer_id1,outer_id2,outer_id3,outer_id4, memo,isdefaultUmer,ismultiPeple,state);
							// Same acceptance rule as the one-argument version. A weight-2 row is
							// taken only when orgid is nonzero and equals its outer_id1 as a
							// string; any other weight is taken at once.
							if (weight == 2) {// 企业联系人，只取当前企业的记录
								if (orgid != 0) {
									if (orgid ==0 || (orgid==0 || ((orgid+"")).equals(outer_id1))) {
										DisplayName = name;
										break;
									}
								}
								
							}else {
								DisplayName = name;
								break;
							}
							
						}
					}
					
				if(cursor!=null)
					cursor.close();
				return DisplayName;
		}
		
		
		//更新联系人名字
		public int UpdateContactNameByContactId(String Id,String strName){
			int result = 0;
			String wheargs[]={Id};
			try{
				ContentValues values = new ContentValues();
				values.put(UnityContactDB.NAME, strName);
				// Reopens through open when the handle is null or closed, so this method works
				// without a prior open.
				if (mySQLiteDB == null || !mySQLiteDB.isOpen()) {
					open();
				}
				
				// Renames rows of outer_id 1 whose outer_id1 equals Id; Id is compared with
				// outer_id1, not the contactid column. Returns the number of rows renamed, or 0
				// when none matched or an exception was caught.
				result = mySQLiteDB.update(UnityContactDB.TABLE_NAME, values, UnityContactDB.Outer_ID1+"=? and "+UnityContactDB.Outer_ID+"==1", wheargs);
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
		
		// 按号码更新 umid 和状态。
		protected int UpdateContactUmidByNumber(int umid,String number,int outerid,int state){
			
			int result=0;
			
			try {
				ContentValues values = new ContentValues();
				values.put(UnityContactDB.UMID, umid);
				values.put(UnityContactDB.State, state);
				String [] selectygs = {number,outerid+""};
				// Sets umid and state on every row with this number and outer_id and returns how
				// many rows changed. Being protected, it is reachable only from this package and
				// subclasses.
				result = mySQLiteDB.update(UnityContactDB.TABLE_NAME, values, UnityContactDB.NUMBER+"=? and "+UnityContactDB.Outer_ID+" =?", selectygs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * 更新display字段
		 * @param orgid
		 * @param display
		 * @return
		 */
		public int updateEnterpriseMemberDisplay(int orgid,int OuterType, int display) {
			int result = 0;
			try {
				ContentValues values = new ContentValues();
				values.put(UnityContactDB.DISPLAY, display);
				String [] selectygs = {orgid +"",OuterType+""};
				// Sets display on every row whose outer_id1 equals orgid and whose outer_id equals
				// OuterType. queryAll lists only display 0 rows, so a nonzero value hides these
				// rows from it. Example: orgid 8, OuterType 2 and display 1 remove organization
				// 8's members from queryAll.
				result = mySQLiteDB.update(UnityContactDB.TABLE_NAME, values, UnityContactDB.Outer_ID1+"=? and "+UnityContactDB.Outer_ID+" =?", selectygs);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}


}
