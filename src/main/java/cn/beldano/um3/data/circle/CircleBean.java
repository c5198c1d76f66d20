/*
 * Serializable holder for one circle: id, name, version, creator and creation time, member count,
 * type codes, property bits, the user's role, introduction, message counters, last message time,
 * address-book visibility, organization and big type. It has accessors, a toString for logging and
 * a nested Type class of integer codes. The isSelected field is a UI flag that the afinal
 * annotation excludes from the database mapping.
 */
package cn.beldano.um3.data.circle;

import com.afinal.annotation.sqlite.Transient;

import java.io.Serializable;

/**
 * 群圈对象
 * 
 */
public class CircleBean implements Serializable {
	
	/**
	 * A fixed id keeps serialized circles readable across builds of this class. Changing it
	 * rejects previously stored streams.
	 */
	private static final long serialVersionUID = -289734488158518520L;
	private int circleid;
	/**
	 * Starts as "" so toString and callers see text rather than null unless a setter stores null.
	 */
	private String circleName = "";
	private int version;
	private int createumid;
	/**
	 * createdate and lastmsgdate are kept as longs with no conversion here.
	 */
	private long createdate;
	private int usercount;
	/**
	 * circletype is a plain int. No setter checks it against the Type codes.
	 */
	private int circletype;
	/**
	 * 群圈追加属性 以Int类型保存
	 */
	private int circleProperty;
	/** 用户身份 */
	private int userType;
	/** 群圈介绍 */
	private String circleIntroduce = "";
	/** 实时消息总数 */
	private int msgcount;
	/** 未读消息数 */
	private int unreadmsgcount;
	/** 最后消息时间 */
	private long lastmsgdate;
	/** 是否在群通讯录显示 1：显示 0:不显示 */
	private int show_in_address;
	/** 组织ID */
	private int orgId;
	/** 大类 */
	private int bigType;
	
	/** 是否选中，不存入数据库 */
	@Transient
	private boolean isSelected = false;

	/**
	 * Integer codes 0 to 4 for the circle kinds named below. This class never validates any field
	 * against them.
	 */
	public static class Type {
		/** 其它 */
		public final static int Others = 0;
		/** 家庭 */
		public final static int Family = 1;
		/** 同学 */
		public final static int Classmate = 2;
		/** 好友 */
		public final static int Friends = 3;
		/** 同事 */
		public final static int Colleague = 4;
	}
	
	/**
	 * Lists most fields for logging. show_in_address and isSelected are left out, and orgId is
	 * read through its getter.
	 */
	@Override
	public String toString() {
		return "CircleBean[circleid="+circleid+",circleName="+circleName+",version="+version
				+",createumid="+createumid+",createdate="+createdate+",usercount="+usercount
				+",circletype="+circletype+",circleProperty="+circleProperty+",circleIntroduce="+circleIntroduce
				+",userType="+userType+",msgcount="+msgcount+",unreadmsgcount="+unreadmsgcount
				+",lastmsgdate="+lastmsgdate+",orgId="+getOrgId()+",bigType="+bigType+"]";
	}

	public long getCreatedate() {
		return createdate;
	}

	public void setCreatedate(long createdate) {
		this.createdate = createdate;
	}

	public int getUsercount() {
		return usercount;
	}

	public void setUsercount(int usercount) {
		this.usercount = usercount;
	}

	public int getCircletype() {
		return circletype;
	}

	public void setCircletype(int circletype) {
		this.circletype = circletype;
	}

	/**
	 * Returns the stored int unchanged. Any bit meaning is decided by the callers.
	 */
	public int getCircleProperty() {
		return circleProperty;
	}

	public void setCircleProperty(int circleProperty) {
		this.circleProperty = circleProperty;
	}

	public int getCircleid() {
		return circleid;
	}

	public void setCircleid(int circleid) {
		this.circleid = circleid;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getCreateumid() {
		return createumid;
	}

	public void setCreateumid(int createumid) {
		this.createumid = createumid;
	}

	public String getCircleName() {
		return circleName;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public int getMsgcount() {
		return msgcount;
	}

	public void setMsgcount(int msgcount) {
		this.msgcount = msgcount;
	}

	public long getLastmsgdate() {
		return lastmsgdate;
	}

	public void setLastmsgdate(long lastmsgdate) {
		this.lastmsgdate = lastmsgdate;
	}

	/**
	 * unreadmsgcount is kept separately from msgcount, and nothing here keeps it at or below
	 * msgcount.
	 */
	public int getUnreadmsgcount() {
		return unreadmsgcount;
	}

	public void setUnreadmsgcount(int unreadmsgcount) {
		this.unreadmsgcount = unreadmsgcount;
	}

	public String getCircleIntroduce() {
		return circleIntroduce;
	}

	public void setCircleIntroduce(String circleIntroduce) {
		this.circleIntroduce = circleIntroduce;
	}

	/**
	 * The 1 or 0 meaning in the field comment is not enforced. Any int is stored as given.
	 */
	public int getShow_in_address() {
		return show_in_address;
	}

	public void setShow_in_address(int show_in_address) {
		this.show_in_address = show_in_address;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public int getBigType() {
		return bigType;
	}

	public void setBigType(int bigType) {
		this.bigType = bigType;
	}

	/**
	 * Defaults to false on each new object. After a database load through the afinal mapping it
	 * stays false, because the mapping ignores the field.
	 */
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
