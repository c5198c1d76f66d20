package cn.beldano.umlx.config;

import android.widget.CompoundButton;

/**
 * DebugActivity's scroll toggle: on keeps the log list at its newest line.
 */
public class ScrollToggleListener implements CompoundButton.OnCheckedChangeListener {
	private DebugActivity activity;

	public ScrollToggleListener(DebugActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		DebugActivity.autoScroll = isChecked;
		activity.scrollToBottom();
	}
}
