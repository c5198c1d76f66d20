/*
 * Keeps a local copy of CRM contacts in the orgcrmuserdb table, keyed by the text userid, with
 * sync columns iedittype, action and status, and maps rows to CrmMember beans. open() has to run
 * first, because it is the only place that sets mySQLiteDB from the shared UMDBHelper database;
 * close() does nothing. insertData and updateData store the status they are given. updateUpOk then
 * sets status to 1 and records both dates, and QueryNoUpOk and QueryYesUpOk split the rows by
 * status 0 and 1. queryAll and queryCrmFromUserid leave out rows whose iedittype is 2, while the
 * two status queries include them and put iedittype on each bean.
 */
package cn.beldano.um3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.beldano.enterprise.db.bean.CrmMember;

import java.util.ArrayList;

public class OrgCrmUserDBSAdapter 
{
	private Context context=null;
	private SQLiteDatabase mySQLiteDB = null;
	public OrgCrmUserDBSAdapter(Context context)
	{
		this.context=context;
	}
	public static final String TABLE_NAME = "orgcrmuserdb";
	public static final String ID = "_id";
	public static final String ORGID = "orgid";
	public static final String CREATEUMID = "createumid";
	public static final String USERID = "userid";
	public static final String UMNAME = "umname";
	public static final String JOB = "job";
	public static final String COMPANY = "company";
	public static final String PHONE = "phone";
	public static final String TELEPHONE = "telephone";
	public static final String EMAIL = "email";
	public static final String ADDRESS = "address";
	public static final String REMARK = "remark";
	public static final String GENDER = "gender";
	public static final String QQ = "qq";
	public static final String NOTES = "notes";
	public static final String SPIC = "spic";
	public static final String PICTYPE = "pictype";
	public static final String ORDERID = "orderid";
	public static final String USERTYPE = "usertype";
	public static final String CREATEDATE = "createdate";
	public static final String EDITDATE = "editdate";
	public static final String IEDITTYPE = "iedittype";
	public static final String ACTION = "action";
	public static final String STATUS = "status";
	/**
	 * createdate and editdate are declared "integer64". SQLite gives INTEGER affinity to any
	 * declared type containing "INT", so the long millisecond-style values are stored as integers.
	 * usertype is declared text, so the int that insertData writes there is stored as text.
	 */
	public static final String DB_CREATE = "CREATE TABLE if not exists "+TABLE_NAME+ 
			" ("
		    + ID+ " integer primary key,"
		    + ORGID + " integer,"
		    + CREATEUMID + " integer,"
		    + USERID + " text,"
		    + UMNAME + " text,"
		    + JOB + " text,"
		    + COMPANY + " text,"
		    + PHONE + " text,"
		    + TELEPHONE + " text,"
		    + EMAIL + " text,"
		    + ADDRESS + " text,"
		    + REMARK + " text,"
		    + GENDER + " integer,"
		    + QQ + " text,"
		    + NOTES + " text,"
		    + SPIC + " blob,"
		    + PICTYPE + " integer,"
		    + ORDERID + " text,"
		    + USERTYPE + " text,"
		    + CREATEDATE + " integer64,"
		    + EDITDATE + " integer64,"
		    + IEDITTYPE + " integer,"
		    + ACTION + " integer,"
		    + STATUS + " integer)" ;
	

	public void open() {
		UMDBHelper.getUMDBHelper(context.getApplicationContext());
		mySQLiteDB = UMDBHelper.getSQLiteDb();
	}
	public void close() {
	}

