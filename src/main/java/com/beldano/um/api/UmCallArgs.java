/*
 * Call event arguments: the raising object plus the contact on the other end.
 */
package com.beldano.um.api;

public class UmCallArgs extends UmArgs
{
	protected UmContact contact;
	public UmCallArgs(UmObject um, UmContact contact)
	{
		super(um);
		this.contact = contact;
	}
	
	public UmContact getContact()
	{
		return this.contact;
	}
}
