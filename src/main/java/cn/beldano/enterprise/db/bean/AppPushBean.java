/*
 * A serializable record of one pushed item. It holds numeric ids, text fields, long timestamps, a
 * double and a JSON string kept as raw text. It has one getter and one setter per field and does
 * no checks or conversions. The afinal @Id annotation marks which field is the key when the class
 * is mapped to a SQLite table. toString lists every field for logging.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure; adding or
 * removing a field makes instances serialized earlier unreadable.
 */
public class AppPushBean implements Serializable{
	
	/**
	 * Marks id as the key column for the afinal SQLite mapping; every other field is mapped as an
	 * ordinary column.
	 */
	@Id
	private int id;
	private int orgid;
	private int umid;
	private int type;
	private String objectid;
	private int createumid;
	private String changeid;
	private String content;
	private String name;
	private String phone;
	private String packid;
	private String reviewpickid;
	/**
	 * editdate and runtime are plain longs; nothing here converts them, so their unit is whatever
	 * the caller stores.
	 */
	private long editdate;
	private long runtime;
	private String scaption;
	private String sunit;
	private String leavetypename;
	
	private int edittype;
	private int usertype;
	/**
	 * Kept as an unparsed string; nothing in this class reads or validates its contents.
	 */
	private String sjson;
	
	/**
	 * starttime and endtime are not checked against each other, so an end before the start is
	 * stored as given.
	 */
	private long starttime;
	private long endtime;
	
	private int status;
	private String address;
	/**
	 * A double, so fractional values such as 0.5 can be held, unlike the int fields above.
	 */
	private double leavedate;
	
	
	
	public String getAddress() {
		return address;
	}
	public String getSunit() {
		return sunit;
	}
	public void setSunit(String sunit) {
		this.sunit = sunit;
	}
	public String getLeavetypename() {
		return leavetypename;
	}
	public void setLeavetypename(String leavetypename) {
		this.leavetypename = leavetypename;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getStarttime() {
		return starttime;
	}
	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}
	public long getEndtime() {
		return endtime;
	}
	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}
	public double getLeavedate() {
		return leavedate;
	}
	public void setLeavedate(double leavedate) {
		this.leavedate = leavedate;
	}
	public String getPackid() {
		return packid;
	}
	public void setPackid(String packid) {
		this.packid = packid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getReviewpickid() {
		return reviewpickid;
	}
	public void setReviewpickid(String reviewpickid) {
		this.reviewpickid = reviewpickid;
	}
	public long getRuntime() {
		return runtime;
	}
	public void setRuntime(long runtime) {
		this.runtime = runtime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getObjectid() {
		return objectid;
	}
	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}
	public int getCreateumid() {
		return createumid;
	}
	public void setCreateumid(int createumid) {
		this.createumid = createumid;
	}
	public String getChangeid() {
		return changeid;
	}
	public void setChangeid(String changeid) {
		this.changeid = changeid;
	}
	public long getEditdate() {
		return editdate;
	}
	public void setEditdate(long editdate) {
		this.editdate = editdate;
	}
	public String getScaption() {
		return scaption;
	}
	public void setScaption(String scaption) {
		this.scaption = scaption;
	}
	public int getEdittype() {
		return edittype;
	}
	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}
	public int getUsertype() {
		return usertype;
	}
	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
	public String getSjson() {
		return sjson;
	}
	public void setSjson(String sjson) {
		this.sjson = sjson;
	}
	
	@Override
	public String toString() {
		// String fields are wrapped in single quotes and numbers print bare, and concatenating a
		// null gives the text null. For example, id 3 with a null name prints id=3 and
		// name='null'.
		return "AppPushBean{" +
				"id=" + id +
				", orgid=" + orgid +
				", umid=" + umid +
				", type=" + type +
				", objectid='" + objectid + '\'' +
				", createumid=" + createumid +
				", changeid='" + changeid + '\'' +
				", content='" + content + '\'' +
				", name='" + name + '\'' +
				", phone='" + phone + '\'' +
				", packid='" + packid + '\'' +
				", reviewpickid='" + reviewpickid + '\'' +
				", editdate=" + editdate +
				", runtime=" + runtime +
				", scaption='" + scaption + '\'' +
				", sunit='" + sunit + '\'' +
				", leavetypename='" + leavetypename + '\'' +
				", edittype=" + edittype +
				", usertype=" + usertype +
				", sjson='" + sjson + '\'' +
				", starttime=" + starttime +
				", endtime=" + endtime +
				", status=" + status +
				", address='" + address + '\'' +
				", leavedate=" + leavedate +
				'}';
	}
}
