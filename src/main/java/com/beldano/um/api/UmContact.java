/*
 * Holds an integer id and a list of device id strings whose first entry serves as the main device
 * id. The string constructors build a fresh list and skip null or empty ids. The list constructor
 * and setDeviceList keep the caller's list, so changes through either reference are shared.
 */
package com.beldano.um.api;

import java.util.ArrayList;

public class UmContact extends UmObject {
	private static final long serialVersionUID = -4923534649178183902L;
	protected int m_umid;
	protected ArrayList<String> m_deviceid;

	public UmContact(){
		this(0,"");
	}
	public UmContact(int umid){
		this(umid,"");
	}
	
	public UmContact(int umid, String deviceID) {
		m_umid = umid;
		m_deviceid = new ArrayList<String>(); 
		if (deviceID!=null && !deviceID.isEmpty()){
			m_deviceid.add(deviceID);
		}
	}
	
	public UmContact(int umid, ArrayList<String> deviceIDList){
		m_umid = umid;
		m_deviceid = deviceIDList;
	}
	
	public int getID() {
		return m_umid;
	}
	public void setDeviceID(String deviceID) {
		if (m_deviceid == null)
			m_deviceid=new ArrayList<String>(); 

		// Overwrites only slot 0, so any further device ids in the list are kept.
		if (m_deviceid.size()>0){
			m_deviceid.set(0, deviceID);
		}else
			m_deviceid.add(deviceID);
	}
	public String getDeviceID() {
		return (m_deviceid!=null && !m_deviceid.isEmpty())?m_deviceid.get(0):"";
	}

	public void setDeviceList(ArrayList<String> idList) {
		m_deviceid = idList;
	}
	public ArrayList<String> getDeviceList() {
		return m_deviceid;
	}
	
}
