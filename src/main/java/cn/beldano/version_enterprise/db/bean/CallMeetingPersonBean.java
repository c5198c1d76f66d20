/*
 * Holds one meeting participant: name and umid, admin and speaker flags, call and agree states as
 * ints, and a reason string. Accessors are direct field reads and writes.
 */
package cn.beldano.version_enterprise.db.bean;

public class CallMeetingPersonBean {
	
	private String personName;
	
	private int umid;
	//是否是管理员
	private boolean isAdmin;
	//是否是发言人
	private boolean isSpeaker;
	//会议呼叫状态
	private int callStatue;
	
	private int agreeStatue;
	//原因
	private String reason;
	
	public CallMeetingPersonBean(){
		
	}
	
	/**
	 * Sets only umid and name, so both flags start false, both states 0 and reason null.
	 */
	public CallMeetingPersonBean(int umid,String n) {
		this.umid = umid;
		this.personName = n;
	}


	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}
	
	/**
	 * Builds a log-style string from name and umid only; for example, umid 5 and name A give
	 * CallMeetingPersonBean----->personName:A,umid:5.
	 */
	public String entityToString() {
		return "CallMeetingPersonBean----->personName:"+personName+",umid:"+umid;
	}

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean isSpeaker() {
		return isSpeaker;
	}

	public void setSpeaker(boolean isSpeaker) {
		this.isSpeaker = isSpeaker;
	}

	public int getCallStatue() {
		return callStatue;
	}

	public void setCallStatue(int callStatue) {
		this.callStatue = callStatue;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getAgreeStatue() {
		return agreeStatue;
	}

	public void setAgreeStatue(int agreeStatue) {
		this.agreeStatue = agreeStatue;
	}

}
