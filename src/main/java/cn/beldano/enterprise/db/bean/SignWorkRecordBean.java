/*
 * Holds one sign record in two forms: a row for the FinalDb mapper and a Serializable object.
 * Besides the record's own coordinates it carries a second coordinate pair and two scope values.
 * The id marked @Id has no accessors here. Every other field has a plain getter and setter with no
 * checks.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * One sign-in record (type 0 in, 1 out, 8 footmark), stored by FinalDb. date is in ms;
 * localStatus marks a record not yet sent to the server.
 */
public class SignWorkRecordBean implements Serializable {

	/**
	 * Kept fixed so Java serialization still treats saved or passed instances as the same class
	 * after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Marks id as the key column for the FinalDb mapping. A new bean holds 0 here until something
	 * else sets it.
	 */
	@Id
	private int id;
	private String guid;
	private int orgid;
	private int umid;
	private int type;
	private String remark;
	private long date;
	private String address;
	private int effective;
	private double longitude;
	private double latitude;
	private int signstatus;
	/**
	 * A boolean, so a newly built record starts as false.
	 */
	private boolean localStatus;
	/**
	 * These two fields form a coordinate pair separate from longitude and latitude above. Nothing
	 * in this class compares or links the two pairs.
	 */
	private double signlatitude;
	private double signlongitude;
	/**
	 * signscope and scopeVal are plain doubles. This class checks no unit or range for them.
	 */
	private double signscope;
	private double scopeVal;

	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getEffective() {
		return effective;
	}
	public void setEffective(int effective) {
		this.effective = effective;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public int getSignstatus() {
		return signstatus;
	}
	public void setSignstatus(int signstatus) {
		this.signstatus = signstatus;
	}
	public boolean isLocalStatus() {
		return localStatus;
	}
	public void setLocalStatus(boolean localStatus) {
		this.localStatus = localStatus;
	}
	public double getSignlatitude() {
		return signlatitude;
	}
	public void setSignlatitude(double signlatitude) {
		this.signlatitude = signlatitude;
	}
	public double getSignlongitude() {
		return signlongitude;
	}
	public void setSignlongitude(double signlongitude) {
		this.signlongitude = signlongitude;
	}
	public double getSignscope() {
		return signscope;
	}
	public void setSignscope(double signscope) {
		this.signscope = signscope;
	}
	public double getScopeVal() {
		return scopeVal;
	}
	public void setScopeVal(double scopeVal) {
		this.scopeVal = scopeVal;
	}
}
