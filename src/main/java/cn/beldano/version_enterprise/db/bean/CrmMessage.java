/*
 * Holds one CRM message: its ids, text, address and coordinates, creation, edit and run times as
 * longs, and several int codes such as status, action, edit type and the warn flag. It is
 * Serializable. Each accessor reads or writes its field directly, so nulls and zeros pass through
 * unchanged.
 */
package cn.beldano.version_enterprise.db.bean;

import java.io.Serializable;

public class CrmMessage implements Serializable{

	private String crmuserid;
	
	private String packid;
	
	private long createdate;
	private long editdate;
	private int edittype;

	private long runtime;
	private String msg;
	private int orgid;
	private int umid;
	
	private int status;
	
	private String address;
	private int action;

	/**
	 * phonemsgid is a string id separate from packid, and neither is checked or generated here.
	 */
	private String phonemsgid;
	
	/**
	 * Coordinates are plain doubles that default to 0.0, so these fields alone cannot tell an
	 * unset location apart from a real 0,0 point.
	 */
	private double longitude;		//经
	private double latitude;		//纬
	private int iswarn;//是否是提醒消息
	
	
	public String getPhonemsgid() {
		return phonemsgid;
	}public void setPhonemsgid(String phonemsgid) {
		this.phonemsgid = phonemsgid;
	}
	public int getAction() {
		return action;
	}public void setAction(int action) {
		this.action = action;
	}
	public int getStatus() {
		return status;
	}public void setStatus(int status) {
		this.status = status;
	}
	
	
	public double getLongitude() {
		return longitude;
	}public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public int getOrgid() {
		return orgid;
	}public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public int getUmid() {
		return umid;
	}public void setUmid(int umid) {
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
	/**
	 * iswarn is an int, not a boolean, so callers compare its value rather than test it directly.
	 */
	public int getIswarn() {
		return iswarn;
	}
	public void setIswarn(int iswarn) {
		this.iswarn = iswarn;
	}public int getEdittype() {
		return edittype;
	}public void setEdittype(int edittype) {
		this.edittype = edittype;
	}
}
