/*
 * The four result codes an SDK call reports.
 */
package com.beldano.um.api;

/**
 * SDK结果码
 */
public enum UmErrorArgs$UmResultCode
{
	UM_Success, UM_NetworkErr, UM_ContactIsIllgle, UM_OtherOffline
}
