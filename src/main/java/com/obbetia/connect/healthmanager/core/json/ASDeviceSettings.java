/*
 * Holds a device's settings record with its notification, alarm and sync fields as typed objects.
 * convertFromSync fills an existing instance from an ASDeviceSettingsForSync, which carries the
 * same record but keeps the six nested settings as JSON strings. Gson parses each non-empty string
 * into ASUnreadMessageEmail, ASIncomingCallPaging or ASAlarm. The other fields pass through
 * unchanged, so dates stay as strings, and the instance is both modified in place and returned.
 */
package com.obbetia.connect.healthmanager.core.json;

import com.google.gson.Gson;

public class ASDeviceSettings {

	private int ASDeviceSettingsId;
	private int UserId;
	private boolean TouchTone;
	private boolean Notification;
	/**
	 * The nested settings below start null and are replaced by convertFromSync only when the
	 * matching sync string is non-null and non-empty.
	 */
	private ASUnreadMessageEmail UnreadMessages;
	private ASUnreadMessageEmail UnreadEmail;
	/**
	 * IncommingCall, LinkLoss and PagingWatch share the ASIncomingCallPaging shape, and each is
	 * parsed from its own JSON string.
	 */
	private ASIncomingCallPaging IncommingCall;
	private ASIncomingCallPaging LinkLoss;
	private ASIncomingCallPaging PagingWatch;
	private ASAlarm Alarm;
	/**
	 * convertFromSync copies the identity, date and sync fields from here down straight across as
	 * plain values.
	 */
	private String UDID;
	private String MACAddress;
	private String CreatedDate;
	private String UpdatedDate;
	private int Revision;
	private String DeletedDate;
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

	public ASUnreadMessageEmail getUnreadMessages() {
		return UnreadMessages;
	}

	public void setUnreadMessages(ASUnreadMessageEmail unreadMessages) {
		UnreadMessages = unreadMessages;
	}

	public ASUnreadMessageEmail getUnreadEmail() {
		return UnreadEmail;
	}

	public void setUnreadEmail(ASUnreadMessageEmail unreadEmail) {
		UnreadEmail = unreadEmail;
	}

	public ASIncomingCallPaging getIncommingCall() {
		return IncommingCall;
	}

	public void setIncommingCall(ASIncomingCallPaging incommingCall) {
		IncommingCall = incommingCall;
	}

	public ASIncomingCallPaging getLinkLoss() {
		return LinkLoss;
	}

	public void setLinkLoss(ASIncomingCallPaging linkLoss) {
		LinkLoss = linkLoss;
	}

	public ASIncomingCallPaging getPagingWatch() {
		return PagingWatch;
	}

	public void setPagingWatch(ASIncomingCallPaging pagingWatch) {
		PagingWatch = pagingWatch;
	}

	public ASAlarm getAlarm() {
		return Alarm;
	}

