/*
 * Base of the event argument types, holding the object that raised the event.
 */
package com.beldano.um.api;

public class UmArgs extends UmObject
{
	protected  UmObject object;
	
	public UmArgs() 
	{
		object = null;
	}
	
	protected UmArgs(UmObject um)
	{
		object = um;
	}
}
