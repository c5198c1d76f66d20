/*
 * Reads, updates and deletes AppPushBean rows through MyApp.db, splitting them into type 4 rows
 * and rows of all other types. The query methods filter by orgid and umid, while the two delete
 * methods filter by type alone.
 */
package cn.beldano.enterprise.db.dao;

import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.um3.data.MyApp;

import java.util.List;

public class AppPushBeanDao {

	//获取小九的消息
	public static List<AppPushBean> queryAllBynine(int orgid,int umid){
		List<AppPushBean> allpushList= MyApp.db.findAllByWhere(AppPushBean.class,
				" orgid=="+orgid+" and umid=="+umid+" and type<>4");
		return allpushList;
	}
	//取最新的一条
	public static AppPushBean querynewBynine(int orgid,int umid){
		// Sorting by editdate descending makes the first row the latest edit. The method returns
		// null when no row matches.
		List<AppPushBean> allpushList= MyApp.db.findAllByWhere(AppPushBean.class,
				" orgid=="+orgid+" and umid=="+umid+" and type<>4"
				, "editdate desc");
		if(allpushList!=null && allpushList.size()>0){
			return allpushList.get(0);
		}else{
			return null;
		}
	}
	
	public static AppPushBean querynewByten(int orgid,int umid){
		List<AppPushBean> allpushList= MyApp.db.findAllByWhere(AppPushBean.class,
				" orgid=="+orgid+" and umid=="+umid+" and type==4"
				, "editdate desc");
		if(allpushList!=null && allpushList.size()>0)
		{
			return allpushList.get(0);
		}else{
			return null;
		}
	}
	
	//获取小秘的消息
	public static List<AppPushBean> queryAllByten(int orgid,int umid){
		List<AppPushBean> allpushList= MyApp.db.findAllByWhere(AppPushBean.class,
				" orgid=="+orgid+" and umid=="+umid+" and type==4");
		return allpushList;
	}
	
	public static void updatestatus(int status,String leaveid){
		
		// Only the first matching row is changed; if none matches, nothing is written.
		List<AppPushBean> allpushList =  MyApp.db.findAllByWhere(AppPushBean.class, " objectid =='"+escapeSql(leaveid)+"'");
		
		AppPushBean bean = null;
		
		if(allpushList!=null && allpushList.size()>0){
			bean = allpushList.get(0);
		}else{
			bean = null;
		}
		
		if(bean!=null){
			bean.setStatus(status);
			MyApp.db.update(bean);
		}
	}
	
	public static void deleteAllApp(){//删除小九的消息
		// Removes rows of every orgid and umid whose type is not 4.
		MyApp.db.deleteByWhere(AppPushBean.class,
					 "type <>4");
	}
	public static void deleteAllCrm(){
		MyApp.db.deleteByWhere(AppPushBean.class, "type ==4");
	}

	//转义单引号，避免拼接的SQL被篡改
	private static String escapeSql(String value){
		// Doubling each single quote keeps the value inside its quoted SQL literal; for example,
		// a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
}
