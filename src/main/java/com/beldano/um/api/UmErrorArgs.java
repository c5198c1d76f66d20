/*
 * Error event arguments carrying a result code; toString shows that code and throws if the code is
 * null.
 */
package com.beldano.um.api;

public class UmErrorArgs extends UmArgs
{
	protected UmErrorArgs$UmResultCode resultCode;
	
	public UmErrorArgs(UmObject um, UmErrorArgs$UmResultCode result)
	{
		super(um);
		this.resultCode = result;
	}
	
	public UmErrorArgs$UmResultCode getResultCode()
	{
		return resultCode;
	}
	
	@Override
	public String toString()
	{
		return resultCode.toString();
	}
}