	/**
	 * 插入一条orgcrmuserdb表信息*/
	public void insertData(int orgid, int createuid, String userid,
			String umname, String job, String company, String phone,
			String telephone, String email, String address, String remark,
			int usertype, long createdate, long editdate, int iedittype, int action,
			int status) {	
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(ORGID, orgid);
		initialValues.put(CREATEUMID, createuid);
		initialValues.put(USERID, userid);
		initialValues.put(UMNAME, umname);
		initialValues.put(JOB, job);
		initialValues.put(COMPANY, company);
		initialValues.put(PHONE, phone);
		initialValues.put(TELEPHONE, telephone);
		initialValues.put(EMAIL, email);
		initialValues.put(ADDRESS, address);
		initialValues.put(REMARK, remark);
		initialValues.put(USERTYPE, usertype);
		initialValues.put(CREATEDATE, createdate);
		initialValues.put(EDITDATE, editdate);
		initialValues.put(IEDITTYPE, iedittype);
		initialValues.put(ACTION, action);
		initialValues.put(STATUS, status);

		mySQLiteDB.insert(TABLE_NAME, null, initialValues);
	}
	/**
	 * 按userid更新一条orgcrmuserdb表操作*/
	public void updateData( String userid, String umname,
			String job, String company, String phone, String telephone,
			String email, long editdate, String address, String remark,int iedittype, int action, int status) {
		ContentValues args = new ContentValues();
		// editdate is written only when status is 1; for any other status the stored editdate is
		// kept. orgid, createumid and createdate are never changed by this method.
		if(status==1){//此时修改时间
			args.put(EDITDATE, editdate);
		}
		args.put(USERID, userid);
		args.put(UMNAME, umname);
		args.put(JOB, job);
		args.put(COMPANY, company);
		args.put(PHONE, phone);
		args.put(TELEPHONE, telephone);
		args.put(EMAIL, email);
		args.put(ADDRESS, address);
		args.put(REMARK, remark);
		args.put(IEDITTYPE, iedittype);
		args.put(ACTION, action);
		args.put(STATUS, status);

		// Every row with this userid gets the new values, because the where clause matches on
		// userid only.
		mySQLiteDB.update(TABLE_NAME, args, USERID + "=? ",
				new String[]{userid});
	}
	/**
	 * 按userid更新orgcrmuserdb表上传成功操作*/
	public void updateUpOk(String userid,long createdate,long editdate) {
		// Marks every row with this userid as uploaded and overwrites both dates, for example with
		// the values the caller got back after an upload.
		ContentValues args = new ContentValues();
		args.put(CREATEDATE, createdate);
		args.put(EDITDATE, editdate);
		args.put(STATUS, 1);
		mySQLiteDB.update(TABLE_NAME, args, USERID + "=? ",
				new String[]{userid});
	}
	/**
	 * 查询全部联系人*/
	public ArrayList<CrmMember> queryAll()
	{
		// iedittype <> '2' also drops rows whose iedittype is NULL, since a NULL comparison is
		// never true. Only the twelve listed columns are read, so orgid, gender, qq and editdate
		// are not set on these beans.
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { USERID,UMNAME,JOB,
				COMPANY,PHONE,TELEPHONE,EMAIL,ADDRESS,CREATEDATE,REMARK,CREATEUMID,STATUS},
				IEDITTYPE+"<>?",new String[]{"2"}, null,
				null, null);
		ArrayList<CrmMember> crmlist =new ArrayList<CrmMember>();
		c.moveToFirst();
		while (!c.isAfterLast()) 
		{
			CrmMember crmMember=new CrmMember();
			crmMember.setUserid(c.getString(c.getColumnIndex(USERID)));
			crmMember.setUmname(c.getString(c.getColumnIndex(UMNAME)));
			crmMember.setJob(c.getString(c.getColumnIndex(JOB)));
			crmMember.setCompany(c.getString(c.getColumnIndex(COMPANY)));
			crmMember.setPhone(c.getString(c.getColumnIndex(PHONE)));
			crmMember.setTelephone(c.getString(c.getColumnIndex(TELEPHONE)));
			crmMember.setEmail(c.getString(c.getColumnIndex(EMAIL)));
			crmMember.setAddress(c.getString(c.getColumnIndex(ADDRESS)));
			crmMember.setCreatedate(c.getLong(c.getColumnIndex(CREATEDATE)));
			crmMember.setRemark(c.getString(c.getColumnIndex(REMARK)));
			crmMember.setCreateumid(c.getInt(c.getColumnIndex(CREATEUMID)));
			crmMember.setStatus(c.getInt(c.getColumnIndex(STATUS)));
			crmlist.add(crmMember);
			c.moveToNext();
		}
		c.close();
		return crmlist;
	}
	/**
	 * 查询CRM联系人信息*/
	public ArrayList<CrmMember> queryCrmMember(String strSelection, String[] arrSelection, String strOrderBy)
	{
		// strSelection and arrSelection are passed through unchanged. Unlike queryAll, a null
		// selection returns every row, including those with iedittype 2, and a null strOrderBy
		// leaves the row order to SQLite.
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { USERID,UMNAME,JOB,
				COMPANY,PHONE,TELEPHONE,EMAIL,ADDRESS,CREATEDATE,REMARK,CREATEUMID,STATUS},
				strSelection, arrSelection, null, null, strOrderBy);
		ArrayList<CrmMember> crmlist =new ArrayList<CrmMember>();
		c.moveToFirst();
		while (!c.isAfterLast()) 
		{
			CrmMember crmMember=new CrmMember();
			crmMember.setUserid(c.getString(c.getColumnIndex(USERID)));
			crmMember.setUmname(c.getString(c.getColumnIndex(UMNAME)));
			crmMember.setJob(c.getString(c.getColumnIndex(JOB)));
			crmMember.setCompany(c.getString(c.getColumnIndex(COMPANY)));
			crmMember.setPhone(c.getString(c.getColumnIndex(PHONE)));
			crmMember.setTelephone(c.getString(c.getColumnIndex(TELEPHONE)));
			crmMember.setEmail(c.getString(c.getColumnIndex(EMAIL)));
			crmMember.setAddress(c.getString(c.getColumnIndex(ADDRESS)));
			crmMember.setCreatedate(c.getLong(c.getColumnIndex(CREATEDATE)));
			crmMember.setRemark(c.getString(c.getColumnIndex(REMARK)));
			crmMember.setCreateumid(c.getInt(c.getColumnIndex(CREATEUMID)));
			crmMember.setStatus(c.getInt(c.getColumnIndex(STATUS)));
			crmlist.add(crmMember);
			c.moveToNext();
		}
		c.close();
		return crmlist;
	}
	/**
	 * 查询一条信息是否存在*/
	public boolean queryisHave(String userid)
	{
		Cursor c = mySQLiteDB.query(TABLE_NAME, 
				new String[]{CREATEUMID}, 
				USERID + "= ?",
				new String[] { userid },
				null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			// Existence is judged by createumid rather than by the row itself. A row whose
			// createumid is 0 or NULL is read as 0 and skipped, so if that is the only matching
			// row the result is false.
			int umid=c.getInt(c.getColumnIndex(CREATEUMID));
			if(umid!=0)
			{
				c.close();
				return true;
			}
			c.moveToNext();
		}
		c.close();
		return false;		
	}
	/**
	 * 查询一条信息UserId*/
	public String queryUserid(String name,int org,String phone,int createumid)
	{
		// All four fields must match. org and createumid are turned into strings with +"" so they
		// can be bound as arguments.
		Cursor c = mySQLiteDB.query(TABLE_NAME, 
				new String[]{USERID}, 
				UMNAME + "= ? and "+ ORGID +"= ? and "+PHONE+"= ? and "+CREATEUMID+"= ?",
				new String[] { name,org+"",phone,createumid+"" },
				null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			String userid=c.getString(c.getColumnIndex(USERID));
			// Rows with an empty userid are passed over. The first non-empty userid is returned,
			// or null when no row qualifies.
			if(userid.length()!=0)
			{
				c.close();
				return userid;
			}
			c.moveToNext();
		}
		c.close();
		return null;		
	}
	/**
	 * 按userid查询一条orgcrmuserdb表信息*/
	public CrmMember queryCrmFromUserid(String userid) {
		Cursor c = mySQLiteDB.query(TABLE_NAME, 
				new String[] { ORGID,
				CREATEUMID,UMNAME,JOB,COMPANY,PHONE,TELEPHONE,EMAIL,
				ADDRESS,REMARK,GENDER,QQ,CREATEDATE,EDITDATE },
				USERID + "= ? and "+IEDITTYPE+"<>?", 
				new String[] { userid,"2" },
				null,null, null);
		c.moveToFirst();
		CrmMember bean = null;
		// The loop body ends in break, so only the first matching row is read. bean stays null
		// when no row matches or when the only match has iedittype 2.
		while (!c.isAfterLast())
		{
			bean = new CrmMember();
			int orgid=c.getInt(c.getColumnIndex(ORGID));
			int createumid=c.getInt(c.getColumnIndex(CREATEUMID));
			String um_name=c.getString(c.getColumnIndex(UMNAME));
			String job=c.getString(c.getColumnIndex(JOB));
			String company=c.getString(c.getColumnIndex(COMPANY));
			String phone=c.getString(c.getColumnIndex(PHONE));
			String telephone=c.getString(c.getColumnIndex(TELEPHONE));
			String email=c.getString(c.getColumnIndex(EMAIL));
			String address=c.getString(c.getColumnIndex(ADDRESS));
			String remark=c.getString(c.getColumnIndex(REMARK));
			int gender=c.getInt(c.getColumnIndex(GENDER));
			String qq=c.getString(c.getColumnIndex(QQ));
			long createdate=c.getLong(c.getColumnIndex(CREATEDATE));
			long editdate=c.getLong(c.getColumnIndex(EDITDATE));
			// userid comes from the argument rather than the cursor, since the where clause
			// already makes them equal. status, iedittype and action are not selected and so are
			// not set.
			bean.setUserid(userid);
			bean.setOrgid(orgid);
			bean.setCreateumid(createumid);
			bean.setUmname(um_name);
			bean.setJob(job);
			bean.setCompany(company);
			bean.setTelephone(telephone);
			bean.setPhone(phone);
			bean.setEmail(email);
			bean.setAddress(address);
			bean.setRemark(remark);
			bean.setGender(gender);
			bean.setQq(qq);
			bean.setCreatedate(createdate);
			bean.setEditdate(editdate);
			break;
		}
		c.close();
		return bean;
	}

	/**
	 * 查询所有未上传成功的联系人信息*/
	public ArrayList<CrmMember> QueryNoUpOk() {
		// Every row with status 0 is returned whatever its iedittype, so rows with iedittype 2
		// appear here with that value on the bean.
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { USERID,ORGID,
				CREATEUMID,UMNAME,JOB,COMPANY,PHONE,TELEPHONE,EMAIL,
				ADDRESS,REMARK,GENDER,QQ,CREATEDATE,EDITDATE,IEDITTYPE,ACTION },
				STATUS + "=?", new String[] { "0" }, null,null, null);
		ArrayList<CrmMember> list = new ArrayList<CrmMember>();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			CrmMember bean = new CrmMember();
			String userid=c.getString(c.getColumnIndex(USERID));
			int orgid=c.getInt(c.getColumnIndex(ORGID));
			int createumid=c.getInt(c.getColumnIndex(CREATEUMID));
			String umname=c.getString(c.getColumnIndex(UMNAME));
			String job=c.getString(c.getColumnIndex(JOB));
			String company=c.getString(c.getColumnIndex(COMPANY));
			String phone=c.getString(c.getColumnIndex(PHONE));
			String telephone=c.getString(c.getColumnIndex(TELEPHONE));
			String email=c.getString(c.getColumnIndex(EMAIL));
			String address=c.getString(c.getColumnIndex(ADDRESS));
			String remark=c.getString(c.getColumnIndex(REMARK));
			int gender=c.getInt(c.getColumnIndex(GENDER));
			String qq=c.getString(c.getColumnIndex(QQ));
			long createdate=c.getLong(c.getColumnIndex(CREATEDATE));
			long editdate=c.getLong(c.getColumnIndex(EDITDATE));
			int iedittype=c.getInt(c.getColumnIndex(IEDITTYPE));
			int action=c.getInt(c.getColumnIndex(ACTION));
			bean.setUserid(userid);
			bean.setOrgid(orgid);
			bean.setCreateumid(createumid);
			bean.setUmname(umname);
			bean.setJob(job);
			bean.setCompany(company);
			bean.setTelephone(telephone);
			bean.setPhone(phone);
			bean.setEmail(email);
			bean.setAddress(address);
			bean.setRemark(remark);
			bean.setGender(gender);
			bean.setQq(qq);
			bean.setCreatedate(createdate);
			bean.setEditdate(editdate);
			bean.setIedittype(iedittype);
			bean.setAction(action);
			// status is set to the constant 0 instead of being read, which matches the where
			// clause.
			bean.setStatus(0);
			list.add(bean);
			c.moveToNext();
		}
		c.close();
		return list;
	}	
	/**
	 * 查询所有上传成功的联系人信息*/
	public ArrayList<CrmMember> QueryYesUpOk() {
		// The mirror of QueryNoUpOk for status 1 rows. It also includes rows with iedittype 2 and
		// sets status to the constant 1.
		Cursor c = mySQLiteDB.query(TABLE_NAME, new String[] { USERID,ORGID,
				CREATEUMID,UMNAME,JOB,COMPANY,PHONE,TELEPHONE,EMAIL,
				ADDRESS,REMARK,GENDER,QQ,CREATEDATE,EDITDATE,ACTION,IEDITTYPE},
				STATUS + "=?", new String[] { "1" }, null,null, null);
		ArrayList<CrmMember> list = new ArrayList<CrmMember>();
		c.moveToFirst();
		while (!c.isAfterLast()) 
		{
			CrmMember bean = new CrmMember();
			String userid=c.getString(c.getColumnIndex(USERID));
			int orgid=c.getInt(c.getColumnIndex(ORGID));
			int createumid=c.getInt(c.getColumnIndex(CREATEUMID));
			String umname=c.getString(c.getColumnIndex(UMNAME));
			String job=c.getString(c.getColumnIndex(JOB));
			String company=c.getString(c.getColumnIndex(COMPANY));
			String phone=c.getString(c.getColumnIndex(PHONE));
			String telephone=c.getString(c.getColumnIndex(TELEPHONE));
			String email=c.getString(c.getColumnIndex(EMAIL));
			String address=c.getString(c.getColumnIndex(ADDRESS));
			String remark=c.getString(c.getColumnIndex(REMARK));
			int gender=c.getInt(c.getColumnIndex(GENDER));
			String qq=c.getString(c.getColumnIndex(QQ));
			long createdate=c.getLong(c.getColumnIndex(CREATEDATE));
			long editdate=c.getLong(c.getColumnIndex(EDITDATE));
			int action=c.getInt(c.getColumnIndex(ACTION));
			int iedittype=c.getInt(c.getColumnIndex(IEDITTYPE));
			bean.setUserid(userid);
			bean.setOrgid(orgid);
			bean.setCreateumid(createumid);
			bean.setUmname(umname);
			bean.setJob(job);
			bean.setCompany(company);
			bean.setTelephone(telephone);
			bean.setPhone(phone);
			bean.setEmail(email);
			bean.setAddress(address);
			bean.setRemark(remark);
			bean.setGender(gender);
			bean.setQq(qq);
			bean.setCreatedate(createdate);
			bean.setEditdate(editdate);
			bean.setAction(action);
			bean.setIedittype(iedittype);
			bean.setStatus(1);
			list.add(bean);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	
	/**
	 * 按userid删除本地CRM联系人*/
	public int deleteOneCrmMember(String userid) {
		// Returns the number of rows deleted: 0 when no row has this userid, and more than 1 if
		// insertData was called twice for it.
		return mySQLiteDB.delete(TABLE_NAME, USERID + "=?",
				new String[] { userid});
	}
	/**
	 * 删除所有信息*/
	public void deleteAll()
	{
		// A null where clause removes every contact, whatever its status or iedittype.
		mySQLiteDB.delete(TABLE_NAME, null,null);
	}

}
