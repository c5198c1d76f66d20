/*
 * Holds one notepad note as a FinalDb row that can travel as a Serializable extra. Every instance
 * field except id has both a getter and a setter, and the text fields start empty, so their
 * getters return non-null values until a setter is given null.
 */
package cn.beldano.umlx.bean.notepad;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * One note of the notepad, stored by FinalDb. msgId is the server's id (0 until sent);
 * localStatus marks a note changed here and not yet sent.
 */
public class NotePadBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Local row key with no setter; a note built in code holds 0 until the store assigns one.
	 */
	@Id
	private int id;
	private int msgId;
	private int type;
	private String title = "";
	private String content = "";
	private String remark = "";
	private long createDate;
	private long lastDate;
	private boolean localStatus;

	public int getId() {
		return id;
	}
	public int getMsgId() {
		return msgId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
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
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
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
}
