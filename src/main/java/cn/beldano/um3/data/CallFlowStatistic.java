/*
 * Holds call data-usage figures: Wi-Fi and mobile flow, each for the current month and for all
 * time, plus the current month's call duration, as filled in by
 * CallLogDBAdapter.queryCurrentMonthCallFlow.
 */
package cn.beldano.um3.data;

/**
 * 
 * 用于统计各种网络下的流量
 * 
 * @ClassName CallFlowStatistic 
 */
public class CallFlowStatistic {

	/**
	 * Sum of callFlow over rows with net type 0 whose date falls in the current yyyyMM month.
	 */
	private long monthWifiFlow;
	private long totalWifiFlow;
	private long monthMobileFlow;
	private long totalMobileFlow;
	/**
	 * Summed over rows of both net type 0 and 1; rows with any other net type add nothing.
	 */
	private long duration;//当月通话时长
	
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getMonthWifiFlow() {
		return monthWifiFlow;
	}
	public void setMonthWifiFlow(long monthWifiFlow) {
		this.monthWifiFlow = monthWifiFlow;
	}
	public long getTotalWifiFlow() {
		return totalWifiFlow;
	}
	public void setTotalWifiFlow(long totalWifiFlow) {
		this.totalWifiFlow = totalWifiFlow;
	}
	public long getMonthMobileFlow() {
		return monthMobileFlow;
	}
	public void setMonthMobileFlow(long monthMobileFlow) {
		this.monthMobileFlow = monthMobileFlow;
	}
	public long getTotalMobileFlow() {
		return totalMobileFlow;
	}
	public void setTotalMobileFlow(long totalMobileFlow) {
		this.totalMobileFlow = totalMobileFlow;
	}
	
}
