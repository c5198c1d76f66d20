/*
 * Holds one reminder setting keyed by id for the afinal sqlite mapping. It combines a user id, a
 * time window as start and end strings, on/off flags for sign and log reminders, a reminder time
 * and type for each, and a next-trigger value. Unlike most beans here, umid is a String. No method
 * derives one field from another.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

public class PushwarnBean {

	/**
	 * Identifier column for the afinal sqlite mapping.
	 */
	@Id
	private int id ;
	/**
	 * A long, while starttime and endtime are strings; this class does no conversion between them,
	 * so callers must keep them consistent.
	 */
	private long nexttime;
	private String umid;
	private String starttime ;
	private String endtime;	
	/**
	 * Both flags start false, so a new bean has sign and log reminders switched off until set.
	 */
	private boolean opensign;
	private boolean openlog	;
	private int signcomewarntime ;	//应签到提醒时间
	private int signoutwarntime	;		//签退提醒时间
	/**
	 * Nothing in the class ties these times or types to the opensign and openlog flags; any such
	 * rule is kept by callers.
	 */
	private int logwarntime	;
	private int signwarntype ;	//提醒类型
	private int logwarntype ;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getNexttime() {
		return nexttime;
	}
	public void setNexttime(long nexttime) {
		this.nexttime = nexttime;
	}
	
	public String getUmid() {
		return umid;
	}
	public void setUmid(String umid) {
		this.umid = umid;
	}
	public String getStarttime() {
		return starttime;
	}
	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}
	public String getEndtime() {
		return endtime;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}
	public boolean isOpensign() {
		return opensign;
	}
	public void setOpensign(boolean opensign) {
		this.opensign = opensign;
	}
	public boolean isOpenlog() {
		return openlog;
	}
	public void setOpenlog(boolean openlog) {
		this.openlog = openlog;
	}
	public int getSigncomewarntime() {
		return signcomewarntime;
	}
	public void setSigncomewarntime(int signcomewarntime) {
		this.signcomewarntime = signcomewarntime;
	}
	public int getSignoutwarntime() {
		return signoutwarntime;
	}
	public void setSignoutwarntime(int signoutwarntime) {
		this.signoutwarntime = signoutwarntime;
	}
	public int getLogwarntime() {
		return logwarntime;
	}
	public void setLogwarntime(int logwarntime) {
		this.logwarntime = logwarntime;
	}
	public int getSignwarntype() {
		return signwarntype;
	}
	public void setSignwarntype(int signwarntype) {
		this.signwarntype = signwarntype;
	}
	public int getLogwarntype() {
		return logwarntype;
	}
	public void setLogwarntype(int logwarntype) {
		this.logwarntype = logwarntype;
	}
	
	
	
}
