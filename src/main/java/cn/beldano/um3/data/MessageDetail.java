/*
 * Holds one chat message as a serializable plain value, with no behaviour beyond reading and
 * writing its fields. The peer number, type, content and date are read through bare accessors
 * named after the field, while the other fields use get-prefixed getters, so callers must use each
 * name as it stands.
 */
package cn.beldano.um3.data;

import java.io.Serializable;

/**
 * One row of a one-to-one chat (MessageDetailDBAdapter): its peer number, type (text, card,
 * picture 3000, file 4000, voice 5000, location 6000 ...), content, time, save state, remark
 * (file extras), local file path, message id, device uuid and flags.
 */
public class MessageDetail implements Serializable {
	/**
	 * Instances serialized under one value fail with InvalidClassException if read back after this
	 * value changes.
	 */
	private static final long serialVersionUID = 1L;

	private String number;
	private int type;
	private String content;
	private long date;
	/**
	 * Kept as a String here, unlike the int umid of EditBean, so callers converting between the
	 * two must parse or format it.
	 */
	private String umid;
	private String uuid;
	private String msgid;
	private int isimportant;
	private int isread;
	private String describe;
	private String remark;
	private String localPath;
	private int savestate;

	public String number() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int type() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String content() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long date() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getUmid() {
		return umid;
	}

	public void setUmid(String umid) {
		this.umid = umid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public int getIsimportant() {
		return isimportant;
	}

	public void setIsimportant(int isimportant) {
		this.isimportant = isimportant;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getSavestate() {
		return savestate;
	}

	public void setSavestate(int savestate) {
		this.savestate = savestate;
	}
}
