/*
 * Carries one customer's contact details, creator, ordering, type and edit markers, and timestamps
 * as plain fields. Its getters and setters store and return values unchanged, with no checks.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

/**
 * One CRM customer. OrgCrmUserDBSAdapter keeps these in the "orgcrmuserdb" table; the screens
 * pass them as the extra of the customer card.
 */
public class CrmMember implements Serializable {

	/**
	 * Pinned at 1, so Java serialization keeps accepting copies written before fields were added.
	 * Fields the stream lacks come back as 0 or null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every String field starts null, so getPhone and the other String getters return null on a
	 * member whose field was never set.
	 */
	private String userid;
	private String umname;
	private int createumid;
	private String phone;
	private String telephone;
	private String job;
	private String company;
	private String email;
	private String address;
	private String remark;
	/**
	 * gender is an int that reads 0 when never set, so 0 cannot be told apart from an unset value.
	 */
	private int gender;
	private String qq;
	/**
	 * orderid is an int, so ordering by it is numeric: 9 comes before 10.
	 */
	private int orderid;
	private int usertype;
	/**
	 * createdate and editdate are unchecked longs; nothing here keeps editdate at or after
	 * createdate.
	 */
	private long createdate;
	private long editdate;
	/**
	 * iedittype and sedittype are two independent ints, each 0 until set.
	 */
	private int iedittype;
	private int sedittype;
	private int action;
	private int status;
	private int orgid;

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getUmname() {
		return umname;
	}
	public void setUmname(String umname) {
		this.umname = umname;
	}
	public int getCreateumid() {
		return createumid;
	}
	public void setCreateumid(int createumid) {
		this.createumid = createumid;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getTelephone() {
		return telephone;
	}
	public void setTelephone(String telephone) {
		this.telephone = telephone;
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
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public int getOrderid() {
		return orderid;
	}
	public void setOrderid(int orderid) {
		this.orderid = orderid;
	}
	public int getUsertype() {
		return usertype;
	}
	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
	public long getCreatedate() {
		return createdate;
	}
	public void setCreatedate(long createdate) {
		this.createdate = createdate;
	}
	public long getEditdate() {
		return editdate;
	}
	public void setEditdate(long editdate) {
		this.editdate = editdate;
	}
	public int getIedittype() {
		return iedittype;
	}
	public void setIedittype(int iedittype) {
		this.iedittype = iedittype;
	}
	public void setSedittype(int sedittype) {
		this.sedittype = sedittype;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
}
