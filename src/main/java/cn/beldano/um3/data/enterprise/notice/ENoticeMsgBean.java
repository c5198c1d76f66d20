/*
 * Holds one notice message. afinal maps it to a SQLite table keyed by id, and it is also
 * serializable so it can be passed or stored as an object. It carries the notice's text id, time,
 * user and organization ids, user and message types, text, remark, and three flags for read, mark
 * and send state. Nothing is validated; each setter stores its value as given.
 */
package cn.beldano.um3.data.enterprise.notice;

import com.afinal.annotation.sqlite.Id;
import com.afinal.annotation.sqlite.Transient;

import java.io.Serializable;

public class ENoticeMsgBean implements Serializable
{
	@Transient
	private static final long serialVersionUID = -4569290559677285864L;
	private int textId;
	private long time;
	private int umid;
	private int orgId;
	private int userType;
	@Id
	private int id;
	private int msgType;
	private String content;
	private String remark;
	
	private boolean unRead;

	private boolean unMark;

	private boolean sendMsg;
	
	public int getTextId() {
		return textId;
	}
	public void setTextId(int textId) {
		this.textId = textId;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * getUnRead and isUnRead return the same flag, so either accessor name reaches it.
	 */
	public boolean getUnRead() {
		return this.unRead;
	}
	public boolean isUnRead() {
		return unRead;
	}
	public void setUnRead(boolean unRead) {
		this.unRead = unRead;
	}
	public boolean isSendMsg() {
		return sendMsg;
	}
	public void setSendMsg(boolean sendMsg) {
		this.sendMsg = sendMsg;
	}
	@Override
	public String toString() {
		// The string leaves out id and sendMsg. Unset content or remark prints as null.
		return "ENoticeMsgBean[textId="+this.textId+",time="+this.time+",umid="+this.umid
				+",orgId="+this.orgId+",userType="+this.userType
				+",msgType="+this.msgType+",content="+this.content
				+",remark="+this.remark+",unRead="+this.unRead+",unMark="+unMark+"]";
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Like the unRead pair, getUnMark and isUnMark return the same field.
	 */
	public boolean getUnMark() {
		return this.unMark;
	}
	
	public boolean isUnMark() {
		return unMark;
	}
	public void setUnMark(boolean unMark) {
		this.unMark = unMark;
	}
	
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	
}
