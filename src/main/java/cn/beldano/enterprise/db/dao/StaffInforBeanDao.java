/*
 * Runs where-clause queries, deletes and updates on the local StaffInfoBean (staff) and
 * GroupInfoBean (department) tables through MyApp.db, building each clause by string concatenation
 * with text values passed through escapeSql. Most staff lookups also require deleteTag=0 and
 * version=0. Single-row lookups take the first match and fall back to null, "" or 0 when there is
 * none. HttpUtils.isHttp switches some matches between staffNo and phone or umid.
 * updateParentMemberCount adjusts a department's stored memberCount as direct children are added
 * or removed, while updateGroupCount overwrites it with a given total.
 */
package cn.beldano.enterprise.db.dao;

import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import com.afinal.FinalDb;

import java.util.HashMap;
import java.util.List;

/**
 * 成员
 */
public class StaffInforBeanDao {
	/**
	 * 查询指定orgId的所有成员Bean
	 * 
	 * @return
	 */
	public static List<StaffInfoBean> queryAllByOrgid(int orgid) {
		// Returns the list from findAllByWhere unchanged, so on no match the caller gets whatever
		// that call gives.
		List<StaffInfoBean> list = null;
		list = MyApp.db.findAllByWhere(StaffInfoBean.class, " enterpriseId==" + orgid
				+ " and deleteTag=" + 0 + "" + " and version=0");
		return list;
	}

	/**
	 * 查询指定orgId的所有成员数量
	 * 
	 * @return
	 */
	public static int queryCountByOrgid(int orgid) {
		int result = 0;
		List<StaffInfoBean> list = null;
		list = MyApp.db.findAllByWhere(StaffInfoBean.class, " enterpriseId==" + orgid
				+ " and deleteTag=" + 0 + "" + " and version=0");
		// Counts by loading every matching row and taking the list size.
		result = list.size();
		return result;
	}

