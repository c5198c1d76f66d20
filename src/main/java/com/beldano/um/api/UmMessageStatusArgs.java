/*
 * Status-change event arguments: the new status, an optional detail status, the message id and the
 * contact.
 */
package com.beldano.um.api;

public class UmMessageStatusArgs extends UmArgs
{
	private UmMessageStatus status;
    private UmMessageStatus detailStatus;
	private long messageId;
	private UmContact contact;
	private UmArgs messageArgs;
	public UmMessageStatusArgs(UmObject um, UmMessageStatus status, UmMessageStatus detailStatus,
								  long messageId, UmContact contact)
	{
		super(um);
		this.status = status;
        this.detailStatus = detailStatus;
		this.messageId = messageId;
		this.contact = contact;
	}

	public UmMessageStatusArgs(UmObject um, UmMessageStatus status,
								  long messageId, UmContact contact)
	{
		// Without a detail status, Msg_Unkown is used.
		this(um, status,UmMessageStatus.Msg_Unkown, messageId, contact);
	}
	
	public UmMessageStatus getStatus()
    {
		return status;
	}
	
	public long getMessageId()
	{
		return this.messageId;
	}
	
	public UmContact getContact()
	{
		return this.contact;
	}

	/**
	 * The sent message, attached once sendMessage has returned.
	 */
	public void setArgs(UmArgs messageArgs)
	{
		this.messageArgs = messageArgs;
	}

	/**
	 * Null unless setArgs was called; UmMessage.sendMessage calls it only for its Sending event.
	 */
	public UmArgs getMessageArgs()
	{
		return messageArgs;
	}
}
