/*
 * A serializable record of one label. It holds a number string, a name, an order int, an org id,
 * an edit type, and creation and edit times as longs. It has getters and setters only.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

public class CrmLableBean implements Serializable{
	/**
	 * A fixed serialVersionUID of 1 keeps serialized instances readable across compatible field
	 * changes; it must be changed by hand if the form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	private long createdate;
	private long editdate;
	private int edittype;
	private int id;
	private int orgid;
	private String lableno;
	private String lablename;
	/**
	 * An int with no range check; nothing in this class sorts by it.
	 */
	private int orderid;
	
	
	public long getCreatedate() {
		return createdate;
	}
	public void setCreatedate(long createdate) {
		this.createdate = createdate;
	}
	public int getEdittype() {
		return edittype;
	}
	public void setEdittype(int edittype) {
		this.edittype = edittype;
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

	public String getLableno() {
		return lableno;
	}
	public void setLableno(String lableno) {
		this.lableno = lableno;
	}
	public String getLablename() {
		return lablename;
	}
	public void setLablename(String lablename) {
		this.lablename = lablename;
	}
	public int getOrderid() {
		return orderid;
	}
	public void setOrderid(int orderid) {
		this.orderid = orderid;
	}
	public long getEditdate() {
		return editdate;
	}
	public void setEditdate(long editdate) {
		this.editdate = editdate;
	}



	
}
