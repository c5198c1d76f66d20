/*
 * Holds one work log as a plain data object that FinalDb maps to a table row and that can be
 * passed between components as a Serializable extra. Callers fill it through the setters. copyIn
 * lets an existing row take over another bean's content while keeping its own row id, so the same
 * stored row can be refreshed with data received elsewhere.
 */
package cn.beldano.umlx.bean.notepad;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * One work log (daily, weekly or monthly by dailylogtype), stored by FinalDb. isOwn is 0 for the
 * user's own logs and 2 for colleagues'; dailylogid is the server's id, uList the readers.
 */
public class LXLogBean implements Serializable {

	/**
	 * Fixed so that serialized logs keep matching this class; it has to change when the fields
	 * change in a way that older serialized data cannot follow.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Row key for FinalDb; there is no setter, so a bean built in code holds 0 until the store
	 * fills it, and copyIn never overwrites it.
	 */
	@Id
	private int id;
	private int orgId;
	private int msgId;
	/**
	 * Text fields start as empty strings, so their getters return non-null values unless a setter
	 * was handed null.
	 */
	private String userId = "";
	private int umid;
	private int isOwn;
	private int type;
	private String title = "";
	private String content = "";
	/**
	 * Both dates are kept as raw long values and copied unchanged; nothing here converts or checks
	 * their unit.
	 */
	private long createDate;
	private long lastDate;
	private boolean localStatus;
	private int status;
	private String uList = "";
	private String remark = "";
	private long review;
	private String myReView = "";
	private boolean myReviewIt;
	private String dailylogid = "";
	private int dailylogtype;
	/**
	 * The position fields stay at 0.0 when no location was ever set, so 0.0 cannot be told apart
	 * from a real zero coordinate.
	 */
	private double longitude;
	private double latitude;
	private double height;
	private String addr = "";
	private int zancount;
	private int pingcount;

	/**
	 * Read-only access to the local row key; it is the one value that differs between a bean and a
	 * copy made with copyIn.
	 */
	public int getId() {
		return id;
	}
	public int getOrgId() {
		return orgId;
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
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getIsOwn() {
		return isOwn;
	}
	public void setIsOwn(int isOwn) {
		this.isOwn = isOwn;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getCreateDate() {
		return createDate;
	}
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
	public long getLastDate() {
		return lastDate;
	}
	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}
	public boolean getLocalStatus() {
		return localStatus;
	}
	public void setLocalStatus(boolean localStatus) {
		this.localStatus = localStatus;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getuList() {
		return uList;
	}
	public void setuList(String uList) {
		this.uList = uList;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setReview(long review) {
		this.review = review;
	}
	public String getMyReView() {
		return myReView;
	}
	public void setMyReView(String myReView) {
		this.myReView = myReView;
	}
	public boolean getMyReviewIt() {
		return myReviewIt;
	}
	public void setMyReviewIt(boolean myReviewIt) {
		this.myReviewIt = myReviewIt;
	}
	public String getDailylogid() {
		return dailylogid;
	}
	public void setDailylogid(String dailylogid) {
		this.dailylogid = dailylogid;
	}
	public int getDailylogtype() {
		return dailylogtype;
	}
	public void setDailylogtype(int dailylogtype) {
		this.dailylogtype = dailylogtype;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getHeight() {
		return height;
	}
	public void setHeight(double height) {
		this.height = height;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public int getZancount() {
		return zancount;
	}
	public void setZancount(int zancount) {
		this.zancount = zancount;
	}
	public int getPingcount() {
		return pingcount;
	}
	public void setPingcount(int pingcount) {
		this.pingcount = pingcount;
	}

	/**
	 * Takes over every field of bean except the local row id.
	 */
	public void copyIn(LXLogBean bean) {
		// Each field is copied by plain assignment, so the String fields share the same immutable
		// objects with bean, and id is left untouched. A field added to this class must be added
		// here too, or copyIn will silently keep the old value for it.
		orgId = bean.orgId;
		msgId = bean.msgId;
		userId = bean.userId;
		umid = bean.umid;
		isOwn = bean.isOwn;
		type = bean.type;
		title = bean.title;
		content = bean.content;
		createDate = bean.createDate;
		lastDate = bean.lastDate;
		localStatus = bean.localStatus;
		status = bean.status;
		uList = bean.uList;
		remark = bean.remark;
		review = bean.review;
		myReView = bean.myReView;
		myReviewIt = bean.myReviewIt;
		dailylogid = bean.dailylogid;
		dailylogtype = bean.dailylogtype;
		longitude = bean.longitude;
		latitude = bean.latitude;
		height = bean.height;
		addr = bean.addr;
		zancount = bean.zancount;
		pingcount = bean.pingcount;
	}
}
