package com.beldano.um.api;

import java.io.Serializable;

public interface UmMessage$MessageListener extends Serializable
{
	/**
	 * 消息状态发生变更后回调
	 * @param args 自定义消息状态信息参数
     */
	void onMessageStatusChanged(UmMessageStatusArgs args);

	/**
	 * 接收到消息回调函数
	 * @param args 自定义消息信息参数
     */
	void onMessageReceived(UmMessageArgs args);
}
