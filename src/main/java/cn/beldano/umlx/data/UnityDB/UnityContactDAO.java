/*
 * Keeps a table of unified contact rows in step with the app's contact sources and answers
 * display-name lookups from it. Each write path turns a source object into a UnityContactDataBean,
 * tags it with the Outer_ID source code described on the bean, and then either overwrites the
 * matching row or inserts a new one. The source objects are a phone-book user, a company staff
 * member, a circle member or a server-suggested person. Circle and staff writes, and most deletes,
 * also update the ContactSearchUtil index. Name lookups build a partial bean holding a UMID and,
 * when useful, a number.
 */
package cn.beldano.umlx.data.UnityDB;

import android.content.Context;

import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.ContactSearchUtil;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.ActivateMainActivity;

import java.util.ArrayList;
import java.util.List;

public class UnityContactDAO {

	/**
	 * Database handle used by every method; it is opened once in the constructor.
	 */
	private UnityContactDB db = null;
	private Context context = null;
	/**
	 * Used only by insertOneUser, to turn a contact name into pinyin for Outer_ID2.
	 */
	private Im im = null;
	
	private static final String Tag = "unitydao";
	
	/**
	 * Opens the database at once, so every later call can use db without a separate open step.
	 */
	public UnityContactDAO(Context context){
		this.context = context;
		db = new UnityContactDB(context);
		db.open();
		im = new Im();
	}
	
	
	/**
	 * Removes the row and the number's search-index entry. The index weight is the source code,
	 * with 0 mapped to 1, so a bean whose Outer_ID was never set is removed from the index as a
	 * local contact (weight 1). A null bean deletes nothing and logs a count of 0.
	 */
	private int deleteOne(UnityContactDataBean unity){
		int affectcount = 0;
		if (unity != null) {
			affectcount = db.deleteOne(unity);
			int weight = unity.getOuter_ID();
			if (weight == 0) {
				weight = 1;
			}
			ContactSearchUtil.deleteOneBynum(unity.getNumber(), weight);
		}
		Logger.v(Tag, "deleteOne affect row ："+affectcount);
		return affectcount;
	}
	
	/**
	 * Goes through the private deleteOne, so the search-index entry is removed along with the row.
	 */
	public void deleteOne(String number,int umid, int outer_ID){
		UnityContactDataBean unity=new UnityContactDataBean();
		unity.setNumber(number);
		unity.setUMID(umid);
		unity.setOuter_ID(outer_ID);
		deleteOne(unity);
	}
	
	/**
	 * Uses deleteOne1 and hands outer_ID to the index exactly as given, without the 0-to-1 mapping
	 * of the private deleteOne.
	 */
	public void deleteOne(String number,int umid, int outer_ID,String outer_id1){
		UnityContactDataBean unity=new UnityContactDataBean();
		unity.setNumber(number);
		unity.setUMID(umid);
		unity.setOuter_ID(outer_ID);
		unity.setOuter_ID1(outer_id1);
		db.deleteOne1(unity);
		ContactSearchUtil.deleteOneBynum(number, outer_ID);
	}
	
	/**
	 * Staff rows are matched with source 2 and with the enterprise id and group number as decimal
	 * strings; the index removal uses weight 2.
	 */
	public void deleteOne(StaffInfoBean staff){
		UnityContactDataBean unity=new UnityContactDataBean();
		unity.setNumber(staff.getPhone());
		unity.setUMID(staff.getUmid());
		unity.setOuter_ID(2);
		unity.setOuter_ID1(""+staff.getEnterpriseId());
		unity.setOuter_ID2(""+staff.getGroupNo());
		db.deleteOne1(unity);
		ContactSearchUtil.deleteOneBynum(staff.getPhone(), 2);
	}
	
	/**
	 * Only source 2 is set on the bean; which rows go is decided by the given SQL and its
	 * arguments, which are handed to deleteOne2.
	 */
	public void deleteOne(StaffInfoBean staff,String sql,String[] args){
		UnityContactDataBean unity=new UnityContactDataBean();
		unity.setOuter_ID(2);
		db.deleteOne2(unity,sql,args);
	}
	
