/*
 * Holds call-meeting state: room id, speaking and silence flags, participant list and elapsed
 * seconds. It also owns the heartbeat thread and the per-second timer task. startHeartBeat and
 * beginCount create their worker only when the field is null, so repeat calls do nothing, and
 * stopHeartBeat and stopCount undo them. The heartbeat thread reads the room id through
 * getCurrentRoomId, and the timer task calls durationCountAdd on each tick.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;

import java.util.ArrayList;
import java.util.List;

public class CallMeetingUtil {
	private int callMeeitngDurationCount=0;
	
	private boolean isCallMeetingSpeaking=false;
	
	public String classTag = "CallMeetingUtil";
	
	//当前聊天室ID
	private int currentCallMeetingRoomId=0;
	
	//是否静默状态
	private boolean isCallMeetingSilenceState=true;
	
	CallMeetingHeartBeatThread heartThread;
	
	CallMeetingTimer callmeetingTimerTask;
	
	//与会人员列表
	private List<Object> horizonPersonList = new ArrayList<Object>();
	
	public void startHeartBeat(){
		if(heartThread == null) {
			//启动心跳服务
			heartThread = new CallMeetingHeartBeatThread(true);
			heartThread.start();
		}
		
	}
	
	public void stopHeartBeat(){
		if(heartThread != null) {
			heartThread.stopThread();
			// Nulling the field lets the next startHeartBeat build a new thread, since a finished
			// Thread cannot be started again.
			heartThread = null;
		}
	}
	
	
	public void beginCount(){
		Logger.i(classTag,"beginCount>>>>>");
		if(callmeetingTimerTask==null){
		callmeetingTimerTask = new CallMeetingTimer();
		// Runs at once and then every 1000 ms, so the count reads as elapsed seconds.
		MyApp.myApp.timer.scheduleAtFixedRate(callmeetingTimerTask, 0, 1000); // 每秒计时一次
		}
	}
	
	public void stopCount(boolean isclearcount){
		isCallMeetingSpeaking = false;
		if (callmeetingTimerTask != null)
		{
			callmeetingTimerTask.cancel();
			MyApp.myApp.timer.purge();
		}
		// With false, the cancelled task stays in the field, so beginCount schedules nothing new
		// and the count stays frozen until a call with true.
		if(isclearcount){
		callmeetingTimerTask=null;
		callMeeitngDurationCount=0;
		}
	}
	
	public void durationCountAdd(){
		callMeeitngDurationCount++;
	}

	public int getCallMeeitngDurationCount() {
		return callMeeitngDurationCount;
	}
	
	public void setDurationCount(int count){
		this.callMeeitngDurationCount=count;
	}


	public boolean isCallMeetingSpeaking() {
		return isCallMeetingSpeaking;
	}

	public void setCallMeetingSpeaking(boolean isCallMeetingSpeaking) {
		this.isCallMeetingSpeaking = isCallMeetingSpeaking;
	}


	public int getCurrentRoomId() {
		return currentCallMeetingRoomId;
	}


	public void setCurrentRoomId(int currentCallMeetingRoomId) {
		this.currentCallMeetingRoomId = currentCallMeetingRoomId;
	}


	public boolean isSilenceState() {
		return isCallMeetingSilenceState;
	}


	public void setSilenceState(boolean isCallMeetingSilenceState) {
		this.isCallMeetingSilenceState = isCallMeetingSilenceState;
	}
	
	public List<Object> getHorizonPersonList() {
		return horizonPersonList;
	}

	public void setHorizonPersonList(List<Object> horizonPersonList) {
		this.horizonPersonList = horizonPersonList;
	}
}
