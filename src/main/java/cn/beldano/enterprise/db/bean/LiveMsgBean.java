package cn.beldano.enterprise.db.bean;

/**
 * One chat line of a live room; systemmsg 0 marks an entered/left line, 1 a chat message.
 */
public class LiveMsgBean {

	private String guid;
	private String msg;
	private String name;
	private int sendumid;
	private int systemmsg;

	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getSendumid() {
		return sendumid;
	}
	public void setSendumid(int sendumid) {
		this.sendumid = sendumid;
	}
	public int getSystemmsg() {
		return systemmsg;
	}
	public void setSystemmsg(int systemmsg) {
		this.systemmsg = systemmsg;
	}
}
