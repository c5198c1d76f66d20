package com.beldano.um.service;

/**
 * Actions UmBaseService listens for.
 */
public enum UmBaseService$ServiceFilterAction
{
	Call, CallAgree, CallRefuse, CallStop, MessageSend
}
