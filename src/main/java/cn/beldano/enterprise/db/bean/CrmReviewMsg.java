/*
 * Carries one review message: umid, packid, reviewpackid, text, create and edit times, and an edit
 * type. Unlike CrmReviewBean, it is not Serializable.
 */
package cn.beldano.enterprise.db.bean;

public class CrmReviewMsg 
{
	private int umid;
	private String packid;
	/**
	 * The names here are createtime and edittime where CrmReviewBean uses reviewcreatedate and
	 * revieweditdate, so any copy between the two classes must pair the fields by hand.
	 */
	private long createtime;
	private String msg;
	private long edittime;
	private int edittype;
	private String reviewpackid;
	public String getReviewpackid() {
		return reviewpackid;
	}
	public void setReviewpackid(String reviewpackid) {
		this.reviewpackid = reviewpackid;
	}
	public int getEdittype() {
		return edittype;
	}
	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}
	public long getEdittime() {
		return edittime;
	}
	public void setEdittime(long edittime) {
		this.edittime = edittime;
	}
		public String getPackid() {
		return packid;
	}
	public void setPackid(String packid) {
		this.packid = packid;
	}
		public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	

	
	
}
