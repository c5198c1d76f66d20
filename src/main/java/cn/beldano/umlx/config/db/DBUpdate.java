/*
 * Tracks a schema version for each bean table and drops a table when its registered version is
 * newer than the one recorded in the database. The constructor registers table names, built from
 * fully qualified class names, with target versions in tableStack. update() compares each entry
 * with its DBVersionBean row in MyApp.db, drops outdated tables through updateTable and writes the
 * new version back through saveDBBean. MyApp.myApp must exist before the first getInstance call,
 * and MyApp.db must be open before update runs.
 */
package cn.beldano.umlx.config.db;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.db.bean.InvitePeopleReviewBean;
import cn.beldano.enterprise.db.bean.PublicNumberBean;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.enterprise.db.bean.PushwarnBean;
import cn.beldano.enterprise.db.bean.SignWorkAccountBean;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.db.bean.TopMessageBean;
import cn.beldano.um3.data.IconBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.CommonContactPersonBean;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.project.plan.RequestBean;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.bean.todo.LastDateBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetColleague;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetOwn;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class DBUpdate {
	private static DBUpdate update=null;
	
	private DBUpdate(){
		regDBTable();
	}
	public static DBUpdate getInstance(){
		if(update==null)update=new DBUpdate();
		return update;
	}
	/************************************************
	 * 注册数据表
	 */
	private void regDBTable(){
		
		// Raising a number here makes the next update() drop that table once, because an existing
		// row holding a lower version triggers updateTable; lowering a number has no effect.
		addTable(LXProjectPlanBean.class, 2);
		addTable(LXProjectPlanCommitDetail.class, 1);

		addTable(LXTodoBean.class, 1);
		addTable(LastDateBean.class, 1);
		addTable(LXToDoCommitDetailBean.class, 1);


		addTable(LXLogBean.class, 5);
		addTable(LXLogEnclosureBean.class, 1);
		addTable(RequestBean.class, 1);
		
		addTable(EnterpriseInfoBean.class, 5);
		addTable(EnterpriseSimpleBean.class, 2);
		
		// For the one excluded package these two tables get no version entry, so update() neither
		// drops nor records them.
		if(!MyApp.myApp.getPackageName().equals("cn.beldano.rongcheng"))
		{
			addTable(GroupInfoBean.class, 2);
			addTable(StaffInfoBean.class,8);
		}
		
		
		addTable(ENoticeMsgBean.class,3);
		addTable(ENoticeStatusBean.class,1);
		addTable(LXLogReViewBean.class,3);
		addTable(NotePadBean.class, 1);

		addTable(UMTaxBean.class, 6);

		addTable(IconBean.class, 1);
		addTable(CrmGroupBean.class, 0);
		addTable(CrmPersonBean.class, 0);
		
		addTable(SignWorkRecordBean.class, 2);
		addTable(AgendaBean.class, 4);
		addTable(AppPushBean.class, 0);
		addTable(CommonContactPersonBean.class, 0);

		addTable(TopMessageBean.class,1);
		addTable(PublicNumberBean.class,2);
		addTable(PublicNumberMsgBean.class,1);
		addTable(SignWorkAccountBean.class,0);
		addTable(PushwarnBean.class,0);
		addTable(InvitePeopleReviewBean.class,0);


	}
	/**
	 * Maps table name to target version; a second addTable for the same name replaces the earlier
	 * version, and HashMap iteration gives update() no fixed order.
	 */
	HashMap<String,Integer> tableStack=new HashMap<String, Integer>();
	/************************************************
	 * 添加表 
	 * @param clazz
	 * @param version 版本为-1的时候会重置表数据
	 */
	public void addTable(Class<?> clazz,int version){
		String name=getTableNameByClazz(clazz);
		addTable(name,version);
	}
	/*****************************************
	 * 添加表 
	 * @param tableName
	 */
	public void addTable(String tableName,int version){
		tableStack.put(tableName, version);
	}
	/*****************************************
	 * 执行表更新
	 */
	public void update(){
		// First pass: only the first entry found with version -1 is handled, and then the loop
		// stops; if that table has no version row yet, it is dropped and recorded at version 0.
		// None of the registrations above use -1.
		for (String key : tableStack.keySet()) {
			if (tableStack.get(key) != -1)
				continue;
			List<DBVersionBean> hblist=MyApp.db.findAllByWhere(DBVersionBean.class, "tableName=='"+key+"'");
			if(hblist.size()>0){
				// 不做处理
			} else{
				updateTable(key, 0);
			}
			break;
		}
		Iterator<Map.Entry<String, Integer>> iter=tableStack.entrySet().iterator();
		while(iter.hasNext()){

			Map.Entry<String,Integer> e=iter.next();
			String name = e.getKey();
			int newVersion = e.getValue();

			// An existing row means the table was seen before; it is dropped only when the
			// registered version is strictly greater, e.g. stored 4 and registered 5.
			List<DBVersionBean> dblist=MyApp.db.findAllByWhere(DBVersionBean.class, "tableName=='"+name+"'");
			if(dblist.size()>0){
				Logger.d("exist >>>>>>>>>key:"+name+" value:"+newVersion+" dblist.size():"+dblist.size());
				DBVersionBean dbv=dblist.get(0);
				Logger.d("dbv name:"+dbv.getTableName()+" value:"+dbv.getVersion());
				if(newVersion>dbv.getVersion())
				{
					updateTable(name, newVersion);
				}

			}else{
				// No row yet means the table is being tracked for the first time, so tables
				// matching a name and version are dropped here, and the current version is
				// recorded without going through updateTable.
				Logger.v("key:"+name+" value:"+newVersion);
				String LXLogBeanName = getTableNameByClazz(LXLogBean.class);
				Logger.v("LXLogBeanName:"+LXLogBeanName);
				if(LXLogBeanName.equals(name) && newVersion==2){
					Logger.v("LXLogBeanName del>>>>>>>>>>");
					MyApp.db.dropTable(LXLogBean.class);
					clearLxLogSp();
				}

				LXLogBeanName = getTableNameByClazz(StaffInfoBean.class);
				Logger.v("StaffInfoBeanName:"+LXLogBeanName);
				if(LXLogBeanName.equals(name) && newVersion==2){
					Logger.v("StaffInfoBeanName del>>>>>>>>>>");
					MyApp.db.dropTable(StaffInfoBean.class);
					MyApp.db.dropTable(RequestBean.class);
					MyApp.db.dropTable(UMTaxBean.class);
				}
				LXLogBeanName = getTableNameByClazz(UMTaxBean.class);
				Logger.v("UMTaxBean:"+LXLogBeanName);
				// With UMTaxBean registered at 6, this branch applies on first tracking and clears
				// the tax table together with its LastDateBean and RequestBean tables.
				if(LXLogBeanName.equals(name) && newVersion>2){
					Logger.v("UMTaxBean del>>>>>>>>>>");
					MyApp.db.dropTable(UMTaxBean.class);
					MyApp.db.dropTable(LastDateBean.class);
					MyApp.db.dropTable(RequestBean.class);
				}

				String LXIconBeanName = getTableNameByClazz(IconBean.class);
				if(LXIconBeanName.equals(name) && newVersion==1){
					Logger.v("IconBean del>>>>>>>>>>");
					MyApp.db.dropTable(IconBean.class);
				}
				
				DBVersionBean bean=new DBVersionBean();
				bean.setTableName(name);
				bean.setVersion(newVersion);
				saveDBBean(bean);
			}
		}
	}
	/****************************************
	 * 更新数据表
	 * @param tableName
	 */
	public void updateTable(String tableName,int version) {
		try {
			// Reverses getTableNameByClazz by turning every underscore back into a dot, so
			// cn_beldano_um3_data_IconBean loads cn.beldano.um3.data.IconBean; if the class is not
			// found, the error is only printed and the version is still saved.
			Class<?> tableClass=Class.forName(getClassAllNameByTableName(tableName));
			Logger.i("dbupdate","updateTable calss1:"+tableClass);
			MyApp.db.dropTable(tableClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String BeanName = getTableNameByClazz(LXLogBean.class);
		Logger.v("dbupdate","updateTable LXLogBeanName:"+BeanName);
		// Dropping the log table also resets the last-date markers of both log protocols to 0,
		// matching the now empty table.
		if(BeanName.equals(tableName)){
			Logger.v("dbupdate","updateTable LXLogBeanName del>>>>>>>>>>");
			LXProtocol_LogGetColleague.setLastDate(0L);
			LXProtocol_LogGetOwn.setLastDate(0L);

		}
		String classname=getTableNameByClazz(StaffInfoBean.class);
		// RequestBean is dropped with the staff table, and RequestBean plus LastDateBean with the
		// tax table, so these tables are emptied together.
		if(classname.equals(tableName)){
			Logger.v("dbupdate","updateTable RequestBean del>>>>>>>>>>");
			MyApp.db.dropTable(RequestBean.class);
		}
		classname=getTableNameByClazz(UMTaxBean.class);
		if(classname.equals(tableName)){
			Logger.v("dbupdate","updateTable UMTaxBean del>>>>>>>>>>");
			MyApp.db.dropTable(RequestBean.class);
			MyApp.db.dropTable(LastDateBean.class);
		}

		// Recording the version last means a later update() sees this table as current and does
		// not drop it again.
		DBVersionBean table=new DBVersionBean();
		table.setTableName(tableName);
		table.setVersion(version);
		saveDBBean(table);
	}


	/************************************************
	 * 将自动加入到map的table更新到数据库
	 */
	public void saveAllDBBean() {
		// Records every registered version as current without dropping anything, so a following
		// update() finds no table to upgrade.
		for(String key:tableStack.keySet()){
			int version=tableStack.get(key);
			DBVersionBean bean=new DBVersionBean();
			bean.setTableName(key);
			bean.setVersion(version);
			saveDBBean(bean);
		}
	}
	/***************************************
	 * 保存bean到数据库
	 * @param bean
	 */
	public void saveDBBean(DBVersionBean bean){
		// Upsert keyed on tableName: copying the existing row's id makes update overwrite that row
		// instead of saving a second one.
		List<DBVersionBean> blist=MyApp.db.findAllByWhere(DBVersionBean.class, "tableName=='"+bean.getTableName()+"'");
		if(blist.size()>0){
			bean.setId(blist.get(0).getId());
			MyApp.db.update(bean);
		}else{
			MyApp.db.save(bean);
		}
	}
	/*************************************************
	 * 根据类返回表名
	 * @param clazz
	 * @return
	 */
	public static String getTableNameByClazz(Class<?> clazz) {
		// "cn.beldano.um3.data.IconBean" becomes "cn_beldano_um3_data_IconBean".
		return clazz.getName().replace(".", "_");
	}

	/**************************************************
	 * 根据表名返回类名
	 * @param tablename
	 * @return
	 */
	public String getClassNameByTableName(String tablename) {
		// Returns the part after the last underscore, e.g. IconBean from
		// cn_beldano_um3_data_IconBean; a null name, or one without underscores, gives an empty
		// string.
		String classname="";
		if(tablename!=null&&tablename.contains("_")){
			int index=tablename.lastIndexOf("_");
			if (index != -1) {
				classname = tablename.substring(index+1);
			}
		}
		Logger.O("classname:"+classname+" tabname:"+tablename);
		return classname;
	}
	/**************************************************
	 * 根据表名返回包名和类名
	 * @param tablename
	 * @return
	 */
	public String getClassAllNameByTableName(String tablename) {
		String classname="";
		// Without an underscore the result stays empty, and Class.forName in updateTable then
		// throws ClassNotFoundException.
		if(tablename!=null&&tablename.contains("_")){
			classname = tablename.replace("_", ".");
		}
		Logger.O("classname:"+classname+" tabname:"+tablename);

		return classname;
	}

	private void clearLxLogSp(){

		// Resets the colleague and own log dates for each stored enterprise's org id; when there
		// are no enterprise rows, the date without an org id is reset instead.
		List<EnterpriseSimpleBean> elist = MyApp.db.findAll(EnterpriseSimpleBean.class);
		for(EnterpriseSimpleBean e:elist)
		{
			LXProtocol_LogGetColleague.setLastDate(0L, e.getOrgId());
			LXProtocol_LogGetOwn.setLastDate(0L, e.getOrgId());
		}
        if(elist.size() == 0){
			LXProtocol_LogGetColleague.setLastDate(0L);
			LXProtocol_LogGetOwn.setLastDate(0L);
		}

	}
	
}
