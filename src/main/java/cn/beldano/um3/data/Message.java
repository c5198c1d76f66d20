package cn.beldano.um3.data;

import cn.beldano.enterprise.view.SlideView;

import java.io.Serializable;

/**
 * 消息实体
 */
public class Message implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** 消息id */
	private int id;
	/** 联系人昵称 */
	private String name;
	/** 号码 */
	private String number;
	/** 未读的消息数 */
	private int unreadNum;
	/** 当前时间 */
	private long date;
	/** 最后一条内容 */
	private String lastContent;
	/** 最后一条时间 */
	private long lastDate;
	/** 最后一条状态 */
	private int lastStatus;
	/** 群主umid(发信者umid) */
	private String umid;
	/** 组织orgid */
	private int orgid;
	private int sendumid;
	private int drafts;//是否存草稿
	private int istop;//是否置顶 1置顶，0非置顶
	private String msgDeviceUuid;
	private SlideView slideView;
	private int msgType;//1单聊，2群聊

	public int getIstop() {
		return istop;
	}

	public void setIstop(int istop) {
		this.istop = istop;
	}

	public int getDrafts() {
		return drafts;
	}

	public void setDrafts(int drafts) {
		this.drafts = drafts;
	}
	
	public int getSendumid() {
		return sendumid;
	}

	public void setSendumid(int sendumid) {
		this.sendumid = sendumid;
	}
	
	public String getMsgDeviceUuid() {
		return msgDeviceUuid;
	}

	public void setMsgDeviceUuid(String msgDeviceUuid) {
		this.msgDeviceUuid = msgDeviceUuid;
	}

	public SlideView getSlideView() {
		return slideView;
	}

	public void setSlideView(SlideView slideView) {
		this.slideView = slideView;
	}

	/**
	 * Strips one leading "0" per call and stores the result back in the field, so repeated calls
	 * keep stripping: "007" gives "07", then "7" on the next call. A lone "0" and null are
	 * returned unchanged.
	 */
	public String umid() {
		if (umid != null) {
			if (umid.startsWith("0") && umid.length() > 1) {
				umid = umid.substring(1, umid.length());
			}
		}
		return umid;
	}

	public void setUmid(String umid) {
		this.umid = umid;
	}

	public int id() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String name() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String number() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int unreadNum() {
		return unreadNum;
	}

	public void setUnreadNum(int unreadNum) {
		this.unreadNum = unreadNum;
	}

	public long date() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String lastContent() {
		return lastContent;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	public long lastDate() {
		return lastDate;
	}

	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}

	public int lastStatus() {
		return lastStatus;
	}

	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	// 读取bean的字符串形式 只读取常规项，
	public String beanToString() {
		// Reads the umid field directly rather than through umid(), so it shows the stored value,
		// which differs before and after umid() has been called.
		String beanStr = "[name:" + name + " number:" + number + " " + "orgid:"
				+ orgid + " umid:" + umid + " msgeType:"+msgType+"]";

		return beanStr;
	}

	/**
	 * Lists every field. umid appears as stored, without the leading-zero stripping done by
	 * umid().
	 */
	@Override
	public String toString() {
		return "Message{" +
				"id=" + id +
				", name='" + name + '\'' +
				", number='" + number + '\'' +
				", unreadNum=" + unreadNum +
				", date=" + date +
				", lastContent='" + lastContent + '\'' +
				", lastDate=" + lastDate +
				", lastStatus=" + lastStatus +
				", umid='" + umid + '\'' +
				", orgid=" + orgid +
				", sendumid=" + sendumid +
				", drafts=" + drafts +
				", istop=" + istop +
				", msgDeviceUuid='" + msgDeviceUuid + '\'' +
				", slideView=" + slideView +
				", msgType=" + msgType +
				'}';
	}
}
