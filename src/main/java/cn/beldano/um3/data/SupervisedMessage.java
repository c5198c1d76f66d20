/*
 * Holds one message together with its recipient id, number, timestamp and importance value, plus
 * mutable reply, card, tag and location details. It is built with either a numeric textId or a
 * string guid; the constructor used decides which identifier is set, and the other keeps its
 * default (0 or null). toUmid, textId, content, date and number have no setters, so they stay as
 * constructed, while the remaining fields can be changed later.
 */
package cn.beldano.um3.data;

public class SupervisedMessage {
	private int toUmid, textId;
	private String content, number;
	/**
	 * Latitude and longtitude stay 0.0 until their setters are called, since neither constructor
	 * sets them.
	 */
	private double latitude;
	private double longtitude;
	private long date;
	/**
	 * Starts false in both constructors and changes only through setHasGetSReply.
	 */
	private boolean hasGetSReply;
	private String guid;
	// true表示名片，false表示普通消息
	private boolean isPersonalCard;
	private int msgTag,isImportant;

	public int getIsImportant() {
		return isImportant;
	}

	public void setIsImportant(int isImportant) {
		this.isImportant = isImportant;
	}

	public SupervisedMessage(int toUmid, int textid, String content, long date,
			String number, int isImportant){
		this.toUmid = toUmid;
		this.textId = textid;
		this.content = content;
		this.date = date;
		this.number = number;
		this.isImportant = isImportant;
		hasGetSReply = false;
	}
	public SupervisedMessage(int toUmid, String guid, String content, long date,
			String number, int isImportant){
		this.toUmid = toUmid;
		this.guid = guid;
		this.content = content;
		this.date = date;
		this.number = number;
		this.isImportant = isImportant;
		hasGetSReply = false;
	}
	public boolean hasGetSReply() {
		return hasGetSReply;
	}

	public void setHasGetSReply(boolean hasGetSReply) {
		this.hasGetSReply = hasGetSReply;
	}

	public int toUmid() {
		return toUmid;
	}

	public int textId() {
		return textId;
	}

	public String content() {
		return content;
	}

	public long date() {
		return date;
	}

	public String number() {
		return number;
	}

	public boolean isPersonalCard() {
		return isPersonalCard;
	}

	public void setPersonalCard(boolean isPersonalCard) {
		this.isPersonalCard = isPersonalCard;
	}

	public int getMsgTag() {
		return msgTag;
	}

	public void setMsgTag(int msgTag) {
		this.msgTag = msgTag;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(double longtitude) {
		this.longtitude = longtitude;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
	
}
