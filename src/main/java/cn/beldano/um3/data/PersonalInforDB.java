/*
 * Stores personal profile records in one SQLite table, which the code reads and writes by a role
 * integer and a mobile number. Callers construct it with a Context and must call open() first,
 * which fetches the shared SQLiteDatabase that every other method uses through the sqlite field.
 * Writes copy PersonalInfor getters into ContentValues, and reads map a fixed column array back
 * onto setters by position. Every database call sits in a try block that prints the exception and
 * returns a fallback (nothing, false, 0 or null), so callers cannot tell a failure from an empty
 * result.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class PersonalInforDB {
	/**
	 * The table has _id plus twenty data columns; version, profession and role are integers and
	 * the rest are text. "if not exists" lets this statement run again without failing when the
	 * table is already there.
	 */
	public static final String DB_CREATE = "CREATE TABLE if not exists "
			+ "personalInfor" 
			+ " (_id INTEGER PRIMARY KEY,name text,sex text,job text,company text,address text,mobile"
			+ " text,phone text,email text,remark text,personalSite text,two_dimension_code text,fax text,age text"
			+ ",nickname text,location text,photoType text,photo text,version Integer,profession Integer,role Integer )";

	public static final String TABLE_NAME = "personalInfor";


	private UMDBHelper myUMDBHelper = null;
	/**
	 * Null until open() runs; every method dereferences it, so a call made before open() ends in
	 * its catch block and returns the fallback result.
	 */
	private SQLiteDatabase sqlite = null;
	private Context context = null;

	public PersonalInforDB(Context context) {
		this.context = context;
	}

	public void open() throws SQLException {
		// The helper is obtained first and its return value is discarded; only the static database
		// handle read on the next line is kept.
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		sqlite = UMDBHelper.getSQLiteDb();

	}

	/**
	 * Does nothing; the database taken in open() remains open for later calls.
	 */
	public void close() {
	}
	
	/**
	 * Writes all twenty data columns, taking role from the argument rather than from the object; a
	 * null object is ignored. The row id returned by insert (or -1 on failure) is discarded, and
	 * the schema has no unique constraint, so repeated calls can add several rows with the same
	 * mobile and role.
	 */
	public void inserOneData(PersonalInfor mpersonnalInfor,int role) {
		try {
			if (mpersonnalInfor != null) {
				ContentValues args = new ContentValues(20);
				args.put("name", mpersonnalInfor.getName());
				args.put("sex", mpersonnalInfor.getSex());
				args.put("job", mpersonnalInfor.getJob());
				args.put("company", mpersonnalInfor.getCompany());
				args.put("address", mpersonnalInfor.getAddress());
				args.put("mobile", mpersonnalInfor.getMobile());
				args.put("phone", mpersonnalInfor.getPhone());
				args.put("email", mpersonnalInfor.getEmail());
				args.put("remark", mpersonnalInfor.getRemark());
				args.put("personalSite", mpersonnalInfor.getPersonalSite());
				args.put("two_dimension_code", mpersonnalInfor.getTwo_dimension_code());
				args.put("fax", mpersonnalInfor.getFax());
				args.put("age", mpersonnalInfor.getAge());
				args.put("nickname", mpersonnalInfor.getNickname());
				args.put("location", mpersonnalInfor.getLocation());
				args.put("photoType", mpersonnalInfor.getPhotoType());
				args.put("photo", mpersonnalInfor.getPhoto());
				args.put("version", mpersonnalInfor.getVersion());
				args.put("profession", mpersonnalInfor.getProfession());
				args.put("role", role);
					
				sqlite.insert(TABLE_NAME, null, args);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * Overwrites seventeen columns on every row whose mobile and role match; mobile,
	 * two_dimension_code and role are not in the values, so they keep their stored contents. Role
	 * is bound as text, and the column's INTEGER affinity makes a bound "2" match a stored 2. A
	 * null object or no matching row changes nothing.
	 */
	public void updateOneData(PersonalInfor mpersonnalInfor,int role,String mobile) {
		try {
			if (mpersonnalInfor != null) {
				ContentValues args = new ContentValues(18);
				args.put("name", mpersonnalInfor.getName());
				args.put("sex", mpersonnalInfor.getSex());
				args.put("job", mpersonnalInfor.getJob());
				args.put("company", mpersonnalInfor.getCompany());
				args.put("address", mpersonnalInfor.getAddress());
				args.put("phone", mpersonnalInfor.getPhone());
				args.put("email", mpersonnalInfor.getEmail());
				args.put("remark", mpersonnalInfor.getRemark());
				args.put("personalSite", mpersonnalInfor.getPersonalSite());
				args.put("fax", mpersonnalInfor.getFax());
				args.put("age", mpersonnalInfor.getAge());
				args.put("nickname", mpersonnalInfor.getNickname());
				args.put("location", mpersonnalInfor.getLocation());
				args.put("photoType", mpersonnalInfor.getPhotoType());
				args.put("photo", mpersonnalInfor.getPhoto());
				args.put("version", mpersonnalInfor.getVersion());
				args.put("profession", mpersonnalInfor.getProfession());
					
				sqlite.update(TABLE_NAME, args, "mobile=? and role=?",new String[] {mobile,String.valueOf(role)});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * 删除所有个人信息记录
	 * 
	 * @return
	 */
	public boolean deleteAllData() {
		// A null where clause removes every row and returns the count, so an already empty table
		// yields false, the same as an error.
		try {
			return (sqlite.delete(TABLE_NAME, null, null) > 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public int deleteMyselfInfor(String role) {
		try {
			// Removes every row with this role and returns how many were removed; 0 means none
			// matched or the delete threw.
			return(sqlite.delete(TABLE_NAME, "role=?", new String[]{role}));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Reads only the first matching row. Index 3 is version in the from array, so a row with
	 * version 5 under role "1" returns 5. No matching row or an error also gives 0, the same as a
	 * stored version of 0.
	 */
	public int queryVersion(String role) {
		String[] from = { "name", "job", "company", "version","role" };
		Cursor cursor = null;
		try {
			cursor = sqlite.query(TABLE_NAME, from, "role=?", new String[] {role}, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursor.getInt(3);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor on every path, including the early return inside
			// the try block.
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	
	/**
	 * Returns a single PersonalInfor built from the first row with this role, or null when none
	 * match or the query fails.
	 */
	public PersonalInfor queryAllPersonalInfor(String role ) {
		// The cursor indices below follow this array, not the table order: profession is index 17
		// and version is 18, the reverse of their order in the table.
		String[] from = { "name", "sex", "job", "company", "address","mobile", "phone",
				"email","remark","personalSite","two_dimension_code","fax","age","nickname","location","photoType","photo","profession","version" };
		Cursor cursor = null;
		PersonalInfor pInfo = null;
		try {
			cursor = sqlite.query(TABLE_NAME, from, "role=?", new String[] {role}, null, null,null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					pInfo = new PersonalInfor();
					cursor.moveToFirst();
					pInfo.setName(cursor.getString(0));
					pInfo.setSex(cursor.getString(1));
					pInfo.setJob(cursor.getString(2));
					pInfo.setCompany(cursor.getString(3));
					pInfo.setAddress(cursor.getString(4));
					pInfo.setMobile(cursor.getString(5));
					pInfo.setPhone(cursor.getString(6));
					pInfo.setEmail(cursor.getString(7));
					pInfo.setRemark(cursor.getString(8));
					pInfo.setPersonalSite(cursor.getString(9));
					pInfo.setTwo_dimension_code(cursor.getString(10));
					pInfo.setFax(cursor.getString(11));
					pInfo.setAge(cursor.getString(12));
					pInfo.setNickname(cursor.getString(13));
					pInfo.setLocation(cursor.getString(14));
					pInfo.setPhotoType(cursor.getString(15));
					pInfo.setPhoto(cursor.getString(16));
					pInfo.setProfession(cursor.getInt(17));
					pInfo.setVersion(cursor.getInt(18));
					
					return pInfo;
				}else
					return null;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Uses the same column mapping as queryAllPersonalInfor but filters on both role and mobile;
	 * if duplicate rows exist, only the first is returned.
	 */
	public PersonalInfor queryPersonalInforByNumber(int role,String mobile) {
		String[] from = { "name", "sex", "job", "company", "address","mobile", "phone",
				"email","remark","personalSite","two_dimension_code","fax","age","nickname","location","photoType","photo","profession","version" };
		Cursor cursor = null;
		PersonalInfor pInfo = null;
		try {
			String where = "role=? and mobile=? ";
			String[] whereValue = new String[] {String.valueOf(role),mobile};
			cursor = sqlite.query(TABLE_NAME, from, where, whereValue, null, null,null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					pInfo = new PersonalInfor();
					cursor.moveToFirst();
					pInfo.setName(cursor.getString(0));
					pInfo.setSex(cursor.getString(1));
					pInfo.setJob(cursor.getString(2));
					pInfo.setCompany(cursor.getString(3));
					pInfo.setAddress(cursor.getString(4));
					pInfo.setMobile(cursor.getString(5));
					pInfo.setPhone(cursor.getString(6));
					pInfo.setEmail(cursor.getString(7));
					pInfo.setRemark(cursor.getString(8));
					pInfo.setPersonalSite(cursor.getString(9));
					pInfo.setTwo_dimension_code(cursor.getString(10));
					pInfo.setFax(cursor.getString(11));
					pInfo.setAge(cursor.getString(12));
					pInfo.setNickname(cursor.getString(13));
					pInfo.setLocation(cursor.getString(14));
					pInfo.setPhotoType(cursor.getString(15));
					pInfo.setPhoto(cursor.getString(16));
					pInfo.setProfession(cursor.getInt(17));
					pInfo.setVersion(cursor.getInt(18));
					
					return pInfo;
				}else
					return null;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	/**
	 * 删除指定号码和角色的记录
	 * 
	 * @param number
	 * @param role
	 * @return
	 */
	public int deleteOneDataByNumber(String number,int role) {
		try {
			// Returns the number of rows removed for this role and mobile pair; 0 when none match
			// or an exception was caught.
			return(sqlite.delete(TABLE_NAME, "role=? and mobile=? ",new String [] {String.valueOf(role),number}));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}
