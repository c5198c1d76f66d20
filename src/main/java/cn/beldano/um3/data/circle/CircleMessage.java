/*
 * Serializable value object that holds one circle message's text, ids, status numbers, file path,
 * key strings and guid. It has plain getters and setters and no logic beyond a debug string.
 */
package cn.beldano.um3.data.circle;

import java.io.Serializable;

public class CircleMessage implements Serializable {


	/**
	 * Fixed so serialized instances keep the same class version id, instead of one computed from
	 * the class shape that would change when members are added.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * String fields start as empty strings, so their getters return non-null values unless a
	 * setter stores null. Numeric fields start at 0.
	 */
	private String name = "";
	private String content = "";      //正文
	private int circleid;       //讨论组id
	private long msgdate;
	private int msgstate;
	private int msgtag;
	private int umid;
	private int msgid;
	private String remark = "";
	private int  msgtype;
	private String localpath = "";
	private String key0 = "";
	private String key1= "";
	private int drafts;
	private String guid = "";
	
	public int getDrafts() {
		return drafts;
	}
	public void setDrafts(int drafts) {
		this.drafts = drafts;
	}
	public int getCircleid() {
		return circleid;
	}
	public void setCircleid(int circleid) {
		this.circleid = circleid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getMsgdate() {
		return msgdate;
	}
	public void setMsgdate(long msgdate) {
		this.msgdate = msgdate;
	}
	public int getMsgstate() {
		return msgstate;
	}
	public void setMsgstate(int msgstate) {
		this.msgstate = msgstate;
	}
	public int getMsgtag() {
		return msgtag;
	}
	public void setMsgtag(int msgtag) {
		this.msgtag = msgtag;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getMsgid() {
		return msgid;
	}
	public void setMsgid(int msgid) {
		this.msgid = msgid;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getLocalpath() {
		return localpath;
	}
	public void setLocalpath(String localpath) {
		this.localpath = localpath;
	}
	public int getMsgtype() {
		return msgtype;
	}
	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}
	
	/**
	 * Builds a one-line debug description from a subset of fields. remark is printed under the
	 * label extraInfor, and name, msgdate, msgtag, msgid, key0, key1, drafts and guid are left
	 * out.
	 */
	@SuppressWarnings("all")
	public String EntityToString(){
		return "[content:"+content+" circleid:"+circleid+" extraInfor:"+
				remark+" msgtype:"+msgtype+
				" msgstate:"+msgstate+" localpath:"+localpath+" umid:"+umid+"]";
	}
	
	public String getKey0() {
		return key0;
	}
	public void setKey0(String key0) {
		this.key0 = key0;
	}
	public String getKey1() {
		return key1;
	}
	public void setKey1(String key1) {
		this.key1 = key1;
	}
	/**
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}
	/**
	 * @param guid the guid to set
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

}
