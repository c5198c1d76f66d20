/*
 * Pairs a single lableno with a single userid; both are Strings that read null until set.
 */
package cn.beldano.enterprise.db.bean;

public class CrmMemberAndLableBean {

	private String lableno;
	private String userid;

	public String getLableno() {
		return lableno;
	}

	public void setLableno(String lableno) {
		this.lableno = lableno;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

}
