package com.beldano.um.service;

/**
 * Actions UmBaseService broadcasts.
 */
public enum UmBaseService$ServiceIntentAction
{
	onCallIncoming, onCallAgree, onCallBusy, onCallRefused, onCallStop, onCallError, onReceiveMessage, onGetMessageStatus
}