	/**
	 * 删除本地联系人
	 * @param outer_ID
	 * @param contactID
	 */
	public void deleteContactOne(int outer_ID,String contactID){
		// Only ContactID and source are set, so Number keeps the bean's empty-string default when
		// the private deleteOne hands it to the search index.
		UnityContactDataBean unity = new UnityContactDataBean();
		unity.setOuter_ID(outer_ID);
		unity.setContactID(contactID);
		deleteOne(unity);
	}
	
	
	/**
	 * 插入一条信息
	 * @param unity　UnityContactDataBean
	 */
	public void insertOne(UnityContactDataBean unity){
		// No existence check is made here; the insertOne* builders below are the update-or-insert
		// paths.
		if (unity != null) {
			db.insertOneData(unity);
		}
	}
	
	/**
	 * 插入一个圈子联系人
	 * @param cm
	 */
	public void insertOneCircleMember(CircleMember cm){
		if (cm != null) {
			UnityContactDataBean unity = new UnityContactDataBean();
			// resetNameNumber runs before getName and getNumber are read, so the stored values are
			// the ones it leaves on cm.
			cm.resetNameNumber();
			unity.setName(cm.getName());
			unity.setOuter_ID(3);
			unity.setOuter_ID1(""+cm.getCircleId());
			unity.setNumber(cm.getNumber());
			unity.setUMID(cm.getUserumid());
			// Circle members are stored as source 3 with weight 3, keyed to the circle id as a
			// decimal string.
			unity.setWeight(3);
			
			// Update-or-insert: the matching row is fetched and overwritten, so the columns this
			// method does not set keep the values read back by the query. If the query returns
			// null after the existence check succeeded, nothing is written.
			if (isContainOneUnity(unity)) {
				UnityContactDataBean tempunity=queryContainOneUnity(unity);
				Logger.i(Tag, "insertOneCircleMember db.updateOneData>>11");
				if (tempunity != null) {
					tempunity.setName(cm.getName());
					tempunity.setOuter_ID(3);
					tempunity.setOuter_ID1(""+cm.getCircleId());
					tempunity.setNumber(cm.getNumber());
					tempunity.setUMID(cm.getUserumid());
					tempunity.setWeight(3);
					db.updateOneData(tempunity);
					Logger.i(Tag, "insertOneCircleMember db.updateOneData>>>");
				}
			}else{
				db.insertOneData(unity);
				Logger.v(Tag, "insertOneCircleMember db.insertOneData>>>name:");
			}
			// In both branches the index receives the freshly built bean, not the updated row.
			ContactSearchUtil.ContactSearchaAdd(3, unity);
		}
	}
	
	
	/**
	 * 插入一条部门成员信息
	 * @param staff
	 */
	public void insertOneStaffInfo(StaffInfoBean staff){
		if (staff != null) {
			UnityContactDataBean unity = new UnityContactDataBean();
			unity.setName(staff.getName());
			unity.setOuter_ID(2);
			unity.setOuter_ID1(""+staff.getEnterpriseId());
			unity.setNumber(staff.getPhone());
			unity.setUMID(staff.getUmid());
			unity.setWeight(2);
			// Group number, job and staff number go into Outer_ID2, Outer_ID3 and Outer_ID4.
			unity.setOuter_ID2(staff.getGroupNo());
			
			unity.setOuter_ID3(staff.getJob());
			unity.setOuter_ID4(staff.getStaffNo());
			
			// display is 1 only when an own company is known and the staff member belongs to a
			// different one. For example, company orgId 10 with enterpriseId 12 gives 1,
			// enterpriseId 10 gives 0, and no company gives 0.
			int display = 0;
			EnterpriseInfoBean company = MyApp.myApp.company;
			if (company != null) {
				if (staff.getEnterpriseId() != company.getOrgId()) {
					display = 1;
				}
			}
			unity.setDisplay(display);
			
			
			// Same update-or-insert pattern as insertOneCircleMember, with display recomputed on
			// the existing row.
			if (isContainOneUnity(unity)) {
				UnityContactDataBean tempunity=queryContainOneUnity(unity);
				Logger.i(Tag, "insertOneStaffInfo db.updateOneData>>11");
				if (tempunity != null) {
					tempunity.setName(staff.getName());
					tempunity.setOuter_ID(2);
					tempunity.setOuter_ID1(""+staff.getEnterpriseId());
					tempunity.setNumber(staff.getPhone());
					tempunity.setUMID(staff.getUmid());
					tempunity.setWeight(2);
					tempunity.setOuter_ID2(staff.getGroupNo());
					tempunity.setOuter_ID3(staff.getJob());
					tempunity.setOuter_ID4(staff.getStaffNo());
					tempunity.setDisplay(display);
					db.updateOneData(tempunity);
					Logger.i(Tag, "insertOneStaffInfo db.updateOneData>>>name:");
				}
			}else{
				db.insertOneData(unity);
				Logger.v(Tag, "insertOneStaffInfo db.insertOneData>>>name");
			}
			// Staff members are added to the index with first argument 3.
			ContactSearchUtil.ContactSearchaAdd(3, unity);
		}
	}
	
