/*
 * Holds one message record: its type, numeric id and GUID, text, time, sender and receiver umids,
 * status, device UUID, circle id and a list of extra strings. All fields are plain values reached
 * through getters and setters, and none is checked or derived from another. No defaults are set,
 * so the ints and the long read 0, and the strings and the list read null until set.
 */
package cn.beldano.version_enterprise.db.bean;

import java.util.ArrayList;

public class ServerCircleMsgBean {

    private int msgType;
    private int msgId;
    private String msgGuid;
    private String msgText;
    private long msgTime;
    private int msgFromUmid;
    private int msgToUmid;
    private int msgStatus;
    private String msgDeviceUUid;
    private int msgCircleId;
    /**
     * msgExtraInfos starts null, and setMsgExtraInfos keeps the caller's list object itself, so
     * edits made through getMsgExtraInfos or by the caller are seen by both.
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

    public void setMsgExtraInfos(ArrayList<String> msgExtraInfos) {
        this.msgExtraInfos = msgExtraInfos;
    }
}
