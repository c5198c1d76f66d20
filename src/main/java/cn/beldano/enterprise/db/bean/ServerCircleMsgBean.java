/*
 * Carries one message of a circle: circle, type and message ids, a guid, text, a timestamp, sender
 * and receiver umids, status, originating device uuid and a list of extra strings. It has no @Id
 * and is not Serializable, unlike the stored beans beside it. All fields are plain values set only
 * through setters.
 */
package cn.beldano.enterprise.db.bean;

import java.util.ArrayList;

public class ServerCircleMsgBean {

	private int msgCircleId;
	private int msgType;
	private int msgId;
	private String msgGuid;
	private String msgText;
	/**
	 * Stored as a long; the unit and time base are set by whoever fills the bean, not here.
	 */
	private long msgTime;
	private int msgFromUmid;
	private int msgToUmid;
	private int msgStatus;
	private String msgDeviceUUid;
	/**
	 * Stays null until setMsgExtraInfos is called, so callers iterating it must check for null
	 * first.
	 */
	private ArrayList<String> msgExtraInfos;
	
	
	
	
	public int getMsgCircleId() {
		return msgCircleId;
	}
	public void setMsgCircleId(int msgCircleId) {
		this.msgCircleId = msgCircleId;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public int getMsgId() {
		return msgId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	public String getMsgGuid() {
		return msgGuid;
	}
	public void setMsgGuid(String msgGuid) {
		this.msgGuid = msgGuid;
	}
	public String getMsgText() {
		return msgText;
	}
	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}
	public long getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}
	public int getMsgFromUmid() {
		return msgFromUmid;
	}
	public void setMsgFromUmid(int msgFromUmid) {
		this.msgFromUmid = msgFromUmid;
	}
	public int getMsgToUmid() {
		return msgToUmid;
	}
	public void setMsgToUmid(int msgToUmid) {
		this.msgToUmid = msgToUmid;
	}
	public int getMsgStatus() {
		return msgStatus;
	}
	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}
	public String getMsgDeviceUUid() {
		return msgDeviceUUid;
	}
	public void setMsgDeviceUUid(String msgDeviceUUid) {
		this.msgDeviceUUid = msgDeviceUUid;
	}
	public ArrayList<String> getMsgExtraInfos() {
		return msgExtraInfos;
	}
	/**
	 * Keeps the caller's list reference itself, so later edits to that list show up in this bean.
	 */
	public void setMsgExtraInfos(ArrayList<String> msgExtraInfos) {
		this.msgExtraInfos = msgExtraInfos;
	}
	
	
	
	
	
}
