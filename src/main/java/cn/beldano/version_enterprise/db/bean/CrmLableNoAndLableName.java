/*
 * Carries just an id, lableno and lablename, the same three fields CrmLableBean holds, without its
 * dates, order and organisation values.
 */
package cn.beldano.version_enterprise.db.bean;

import java.io.Serializable;

public class CrmLableNoAndLableName implements Serializable{

	private int id;

	private String lableno;

	private String lablename;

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
