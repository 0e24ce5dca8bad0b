/*
 * Holds one user's synchronization preferences as independent fields, each with one getter and one
 * setter, with no checks or logic.
 */
package com.obbetia.connect.healthmanager.core.json;

public class UserSynchronizationSettings {


	private int SyncSettingsId;
	private int UserId;
	/**
	 * IsAutoSync, Wireless, MobileDataConnection and Roaming all read false until a setter is
	 * called on a fresh object.
	 */
	private boolean IsAutoSync;
	/**
	 * The interval is stored as any int, with no unit, range or zero check here. A value of 0 or a
	 * negative number is kept as given.
	 */
	private int SyncTimeInterval;
	private boolean Wireless;
	private boolean MobileDataConnection;
	private boolean Roaming;
	
	public int getSyncSettingsId() {
		return SyncSettingsId;
	}
	public void setSyncSettingsId(int syncSettingsId) {
		SyncSettingsId = syncSettingsId;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public boolean isIsAutoSync() {
		return IsAutoSync;
	}
	public void setIsAutoSync(boolean isAutoSync) {
		IsAutoSync = isAutoSync;
	}
	public int getSyncTimeInterval() {
		return SyncTimeInterval;
	}
	public void setSyncTimeInterval(int syncTimeInterval) {
		SyncTimeInterval = syncTimeInterval;
	}
	public boolean isWireless() {
		return Wireless;
	}
	public void setWireless(boolean wireless) {
		Wireless = wireless;
	}
	public boolean isMobileDataConnection() {
		return MobileDataConnection;
	}
	public void setMobileDataConnection(boolean mobileDataConnection) {
		MobileDataConnection = mobileDataConnection;
	}
	public boolean isRoaming() {
		return Roaming;
	}
	public void setRoaming(boolean roaming) {
		Roaming = roaming;
	}
}
