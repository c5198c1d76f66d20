/*
 * Holds one enclosure record: owner ids, a package id, type, name, creation date, edit type, path,
 * md5 and node strings, plus two separate status ints. It is Serializable so it can travel as a
 * single object. Every accessor reads or writes its field with no checks.
 */
package cn.beldano.version_enterprise.db.bean;

import java.io.Serializable;

public class CrmEnclosureBean implements Serializable{

	private int id;

	
	private int status; //附件状态

	private String packid;

	/**
	 * Three identifiers are kept side by side: a string userid, an int umid and a string
	 * crmuserid. None is derived from another here.
	 */
	private String userid;
	private int umid;
	private int enclosuretype;
	private String enclosurename;
	private String crmuserid;
	/**
	 * The creation date is kept as a raw long with no unit conversion in this class.
	 */
	private long enclosurecreatedate;
	private int enclosureedittype;
	private String enclosurepath;
	private String enclosuremd5;
	
	private String enclosurenode;
	

	
	/**
	 * upstatus is independent of status, and setting one never changes the other, so each has to
	 * be set on its own.
	 */
	private int upstatus;
	
	
	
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
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public int getUpstatus() {
		return upstatus;
	}
	
	
	public void setUpstatus(int upstatus) {
		this.upstatus = upstatus;
	}
	
	
	
	
	public String getEnclosurenode() {
		return enclosurenode;
	}
	public void setEnclosurenode(String enclosurenode) {
		this.enclosurenode = enclosurenode;
	}
	public String getPackid() {
		return packid;
	}
	public void setPackid(String packid) {
		this.packid = packid;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public int getEnclosuretype() {
		return enclosuretype;
	}
	public void setEnclosuretype(int enclosuretype) {
		this.enclosuretype = enclosuretype;
	}
	public String getEnclosurename() {
		return enclosurename;
	}
	public void setEnclosurename(String enclosurename) {
		this.enclosurename = enclosurename;
	}
	public long getEnclosurecreatedate() {
		return enclosurecreatedate;
	}
	public void setEnclosurecreatedate(long enclosurecreatedate) {
		this.enclosurecreatedate = enclosurecreatedate;
	}
	public int getEnclosureedittype() {
		return enclosureedittype;
	}
	public void setEnclosureedittype(int enclosureedittype) {
		this.enclosureedittype = enclosureedittype;
	}
	public String getEnclosurepath() {
		return enclosurepath;
	}
	public void setEnclosurepath(String enclosurepath) {
		this.enclosurepath = enclosurepath;
	}
	public String getEnclosuremd5() {
		return enclosuremd5;
	}
	public void setEnclosuremd5(String enclosuremd5) {
		this.enclosuremd5 = enclosuremd5;
	}

	

}
