package cn.beldano.umlx.config;

import android.os.Handler;
import android.os.Message;

/**
 * Adds the log line carried by a message (obj) to DebugActivity's list on its thread and keeps
 * the list at the bottom while auto scroll is on.
 */
public class LogHandler extends Handler {
	private DebugActivity activity;

	public LogHandler(DebugActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && activity.adapter != null) {
			activity.adapter.add(msg.obj.toString());
			activity.scrollToBottom();
		}
	}
}
