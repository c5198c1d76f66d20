/*
 * Serializable value with a text key, a numeric id and a status, defaulting to an empty key, id 0
 * and status 2; the copy constructor and Clone make a copy with its own key string.
 */
package cn.beldano.um3.data;

import android.content.Context;

import java.io.Serializable;

public class UMer implements Serializable {
    private String key;
	private int UMId;
	private int status;

	public UMer(UMer act) {
		if (this != act) {
			key = new String(act.key);
			UMId = act.UMId;
			status = act.status;
		}
	}
	
	public UMer() {
		key = "";
		UMId = 0;
		status = 2;
	}
	public String key() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public int UMId() {
		if (UMId==0) {
			if (MyApp.myApp!=null&&MyApp.isAlreadyLogin) {		
			}
			else {
				
			}
		}
		return UMId;
	}
	/**
	 * The flag is not read; this returns the same stored id as UMId().
	 */
	public int UMId(boolean isforceCheck) {
		return UMId;
	}
	public void setUMId(int umId) {
		this.UMId = umId;
	}
	/**
	 * Zero is ignored, keeping the current id, and the context is not used.
	 */
	public void setUMId(Context con,int umId)
	{
		if (umId!=0) {
			UMId = umId;
		}

	}
	public int status() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public UMer Clone() {
		return new UMer(this);
	}

	@Override
	public String toString() {
		return "UMer{" +
				"key='" + key + '\'' +
				", UMId=" + UMId +
				", status=" + status +
				'}';
	}
}