	public void insertOneServerSource(String number,int umid,int outer_id,String name){
		// Skips any entry with a blank name or a UMID of 0 or less. The weight equals the source
		// passed in, and unlike the circle and staff paths nothing is added to the search index.
		if (StringToolKit.notBlank(name) && umid > 0) {
			UnityContactDataBean unity = new UnityContactDataBean();
			unity.setName(name);
			unity.setOuter_ID(outer_id);
			unity.setNumber(number);
			unity.setUMID(umid);
			unity.setWeight(outer_id);
			
			
			
			// Update-or-insert as above; Outer_ID1 is never set, so an existing row keeps its
			// value.
			if (isContainOneUnity(unity)) {
				UnityContactDataBean tempunity=queryContainOneUnity(unity);
				Logger.i(Tag, "insertOneServerSource db.updateOneData>>11");
				if (tempunity != null) {
					tempunity.setName(name);
					tempunity.setOuter_ID(outer_id);
					tempunity.setNumber(number);
					tempunity.setUMID(umid);
					tempunity.setWeight(outer_id);
					db.updateOneData(tempunity);
					Logger.i(Tag, "insertOneServerSource db.updateOneData>>>name:");
				}
			}else{
				db.insertOneData(unity);
				Logger.v(Tag, "insertOneServerSource db.insertOneData>>>name");
			}
		}
	}
	
