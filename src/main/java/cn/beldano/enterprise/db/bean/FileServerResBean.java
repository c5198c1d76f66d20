/*
 * Carries an action code, a message id, success and finish flags, a time, a start position and
 * total size, a packid and packSize, and a byte array, as plain fields with accessors.
 */
package cn.beldano.enterprise.db.bean;

public class FileServerResBean {

	private int action;
	private String msgId;
	private boolean success;
	private long serverTime;
	/**
	 * startPos and totalSize are Strings while packid and packSize are ints, so offsets need
	 * parsing before arithmetic.
	 */
	private String startPos;
	private String totalSize;
	private int packid;
	private int packSize;
	private boolean finish;
	/**
	 * getData returns this same array and setData keeps the caller's array, so writes through
	 * either reference show in both.
	 */
	private byte[] data;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public String getStartPos() {
		return startPos;
	}

	public void setStartPos(String startPos) {
		this.startPos = startPos;
	}

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public int getPackid() {
		return packid;
	}

	public void setPackid(int packid) {
		this.packid = packid;
	}

	public int getPackSize() {
		return packSize;
	}

	public void setPackSize(int packSize) {
		this.packSize = packSize;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
