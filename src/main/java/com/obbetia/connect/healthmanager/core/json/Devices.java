/*
 * Holds one device catalog entry: its id, name, device class, unit, number of supported users,
 * display sequence, creation date and show flag. Only the Android and deleted flags have setters,
 * so the other fields are written by same-package code or by reflection.
 */
package com.obbetia.connect.healthmanager.core.json;

public class Devices {
	
	int DeviceId;
	String DeviceName;
	/**
	 * Both flags start false, which is also the value they keep when never assigned.
	 */
	boolean IsAndroidDevice = false;
	boolean IsDeleted = false;
	int DeviceClassId;
	String Unit;
	int NoOfSupportedUsers;
	int Sequence;
	String CreatedDate;
	boolean ShowDevice;
	
	
	public int getDeviceId() {
		return DeviceId;
	}
	public int getDeviceClassId() {
		return DeviceClassId;
	}
	public String getDeviceName() {
		return DeviceName;
	}
	public boolean isIsAndroidDevice() {
		return IsAndroidDevice;
	}
	public void setIsAndroidDevice(boolean isAndroidDevice) {
		IsAndroidDevice = isAndroidDevice;
	}
	public boolean isIsDeleted() {
		return IsDeleted;
	}
	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}
	public String getUnit() {
		return Unit;
	}

	public int getNoOfSupportedUsers() {
		return NoOfSupportedUsers;
	}

	public int getSequence() {
		return Sequence;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public boolean getShowDevice() {
		return ShowDevice;
	}
	
	

}