	/**
	 * 
	 * @param list
	 * @param tag　１－－－可能认识的人；２－－－－摇一摇；３－－－－圈子成员；４－－－－摇一摇
	 */
	public void insertMoreServerSource(List<Object> list,int tag){
		switch (tag) {
		case 1:
			for (int i = 0; i < list.size(); i++) {
				MayKnowBean mkb = (MayKnowBean) list.get(i);
				if (mkb != null) {
					// A non-numeric umid string is skipped rather than letting parseInt throw.
					if (StringToolKit.isOnlyNum(mkb.getUmid())) {
						int umid = Integer.parseInt(mkb.getUmid());
						insertOneServerSource(mkb.getCell(), umid, 4, mkb.getName());
					}
				}
			}
			break;
			
		case 2:
		case 4:
			for (int i = 0; i < list.size(); i++) {
				ShakeBean sb = (ShakeBean) list.get(i);
				// Phone and name come from the nested user object, while the UMID comes from the
				// outer bean.
				ShakeBean.ShakeUser su = sb.getUser();
				insertOneServerSource(su.getPhone(), sb.getUmid(), 4, su.getName());
			}
			break;
		
		case 3:
			for (int i = 0; i < list.size(); i++) {
				CircleMember cm = (CircleMember) list.get(i);
				insertOneServerSource(cm.getNumber(), cm.getUserumid(), 4, cm.getName());
			}
			break;
		}
		
		
	}
	
		
	
	
	/**
	 * 插入一个联系人
	 * @param user
	 * @param umerTag
	 * @param ismultiuser
	 */
	public void insertOneUser(User user,int umerTag,int ismultiuser){
		// Writes one row for the chosen number of the user. umerTag 2 and 3 pick the second and
		// third number; 1 or any other value picks the default number and sets isDefaultUmer to 1.
		if (user != null) {
			UnityContactDataBean unity = new UnityContactDataBean();
			unity.setName(user.name());
			unity.setOuter_ID(1);
			unity.setOuter_ID1(""+user.id());
			unity.setWeight(1);
			String element="";
			if (StringToolKit.notBlank(user.name())) {
				// Every '!' is removed and the pinyin is lowercased. A blank name leaves Outer_ID2
				// empty on a new row and sets it to the empty string on an existing row.
				element = im.strToPinYin(user.name()).replaceAll("!", "").toLowerCase();
				unity.setOuter_ID2(element);
			}
			UMer umer = null;
			int defaultUmer = 0;
			switch (umerTag) {
			case 1:
				umer = user.defaultUmer();
				defaultUmer = 1;
				break;
			case 2:
				umer = user.umer2();
				break;
			case 3:
				umer = user.umer3();
				break;
			default:
				umer = user.defaultUmer();
				defaultUmer = 1;
				break;
			}
			// If the chosen number is absent, nothing is stored.
			if (umer != null) {
				unity.setNumber(umer.key());
				unity.setUMID(umer.UMId());
				unity.setIsDefaultUmer(defaultUmer);
				unity.setIsMultiPeople(ismultiuser);
				
				// Update-or-insert as in the circle path; no search-index entry is made here.
				if (isContainOneUnity(unity)) {
					UnityContactDataBean tempunity=queryContainOneUnity(unity);
					Logger.i(Tag, "insertOneUser db.updateOneData>>11");
					if (tempunity != null) {
						tempunity.setName(user.name());
						tempunity.setOuter_ID(1);
						tempunity.setOuter_ID1(""+user.id());
						tempunity.setWeight(1);
						tempunity.setNumber(umer.key());
						tempunity.setUMID(umer.UMId());
						tempunity.setIsDefaultUmer(defaultUmer);
						tempunity.setIsMultiPeople(ismultiuser);
						tempunity.setOuter_ID2(element);
						db.updateOneData(tempunity);
						Logger.i(Tag, "insertOneUser db.updateOneData>>>name:"+user.name()+" unity:"+unity.getName());
					}
				}else{
					db.insertOneData(unity);
				}
			}
		}
	}
	
	/**
	 * 将User对象转换为UnityContactDataBean对象
	 * @param user
	 * @param umerTag
	 * @param ismultiuser
	 * @return
	 */
	public UnityContactDataBean UserToUnity(User user,int umerTag,int ismultiuser){
		// Builds the same row as insertOneUser without writing it and without pinyin in Outer_ID2.
		// When the chosen number is absent the bean is still returned, with Number empty and UMID
		// 0; null comes back only for a null user.
		UnityContactDataBean unity = null;
		if (user != null) {
			unity = new UnityContactDataBean();
			unity.setName(user.name());
			unity.setOuter_ID(1);
			unity.setOuter_ID1(""+user.id());
			unity.setWeight(1);
			UMer umer = null;
			int defaultUmer = 0;
			switch (umerTag) {
			case 1:
				umer = user.defaultUmer();
				defaultUmer = 1;
				break;
			case 2:
				umer = user.umer2();
				break;
			case 3:
				umer = user.umer3();
				break;
			default:
				umer = user.defaultUmer();
				defaultUmer = 1;
				break;
			}
			if (umer != null) {
				unity.setNumber(umer.key());
				unity.setUMID(umer.UMId());
				unity.setIsDefaultUmer(defaultUmer);
				unity.setIsMultiPeople(ismultiuser);
			}
		}
		
		return unity;
	}
	
	
	/**
	 * 将UnityContactDataBean对象转换为User对象
	 * @param unity
	 * @return
	 */
	public User UnityToUser(UnityContactDataBean unity){
		// Outer_ID1 becomes the user id only when it is all digits. The single UMer built from
		// Number and UMID is set as both the default and the first number.
		User user = null;
		if (unity != null) {
			user = new User();
			user.setName(unity.getName());
			if (StringToolKit.isOnlyNum(unity.getOuter_ID1())) {
				user.setId(Integer.parseInt(unity.getOuter_ID1()));
			}
			UMer umer = new UMer();
			umer.setKey(unity.getNumber());
			umer.setUMId(ActivateMainActivity.act, unity.getUMID());
			// Status 0 is set only for a positive UMID; otherwise the UMer keeps the status its
			// constructor gave it.
			if (umer.UMId() > 0) {
				umer.setStatus(0);
			}
			user.setDefaultUmer(umer);
			user.setUmer1(umer);
		}
		return user;
	}
	
