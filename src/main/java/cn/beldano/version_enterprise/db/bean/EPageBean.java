/*
 * Holds one record of orgid, umid, edit date, function id and order id for storage through the
 * afinal SQLite annotations, where @Id marks id as the key column.
 */
package cn.beldano.version_enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

public class EPageBean {
	
	@Id
	private int id;

	private int orgid;
	
	private int umid;
	
	private long editdate;
	
	private int functionId;
	
	private int orderId;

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

	public long getEditdate() {
		return editdate;
	}

	public void setEditdate(long editdate) {
		this.editdate = editdate;
	}

	public int getFunctionId() {
		return functionId;
	}

	public void setFunctionId(int functionId) {
		this.functionId = functionId;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	
	/**
	 * Builds a one-line debug string from every field except id; e.g. orgid 3, umid 7, editdate 0,
	 * functionId 2, orderId 1 gives EPageBean...[orgid:3 umid:7 editdate:0 functionId:2
	 * orderId:1].
	 */
	public String entityToString()
	{
		return "EPageBean...["+"orgid:"+orgid+" umid:"+umid+" editdate:"+editdate+" functionId:"+functionId+" orderId:" +orderId+"]";
	}
	
	

}
