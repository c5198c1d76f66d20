/*
 * A serializable tree node that holds either a group or a staff member, chosen by constructor,
 * plus a list of children. A child attaches only when its parentNode equals this node's departNo,
 * and only group nodes accept children. groupmap and staffmap record which group and staff numbers
 * are already children, so adding the same number again replaces the data inside the existing
 * child rather than appending a duplicate; deleteChild removes the entry from both map and list.
 */
package cn.beldano.enterprise.db.bean;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 树形结构的实体 
 */
public class MultiLevelBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The root keeps departNo "", so only beans whose parentNode is also "" can attach to it.
	 */
	public MultiLevelBean() {
		group = new GroupInfoBean();
		group.setName("首页");
		isRoot = true;
	}

	public MultiLevelBean(GroupInfoBean group) {
		super();
		this.group = group;
		this.departNo = group.getNo();
		this.parentNode = group.getParentNode();
		// A numeric remark becomes the sort order; otherwise sortId stays 0. A digit string above
		// 2147483647 would still make parseInt throw NumberFormatException.
		if(StringToolKit.isOnlyNum(group.getRemark()))
			sortId = Integer.parseInt(group.getRemark()); 
	}

	public MultiLevelBean(StaffInfoBean st) {
		super();
		this.satff = st;
		// addChild rejects every bean on a staff node, so staff nodes are always leaves.
		isstaff = true;
		this.parentNode = st.getGroupNo();
		if(StringToolKit.isOnlyNum(st.getRemark()))
			sortId = Integer.parseInt(st.getRemark());
	}

	private GroupInfoBean group;

	private StaffInfoBean satff;

	private boolean isstaff;

	private boolean isRoot;

	private String parentNode = "";

	private String departNo = "";

	private int sortId = 0;
	
	private List<MultiLevelBean> childList = new ArrayList<MultiLevelBean>();

	private HashMap<String, GroupInfoBean> groupmap = new HashMap<String, GroupInfoBean>();

	private HashMap<String, StaffInfoBean> staffmap = new HashMap<String, StaffInfoBean>();

	public String getParentNode() {
		return parentNode;
	}

	public void setParentNode(String parentNode) {
		this.parentNode = parentNode;
	}

	public MultiLevelBean addChild(MultiLevelBean bean) {
		// Returns null without changing anything when this is a staff node or the parent does not
		// match, e.g. a bean with parentNode "100" offered to departNo "200".
		if ( isstaff || !bean.parentNode.equals(departNo)) return null;
		boolean exist = true;
		if (bean.isstaff) {// staff
			if (staffmap.get(bean.satff.getStaffNo()) == null) {
				exist = false;
			}
			// The map always takes the latest bean, whether or not the number was present.
			staffmap.put(bean.satff.getStaffNo(), bean.satff);
		} else {
			if (groupmap.get(bean.group.getNo()) == null) {
				exist = false;
			}
			groupmap.put(bean.group.getNo(), bean.group);
		}
		if(!exist){
			// Otherwise the loop finds the child with the same number and swaps in only the new
			// staff or group data, keeping that node's own children and sortId.
			childList.add(bean);
		}
		else{
			int size = childList.size();
			for(int j=0 ; j<size ; j++){
				MultiLevelBean temp = childList.get(j);
				if(bean.isstaff ){
					if(temp.isstaff && temp.satff.getStaffNo().equals(bean.satff.getStaffNo())){
						temp.satff = bean.satff;
						childList.set(j, temp);
						return bean;
					}
				}
				else {
					if(!temp.isstaff && temp.group.getNo().equals(bean.group.getNo())){
						temp.group = bean.group;
						childList.set(j, temp);
						return bean;
					}
				}
			}
		}
		// Returns the bean passed in, also in the update case, not the node kept in childList.
		return bean;
	}

	// return子层不为空的父亲层
	public MultiLevelBean deleteChild(MultiLevelBean bean) {
		if ( isstaff || !bean.parentNode.equals(departNo)) return null;
		if (bean.isstaff) {// staff
			staffmap.remove(bean.satff.getStaffNo());
		} else {
			groupmap.remove(bean.group.getNo());
		}
		int size = childList.size();
		for(int j=0 ; j<size ; j++){
			MultiLevelBean temp = childList.get(j);
			if(bean.isstaff ){
				if(temp.isstaff && temp.satff.getStaffNo().equals(bean.satff.getStaffNo())){
					// Returning right after remove(j) avoids the index shift on the shrunken list.
					childList.remove(j);
					return null;
				}
			}
			else {
				if(!temp.isstaff && temp.group.getNo().equals(bean.group.getNo())){
					childList.remove(j);
					// A removed group that still has children is returned so the caller can handle
					// its subtree; otherwise null.
					if(!temp.isstaff && temp.childList.size()>0){
						return temp;
					}
					return null;
				}
			}
		}
		return null;
	}

	public String getDepartNo() {
		return departNo;
	}

	public void setDepartNo(String departNo) {
		this.departNo = departNo;
	}

	public boolean isIsstaff() {
		return isstaff;
	}

	public void setIsstaff(boolean isMember) {
		this.isstaff = isMember;
	}

	public List<MultiLevelBean> getChildList() {
		return childList;
	}

	/**
	 * Replacing the list leaves groupmap and staffmap unchanged, so addChild keeps treating
	 * earlier numbers as present.
	 */
	public void setChildList(List<MultiLevelBean> childList) {
		this.childList = childList;
	}

	public String getShowName() {
		return isstaff ? "" : group.getName();
	}

	public StaffInfoBean getSatff() {
		return satff;
	}

	public void setSatff(StaffInfoBean satff) {
		this.satff = satff;
	}

	public GroupInfoBean getGroup() {
		return group;
	}

	public void setGroup(GroupInfoBean group) {
		this.group = group;
	}

	public String entityToString() {
		// Reads satff or group according to isstaff, so the matching one must be set.
		String str = isstaff ? satff.toString() : group.toString();
		return "isroot:"+isRoot+" istaff:"+isstaff
				+" parentNode" + parentNode + " departNo:" + departNo + " "
				+ str + " child size:"+getChildList().size();
	}

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

}
