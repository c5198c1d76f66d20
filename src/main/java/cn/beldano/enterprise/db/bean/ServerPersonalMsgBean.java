/*
 * Plain data holder for one personal message from the server: type, id, text, time, sender and
 * receiver ids, status, a sign value, a device id and a list of extra strings. There is no logic;
 * every field has its own getter and setter, and nothing is checked or given a default. Numbers
 * start at zero and object fields start as null.
 */
package cn.beldano.enterprise.db.bean;

import java.util.ArrayList;

public class ServerPersonalMsgBean {

	private byte msgType;
	private String msgGuid;
	private String msgText;
	private long msgTime;
	private int msgFromUmid;
	private int msgToUmid;
	private int msgStatus;
	private int sign;
	private String msgDeviceUUid;
	/**
	 * Stays null until setMsgExtraInfos is called. The setter keeps the caller's list and the
	 * getter returns that same list, so a change made through either one shows up in this bean.
	 */
	private ArrayList<String> msgExtraInfos;

	public byte getMsgType() {
		return msgType;
	}

	public void setMsgType(byte msgType) {
		this.msgType = msgType;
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

	public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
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

	public void setMsgExtraInfos(ArrayList<String> msgExtraInfos) {
		this.msgExtraInfos = msgExtraInfos;
	}

}
