/*
 * A smaller serializable label form with only id, number and name. Each field is set and read with
 * no checks, and it holds no times or order.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

public class CrmLableNoAndLableName implements Serializable{

	private int id;// 该标签序号
	private String lableno;// 客户标签编号
	private String lablename;// 客户标签名称
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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
	
}
