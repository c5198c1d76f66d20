package cn.beldano.enterprise.db.bean;

/**
 * One colleague a CRM customer is shared with.
 */
public class CrmShareUser {

	private int umid;
	private int edittype;

	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getEdittype() {
		return edittype;
	}
	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}
}
