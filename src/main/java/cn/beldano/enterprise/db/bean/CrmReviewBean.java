/*
 * A serializable record of one review entry. It holds an id, a numeric reviewer id, message text,
 * a reviewpackid string, creation and edit times as longs and an edit type.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

public class CrmReviewBean implements Serializable{

	private int id;
	private int reviewumid;
	private long reviewcreatedate;
	private long revieweditdate;
	/**
	 * An int with no range check that reads 0 until set.
	 */
	private int reviewedittype;
	private String reviewmsg;
	private String reviewpackid;
	/**
	 * Unlike CrmReviewMsg, this class has no packid of its own, only reviewpackid.
	 */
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
