/*
 * While a meeting runs, each tick increments the shared duration count and sends message 2 to the
 * meeting activity's handler if one is open.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.enterprise.activity.CallMeeting;
import cn.beldano.um3.data.MyApp;

import java.util.TimerTask;

public class CallMeetingTimer extends TimerTask {

	@Override
	public void run() {
		if(MyApp.myApp.isCallMeetingRun){
		MyApp.myApp.callMeetingUtil.durationCountAdd();
		if(CallMeeting.callmeetingAct!=null){
		CallMeeting.callmeetingAct.roomHd.sendEmptyMessage(2);
		}
		}
	}

}
