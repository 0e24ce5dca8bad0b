/*
 * Holds one user-device link record with its bookkeeping values, exposed only through getters.
 */
package com.obbetia.connect.healthmanager.core.json;

public class UserDevices {
	
	/**
	 * Fields are package-private and have no setters, so values are filled only by code in this
	 * package or by reflection. Unset ints read as 0, booleans as false and Strings as null.
	 */
	int ID;
	int UserId;
	int DeviceId;
	boolean IsSelected;
	String CreatedDate;
	String UpdatedDate;
	boolean IsDeleted;
	String DeletedDate;
	String RecordIdentifier;
	String GlobalTime;
	/**
	 * RevisionCount and Revision are two separate fields with separate getters, and nothing here
	 * keeps them equal.
	 */
	int RevisionCount;
	String Initials;
	int UserOnDevice;
	int Revision;
	boolean IsNewRecord;
	String DeviceUnit;
	int Activity;
	String UDID;
	
	public int getID() {
		return ID;
	}
	public int getUserId() {
		return UserId;
	}
	public int getDeviceId() {
		return DeviceId;
	}
	public boolean getIsSelected() {
		return IsSelected;
	}
	public String getCreatedDate() {
		return CreatedDate;
	}
	public String getUpdatedDate() {
		return UpdatedDate;
	}
	public boolean getIsDeleted() {
		return IsDeleted;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public String getRecordIdentifier() {
		return RecordIdentifier;
	}
	public String getGlobalTime() {
		return GlobalTime;
	}
	public int getRevisionCount() {
		return RevisionCount;
	}
	public int getUserOnDevice() {
		return UserOnDevice;
	}
	public String getInitials() {
		return Initials;
	}
	public String getDeviceUnit() {
		return DeviceUnit;
	}
	public int getActivity() {
		return Activity;
	}
	public int getRevision() {
		return Revision;
	}
	public boolean getIsNewRecord() {
		return IsNewRecord;
	}
	public String getUDID() {
		return UDID;
	}
	
}
