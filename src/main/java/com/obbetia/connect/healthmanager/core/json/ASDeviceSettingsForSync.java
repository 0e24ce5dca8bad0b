/*
 * Carries the device settings record in the form exchanged during sync, with the six nested
 * settings (UnreadMessages, UnreadEmail, IncommingCall, LinkLoss, PagingWatch, Alarm) held as raw
 * JSON strings instead of objects. ASDeviceSettings.convertFromSync reads every getter here,
 * parses the non-empty strings with Gson and copies the remaining fields unchanged. This class
 * does no parsing or checking of its own.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ASDeviceSettingsForSync {

	private int ASDeviceSettingsId;
	private int UserId;
	private boolean TouchTone;
	private boolean Notification;
	/**
	 * Each of these six strings is expected to hold one JSON object. Null or an empty string makes
	 * convertFromSync keep the target's existing nested value.
	 */
	private String UnreadMessages;
	private String UnreadEmail;
	/**
	 * IncommingCall, LinkLoss and PagingWatch are all parsed as ASIncomingCallPaging, so they
	 * share one key set.
	 */
	private String IncommingCall;
	private String LinkLoss;
	private String PagingWatch;
	/**
	 * Parsed as ASAlarm, whose Alarms key holds a list of ASAlarmTime objects with Status and Time
	 * keys.
	 */
	private String Alarm;
	private String UDID;
	private String MACAddress;
	/**
	 * Dates and times stay as strings here and in ASDeviceSettings, and neither class enforces a
	 * format.
	 */
	private String CreatedDate;
	private String UpdatedDate;
	/**
	 * Copied straight across, so a default of 0 overwrites the target's revision like any other
	 * value.
	 */
	private int Revision;
	private String DeletedDate;
	/**
	 * Flags default to false and are copied unconditionally.
	 */
	private boolean IsDeleted;
	private String GlobalTime;
	private boolean IsNewRecord;
	private String Source;
	private String UpdatedSource;
	private int DeviceId;

	public int getASDeviceSettingsId() {
		return ASDeviceSettingsId;
	}

	public void setASDeviceSettingsId(int aSDeviceSettingsId) {
		ASDeviceSettingsId = aSDeviceSettingsId;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public boolean isTouchTone() {
		return TouchTone;
	}

	public void setTouchTone(boolean touchTone) {
		TouchTone = touchTone;
	}

	public boolean isNotification() {
		return Notification;
	}

	public void setNotification(boolean notification) {
		Notification = notification;
	}

	public String getUnreadMessages() {
		return UnreadMessages;
	}

	public void setUnreadMessages(String unreadMessages) {
		UnreadMessages = unreadMessages;
	}

	public String getUnreadEmail() {
		return UnreadEmail;
	}

	public void setUnreadEmail(String unreadEmail) {
		UnreadEmail = unreadEmail;
	}

	public String getIncommingCall() {
		return IncommingCall;
	}

	public void setIncommingCall(String incommingCall) {
		IncommingCall = incommingCall;
	}

	public String getLinkLoss() {
		return LinkLoss;
	}

	public void setLinkLoss(String linkLoss) {
		LinkLoss = linkLoss;
	}

	public String getPagingWatch() {
		return PagingWatch;
	}

	public void setPagingWatch(String pagingWatch) {
		PagingWatch = pagingWatch;
	}

	public String getAlarm() {
		return Alarm;
	}

	public void setAlarm(String alarm) {
		Alarm = alarm;
	}

	public String getUDID() {
		return UDID;
	}

	public void setUDID(String uDID) {
		UDID = uDID;
	}

	public String getMACAddress() {
		return MACAddress;
	}

	public void setMACAddress(String mACAddress) {
		MACAddress = mACAddress;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public void setUpdatedDate(String updatedDate) {
		UpdatedDate = updatedDate;
	}

	public int getRevision() {
		return Revision;
	}

	public void setRevision(int revision) {
		Revision = revision;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public void setDeletedDate(String deletedDate) {
		DeletedDate = deletedDate;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}

	public boolean isIsNewRecord() {
		return IsNewRecord;
	}

	public void setIsNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String source) {
		Source = source;
	}

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public void setUpdatedSource(String updatedSource) {
		UpdatedSource = updatedSource;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int deviceId) {
		DeviceId = deviceId;
	}

}
