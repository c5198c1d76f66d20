/*
 * Holds one comment on a work log as a FinalDb row, tied to its log through dailylogId and to its
 * server record through reviewId. Unlike the other notepad beans it does not implement
 * Serializable, so it cannot be put into an Intent or Bundle as a Serializable extra.
 */
package cn.beldano.umlx.bean.notepad;

import com.afinal.annotation.sqlite.Id;

/**
 * One comment on a work log, stored by FinalDb. toUmid is the person answered, 0 for none.
 */
public class LXLogReViewBean {

	@Id
	private int id;
	/**
	 * Text fields start as empty strings, so their getters return non-null values until a setter
	 * is given null.
	 */
	private String reviewId = "";
	private String dailylogId = "";
	private String review = "";
	private int reviewType;
	private int editType;
	private int umid;
	private int toUmid;
	private int orgId;
	private int msgId;
	private String userId = "";
	private String remark = "";
	private long date;

	public String getReviewId() {
		return reviewId;
	}
	public void setReviewId(String reviewId) {
		this.reviewId = reviewId;
	}
	public String getDailylogId() {
		return dailylogId;
	}
	public void setDailylogId(String dailylogId) {
		this.dailylogId = dailylogId;
	}
	public String getReview() {
		return review;
	}
	public void setReview(String review) {
		this.review = review;
	}
	public int getReviewType() {
		return reviewType;
	}
	public void setReviewType(int reviewType) {
		this.reviewType = reviewType;
	}
	public int getEditType() {
		return editType;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getToUmid() {
		return toUmid;
	}
	public void setToUmid(int toUmid) {
		this.toUmid = toUmid;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public int getMsgId() {
		return msgId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	public String getUserId() {
		return userId;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * The fields as text, for the log.
	 */
	public String toSting() {
		// Must be called by this exact name: logging or concatenating the bean itself goes through
		// Object.toString, which this method does not override. The text built here leaves out
		// userId and remark.
		return "LXLogReViewBean [reviewId=" + reviewId + ", dailylogId=" + dailylogId + ", review=" + review
				+ ", reviewType=" + reviewType + ", editType=" + editType + ", umid=" + umid + ", toUmid=" + toUmid
				+ ", orgId=" + orgId + ", msgId=" + msgId + ", date=" + date + "]";
	}
}
