/*
 * A serializable record of one warning, holding an id, a time as a long, message text and a
 * packid.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

public class CrmWarnBean implements Serializable{

	private int id;
	/**
	 * Reads 0 until set; no unit conversion happens here.
	 */
	private long warntime;
	private String warnmsg;
	private String packid;
	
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
