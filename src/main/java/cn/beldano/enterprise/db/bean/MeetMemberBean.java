/*
 * Holds a name, a number and a umid for one meeting participant, with plain accessors.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

/**
 * One person called into a VoIP meeting.
 */
public class MeetMemberBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * number is a String, so leading zeros and a plus sign are kept exactly as given.
	 */
	private String number;
	private int umid;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
}
