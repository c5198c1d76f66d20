package cn.beldano.um2.protocol;

/**
 * Receiver acks of {@link MediaService}.
 */
public interface MediaListener {
	void onGetCCReply(int uMId, byte replyType, long msgId);
}