	/**
	 * 根据mobile查询成员Bean
	 * 
	 * @param mobile
	 * @return
	 */
	public static StaffInfoBean queryOne(String mobile) {
		StaffInfoBean staffBean = null;
		// Matches on phone and version only, with no enterprise or deleteTag filter, so a deleted
		// row or one from another org can be returned.
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class,
				"phone==" + "'" + escapeSql(mobile) + "'" + " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
		} else {
			staffBean = null;
		}
		return staffBean;
	}

	/**
	 * 根据用户编号和企业ID查询成员
	 */
	public static StaffInfoBean queryOneByStaffNo(String staffno, int orgId) {
		StaffInfoBean staffBean = null;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class,
				"staffNo==" + "'" + escapeSql(staffno) + "'" + " and enterpriseId=" + orgId
						+ " and deleteTag=0" + " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
		} else {
			staffBean = null;
		}
		return staffBean;
	}

	/**
	 * 根据电话号码和企业ID查询成员
	 */
	public static StaffInfoBean queryOneByPhone(String phoneno, int orgId) {
		StaffInfoBean staffBean = null;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, "phone=="
				+ "'" + escapeSql(phoneno) + "'" + " and enterpriseId=" + orgId + " and deleteTag=0"
				+ " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
		} else {
			staffBean = null;
		}
		return staffBean;
	}

	/**
	 * 根据电话从复本中查询成员名字
	 */
	public static String queryNameByPhone(String phoneno, int orgId) {
		// Returns "" when no active row matches. phone= and phone== are the same equality test in
		// SQLite.
		StaffInfoBean staffBean = null;
		String name = "";
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, "phone="
				+ "'" + escapeSql(phoneno) + "'" + " and enterpriseId=" + orgId + " and deleteTag=0"
				+ " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
			name = staffBean.getName();
		} else {
			staffBean = null;
		}
		return name;
	}

	/**
	 * 根据电话从复本中查询成员umid
	 */
	public static int queryUmidByPhone(String phoneno, int orgId) {
		// Returns 0 when nothing matches, which a caller cannot tell apart from a stored umid of
		// 0.
		StaffInfoBean staffBean = null;
		int id = 0;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, "phone=="
				+ "'" + escapeSql(phoneno) + "'" + " and enterpriseId=" + orgId + " and deleteTag=0"
				+ " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
			id = staffBean.getUmid();
		} else {
			staffBean = null;
		}
		return id;
	}

	/********************** UM3 ********************/
	/**
	 * 根据电话和名字从复本中查询成员umid
	 */
	public static int queryUmidByPhoneAndName(String phoneno, String name, int orgId) {
		StaffInfoBean staffBean = null;
		int id = 0;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, "phone=="
				+ "'" + escapeSql(phoneno) + "'" + " and name==" + "'" + escapeSql(name) + "'"
				+ " and enterpriseId=" + orgId + " and deleteTag=0" + " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
			id = staffBean.getUmid();
		} else {
			staffBean = null;
		}
		return id;
	}

	/**
	 * 根据电话号码和企业Id查询
	 * 
	 * @param phoneno
	 * @param orgId
	 * @return
	 */
	public static StaffInfoBean queryByPhone(String phoneno, int orgId) {
		// Unlike queryOneByPhone, this does not require deleteTag=0, so deleted rows can match.
		StaffInfoBean staffBean = null;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, "phone=="
				+ "'" + escapeSql(phoneno) + "'" + " and version=0" + " and enterpriseId=" + orgId);
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
		} else {
			staffBean = null;
		}
		return staffBean;
	}

	/**
	 * 根据手机号码或者员工编号查询StaffInfoBean信息
	 * 
	 * @param phoneno
	 * @param staffno
	 * @param orgId
	 * @return
	 */
	public static StaffInfoBean queryOneByPhoneOrStaffNo(String phoneno, String staffno,
			int orgId) {
		StaffInfoBean staffBean = null;
		List<StaffInfoBean> list = null;
		// In HTTP mode only staffNo is matched; otherwise phone or staffNo is. The parentheses
		// keep the OR together, because AND binds tighter and would otherwise apply the org and
		// delete filters only to the staffNo side.
		if (HttpUtils.isHttp) {
			list = MyApp.db.findAllByWhere(StaffInfoBean.class,
					"staffNo==" + "'" + escapeSql(staffno) + "'" + " and enterpriseId=" + orgId
							+ " and deleteTag=0" + " and version=0");
		} else {
			list = MyApp.db.findAllByWhere(
					StaffInfoBean.class,
					"(phone==" + "'" + escapeSql(phoneno) + "'" + " or staffNo==" + "'" + escapeSql(staffno)
							+ "')" + " and enterpriseId=" + orgId + " and deleteTag=0"
							+ " and version=0");
		}
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
		} else {
			staffBean = null;
		}
		return staffBean;
	}

	/**
	 * 判断该组织机构中成员人数是否大于1000，返回判断值和id列表
	 * @param orgid
	 * @return
	 */
	public static Object[] existedStaffMap(int orgid){
		
		// Returns {Boolean beyond, HashMap of umid to row id}. More than 1000 rows gives {true,
		// null} and no rows gives {false, null}. Otherwise the map holds one entry per distinct
		// umid, and a later row replaces an earlier one with the same umid.
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, 
				"enterpriseId="+orgid+" and deleteTag="+0+" and version=0");
		int count = list==null?0:list.size();
		
		boolean beyond =count>1000;
		HashMap<Integer, Integer> staffids = null;
		if(!beyond && count > 0){
			staffids = new HashMap<Integer, Integer>(count);
			for (StaffInfoBean bean : list) {
				staffids.put(bean.getUmid(), bean.getId());
			}
		}
		return new Object[]{beyond,staffids};
	}
	
	public static StaffInfoBean queryOneByUmid(int umid, int orgId) {
		StaffInfoBean staffBean = null;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, "umid=="
				+ umid + " and enterpriseId=" + orgId + " and deleteTag=0"
				+ " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
		} else {
			staffBean = null;
		}
		return staffBean;
	}

	/**
	 * 根据umid和orgid查询名字,如果不存在，返回""
	 * @param umid
	 * @param orgId
	 * @return
	 */
	public static String queryOneNameByUmid(int umid, int orgId){
		StaffInfoBean staffBean = null;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class, "umid=" + umid +
				" and enterpriseId=" + orgId + " and deleteTag=0" + " and version=0");
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
			if(staffBean!=null){
				return staffBean.getName();
			}
		}
		return "";
		
	}
	
	/**
	 * 根据umid查询名字
	 * @param umid
	 * @return
	 */
	public static String queryNameByUmid(int umid) {
		// Matches across all orgs and ignores deleteTag, so the first version-0 row with this umid
		// supplies the name.
		StaffInfoBean staffBean = null;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class,
				"version=0 and umid=" + umid);
		if (list != null && list.size() > 0) {
			staffBean = list.get(0);
			if(staffBean!=null){
				return staffBean.getName();
			}
		}
		return "";
	}

	/**
	 * Returns the staffNo of the active row found by queryOneByUmid, or null when there is none.
	 */
	public static String queryUseridByUmid(int umid, int orgId) {
		String staffno = null;
		StaffInfoBean staffBean = queryOneByUmid(umid, orgId);
		if(staffBean!=null){
			staffno = staffBean.getStaffNo();
		}
		return staffno;
	}

	public static List<StaffInfoBean> queryOneGroupByGroupNo(String groupNo, int orgId) {
		// Only staff with authoritytype 0 are returned.
		return MyApp.db.findAllByWhere(StaffInfoBean.class,
				"groupNo==" + "'" + escapeSql(groupNo) + "'" + " and enterpriseId=" + orgId +
				" and authoritytype ==" + 0 + " and deleteTag=0" + " and version=0");

	}

	public static void deleteOneGroupByGroupNo(String groupNo, int orgId) {
		// Removes the group's staff rows of any version, then its direct child groups only. Staff
		// of those child groups and any deeper groups are left in place.
		MyApp.db.deleteByWhere(StaffInfoBean.class, "groupNo==" + "'" + escapeSql(groupNo) + "'" +
				" and enterpriseId=" + orgId + " and deleteTag=0");
		MyApp.db.deleteByWhere(GroupInfoBean.class, "enterpriseId="+orgId+" and parentNode="+"'"+escapeSql(groupNo)+"'");
	}

	public static void deleteOneByUmid(int umid) {
		// Deletes every row with this umid, in any org, version or delete state.
		MyApp.db.deleteByWhere(StaffInfoBean.class, "umid==" + umid);
	}

	/**
	 * 查询umid的用户是否在一个组内
	 * @param umid
	 * @param groupNo
	 * @param orgId
	 * @return
	 */
	public static boolean isOneExistInGroup(int umid, String groupNo,  int orgId){
		boolean isExist = false;
		List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class,
				"umid=" + umid + " and groupNo==" + "'" + escapeSql(groupNo) + "'" + " and enterpriseId=" + orgId +
						" and deleteTag=0" + " and version=0");
		if(list!=null && list.size()>0){
			isExist = true;
		}
		return isExist;
	}

	/********************** UM3.0 通讯录 部门和成员相关操作 *********************/
	/**
	 * 根据组号和组织号查找所有子组
	 * @param groupNo
	 * @param orgId
	 * @return
	 */
	public static List<GroupInfoBean> queryChildGroupByGroupNo(String groupNo, int orgId){
		return MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="+orgId+
				" and parentNode="+"'"+escapeSql(groupNo)+"'");
	}
	/**
	 * 查找该组下的子组和成员总数
	 * @param groupNo
	 * @param orgId
	 * @return
     */
	public static int queryChildNumerByGroupNo(String groupNo, int orgId){
		// Counts direct child groups plus active staff in the group itself, not deeper levels: 2
		// child groups and 5 staff give 7.
		List<GroupInfoBean> listGroup = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="+orgId+
				" and parentNode="+"'"+escapeSql(groupNo)+"'");
		List<StaffInfoBean> listStaffs = MyApp.db.findAllByWhere(StaffInfoBean.class,
				"groupNo==" + "'" + escapeSql(groupNo) + "'" + " and enterpriseId=" + orgId +
						" and deleteTag=0" + " and version=0");
		int a = listGroup==null?0:listGroup.size();
		int b = listStaffs==null?0:listStaffs.size();
		return a+b;
	}
	
	public static String queryParentGroupNode(String groupNo,int orgId){
		String result="";
		// Returns "" when the group is not found.
		List<GroupInfoBean> groups = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="+orgId+
				" and no="+"'"+escapeSql(groupNo)+"'");
		if(groups!=null && groups.size()>0){
			result = groups.get(0).getParentNode();
		}
		return result;
	}
	
	
	/**
	 * 更新成员数量，
	 */
	public static void updateParentMemberCount(Object bean){
		// A group changes the count of its parentNode and a staff member changes that of its
		// groupNo. Any other type is ignored.
		if(bean!=null){
			if(bean instanceof GroupInfoBean){
				GroupInfoBean group =(GroupInfoBean) bean;
				update(group.getEnterpriseId(),group.getParentNode(),group.getEditType());
			}else if(bean instanceof StaffInfoBean){
				StaffInfoBean staff = (StaffInfoBean) bean;
				update(staff.getEnterpriseId(),staff.getGroupNo(),staff.getEditType());
			}
		}
	}
	private static void update(int orgid,String parentNo,int editType){
		List<GroupInfoBean> parentsgroup = MyApp.db.findAllByWhere(GroupInfoBean.class, 
				"enterpriseId="+orgid+" and no="+"'"+escapeSql(parentNo)+"'");
		if(parentsgroup!=null && parentsgroup.size()>0){
			GroupInfoBean parentGroup = parentsgroup.get(0);
			// A remove never takes the count below 0, so a count of 0 stays 0. An editType other
			// than 0 or 2 leaves the count as read.
			int membercount = parentGroup.getMemberCount();
			// editType: 0 新增, 2 删除
			switch (editType) {
			case 0:
				membercount+=1;
				parentGroup.setMemberCount(membercount);
				break;
			case 2:
				if(membercount>0){
					membercount=membercount-1;
				}else{
					membercount=0;
				}
				parentGroup.setMemberCount(membercount);
				break;
			default:
				break;
			}
			
			// The row is written back even when the count did not change. The update matches by
			// enterprise and group number rather than by id.
			MyApp.db.update(parentGroup, "enterpriseId="+parentGroup.getEnterpriseId()+
					" and no="+"'"+escapeSql(parentGroup.getNo())+"'");
		}
	}
	
	/**
	 * 更新所有部门成员数量
	 * @param orgId
	 * @param no
	 * @param allMemberCount
	 */
	public static void updateGroupCount(int orgId,String no,int allMemberCount){
		List<GroupInfoBean> groups = MyApp.db.findAllByWhere(GroupInfoBean.class, 
				"enterpriseId="+orgId+" and no="+"'"+escapeSql(no)+"'");
		if(groups!=null && groups.size()>0){
			GroupInfoBean groupBean = groups.get(0);
			// Overwrites the stored count with the given total instead of adjusting it.
			groupBean.setMemberCount(allMemberCount);
			MyApp.db.update(groupBean);
		}
	}

	/**
	 * 根据组织ID和组编号查询部门
	 * @param orgId
	 * @param no
	 */
	public static GroupInfoBean queryOneGroup(String no, int orgId){
		GroupInfoBean bean = null;
		List<GroupInfoBean> groups = MyApp.db.findAllByWhere(GroupInfoBean.class,
				"enterpriseId="+orgId+" and no="+"'"+escapeSql(no)+"'");
		if(groups!=null && groups.size()>0){
			bean = groups.get(0);
		}
		return bean;
	}

	/**
	 * 同步成员资料
	 */
	public static void updateStaff(FinalDb db, StaffInfoBean bean){
		int id = 0;
		if(db!=null && bean!=null){
			// In HTTP mode the row must match id and staffNo; otherwise it must match id and umid.
			// Nothing happens when db or bean is null.
			if(HttpUtils.isHttp){
				id = bean.getId();
				db.update(bean, "id=" + id + " and staffNo==" + "'" + escapeSql(bean.getStaffNo())
						+ "'");
			}else{
				id = bean.getId();
				db.update(bean, "id=" + id +" and umid="+bean.getUmid());
			}
		}
	}

    public static void save(StaffInfoBean bean) {
        if (bean != null) {
            StaffInfoBean s = null;
            // Finds an active row by umid and enterprise, ignoring version. If one exists, its id
            // is copied onto bean so the update rewrites that row; otherwise bean is inserted.
            List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class,
                    "umid=" + bean.getUmid() + " and enterpriseId=" + bean.getEnterpriseId()
                            + " and deleteTag=" + 0);
            if (list != null && list.size() > 0) {
                s = list.get(0);
            } else {
                s = null;
            }
            if (s != null) {
                bean.setId(s.getId());
                MyApp.db.update(bean);
            } else {
                MyApp.db.save(bean);
            }
        }
    }

	public static void upstatus(StaffInfoBean bean) {
		if (bean != null) {
			StaffInfoBean s = null;
			List<StaffInfoBean> list = MyApp.db.findAllByWhere(StaffInfoBean.class,
					"umid=" + bean.getUmid() + " and enterpriseId=" + bean.getEnterpriseId()
							+ " and deleteTag=" + 0);
			if (list != null && list.size() > 0) {
				s = list.get(0);
			} else {
				s = null;
			}
			if (s != null) {
				// Only status is copied onto the stored row. A bean with no stored match is not
				// inserted.
				s.setStatus(bean.getStatus());
				MyApp.db.update(s);
			}
		}
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote, so a'b becomes a''b and a quote in the value does not end the
		// literal it is placed in. null returns null and then appears in the clause as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}
}
