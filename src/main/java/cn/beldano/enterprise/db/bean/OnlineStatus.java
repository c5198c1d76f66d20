/*
 * Describes a user's presence: sign time, status, device uuid, platform and separate pc and phone
 * online flags. Each device entry in deviceList is itself an OnlineStatus, so one object can hold
 * per-device states beneath a summary. All fields are set only through setters, without checks.
 */
package cn.beldano.enterprise.db.bean;

import java.util.List;

public class OnlineStatus {
	private long signtime;
	private int umid;
	private int status;
	/**
	 * Starts as the empty string, so getUuid returns "" until set, while deviceList stays null
	 * until setDeviceList is called.
	 */
	private String uuid = "";
	private int platform ;
	private boolean pcOnline;
	private boolean phoneOnline;
	private List<OnlineStatus> deviceList;

	public long getSigntime() {
		return signtime;
	}

	public void setSigntime(long signtime) {
		this.signtime = signtime;
	}

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public boolean isPcOnline() {
		return pcOnline;
	}

	public void setPcOnline(boolean pcOnline) {
		this.pcOnline = pcOnline;
	}

	public boolean isPhoneOnline() {
		return phoneOnline;
	}

	public void setPhoneOnline(boolean phoneOnline) {
		this.phoneOnline = phoneOnline;
	}

	public List<OnlineStatus> getDeviceList() {
		return deviceList;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getDeviceList.
	 */
	public void setDeviceList(List<OnlineStatus> deviceList) {
		this.deviceList = deviceList;
	}



}
