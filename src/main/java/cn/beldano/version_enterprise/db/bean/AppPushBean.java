/*
 * Holds one push message record as plain mutable fields: who it targets and who created it, its
 * type, content, related object and package identifiers, caption, user type and edit bookkeeping.
 * The class is Serializable, so a whole record can be passed or stored as one object. Every
 * accessor reads or writes its field directly with no checks, so nulls and zeros pass through
 * unchanged.
 */
package cn.beldano.version_enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

public class AppPushBean implements Serializable  {
	

	/**
	 * Marks id as the key column for the afinal sqlite mapping, and the other fields carry no
	 * annotations here.
	 */
	@Id
	private int id;


	private String packid;

	
	private String name;
	private String phone;
	

	private String reviewpickid;//审核挑选的人的UserId

	/**
	 * runtime and editdate are raw long values, and no unit or conversion is applied in this
	 * class.
	 */
	private long runtime;
	
	private String content;

	private int orgid; 

	private int umid; //消息 被推送的用户

	private int type;//推送类型 消息类型
	
	private String objectid;
	
	private int createumid;//创建消息的人的umid

	private String changeid;

	private long editdate;

	private String scaption;

	private int edittype;

	private int usertype;
	
	private String sjson;
	
	/**
	 * The no-argument constructor lets the bean be created empty and then filled field by field
	 * through the setters.
	 */
	public AppPushBean() {
		super();
	}
	
	public String getPackid() {
		return packid;
	}

	public void setPackid(String packid) {
		this.packid = packid;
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
	public String getReviewpickid() {
		return reviewpickid;
	}
	public void setReviewpickid(String reviewpickid) {
		this.reviewpickid = reviewpickid;
	}
	public long getRuntime() {
		return runtime;
	}
	public void setRuntime(long runtime) {
		this.runtime = runtime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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

	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}
	
	public int getCreateumid() {
		return createumid;
	}

	public void setCreateumid(int createumid) {
		this.createumid = createumid;
	}

	public String getChangeid() {
		return changeid;
	}

	public void setChangeid(String changeid) {
		this.changeid = changeid;
	}

	public long getEditdate() {
		return editdate;
	}

	public void setEditdate(long editdate) {
		this.editdate = editdate;
	}

	public String getScaption() {
		return scaption;
	}

	public void setScaption(String scaption) {
		this.scaption = scaption;
	}

	public int getEdittype() {
		return edittype;
	}

	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public String getSjson() {
		return sjson;
	}

	public void setSjson(String sjson) {
		this.sjson = sjson;
	}
	

}
