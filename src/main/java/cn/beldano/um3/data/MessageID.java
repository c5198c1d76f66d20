/*
 * Holds one message identifier with its umid and timestamp. The int constructor sets messgeId and
 * leaves emsgid null. The String constructor sets emsgid and leaves messgeId at 0, so callers read
 * whichever id was set.
 */
package cn.beldano.um3.data;

public class MessageID {

	private int umid;
	private int messgeId;
	private long timestamp;
	private String emsgid;
	
	
	public MessageID(int messageId,int umid,long timestamp){
		
		this.messgeId = messageId;
		this.umid = umid;
		this.timestamp = timestamp;
		
	}
	/**
	 * @param messageId emsgid
	 * @param umid
	 * @param timestamp
	 */
	public MessageID(String messageId,int umid,long timestamp){
		
		this.emsgid = messageId;
		this.umid = umid;
		this.timestamp = timestamp;
		
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getMessgeId() {
		return messgeId;
	}
	public void setMessgeId(int messgeId) {
		this.messgeId = messgeId;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getEmsgid() {
		return emsgid;
	}
	public void setEmsgid(String emsgid) {
		this.emsgid = emsgid;
	}
	
}
