package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.MessageDetail;

/**
 * Acts on one row of a chat list (resend it, send it as SMS, open it, play it...).
 */
public interface MessageItemListener {
	void onMessageItem(MessageDetail msg);
}
