/*
 * Repeatedly sends a call-meeting heartbeat and changes the send interval depending on whether
 * replies arrive. The constructor registers this instance as a heartbeat listener, and the
 * callback zeroes errorCount. run() loops while the volatile flag holds. stopThread() clears the
 * flag and unregisters the listener, so the loop ends after its current sleep.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.enterprise.protocol.callmeeting.EProtocol_CallMeetingHeartbeat;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;

public class CallMeetingHeartBeatThread extends Thread implements EProtocol_CallMeetingHeartbeat.ICallMeetingHeartbeat{

	private volatile int errorCount=0;
	
	private final int defaultIntervaltime=32*1000;
	
	private int intervaltime=32*1000;
	
	private final int minIntervaltime=4*1000;
	
	private volatile boolean isrunning=false;
	
	public CallMeetingHeartBeatThread(boolean isrunning) {
		super();
		this.isrunning = isrunning;
		MyApp.myApp.callmeeting.heartbeat.event.put("CallMeetingHeartBeatThread", this);
	}



	@Override
	public void run() {
		while(isrunning){
			try {
				Logger.v("CallMeetingHeartBeatThread", "count:"+errorCount);
				errorCount++;
				// After three unanswered rounds the count is held at 3 and the interval halves
				// each round, 32s, 16s, 8s, then 4s, where it stays.
				if(errorCount>3){
					errorCount--;
					if(intervaltime>minIntervaltime){
						intervaltime=intervaltime/2;
					}
				}
				// A reply resets the count to 0, so the next round brings it to 1 and restores the
				// 32s interval.
				if(errorCount==1){
					//收到响应以后,间隔时间延长,降低心跳包频率
					intervaltime=defaultIntervaltime;
				}
				MyApp.myApp.callmeeting.heartbeat.sendMeetingHeartbeat(MyApp.myApp.callMeetingUtil.getCurrentRoomId(), MyApp.myApp.callMeetingMsgId);
				sleep(intervaltime);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		super.run();
	}
	
	public void stopThread(){
		isrunning=false;
		MyApp.myApp.callmeeting.heartbeat.event.remove("CallMeetingHeartBeatThread");
	}


	@Override
	public void onCallMeetingHeartbeat(int msgid, int roomid, int umid,
			int type) {

		Logger.i("callmeetingheartbeat", "onCallMeetingHeartbeat>>");
		
		//收到心跳响应,重置错误计数
		errorCount=0;
	}
	
	
	
}
