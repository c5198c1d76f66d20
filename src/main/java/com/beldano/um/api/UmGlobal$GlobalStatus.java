/*
 * The SDK's four initialisation states, in declaration order.
 */
package com.beldano.um.api;

/**
 * SDK运行状态
 */
public enum UmGlobal$GlobalStatus
{
	UnInited, Initing, Inited, InitFailed
}
