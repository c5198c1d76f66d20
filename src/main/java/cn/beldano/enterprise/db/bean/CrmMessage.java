/*
 * A serializable record of one message. It carries text, a position as longitude and latitude, an
 * address, a packid, and create, edit and run times. It also holds int codes for action, status,
 * warning and edit type, plus a separate string id, phonemsgid. There are getters and setters
 * only.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

public class CrmMessage implements Serializable{
	/**
	 * Declared above the other fields, but stored and read the same way as the rest.
	 */
	private String phonemsgid;
	
	
	public String getPhonemsgid() {
		return phonemsgid;
	}

	public void setPhonemsgid(String phonemsgid) {
		this.phonemsgid = phonemsgid;
	}
	private int action;
	private int status;
	/**
	 * Longitude and latitude default to 0.0, so an unset position cannot be told apart from a real
	 * point at zero.
	 */
	private double longitude; // 经度
	private double latitude;// 纬度
	private int orgid;
	private int umid;
	private String crmuserid;
	private String packid;
	private String msg;
	/**
	 * createdate, editdate and runtime are longs with no unit conversion here.
	 */
	private long createdate;
	private long editdate;
	private long runtime;
	private String address;//地址
	/**
	 * Kept as an int rather than a boolean, and no 0 or 1 check is made, so any value is stored.
	 */
	private int iswarn;//是否警報
	private int edittype;//編輯類型 
	
	
	
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public String getCrmuserid() {
		return crmuserid;
	}

	public void setCrmuserid(String crmuserid) {
		this.crmuserid = crmuserid;
	}

	public String getPackid() {
		return packid;
	}

	public void setPackid(String packid) {
		this.packid = packid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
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

	public long getRuntime() {
		return runtime;
	}

	public void setRuntime(long runtime) {
		this.runtime = runtime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getIswarn() {
		return iswarn;
	}

	public void setIswarn(int iswarn) {
		this.iswarn = iswarn;
	}

	public int getEdittype() {
		return edittype;
	}

	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}
	
	

               
}