	public void setAlarm(ASAlarm alarm) {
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

	/**
	 * Copies the values of a sync record into this object, parsing the
	 * JSON-encoded sub-settings.
	 */
	public ASDeviceSettings convertFromSync(
			ASDeviceSettingsForSync asDeviceSettingsForSync) {
		// Works on this instance rather than a copy, so the caller's object is changed and the
		// same reference is returned.
		ASDeviceSettings asDeviceSettings = this;
		// One Gson instance parses all six nested strings. Gson maps JSON keys to field names
		// exactly, so keys such as LEDStatus must match the target class's capitalised fields.
		Gson gson = new Gson();

		// Ids and flags are copied unconditionally, so a zero or false in the sync record
		// overwrites any earlier value.
		asDeviceSettings.setASDeviceSettingsId(asDeviceSettingsForSync
				.getASDeviceSettingsId());
		asDeviceSettings.setUserId(asDeviceSettingsForSync
				.getUserId());
		asDeviceSettings.setTouchTone(asDeviceSettingsForSync.isTouchTone());
		asDeviceSettings
				.setNotification(asDeviceSettingsForSync.isNotification());

		// A null or empty string skips the parse and leaves the current nested object in place,
		// which is null on a new instance. Malformed JSON makes Gson throw JsonSyntaxException,
		// and the fields set before that point stay overwritten.
		if (asDeviceSettingsForSync.getUnreadMessages() != null
				&& !asDeviceSettingsForSync.getUnreadMessages().equals("")) {
			asDeviceSettings
					.setUnreadMessages(gson.fromJson(
							asDeviceSettingsForSync.getUnreadMessages(),
							ASUnreadMessageEmail.class));
		}
		if (asDeviceSettingsForSync.getUnreadEmail() != null
				&& !asDeviceSettingsForSync.getUnreadEmail().equals("")) {
			asDeviceSettings.setUnreadEmail(gson.fromJson(
					asDeviceSettingsForSync.getUnreadEmail(),
					ASUnreadMessageEmail.class));
		}

		if (asDeviceSettingsForSync.getIncommingCall() != null
				&& !asDeviceSettingsForSync.getIncommingCall().equals("")) {
			asDeviceSettings.setIncommingCall(gson.fromJson(
					asDeviceSettingsForSync.getIncommingCall(),
					ASIncomingCallPaging.class));
		}

		if (asDeviceSettingsForSync.getLinkLoss() != null
				&& !asDeviceSettingsForSync.getLinkLoss().equals("")) {
			asDeviceSettings.setLinkLoss(gson.fromJson(
					asDeviceSettingsForSync.getLinkLoss(),
					ASIncomingCallPaging.class));
		}

		if (asDeviceSettingsForSync.getPagingWatch() != null
				&& !asDeviceSettingsForSync.getPagingWatch().equals("")) {
			asDeviceSettings.setPagingWatch(gson.fromJson(
					asDeviceSettingsForSync.getPagingWatch(),
					ASIncomingCallPaging.class));
		}

		// For example, an Alarm string of {"Status":false,"Duration":10} yields an ASAlarm with
		// those two values. Gson builds it with ASAlarm's no-argument constructor, so LED, buzzer
		// and vibration stay 1 and Alarms stays null.
		if (asDeviceSettingsForSync.getAlarm() != null
				&& !asDeviceSettingsForSync.getAlarm().equals("")) {
			asDeviceSettings
					.setAlarm(gson.fromJson(asDeviceSettingsForSync.getAlarm(),
							ASAlarm.class));
		}

		// Strings are copied even when null, unlike the nested settings above, so a missing UDID
		// or date in the sync record clears the value here.
		asDeviceSettings.setUDID(asDeviceSettingsForSync.getUDID());
		asDeviceSettings.setMACAddress(asDeviceSettingsForSync.getMACAddress());
		asDeviceSettings.setCreatedDate(asDeviceSettingsForSync
				.getCreatedDate());
		asDeviceSettings.setUpdatedDate(asDeviceSettingsForSync
				.getUpdatedDate());
		// Revision and the flags below are taken as they are, with no comparison against the
		// current value before overwriting.
		asDeviceSettings.setRevision(asDeviceSettingsForSync.getRevision());
		asDeviceSettings.setDeletedDate(asDeviceSettingsForSync
				.getDeletedDate());
		asDeviceSettings.setIsDeleted(asDeviceSettingsForSync.isIsDeleted());
		asDeviceSettings.setGlobalTime(asDeviceSettingsForSync.getGlobalTime());
		asDeviceSettings.setIsNewRecord(asDeviceSettingsForSync
				.isIsNewRecord());
		asDeviceSettings.setSource(asDeviceSettingsForSync.getSource());
		asDeviceSettings.setUpdatedSource(asDeviceSettingsForSync
				.getUpdatedSource());
		asDeviceSettings.setDeviceId(asDeviceSettingsForSync.getDeviceId());
		return asDeviceSettings;
	}
}
