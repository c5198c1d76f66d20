/*
 * Looks up CrmPersonBean and CrmGroupBean rows in MyApp.db by building WHERE clauses from orgId,
 * deptNo, phone, name and parentNo. Every person query leaves out rows whose editType is 2. String
 * arguments pass through escapeSql before being placed in quotes, and single-row lookups return
 * the first row found or null.
 */
package cn.beldano.enterprise.db.dao;

import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.um3.data.MyApp;

import java.util.List;

public class CrmDao {
	
	public static CrmPersonBean queryOneByPhone(int orgid,String deptNo,String phone){
		List<CrmPersonBean> list = MyApp.db.findAllByWhere(CrmPersonBean.class, "orgId="+orgid+" and deptNo='"+escapeSql(deptNo)+"' and phone='"+escapeSql(phone)+"' and editType <> 2");
		if(list!=null && list.size()>0){
			return list.get(0);
		}else
			return null;
		
	}
	
	/**
	 * 查询符合关键字的所有成员
	 * @param orgid
	 * @param keyWord
	 */
	public static List<CrmPersonBean> queryByKeyWords(int orgid,String keyWord){
		// One keyword is matched as a substring of name, phone or tel. Since only quotes are
		// escaped, % and _ in the keyword still act as LIKE wildcards.
		return MyApp.db.findAllByWhere(CrmPersonBean.class, "orgId="+orgid+" and (name like '%"+escapeSql(keyWord)+"%' or phone like '%"+escapeSql(keyWord)+"%' or tel like '%"+escapeSql(keyWord)+"%') and editType <> 2");
	}
	
	public static CrmPersonBean queryOneByNameOrPhone(int orgid,String name,String phone){
		// A row matches on name or on phone, so the row returned may match only one of the two.
		List<CrmPersonBean> list = MyApp.db.findAllByWhere(CrmPersonBean.class, "orgId="+orgid+" and (name='"+escapeSql(name)+"' or phone='"+escapeSql(phone)+"') and editType <> 2");
		if(list!=null && list.size()>0){
			return list.get(0);
		}else
			return null;
	}
	
	/**
	 * 获取在该部门的所有人
	 * @param orgid
	 * @param deptNo
	 */
	public static List<CrmPersonBean> queryPersonsByDeptNo(int orgid,String deptNo){
		return MyApp.db.findAllByWhere(CrmPersonBean.class, "orgId="+orgid+" and deptNo='"+escapeSql(deptNo)+"' and editType <> 2");
	}
	
	/**
	 * 判断在该部门是否有该手机号相同的人（editType不为2）
	 * @return 有相同成员就返回true，否则false
	 */
	public static boolean isExistInOneDept(CrmPersonBean b){
		// A null bean gives false without a query. Otherwise the check is the same as
		// isExistByDeptNoPhone run on the bean's own orgId, deptNo and phone.
		if(b!=null){
			List<CrmPersonBean> list = MyApp.db.findAllByWhere(CrmPersonBean.class, "orgId="+b.getOrgId()+" and deptNo='"+escapeSql(b.getDeptNo())+"' and phone='"+escapeSql(b.getPhone())+"' and editType <> 2");
			if(list!=null && list.size()>0)
				return true;
		}
		return false;
	}
	
	/**
	 * 判断在该部门是否有该手机号的人（editType不为2）
	 * @return 有相同成员就返回true，否则false
	 */
	public static boolean isExistByDeptNoPhone(int orgId,String deptNo,String phone){
			List<CrmPersonBean> list = MyApp.db.findAllByWhere(CrmPersonBean.class, "orgId="+orgId+" and deptNo='"+escapeSql(deptNo)+"' and phone='"+escapeSql(phone)+"' and editType <> 2");
			if(list!=null && list.size()>0)
				return true;
		return false;
	}
	
	/**
	 * 查询该部门下的子部门
	 * @param orgid
	 * @param deptNo
	 */
	public static List<CrmGroupBean> queryChildGroupByDeptNo(int orgid,String deptNo){
		// Only direct children, whose parentNo equals deptNo, are returned; deeper levels need
		// further calls.
		return MyApp.db.findAllByWhere(CrmGroupBean.class, "orgId="+orgid+" and parentNo='"+escapeSql(deptNo)+"'");
	}
	
	//判断是否有 没有父部门的部门（即 单位下直属部门）
	public static boolean isHasRootChildGroup(int orgid){
		List<CrmGroupBean> list = MyApp.db.findAllByWhere(CrmGroupBean.class, "orgId="+orgid+" and parentNo=''");
		return (list!=null && list.size()>0);
	}

	//转义单引号，避免拼接的SQL被篡改
	private static String escapeSql(String value){
		// Uses the same quote doubling as in AppPushBeanDao; for example, a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
}
