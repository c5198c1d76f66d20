/*
 * The six states a message can be in, starting with unknown.
 */
package com.beldano.um.api;

/**
 * 消息状态
 */
public enum UmMessageStatus
{
	Msg_Unkown, Msg_Sending, Msg_Failed, Msg_ServerSuccess, Msg_Offline, Msg_Success
}
