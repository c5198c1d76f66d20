/*
 * Serializable base class carrying one optional Serializable payload that callers set and read
 * back.
 */
package com.beldano.um.api;

import java.io.Serializable;

public class UmObject implements Serializable{
	private static final long serialVersionUID = 4237554462454953130L;
	protected Serializable userData;

	public UmObject() {

	}

	public Serializable getUserData() {
		return userData;
	}

	public void setUserData(Serializable userData) {
		this.userData = userData;
	}
}
