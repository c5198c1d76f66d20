/*
 * The two categories a message can belong to: common or system.
 */
package com.beldano.um.api;

/**
 * 消息类别：普通消息或系统消息(0x28)
 */
public enum UmMessageArgs$MessageCategory
{
	CommonMessage, SystemMessage
}
