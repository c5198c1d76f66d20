/*
 * Serializable holder for one circle application message: the message, text, receiver, applicant
 * and circle ids, the state and type codes, the date, and the applicant's details. It has only
 * accessors. Every String field starts non-null ("" or, for sex, "0"), so getters return non-null
 * text unless a setter stores null.
 */
package cn.beldano.um3.data.circle;

import java.io.Serializable;

/**
 * 群圈申请
 *
 */
public class CircleApply implements Serializable {

	/**
	 * A fixed id keeps previously serialized instances readable. Changing it makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -4002358510845327868L;
	private int msgkeyid;
	/** 认证信息ID */
	private int msgtxtid;
	private int recumid;
	/** 0待认证 ， 1 接受， 2拒绝 */
	private int msgState;
	private int circlemsgtype;
	/**
	 * Empty-string defaults let callers concatenate or compare the value without a null check.
	 */
	private String rec_name = "";
	private int msgtype;
	/**
	 * Stored as a long with no unit conversion in this class.
	 */
	private long msgdate;
	private int applycircleid;
	private String circleName = "";
	private int applyumid;
	private String address = "";
	private String applytxt = "";
	private int circletype;
	/**
	 * sex is kept as text, not a number, and defaults to "0".
	 */
	private String sex = "0";
	private String name = "";
	private String number = "";
	

	/**
	 * Returns msgState as stored. Nothing here restricts it to the documented 0, 1 and 2.
	 */
	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	public int getCirclemsgtype() {
		return circlemsgtype;
	}

	public void setCirclemsgtype(int circlemsgtype) {
		this.circlemsgtype = circlemsgtype;
	}

	public int getCircletype() {
		return circletype;
	}

	public void setCircletype(int circletype) {
		this.circletype = circletype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getApplytxt() {
		return applytxt;
	}

	public void setApplytxt(String applytxt) {
		this.applytxt = applytxt;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getApplyumid() {
		return applyumid;
	}

	public void setApplyumid(int applyumid) {
		this.applyumid = applyumid;
	}

	public int getApplycircleid() {
		return applycircleid;
	}

	public void setApplycircleid(int applycircleid) {
		this.applycircleid = applycircleid;
	}

	public long getMsgdate() {
		return msgdate;
	}

	public void setMsgdate(long msgdate) {
		this.msgdate = msgdate;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public String getCircleName() {
		return circleName;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public int getMsgkeyid() {
		return msgkeyid;
	}

	public void setMsgkeyid(int msgkeyid) {
		this.msgkeyid = msgkeyid;
	}

	public int getMsgtxtid() {
		return msgtxtid;
	}

	public void setMsgtxtid(int msgtxtid) {
		this.msgtxtid = msgtxtid;
	}

	public int getRecumid() {
		return recumid;
	}

	public void setRecumid(int recumid) {
		this.recumid = recumid;
	}

	public String getRec_name() {
		return rec_name;
	}

	/**
	 * Setters store the value as given, so passing null replaces the empty-string default.
	 */
	public void setRec_name(String rec_name) {
		this.rec_name = rec_name;
	}



	/**
	 * number is text and defaults to "".
	 */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}



}
