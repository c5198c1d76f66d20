/*
 * Holds one request's orgid, umid, mobile, company, name, position, remark and type as plain
 * fields with accessors.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

/**
 * One request to join the organisation that waits for review, stored by FinalDb.
 */
public class InvitePeopleReviewBean {

	/**
	 * FinalDb's key for the row, separate from orgid and umid.
	 */
	@Id
	private int id;
	private int orgid;
	private int umid;
	private String mobile;
	private String company;
	private String name;
	private String position;
	private String remark;
	/**
	 * type and umid are ints that read 0 when never set, so 0 cannot be told apart from a missing
	 * value.
	 */
	private int type;

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getRemark() {
		return remark;
	}
	public int getType() {
		return type;
	}
}
