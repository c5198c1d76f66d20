/*
 * Holds one month's attendance tally: counts of normal sign-ins, sign-outs, late arrivals, early
 * leaves and off-post events, labelled by a yearmonth string and stored under an afinal @Id. It is
 * Serializable without a declared serialVersionUID, so the JVM computes one from the class shape
 * and adding fields changes it.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

public class SignWorkAccountBean implements Serializable{

	@Id
	private int id;
	/**
	 * Counts start at zero and setters accept any int, including negatives.
	 */
	private int signin;		//正常签到
	private int signout;	//正常签退
	private int comelate;   //迟到
	private int leaveearly;	//早退
	private int scopeout;	//脱岗
	private String yearmonth;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSignin() {
		return signin;
	}

	public void setSignin(int signin) {
		this.signin = signin;
	}

	public int getSignout() {
		return signout;
	}

	public void setSignout(int signout) {
		this.signout = signout;
	}

	public int getComelate() {
		return comelate;
	}

	public void setComelate(int comelate) {
		this.comelate = comelate;
	}

	public int getLeaveearly() {
		return leaveearly;
	}

	public void setLeaveearly(int leaveearly) {
		this.leaveearly = leaveearly;
	}

	public int getScopeout() {
		return scopeout;
	}

	public void setScopeout(int scopeout) {
		this.scopeout = scopeout;
	}

	public String getYearmonth() {
		return yearmonth;
	}

	public void setYearmonth(String yearmonth) {
		this.yearmonth = yearmonth;
	}




}
