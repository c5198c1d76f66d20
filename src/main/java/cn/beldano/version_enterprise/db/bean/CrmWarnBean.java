/*
 * Serializable holder for one warning entry: an int id, a packid string, a warntime long and a
 * warnmsg text. All four are set and read through plain accessors, without validation.
 */
package cn.beldano.version_enterprise.db.bean;

import java.io.Serializable;

public class CrmWarnBean  implements Serializable{

	private int id;
	private String packid;
	private long warntime;
	private String warnmsg;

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

	public long getWarntime() {
		return warntime;
	}

	public void setWarntime(long warntime) {
		this.warntime = warntime;
	}

	public String getWarnmsg() {
		return warnmsg;
	}

	public void setWarnmsg(String warnmsg) {
		this.warnmsg = warnmsg;
	}

	
}
