/*
 * Holds one CRM group's orgId, deptNo, parentNo, name and groupOrder, set and read through plain
 * accessors.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * One group of the CRM address book, stored by FinalDb.
 */
public class CrmGroupBean implements Serializable {

	/**
	 * Pinned at 1, so adding fields keeps older serialized groups readable.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	private int id;
	private int orgId;
	private String deptNo;
	private String parentNo;
	private String name;
	/**
	 * groupOrder is a String, so comparing two values as text puts "10" before "9".
	 */
	private String groupOrder;

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public String getDeptNo() {
		return deptNo;
	}
	public void setDeptNo(String deptNo) {
		this.deptNo = deptNo;
	}
	public String getParentNo() {
		return parentNo;
	}
	public void setParentNo(String parentNo) {
		this.parentNo = parentNo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGroupOrder() {
		return groupOrder;
	}
	public void setGroupOrder(String groupOrder) {
		this.groupOrder = groupOrder;
	}
}
