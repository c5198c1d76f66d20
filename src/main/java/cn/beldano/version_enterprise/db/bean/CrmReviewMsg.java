/*
 * Holds a review message with both its own packid and a reviewpackid, the author's umid, the text,
 * create and edit times as longs, and an edit type. Unlike CrmReviewBean it is not Serializable
 * and has no id field.
 */
package cn.beldano.version_enterprise.db.bean;

public class CrmReviewMsg {
	
	private String packid;
	private int umid;
	private long createtime;
	private String msg;
	
	private String reviewpackid;
	
	/**
	 * Times are raw longs, and nothing in this class fills them in.
	 */
	private long edittime;
	
	private int edittype;
	
	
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
