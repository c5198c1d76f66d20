/*
 * Static helpers for the signed-in user and enterprise data: resolving names from phones, staff
 * numbers, umids and encoded "type:id" lists against the staff DAO and the MyApp.db store for an
 * organisation id, plus date arithmetic on formatted date strings, plan-category labels and a
 * stored last-request date per key and project. The name lookups return an empty string when
 * nothing matches, so callers must handle blanks. Where clauses are built as text, with string
 * values quoted by sqlText and ids checked by parseId first.
 */
package cn.beldano.umlx.utils;

import android.content.Context;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.project.plan.RequestBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UserUtils {
	/**
	 * A label's position is the category index used by getClassIndex and getClassItem, so
	 * reordering changes what stored indexes mean.
	 */
	public static final String []DIYClass = new String[]
	 {
			"项目","周计划","月计划","季计划","年计划","其他"
		};
	/**
	 * Returns the text before the first colon, e.g. "Tom:138" gives "Tom"; a blank source gives
	 * "", and ":" alone splits to an empty array, so the whole source is returned.
	 */
	public static String spliteNameForString(String source){
		String result = "";
		if(StringToolKit.notBlank(source)){
			if(source.contains(":")){
				result = source;
				try{
					String []attrs = source.split(":");
					if(attrs.length > 0){
						result=attrs[0];
					}
				}catch(Exception e){
					result = "";
					e.printStackTrace();
				}
			}else{
				result = source;
			}
		}else{
			result = "";
		}
		return result;
	}
	public static String getUserLocalName(Context context,String phone){
		String name = "";
		if(StringToolKit.isBlank(phone)){
			return name;
		}
		return SysContactToolkit.queryNameByNum(phone, context);
	}
	
	public static long getDayTime()
	{
		// 86,400,000 ms; 24*3600 fits in an int, and the long factor makes the final product long.
		return 24 * 3600 *1000L;
	}
	
	public static long getWeekDayTime()
	{
		return getDayTime() * 7L;
	}
	
	public static String dateAddDay(String dateString,long datetime)
	{
		Date date = StringToolKit.String2Date(dateString);
		// datetime is a millisecond offset, so passing getWeekDayTime() moves the date seven days
		// forward and a negative value moves it back.
		long nowDate = date.getTime() + datetime;
		String newDate = StringToolKit.Date2Word(new Date(nowDate), 1);
		return newDate;
	}
	public static String dateAddMonth(String dateString,int month)
	{
		Date date = StringToolKit.String2Date(dateString);
		// Date normalises overflowing fields, so January 31 plus one month becomes early March,
		// and month 13 rolls into the next year.
		date.setMonth(date.getMonth() + month);
		String newDate = StringToolKit.Date2Word(date, 1);
		return newDate;
	}
	public static String dateAddYear(String dateString,int year)
	{
		Date date = StringToolKit.String2Date(dateString);
		// getYear counts from 1900 and setYear uses the same base, so adding works directly;
		// February 29 plus one year becomes March 1.
		date.setYear(date.getYear() + year);
		String newDate = StringToolKit.Date2Word(date, 1);
		return newDate;
	}
	
	public static String formatDate(long d){
		String dateStr = "";
		// Any failure in the OLE conversion or formatting is printed, and the method then returns
		// an empty string.
		try {
			double doub = StringToolKit.OLELong2Double(d);
			Date date = StringToolKit.OLEtoUTC(doub);
			dateStr = StringToolKit.Date2Word(date, 1);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dateStr;
	}
	
	public static List<LXProjectPlanCommitDetail> listSplite(List<LXProjectPlanCommitDetail> beans)
	{
		HashMap<String,LXProjectPlanCommitDetail> map = new HashMap<String,LXProjectPlanCommitDetail>();
		List<LXProjectPlanCommitDetail> data = new ArrayList<LXProjectPlanCommitDetail>();
		for(LXProjectPlanCommitDetail bean : beans)
		{
			// Only one bean per userid survives, the last in input order, and the output follows
			// HashMap iteration order, not input order.
			map.put(bean.getUserid(), bean);
		}
		for(String key : map.keySet())
		{
			data.add(map.get(key));
		}
		return data;
	}
	
	public static int getClassIndex(String item)
	{
		int index = 0;
		int len = DIYClass.length;
		for(int i = 0; i < len; i++)
		{
             // No match, including a null item, leaves index 0, so an unknown label maps to the
             // first category; the third label gives 2.
             if(DIYClass[i].equals(item))
             {
            	 index = i;
            	 break;
             }
		}
		return index;
	}
	
	public static String getClassItem(int index)
	{
		String item = "";
		if(index < DIYClass.length)
		{
			item = DIYClass[index];
		}
		return item;
	}
	
	public static String getCreate(int umid)
	{
		String create = "";
		int orgId = getOrgId();
		StaffInfoBean sib = StaffInforBeanDao.queryOneByUmid(umid, orgId);
		if(sib != null){
			create = sib.getName();
		}
		return create;
	}
	
	public static int getOrgId()
	{
		int orgId = 0;
		// With no company loaded, the org id falls back to 0 and the lookups then run against org
		// 0.
		if(MyApp.myApp.company == null)
		{
			orgId = 0;
		}else
		{
			orgId = MyApp.myApp.getOrgid();
		}
		return orgId;
	}
	
	public static String getProjectNameById(String id)
	{
		String sname = "";
		int orgId = getOrgId();
		// A non-numeric id returns "" without a query; a valid one is trimmed, so " 42 " becomes
		// 42, and is put into the clause as a number.
		Long projectId = parseId(id);
		if(projectId == null)
		{
			return sname;
		}
		List<LXProjectPlanBean> blist = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "projectid==" + projectId  + " and orgid==" + orgId);
		if(blist.size() > 0)
		{
			sname = blist.get(0).getSname();
		}
		return sname;
	}
	
	public static String getNameByUserId(String userId)
	{
		String name = "";
		int orgId = getOrgId();
		StaffInfoBean sib = StaffInforBeanDao.queryOneByStaffNo(userId, orgId);
		if(sib != null){
			name = sib.getName();
		}
		return name;
	}
	
	public static String getNameByPhone(String phone)
	{
		String name = "";
		if(StringToolKit.isBlank(phone))
		{
			return name;
		}
		int orgId = getOrgId();
		StaffInfoBean sib = StaffInforBeanDao.queryOneByPhone(phone, orgId);
		if(sib != null){
			name = sib.getName();
		}
		return name;
	}
	
	public static String getMyName()
	{
		// The user's key is used as the phone number, so the name comes from the staff record with
		// that phone.
		String phone = DataManager.getInstance().mySelf().key();
		return getNameByPhone(phone);
	}
	
	public static String getMyPhone()
	{
		return DataManager.getInstance().mySelf().key();
	}
	
	public static String getTo(String source)
	{
		String to = "";
		// Entries are staff numbers separated by ';', and blank ones, such as the middle of
		// "a;;b", are skipped.
		String[] userList = source.split(";");
		int len = userList.length;
		if(len > 0)
		{
			to = "";
			for(String userId : userList)
			{
				if(StringToolKit.notBlank(userId)){
					Logger.i("userid:" + userId);
				    // A staff number with no record still adds an empty name and a comma, so with
				    // x unknown, "x;b" gives ",NameB".
				    to += getNameByUserId(userId) + ",";
				}
			}
			int lenUserList = to.length();
			if(lenUserList > 0)
			{
				to = to.substring(0, lenUserList - 1);
			}
		}
		return to;
	}
	
	public static String getFromShort(String source)
	{
		String from = "";
		if(StringToolKit.isBlank(source)){
			return from;
		}
		// Names longer than 10 characters are cut to 10 with "..." appended, so a 14-character
		// list comes back as 13 characters.
		int maxLen = 10;
		from = getFrom(source);
		if (StringToolKit.notBlank(from)) {
			int len = from.length();
			if (len > maxLen){
			from  = from.substring(0, maxLen) + "...";
			}
		}
		return from;
	}
	public static String getFrom(String source)
	{
		String from = "";
		if(StringToolKit.isBlank(source)){
			return from;
		}
		// This reads the org id directly instead of through getOrgId, so there is no fallback to 0
		// when no company is loaded.
		int orgId = MyApp.myApp.getOrgid();
		from = "";
		//0:id;2:userid;0:id
		String []p1s = source.split(";");
		int p1Len = p1s.length;
		if(p1Len > 0)
		{
		for(String p1 : p1s)
		{
			Logger.d("1:" + p1);
			String []p2s = p1.split(":");
			// Each entry needs exactly one colon; type 0 adds a project name, type 2 adds a staff
			// name, and other types or unmatched ids add nothing.
			if(p2s.length == 2)
			{
				String type = p2s[0];
				String id = p2s[1];
				//0:project
				//2:user
				if("0".equals(type))
				{
					Long projectId = parseId(id);
					if(projectId != null)
					{
						// Only project rows with type 0 match here, whereas getProjectNameById
						// ignores the type column.
						List<LXProjectPlanBean> blist = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "orgid==" + orgId + " and type==0" + " and projectid==" + projectId);
						if(blist.size() > 0)
						{
							from += blist.get(0).getSname() + ",";
						}
					}
				}else if("2".equals(type))
				{
					StaffInfoBean sib = StaffInforBeanDao.queryOneByStaffNo(id, orgId);
					if(sib != null){
						from += sib.getName() + ",";
					}
				}
			}
			
		}
		int len = from.length();
		if(len > 0)
		{
			from = from.substring(0, len - 1);
		}
		}
		return from;
	}
	
	public static int getMyUmid()
	{
		return DataManager.getInstance().mySelf().UMId();
	}
	
	public static String getMyUserId()
	{
		String userId = "";
		int umid = getMyUmid();
		int orgId = getOrgId();
		StaffInfoBean sib = StaffInforBeanDao.queryOneByUmid(umid, orgId);
		if(sib != null)
	    {
	    	userId = sib.getStaffNo();
	    }
		return userId;
	}
	
	public static StaffInfoBean getMyStaff() {
		int umid = getMyUmid();
		int orgId = getOrgId();
		StaffInfoBean sib = getStaffByUmid(umid, orgId);
		return sib;
	}
	
	public static StaffInfoBean getStaffByUmid(int umid,int orgId)
	{
		return cn.beldano.enterprise.db.dao.StaffInforBeanDao.queryOneByUmid(umid, orgId);
	}
	
	public static StaffInfoBean getStaffByPhone(String phone,int orgId)
	{
		return cn.beldano.enterprise.db.dao.StaffInforBeanDao.queryOneByPhone(phone, orgId);
	}

	public static GroupInfoBean getMyGroup()
	{
		int orgId = getOrgId();
		StaffInfoBean sib = getMyStaff();
		if(sib == null)
		{
			return null;
		}
		// Returns null when the user has no staff record or getGroup finds nothing for its group
		// number.
		return getGroup(orgId,sib.getGroupNo());
	}
	
	public static GroupInfoBean getGroup(int orgId,String gNo)
	{
		GroupInfoBean bean = null;
		if(StringToolKit.isBlank(gNo))
		{
			return null;
		}
		List<GroupInfoBean> blist = MyApp.db.findAllByWhere(GroupInfoBean.class, "no==" + sqlText(gNo) + " and enterpriseId==" + orgId);
		if(blist.size() > 0)
		{
			bean = blist.get(0);
		}
		return bean;
	}
	//////////////////////////////////////////
	public static double getLastDate(String key,int projectId)
	{
		// Returns 0.0 when no row exists for this key, user, org and project.
		double date = 0.0d;
		int orgId = getOrgId();
		String userId = getMyUserId();
		List<RequestBean> blist = MyApp.db.findAllByWhere(RequestBean.class, "key==" + sqlText(key) + " and userId==" + sqlText(userId) + " and orgId==" + orgId + " and projectId==" + projectId);
		if(blist.size() > 0)
		{
			date = long2Double(blist.get(0).getDate());
		}
		return date;
	}
	
	public static void setLastDate(String key,int projectId,double date)
	{
		int orgId = getOrgId();
		String userId = UserUtils.getMyUserId();
		RequestBean request = new RequestBean();
		request.setKey(key);
		request.setDate(double2Long(date));
		request.setOrgId(orgId);
		request.setUserId(userId);
		request.setProjectId(projectId);
		List<RequestBean> blist = MyApp.db.findAllByWhere(RequestBean.class, "key==" + sqlText(key) + " and userId==" + sqlText(userId) + " and orgId==" + orgId + " and projectId==" + projectId);
		// Reusing the id of an existing row with the same four fields makes update overwrite it;
		// otherwise a new row is saved.
		if(blist.size() > 0)
		{
			request.setId(blist.get(0).getId());
			MyApp.db.update(request);
		}else
		{
			MyApp.db.save(request);
		}
		
	}
	//////////////////////////////////////////
	
	private static String sqlText(String value)
	{
		// Doubles inner quotes and wraps the value in quotes, so O'Neil becomes 'O''Neil' and null
		// becomes the text 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	private static Long parseId(String id)
	{
		if(id == null)
		{
			return null;
		}
		try {
			// Whitespace is trimmed first; unparsable input, including values beyond long range,
			// gives null.
			return Long.valueOf(Long.parseLong(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public static long double2Long(double source)
	{
		long result = 0;
		// Writing and reading use the same byte order, so the result is the IEEE 754 bit pattern
		// of the double; 1.0 gives 4607182418800017408.
		ByteBuffer buff = ByteBuffer.allocate(8);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putDouble(source);
		// flip moves the position back to 0; without it the read would start past the eight
		// written bytes and fail.
		buff.flip();
		result = buff.getLong();
		return result;
	}
	
	public static double long2Double(long source)
	{
		double result = 0.0d;
		ByteBuffer buff = ByteBuffer.allocate(8);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putLong(source);
		buff.flip();
		result = buff.getDouble();
		return result;
	}
}
