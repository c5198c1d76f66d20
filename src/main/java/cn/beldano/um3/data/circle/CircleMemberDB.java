/*
 * Stores and reads the members of discussion circles in the circlemember SQLite table, and keeps a
 * matching UnityContact record through UnityContactDAO on batch insert and on each delete. open()
 * must run first, because it loads the shared database from UMDBHelper into the sqlite field that
 * every insert, query and delete uses. Inserts take a colon-separated content string and take the
 * member's name and number from it, with a staff lookup as the fallback for the name. Queries
 * filter by circle id, alone or together with umid, number or user type, and copy cursor columns
 * into CircleMember beans, a map or a flag.
 */
package cn.beldano.um3.data.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.UMDBHelper;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CircleMemberDB {

	public static final String TABLE_NAME = "circlemember";
	private UMDBHelper myUMDBHelper = null;
	private SQLiteDatabase sqlite = null;
	private Context context = null;

	/**
	 * Column names used to build every statement here. They must stay equal to the literals in
	 * DB_CREATE, because the SQL is built from these fields while the table is created from those
	 * literals.
	 */
	public String Circle_ID = "circleid";
	public String Member_usertype = "usertype";
	public String Member_userumid = "userumid";
	public String Member_content = "content";
	public String Member_version = "version";
	public String Member_name = "name";
	public String Member_number = "number";
	
	public CircleMemberDB(Context context) {
		this.context = context;
	}
	public void close() {
	}

	/**
	 * Call this before any other method, because sqlite stays null until then. The return value of
	 * getUMDBHelper is ignored, and the handle is read from the static getSQLiteDb instead.
	 */
	public void open() throws SQLException {
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		sqlite = UMDBHelper.getSQLiteDb();
	}

	/**
	 * "if not exists" lets this run again without error when the table is already there. As an
	 * INTEGER PRIMARY KEY, _id is the rowid alias that insert returns and that the queries read
	 * back as the member id.
	 */
	public static final String DB_CREATE = 
			"CREATE TABLE if not exists " + TABLE_NAME + "(" + 
			"_id" + "  INTEGER PRIMARY KEY," +
			"circleid" + " Integer," +
			"content" + " TEXT," +
			"name" + " TEXT," +
			"number" + " TEXT," +
			"version" + " Integer," +
			"usertype" + " Integer," +
			"userumid" + " Integer" + ")";
	
	/**
	 * Returns 1 on success and -1 when SQLiteDatabase.insert fails. The stored name and number
	 * columns come from content, not from the name and number arguments.
	 */
	public int insertOneData(int circleid,String name,String number,
			String content, int usertype, int userumid,int version){
		
		// content must not be null. Name is field 0 and number is field 5, so "a:b:c:d:e:138"
		// gives name "a" and number "138". With fewer than six fields, both stay empty.
		String[] strings = content.split(":");
		String splitName = "";
		String splitNumber = "";
		if(strings!=null & strings.length>=6){
			splitName = strings[0];
			splitNumber = strings[5];
		}
		//如果content的name信息为空，查询数据库获取name；
		if (StringToolKit.isBlank(splitName)) {
			Logger.v("circleMemberDB", "insertOneData  splitName:" + splitName);
			// The staff lookup uses the number parsed above. If it finds nothing, the blank name
			// is stored as it is.
			StaffInfoBean staffInfor = StaffInforBeanDao.queryOne(splitNumber);
			if (staffInfor != null) {
				splitName = staffInfor.getName();
			}
		}

		
		ContentValues values = new ContentValues(7);
		values.put(Circle_ID, circleid);
		values.put(Member_name, splitName);
		values.put(Member_number, splitNumber);
		values.put(Member_content, content);
		values.put(Member_usertype, usertype);
		values.put(Member_userumid, userumid);
		values.put(Member_version, version);
		int rtn = (int) sqlite.insert(TABLE_NAME, null, values);
		// insert returns the new rowid, or -1 on error. Turning any positive rowid into 1 lets
		// insertMoreData add up results as a count.
		if(rtn>0){
			rtn = 1;
		}
		return rtn;
	}
	
	//批量添加讨论组成员
	public int insertMoreData(List<Object> list){
		// The sum of the insertOneData results, so each failed insert subtracts one: three members
		// with one failure return 1+1-1 = 1. UnityContact inserts are not counted, and a null or
		// empty list returns 0.
		int rtn = 0;
		if(list!= null && list.size()>0){
			UnityContactDAO unitydao = new UnityContactDAO(context);
			for (int i = 0; i < list.size(); i++) {
					CircleMember m = new CircleMember();
					// Every element must be a CircleMember. Any other type throws
					// ClassCastException here, after the earlier members have already been written
					// to both tables.
					m = (CircleMember) list.get(i);
					//数据库中circlemember表插入一条数据
					rtn = rtn +insertOneData(m.getCircleId(),m.getName(),m.getNumber(),m.getContent(),
							m.getUsertype(),m.getUserumid(),m.getVersion());
					//数据库中UnityContact表插入一条数据
					unitydao.insertOneCircleMember(m);
				}
		}
		return rtn;
	}
	
	//根据讨论组的id获取讨论组成员
	public List<Object> queryMemberByCircleID(String circleid){
		CircleMember member ;
		List<Object> list = new ArrayList<Object>();
		String id = circleid;
		int rows = 0;

		// The projection order fixes the indexes read below: 0 is circleid through 6 version, and
		// 7 is the _id stored as memberId. No order is given, so the list follows SQLite's row
		// order, and no match gives an empty list.
		Cursor result = sqlite.query(
				TABLE_NAME,
				new String[] {
						Circle_ID,
						Member_name,
						Member_number,
						Member_content,
						Member_usertype,
						Member_userumid,
						Member_version,
						"_id"},
				Circle_ID + "=?",
				new String[] { id }, null, null,
				null);
		
		rows = result.getCount();
		if (rows > 0) {
			result.moveToFirst();
			
			for (int i = 0; i < rows; i++) {
				member = new CircleMember();
				result.moveToPosition(i);
				member.setCircleId(result.getInt(0));
				member.setName(result.getString(1));
				member.setNumber(result.getString(2));
				member.setContent(result.getString(3));
				member.setUsertype(result.getInt(4));
				member.setUserumid(result.getInt(5));
				member.setVersion(result.getInt(6));
				member.setMemberId(result.getInt(7));

				list.add(member);
			}
		}

		result.close();
		return list;
		
	}
	
	//根据讨论组的id获取讨论组成员的umid与名字
	public HashMap<Integer, String> queryAllMemberByCircleID(String circleid){
		// Maps umid to name. If one umid appears twice in the circle, the row read last overwrites
		// the earlier name.
		HashMap<Integer, String> map = new HashMap<Integer, String>(16);
		String id = circleid;
		int rows = 0;

		Cursor result = sqlite.query(
				TABLE_NAME,
				new String[] {
						Member_name,
						Member_userumid},
				Circle_ID + "=?",
				new String[] { id }, null, null,
				null);
		
		rows = result.getCount();
		if (rows > 0) {
			result.moveToFirst();
			for (int i = 0; i < rows; i++) {
				result.moveToPosition(i);
				// Index 1 is userumid and index 0 is name, following the two-column projection
				// above.
				map.put(result.getInt(1), result.getString(0));
			}
		}

		result.close();
		return map;
		
	}
	
	//根据讨论组的id获取讨论组成员
		public ArrayList<CircleMember> queryAllByCircleID(String circleid){
			// Reads columns by name rather than by position, and sets only usertype, userumid,
			// content and name on each bean. circleId, number, version and memberId are not set.
			ArrayList<CircleMember> list=new ArrayList<CircleMember>();
			
				Cursor c = sqlite.query(
						TABLE_NAME,
						new String[] {
								Member_usertype,
								Member_userumid,
								Member_content,
								Member_name },
						Circle_ID + "=?",
						new String[] { circleid }, null, null, null);
				// On an empty result, isAfterLast is already true after moveToFirst, so the loop
				// never runs and an empty list is returned.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					CircleMember bean=new CircleMember();
					int usertype = c.getInt(c.getColumnIndex(Member_usertype));
					int userumid = c.getInt(c.getColumnIndex(Member_userumid));
					String content = c.getString(c.getColumnIndex(Member_content));
					String name = c.getString(c.getColumnIndex(Member_name));
					
					bean.setUsertype(usertype);
					bean.setUserumid(userumid);
					bean.setContent(content);
					bean.setName(name);
					list.add(bean);
					
					c.moveToNext();
				}
				
				c.close();
				return list;
		
		}
	
	//根据讨论组成员的umid获取讨论组成员简要信息
	public String queryMemberNameByUmid(int umid,int circleid){
		// Stays empty when no row matches. With several matches, the first row's name is returned.
		String membername = "";
		String id = "" + umid;
		String circle = "" + circleid;

		Cursor result = sqlite.query(
				TABLE_NAME,
				new String[] {
						Circle_ID,
						Member_name,
						Member_number,
						Member_content,
						Member_usertype,
						Member_userumid,
						Member_version,
						"_id"},
						Member_userumid + "=? and "+Circle_ID+"=?",
				new String[] { id ,circle}, null, null,
				null);
		
		if (result != null) {
			if(result.getCount()>0){
				result.moveToFirst();
				membername = result.getString(1);
			}
			
		}

		result.close();
		return membername;
		
	}
	
	
	//根据讨论组成员的umid获取讨论组成员详细信息
	public CircleMember queryCircleMemberByUmid(int umid,int circleid){
		// This bean is returned even when nothing matches, so a miss gives a CircleMember with no
		// fields set rather than null. IsExistMemberByUmid tells the two cases apart.
		CircleMember member = new CircleMember();
		String id = "" + umid;
		String circle = "" + circleid;

		Cursor result = sqlite.query(
				TABLE_NAME,
				new String[] {
						Circle_ID,
						Member_name,
						Member_number,
						Member_content,
						Member_usertype,
						Member_userumid,
						Member_version,
						"_id"},
						Member_userumid + "=? and "+Circle_ID+"=?",
				new String[] { id ,circle}, null, null,
				null);
		
		if (result != null) {
			if(result.getCount()>0){
				result.moveToFirst();
				
				member.setCircleId(result.getInt(0));
				member.setName(result.getString(1));
				member.setNumber(result.getString(2));
				member.setContent(result.getString(3));
				member.setUsertype(result.getInt(4));
				member.setUserumid(result.getInt(5));
				member.setVersion(result.getInt(6));
				member.setMemberId(result.getInt(7));
			
			}
		}

		result.close();
		return member;
		
	}
	
	//根据讨论组成员的phone获取讨论组成员详细信息
		public CircleMember queryCircleMemberByphone(String phone,int circleid){
			// Matches the number column exactly, which holds field 5 of the content stored by
			// insertOneData. Like the umid lookup, it returns an unset CircleMember on a miss.
			CircleMember member = new CircleMember();
			String circle = "" + circleid;

			Cursor result = sqlite.query(
					TABLE_NAME,
					new String[] {
							Circle_ID,
							Member_name,
							Member_number,
							Member_content,
							Member_usertype,
							Member_userumid,
							Member_version,
							"_id"},
							Member_number + "=? and "+Circle_ID+"=?",
					new String[] { phone ,circle}, null, null,
					null);
			
			if (result != null) {
				if(result.getCount()>0){
					result.moveToFirst();
					
					member.setCircleId(result.getInt(0));
					member.setName(result.getString(1));
					member.setNumber(result.getString(2));
					member.setContent(result.getString(3));
					member.setUsertype(result.getInt(4));
					member.setUserumid(result.getInt(5));
					member.setVersion(result.getInt(6));
					member.setMemberId(result.getInt(7));
				
				}
			}

			result.close();
			return member;
			
		}
	
	//根据成员的umid和讨论组id查询该成员是否存在
	public boolean IsExistMemberByUmid(int umid,int circleid){
		// True when at least one row has both this umid and this circle id.
		boolean isExist = false;
		String id = "" + umid;
		String circle = "" + circleid;

		Cursor result = sqlite.query(
				TABLE_NAME,
				new String[] {
						Circle_ID,
						Member_name,
						Member_number,
						Member_content,
						Member_usertype,
						Member_userumid,
						Member_version,
						"_id"},
						Member_userumid + "=? and "+Circle_ID+"=?",
				new String[] { id ,circle}, null, null,
				null);
		if (result != null) {
			if(result.getCount()>0){
				isExist = true;
			}else{
				isExist = false;
			}
		}
		result.close();
		return isExist;
		
	}
	
	//根据讨论组的circleid查询是否有讨论组成员
		public boolean IsExistMemberByCircleid(int circleid){
			boolean isExist = false;
			String circle = "" + circleid;

			Cursor result = sqlite.query(
					TABLE_NAME,
					new String[] {
							Circle_ID,
							Member_name,
							Member_number,
							Member_content,
							Member_usertype,
							Member_userumid,
							Member_version,
							"_id"},
					Circle_ID + "=?",
					new String[] { circle}, null, null,
					null);
			if (result != null) {
				if(result.getCount()>0){
					isExist = true;
				}else{
					isExist = false;
				}
			}
			result.close();
			return isExist;
			
		}
	
	//根据讨论组的id查询讨论组创建者
		public CircleMember queryCircleCreater(int circleid,int userType){
			// Unlike the umid and phone lookups, this returns null when no row has this circle id
			// and user type. With several matches, only the first row is used.
			CircleMember member = null;
			String id = "" + circleid;
			String type = "" + userType;
			int rows = 0;

			Cursor result = sqlite.query(
					TABLE_NAME,
					new String[] {
							Circle_ID,
							Member_name,
							Member_number,
							Member_content,
							Member_usertype,
							Member_userumid,
							Member_version,
							"_id"},
							Circle_ID + "=? and "+Member_usertype+"=?",
					new String[] { id ,type}, null, null,
					null);
			rows = result.getCount();
			Logger.log("queryCircleCreater circleid:"+circleid+" count:"+rows);
			if (result != null) {
				if(rows>0){
					result.moveToFirst();
					Logger.log("queryCircleCreater circleid:"+circleid+" name:"+ result.getString(1) + " number:" + result.getString(2));
					member = new CircleMember();
					member.setCircleId(result.getInt(0));
					member.setName(result.getString(1));
					member.setNumber(result.getString(2));
					member.setContent(result.getString(3));
					member.setUsertype(result.getInt(4));
					member.setUserumid(result.getInt(5));
					member.setVersion(result.getInt(6));
					member.setMemberId(result.getInt(7));
				}
				
			}

			result.close();
			return member;
			
		}
		
	//删除一个讨论组的全部成员
		public int deleteOneCircleData(int circleid){
			// The UnityContact entries are removed before the circlemember rows. The returned
			// count covers only this table.
			UnityContactDAO unitydao = new UnityContactDAO(context);
			// The same literal 3 is passed to deleteOne in both single-member deletes below.
			unitydao.deleteContactOne(3, ""+circleid);
			return sqlite.delete(TABLE_NAME, Circle_ID + "=?", new String[] { String.valueOf(circleid)});
		}

		public int deleteOneCircleMemberByNumber(String circleid,String number){
			UnityContactDAO unitydao = new UnityContactDAO(context);
			unitydao.deleteOne(number, 0, 3, circleid);
			
			// Both circleid and number must match, so the same number in another circle is kept.
			// Returns the number of rows removed, or 0 if none.
			int rtn = sqlite.delete(TABLE_NAME, Circle_ID + " =? AND "+ Member_number +" =?  ", new String[] { circleid, number });
			return rtn;
		}
		
		public int deleteOneCircleMemberByUmid(String circleid,String umid){
			// Integer.parseInt runs only after isOnlyNum accepts umid. The circlemember delete
			// below runs either way, matching umid as given.
			if(StringToolKit.isOnlyNum(umid)){
				UnityContactDAO unitydao = new UnityContactDAO(context);
				unitydao.deleteOne("", Integer.parseInt(umid), 3, circleid);
			}
			int rtn = sqlite.delete(TABLE_NAME, Circle_ID + " =? AND "+ Member_userumid +" =?  ", new String[] { circleid, umid });
			return rtn;
		}
		
}
