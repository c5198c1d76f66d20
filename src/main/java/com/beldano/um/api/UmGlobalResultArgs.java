/*
 * Login result that passes its UmObject and result code to UmErrorArgs.
 */
package com.beldano.um.api;

/**
 * 登录结果参数
 */
public class UmGlobalResultArgs extends UmErrorArgs
{
	public UmGlobalResultArgs(UmObject um, UmErrorArgs$UmResultCode result)
	{
		super(um, result);
	}
}
