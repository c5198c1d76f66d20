/*
 * Message event arguments: the message and its category. The two-argument constructor files it as
 * CommonMessage, and UmMessage's receive path passes SystemMessage for system messages.
 */
package com.beldano.um.api;

public class UmMessageArgs extends UmArgs
{
	private UmTextMsg message;
	private UmMessageArgs$MessageCategory category;
    public UmMessageArgs(UmObject um, UmTextMsg message)
    {
    	super(um);
    	this.message = message;
    	category = UmMessageArgs$MessageCategory.CommonMessage;
    }

	public UmMessageArgs(UmObject um, UmTextMsg message, UmMessageArgs$MessageCategory category)
	{
		super(um);
		this.message = message;
		this.category = category;
	}
    
    public UmTextMsg getMessage()
    {
    	return message;
    }

	public UmMessageArgs$MessageCategory getCategory()
	{
		return category;
	}
}
