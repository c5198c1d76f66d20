package com.beldano.um.api;

import java.io.Serializable;

/**
 * Listener for SDK state. Login outcomes arrive only through onResult.
 */
public interface UmGlobal$GlobalListener extends Serializable
{
	/**
	 * 状态变更回调函数
	 * @param newStatus 更新后状态
	 */
	void onStatusChanged(int newStatus);

	/**
	 * SDK服务错误回调函数
	 * @param code 错误码
	 * @param ex 错误信息
	 */
	void onError(int code, String argname, Exception ex, Object userstate);

	/**
	 * SDK服务
	 * @param arg SDK运行状态结果
	 */
	void onResult(UmGlobalResultArgs arg);

}
