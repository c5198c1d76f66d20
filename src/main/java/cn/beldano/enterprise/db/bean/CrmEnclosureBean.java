/*
 * A serializable record of one attachment. It is tied to a user by umid and by two string ids. It
 * also carries a name, a path, an md5 string, a creation time, two type codes, two status ints, a
 * node string and a packid. There is one getter and one setter per field and no other logic.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives it from the field layout; changing the fields
 * breaks reading instances serialized earlier.
 */
public class CrmEnclosureBean implements Serializable{
	

	
	private int id;
	private int umid;
	private String crmuserid;
	private String userid;
	private int enclosuretype;
	private String enclosurename;
	/**
	 * A long with no unit conversion in this class.
	 */
	private long enclosurecreatedate;
	private int enclosureedittype;
	/**
	 * Path and md5 are stored exactly as given; nothing here opens the file or computes a hash, so
	 * the two can disagree.
	 */
	private String enclosurepath;
	private String enclosuremd5;
	/**
	 * status and upstatus are separate ints, each 0 until set, and this class does not tie one to
	 * the other.
	 */
	private int status;
	private int upstatus;
	private String enclosurenode;
	/**
	 * A String here, as in CrmMessage, CrmWarnBean and AppPushBean.
	 */
	private String packid;
	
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
