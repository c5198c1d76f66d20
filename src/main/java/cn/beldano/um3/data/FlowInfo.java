/*
 * Holds traffic byte counts at three levels (the current session, the month and cumulative
 * totals), each split into combined, mobile and WiFi up/down, plus call traffic and call duration.
 * The setters overwrite stored values but skip any negative argument. addData then increments the
 * combined current, month and total counters together. resetAll clears the combined current
 * counters and every total but leaves the month figures.
 */
package cn.beldano.um3.data;

public class FlowInfo {
	public long monthCallDuration;
	// 当前会话的流量
	public long currentUp = 0, currentDown = 0, currentMobileUp = 0,
			currentMobileDown = 0, currentWifiUp = 0, currentWifiDown = 0;

	// 月流量数据
	public long monthUp = 0, monthDown = 0, monthMobileUp = 0,
			monthMobileDown = 0, monthWifiUp = 0, monthWifiDown = 0;

	// 累计流量
	public long totalUp = 0, totalDown = 0, totalMobileUp = 0,
			totalMobileDown = 0, totalWifiUp = 0, totalWifiDown = 0,
			totalCallMobileFlow, totalCallWifiFlow;

	public long monthCallMobileFlow, monthCallWifiFlow;
	// 上次拔号时间
	public long dialTime = 0;

	// 月份
	public byte month = 1;

	/**
	 * A negative month keeps the stored month. The current mobile/WiFi counters and all month
	 * counters are not cleared here.
	 */
	public void resetAll(byte month) {
		if (month >= 0)
			this.month = month;

		this.currentUp = 0;
		this.currentDown = 0;

		totalUp = 0;
		totalDown = 0;
		totalMobileUp = 0;
		totalMobileDown = 0;
		totalWifiUp = 0;
		totalWifiDown = 0;
		totalCallMobileFlow = 0;
		totalCallWifiFlow = 0;
	}

	/**
	 * A negative value leaves its field unchanged, so -1 can be passed to keep it. The month is
	 * replaced when 0 or more, as in resetAll.
	 */
	public void setMonthData(byte month, long monthUp, long monthDown) {
		if (month >= 0)
			this.month = month;
		if (monthUp >= 0)
			this.monthUp = monthUp;
		if (monthDown >= 0)
			this.monthDown = monthDown;
	}

	/**
	 * Example: setMonthCallData((byte) -1, 500, -1) changes only monthCallMobileFlow, to 500.
	 */
	public void setMonthCallData(byte month, long monthMobileFlow,
			long monthWifiFlow) {
		if (month >= 0)
			this.month = month;
		if (monthMobileFlow >= 0)
			this.monthCallMobileFlow = monthMobileFlow;
		if (monthWifiFlow >= 0)
			this.monthCallWifiFlow = monthWifiFlow;
	}

	/**
	 * A negative duration keeps the previous monthCallDuration.
	 */
	public void SetMonthCallDuration(byte month, long mCallDuration) {
		if (month >= 0)
			this.month = month;
		if (mCallDuration >= 0)
			this.monthCallDuration = mCallDuration;
	}

	public void setTotalCallData(long totalCallMobile, long totalCallWifi) {
		if (totalCallMobile >= 0)
			this.totalCallMobileFlow = totalCallMobile;
		if (totalCallWifi >= 0)
			this.totalCallWifiFlow = totalCallWifi;
	}

	public void setMonthWiFiData(byte month, long monthWifiUp, long monthWifiDown) {
		if (month >= 0)
			this.month = month;
		if (monthWifiUp >= 0)
			this.monthWifiUp = monthWifiUp;
		if (monthWifiDown >= 0)
			this.monthWifiDown = monthWifiDown;
	}

	public void setMonthMobileData(byte month, long monthMobileUp, long monthMobileDown) {
		if (month >= 0)
			this.month = month;
		if (monthMobileUp >= 0)
			this.monthMobileUp = monthMobileUp;
		if (monthMobileDown >= 0)
			this.monthMobileDown = monthMobileDown;
	}

	/**
	 * These combined totals are the ones addData later increments, so a later addData adds on top
	 * of the values set here.
	 */
	public void setTotalData(long totalUp, long totalDown) {
		if (totalUp >= 0)
			this.totalUp = totalUp;
		if (totalDown >= 0)
			this.totalDown = totalDown;
	}

	public void setTotalWifiData(long totalWifiUp, long totalWifiDown) {
		if (totalWifiUp >= 0)
			this.totalWifiUp = totalWifiUp;
		if (totalWifiDown >= 0)
			this.totalWifiDown = totalWifiDown;
	}

	public void setTotalMobileData(long totalMobileUp, long totalMobileDown) {
		if (totalMobileUp >= 0)
			this.totalMobileUp = totalMobileUp;
		if (totalMobileDown >= 0)
			this.totalMobileDown = totalMobileDown;
	}
	/**
	 * Each positive amount is added to the current, month and total counters at once. Zero or
	 * negative amounts are skipped. Example: addData(100, 0, b) raises currentUp, monthUp and
	 * totalUp by 100 and leaves the down counters as they were. The mobile and WiFi counters are
	 * never touched here.
	 */
	public void addData(int up, int down,boolean isAdd) {
		 if (up > 0) {
			this.currentUp += up;
			this.monthUp += up;
			this.totalUp += up;
		}

		if (down > 0) {
			this.currentDown += down;
			this.monthDown += down;
			this.totalDown += down;
		}
	}
}
