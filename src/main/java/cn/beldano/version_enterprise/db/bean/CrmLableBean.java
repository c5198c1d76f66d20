/*
 * Holds one label record: number and name, organisation, order value, id, edit type, and creation
 * and edit dates as longs. Accessors are plain field reads and writes.
 */
package cn.beldano.version_enterprise.db.bean;

import java.io.Serializable;

public class CrmLableBean implements Serializable {

	/**
	 * A fixed serialVersionUID stops Java serialization from deriving one from the class shape, so
	 * serialized copies stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String lableno;
	private long createdate;
	private int orgid;
	private int edittype;
	private int id;
	private String lablename;
	/**
	 * orderid is an int stored as given, and nothing here sorts by it.
	 */
	private int orderid;
	private long editdate;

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
