/*
 * Holds one live-session record as plain fields, each with its own getter and setter. No method
 * reads any other field, and no value is checked, so strings stay null and ints stay zero until a
 * setter runs. The class is Serializable so instances can travel as serialized objects. The @Id
 * field marks the record's identifier for the afinal sqlite mapping.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

public class LiveDetailBean implements Serializable{

	/**
	 * Pinned at 1 so serialized instances stay readable while the field set stays compatible;
	 * changing it makes earlier serialized forms fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Identifier column for the afinal sqlite mapping; set_id writes this field even though its
	 * parameter is named id.
	 */
	@Id
	private int _id;
	private int orgid;
	private String picname;
	private String picurl;
	private String liveaddress;
	/**
	 * Dates are kept as unparsed strings, so their format is whatever the caller stores; nothing
	 * here compares or orders them.
	 */
	private String livedate;
	private String createdate;
	private String editdate;
	private String roomid;
	private String roomname;
	private int roomtype;
	private String userlist;
	private String picmd5;
	/**
	 * The explicit 0 matches the int default, so a new bean reports 0 until setEdittype is called.
	 */
	private int edittype = 0;
	private int createumid;
	private String createname;
	private String job;
	private int status;

	/**
	 * Static, so it needs no instance and always returns the constant 1 declared above.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	public String getCreatename() {
		return createname;
	}
	public void setCreatename(String createname) {
		this.createname = createname;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int id) {
		this._id = id;
	}
	public int getEdittype() {
		return edittype;
	}
	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}
	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public String getPicmd5() {
		return picmd5;
	}
	public void setPicmd5(String picmd5) {
		this.picmd5 = picmd5;
	}
	public String getRoomid() {
		return roomid;
	}
	public void setRoomid(String roomid) {
		this.roomid = roomid;
	}
	public String getRoomname() {
		return roomname;
	}
	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}
	public int getRoomtype() {
		return roomtype;
	}
	public void setRoomtype(int roomtype) {
		this.roomtype = roomtype;
	}
	public String getUserlist() {
		return userlist;
	}
	public void setUserlist(String userlist) {
		this.userlist = userlist;
	}
	public String getPicname() {
		return picname;
	}
	public void setPicname(String picname) {
		this.picname = picname;
	}
	public String getPicurl() {
		return picurl;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
	public String getLivedate() {
		return livedate;
	}
	public void setLivedate(String livedate) {
		this.livedate = livedate;
	}
	public String getCreatedate() {
		return createdate;
	}
	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}
	public String getEditdate() {
		return editdate;
	}
	public void setEditdate(String editdate) {
		this.editdate = editdate;
	}
	public String getLiveaddress() {
		return liveaddress;
	}
	public void setLiveaddress(String liveaddress) {
		this.liveaddress = liveaddress;
	}
	public int getCreateumid() {
		return createumid;
	}
	public void setCreateumid(int createumid) {
		this.createumid = createumid;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
}
