/*
 * Holds one address-book person as fields with plain accessors and no logic: organisation, dept
 * code, ids, contact fields, password, ordering and edit data.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * One person of the CRM address book, stored by FinalDb; editType 2 marks a deleted one.
 */
public class CrmPersonBean implements Serializable {

	/**
	 * Pinned at 1, so older serialized persons still load, with any fields they lack left at 0 or
	 * null.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	private int id;
	private int orgId;
	private String deptNo;
	private String userId;
	private String name;
	private String phone;
	private String tel;
	private String job;
	private String company;
	private String address;
	private String email;
	private String passWord;
	/**
	 * personOrder is an int, so sorting by it is numeric: 9 comes before 10, unlike a text order.
	 */
	private int personOrder;
	/**
	 * umid is an int here while userId is a String; both sit on the same person.
	 */
	private int umid;
	private long editdate;
	private int editType;
	private int usertype;

	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public String getDeptNo() {
		return deptNo;
	}
	public void setDeptNo(String deptNo) {
		this.deptNo = deptNo;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public int getPersonOrder() {
		return personOrder;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public long getEditdate() {
		return editdate;
	}
	/**
	 * Returns the usertype field; callers reach it under this spelling.
	 */
	public int getUsreType() {
		return usertype;
	}
}
