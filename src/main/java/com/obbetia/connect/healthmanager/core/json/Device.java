/*
 * Holds one device's display name, numeric device and class ids, unit text, supported-user count
 * and a checked flag as a plain mutable bean. It has no logic beyond getters and setters, so
 * callers fill it field by field and read the same values back.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so default Java serialization covers the whole object
 * without custom read or write methods.
 */
public class Device implements Serializable{
	
	private String deviceName ;
	private boolean isChecked;
	private int deviceId;
	private int deviceClassId;
	private String deviceUnit;  
	private int noOfSupportedUsers;
	
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}	
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public int getDeviceClassId() {
		return deviceClassId;
	}
	public void setDeviceClassId(int deviceClassId) {
		this.deviceClassId = deviceClassId;
	}
	public String getDeviceUnit() {
		return deviceUnit;
	}
	public void setDeviceUnit(String deviceUnit) {
		this.deviceUnit = deviceUnit;
	}
	
	public int getNoOfSupportedUsers() {
		return noOfSupportedUsers;
	}
	public void setNoOfSupportedUsers(int noOfSupportedUsers) {
		this.noOfSupportedUsers = noOfSupportedUsers;
	}

}
