/*
 * Tracks one file being sent. It holds a name, a path, an md5 string and a message id, plus a
 * retry count, a repeat flag and an int flag. Three constructors cover different subsets of these,
 * and setters change any field later.
 */
package cn.beldano.enterprise.db.bean;

public class FileTransBean {
	/**
	 * name, path and md5 start as empty strings rather than null, unless a constructor assigns
	 * them; msgId starts null.
	 */
	private String name = "";
	private String path = "";
	private String md5 = "";
	private String msgId = null;
	/**
	 * Starts at 0 in every constructor; only setTranCount changes it.
	 */
	private int mTranCount = 0;//重传了的次数
	private boolean mRepeat = false;//标识上次转发是否超时
	private int mFlag = 0;

	/**
	 * Leaves name as the empty string, mRepeat false and mFlag 0.
	 */
	public FileTransBean(String path, String md5, String msgId) {
		this.path = path;
		this.md5 = md5;
		this.msgId = msgId;
	}

	public FileTransBean(String path, String md5, String msgId, String name) {
		this.path = path;
		this.md5 = md5;
		this.msgId = msgId;
		this.name = name;
	}

	/**
	 * The only constructor that sets mRepeat and mFlag; the other two leave them false and 0.
	 */
	public FileTransBean(String name, String path, String md5, String msgId,
			boolean repeat, int flag) {
		this.name = name;
		this.path = path;
		this.md5 = md5;
		this.msgId = msgId;
		mRepeat = repeat;
		mFlag = flag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getTranCount() {
		return mTranCount;
	}

	public void setTranCount(int tranCount) {
		this.mTranCount = tranCount;
	}

	public boolean isRepeat() {
		return mRepeat;
	}

	public void setRepeat(boolean repeat) {
		this.mRepeat = repeat;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int flag) {
		this.mFlag = flag;
	}
}
