/*
 * Callback for each message MessageService receives. msgId is a long so it can hold a widened int
 * id or half of a guid.
 */
package cn.beldano.um2.protocol;

import java.util.ArrayList;
import java.util.Date;

/**
 * Messages received by {@link MessageService}.
 */
public interface MessageServiceListener {
	void onReceiveMessage(int uMId, long msgId, String content, byte type, Date msgTime, ArrayList<String> extras);
}
