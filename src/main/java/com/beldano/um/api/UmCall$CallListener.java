package com.beldano.um.api;

import java.io.Serializable;

/**
 * 音视频通话事件监听接口
 *
 */
public interface UmCall$CallListener extends Serializable
{
	/**
	 * 通话异常
     */
    void onCallError(UmErrorArgs args);

	/**
	 * 通话开始
	 */
    void onCallStarted(UmCallArgs args);

	/**
	 * 通话正在连接中
     */
    void onCallRinging(UmCallArgs args);

	/**
	 * 通话已接听
     */
    void onCallAnswered(UmCallArgs args);

	/**
	 * 通话已挂机
	 */
    void onCallHangup(UmCallArgs args);

	/**
	 * 通话已拒绝
     */
    void onCallRejected(UmCallArgs args);
}
