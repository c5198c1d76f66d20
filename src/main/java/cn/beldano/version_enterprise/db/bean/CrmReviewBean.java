/*
 * Holds one review entry under review-prefixed field names: a review package id, reviewer umid,
 * message text, creation and edit dates as longs and an edit type, plus an int id. It is
 * Serializable, and its accessors have no checks.
 */
package cn.beldano.version_enterprise.db.bean;

import java.io.Serializable;

public class CrmReviewBean implements Serializable{
	
	private int id;

	/**
	 * The fields match CrmReviewMsg's in kind but not in name; for example, reviewcreatedate here
	 * corresponds to createtime there.
	 */
	private String reviewpackid;
	
	private int reviewumid;
	private String reviewmsg;
	private long reviewcreatedate;
	private long revieweditdate;
	private int reviewedittype;
	
	
	
	public String getReviewpackid() {
		return reviewpackid;
	}
	public void setReviewpackid(String reviewpackid) {
		this.reviewpackid = reviewpackid;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getReviewumid() {
		return reviewumid;
	}
	public void setReviewumid(int reviewumid) {
		this.reviewumid = reviewumid;
	}
	public String getReviewmsg() {
		return reviewmsg;
	}
	public void setReviewmsg(String reviewmsg) {
		this.reviewmsg = reviewmsg;
	}
	public long getReviewcreatedate() {
		return reviewcreatedate;
	}
	public void setReviewcreatedate(long reviewcreatedate) {
		this.reviewcreatedate = reviewcreatedate;
	}
	public long getRevieweditdate() {
		return revieweditdate;
	}
	public void setRevieweditdate(long revieweditdate) {
		this.revieweditdate = revieweditdate;
	}
	public int getReviewedittype() {
		return reviewedittype;
	}
	public void setReviewedittype(int reviewedittype) {
		this.reviewedittype = reviewedittype;
	}
	
}