	/**
	 * 查询数据库，判断是否包含没有这个对象，如果包含，返回这个对象
	 * @param unity
	 * @return
	 */
	public UnityContactDataBean queryContainOneUnity(UnityContactDataBean unity){
		// Returns null for a null bean, otherwise whatever row queryisContainOne matches.
		if (unity != null) {
			return db.queryisContainOne(unity);
		}
		return null;
	}
	
	/**
	 * 查询数据库，判断是否包含没有这个对象
	 * @param unity
	 * @return
	 */
	public boolean isContainOneUnity(UnityContactDataBean unity){
		// A null bean counts as not contained.
		if (unity != null) {
			return db.isContainOne(unity);
		}
		return false;
	}
	
	/**
	 * 插入多条信息
	 * @param list　<UnityContactDataBean>
	 */
	public void insertMore(List<UnityContactDataBean> list){
		// Null or empty lists are ignored; a non-empty list goes to the database in one call, with
		// no per-row existence check.
		if (list != null && list.size() > 0) {
			db.insertMore(list);
		}
	}
	
	
	
	
	/**
	 * 添加多个联系人
	 * @param list
	 */
	public void insertMoreUser(List<User> list){
		// A user with a second number adds rows in this order: second number, then third number
		// (checked only when a second exists), then default. Numbers A (default), B and C give B
		// and C with isDefaultUmer 0 and isMultiPeople 0, and A with 1 and 1. A user with only a
		// default number gives one row with isMultiPeople 0.
		long begintime = System.currentTimeMillis();
		List<UnityContactDataBean> listunity = new ArrayList<UnityContactDataBean>();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				User user = list.get(i);
				if (user != null) {
					int ismultiuser = 0;
					UnityContactDataBean unity;
					if (user.umer2() != null) {
						ismultiuser = 1;
						unity = UserToUnity(user, 2, 0);
						if (unity != null) {
							listunity.add(unity);
						}
						if (user.umer3() != null) {
							unity = UserToUnity(user, 3, 0);
							if (unity != null) {
								listunity.add(unity);
							}
						}
					}
					unity = UserToUnity(user, 1, ismultiuser);
					if (unity != null) {
						listunity.add(unity);
					}
				}
			}
			// Logs the conversion time before the bulk insert; the total including the insert is
			// logged afterwards.
			long endtime = System.currentTimeMillis();
			Logger.v(Tag, "convertMoreUser use time "+(endtime-begintime));
			db.insertMore(listunity);
		}
		long endtime = System.currentTimeMillis();
		Logger.v(Tag, "insertMoreUser use time "+(endtime-begintime));
	}
	
	
	public void deleteAll(){
		db.deleteAll();
	}
	
	public void updateOne(UnityContactDataBean unity){
		if (unity != null) {
			db.updateOneData(unity);
		}
	}
	
	
	/**
	 * No check on the contact id here, unlike the String overload below.
	 */
	public void UpdateContactNameByContactId(UnityContactDataBean unity){
		if (unity != null) {
			db.UpdateContactNameByContactId(unity.getContactID(), unity.getName());
		}
	}
	
	/**
	 * 通过联系人id来修改名字
	 * @param contactid
	 * @param name
	 */
	public void UpdateContactNameByContactId(String contactid,String name){
		// Null or empty contact ids are ignored, so no rename runs without a key.
		if (contactid != null && contactid.length() > 0) {
			db.UpdateContactNameByContactId(contactid, name);
		}
	}
	
	/**
	 * 通过联系人number来更改umid
	 * @param list
	 */
	public void UpdateContactUmidByNumber(List<UMer> list){
		// Each non-null UMer updates rows matching its key with its UMID and status; null entries
		// are skipped.
		if (list != null) {
			int s =list.size();
			if (s > 0) {
				for (int i = 0; i < s; i++) {
					UMer umer = list.get(i);
					if (umer != null) {
						db.UpdateContactUmidByNumber(umer.UMId(),umer.key(),1,umer.status());
					}
				}
			}
		}
	}
	 
	/**
	 * 查询显示名
	 * @param number
	 * @param umid
	 * @return
	 */
	public String queryDisplayName(String number,int umid){
		// The number is left out when it is just the UMID written as text, so the lookup uses the
		// UMID alone. For example, umid 1001 with number "1001" keeps Number empty, while any
		// other non-null number is kept. Any exception yields the empty string.
		UnityContactDataBean unity = new UnityContactDataBean();
		unity.setUMID(umid);
		if (number != null && !number.equals(""+umid)) {
			unity.setNumber(number);
		}
		try {
			return db.queryDisplayName(unity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Unlike the overload above, the number is kept even when it equals the UMID, and fromtag is
	 * handed to the query; a failure also yields the empty string.
	 */
	public String queryDisplayName(String number,int umid,int fromtag){
		UnityContactDataBean unity = new UnityContactDataBean();
		unity.setUMID(umid);
		if (number != null) {
			unity.setNumber(number);
		}
		try {
			return db.queryDisplayName(unity, fromtag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 通过消息查询名称
	 * @param message
	 * @return
	 */
	public String queryDisplayName(Message message){
		String name = "";
		UnityContactDataBean unity = new UnityContactDataBean();
		if (message != null) {
			// message.umid() must be a decimal string; otherwise parseInt throws
			// NumberFormatException, which is not caught here. A null message returns the empty
			// string.
			int umid = Integer.parseInt(message.umid());
			String number = message.number();
			unity.setUMID(umid);
			if (number != null && number.length() > 0 && !number.equals(""+umid)) {
				unity.setNumber(number);
			}
			name = db.queryDisplayName(unity);
		}
		return name;
	}
	
	/**
	 * 通过通话记录查询名称
	 * @param callog
	 * @return
	 */
	public String queryCalllogDisplayName(CallLog callog){
		String name = "";
		UnityContactDataBean unity = new UnityContactDataBean();
		if (callog != null) {
			Logger.i(Tag, " queryCalllogDisplayName>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>number:"+callog.num()+" umid:"+callog.getUmid());
			unity.setUMID(callog.getUmid());
			// An empty number, or one equal to the UMID as text, is left out, so the lookup falls
			// back to the UMID alone.
			if (callog.num() != null && callog.num().length() > 0 && !callog.num().equals(""+callog.getUmid())) {
				unity.setNumber(callog.num());
			}
			name = db.queryDisplayName(unity);
		}
		Logger.i(Tag, "queryCalllogDisplayName name:"+name);
		return name;
	}
	
	
	/**
	 * 判断这张表是否有数据
	 * @return
	 */
	public boolean isExistData(){
		return db.isExistContactData();
	}
	
	
	/**
	 * 返回这张表的所有数据
	 * @return list<UnityContactDataBean>
	 */
	public List<UnityContactDataBean> queryAllData(){
		return db.queryAll();
	}

	
	
	/**
	 * 查询所有本地联系人
	 * @return
	 */
	public List<UnityContactDataBean> queryAllLocalContactData(){
		return db.queryAllLocalContact();
	}
	
	/**
	 * 通过orgid查询所有的组织成员
	 * @param orgid
	 * @return
	 */
	public List<UnityContactDataBean> queryOneEnterpriseAllMember(int orgid){
		return db.queryOneEnterpriseAllMember(orgid);
	}
	
	/**
	 * 通过组织id,联系人id来更新display值
	 * @param orgid
	 * @param outerid
	 * @param display
	 */
	public void updateEnterpriseMemberDisplay(int orgid,int outerid,int display){
		// The three values go straight to the database; display is not range-checked.
		db.updateEnterpriseMemberDisplay(orgid, outerid, display);
	}
}
