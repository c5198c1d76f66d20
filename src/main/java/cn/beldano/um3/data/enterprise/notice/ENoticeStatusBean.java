/*
 * Holds one status row for a notice, mapped by afinal to a SQLite table whose key is the id field.
 * textId matches the field of the same name in ENoticeMsgBean. toUmid and toPhone identify the
 * recipient, and orgId identifies the organization.
 */
package cn.beldano.um3.data.enterprise.notice;

import com.afinal.annotation.sqlite.Id;

public class ENoticeStatusBean 
{
	private int textId;
	private long time;
	private int orgId;
	private int toUmid;
	/**
	 * A plain int with no range check; any value passed to setStatus is stored.
	 */
	private int status;
	private String remark;
	private String toPhone;
	@Id
	private int id;
	public int getTextId() {
		return textId;
	}
	public void setTextId(int textId) {
		this.textId = textId;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public int getToUmid() {
		return toUmid;
	}
	public void setToUmid(int toUmid) {
		this.toUmid = toUmid;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	@Override
	public String toString() {
		// Every field except id appears in the string, and a null remark or toPhone prints as
		// null.
		return "ENoticeStatusBean[textId="+this.textId+",time="+this.time+",orgId="
				+this.orgId+",toUmid="+this.toUmid+",status="+this.status+",remark="
				+this.remark+",toPhone="+this.toPhone+"]";
	}
	public String getToPhone() {
		return toPhone;
	}
	public void setToPhone(String toPhone) {
		this.toPhone = toPhone;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
