package cn.beldano.um2.protocol;

/**
 * Call signals of {@link CallService}: msgType is the audio sub type (1 invite, 2 agree, 3 refuse,
 * 4 busy, 5 stop).
 */
public interface CallAudioListener {
	void onGetAudioMsg(int contactId, int msgType, int infoType);

	void onGetFlowUp(int length);

	void timeoutStop();
}
