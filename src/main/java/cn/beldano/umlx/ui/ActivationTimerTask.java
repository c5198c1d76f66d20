package cn.beldano.umlx.ui;

import java.util.TimerTask;

/**
 * Waits for the server's activation reply (MyApp.onGetSMSReply sets isActivated), checking every
 * tick of the schedule; after 30 ticks without it the activation has timed out. Either outcome
 * goes to the screen's handler: 1 activated, 0 timed out.
 */
class ActivationTimerTask extends TimerTask {
	private static final int MAX_TICKS = 30;
	private LXActivateActivity activity;

	ActivationTimerTask(LXActivateActivity activity) {
		this.activity = activity;
		activity.activating = true;
		activity.counter = 0;
	}

	@Override
	public void run() {
		if (activity.app.isActivated) {
			cancel();
			activity.handler.sendEmptyMessage(1);
		} else if (++activity.counter >= MAX_TICKS) {
			cancel();
			activity.handler.sendEmptyMessage(0);
		}
	}
}
