package cn.beldano.um2.protocol;

/**
 * Server acks of {@link ChannelService}.
 */
public interface ChannelListener {
	void onReply(int uMId, byte replyType, byte state, long msgId);
}
