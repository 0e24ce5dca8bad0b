/*
 * Holds one user's account and profile values, together with record bookkeeping such as
 * identifiers, revision count, source and deletion state. Each field has one getter and one
 * setter. No method validates or derives anything. Unset objects default to null, ints to 0 and
 * booleans to false. Each value is independent, so keeping related fields consistent, such as the
 * height forms or the deletion flag and date, is left to the caller.
 */
package com.obbetia.connect.healthmanager.core.json;

public class UserDetails {
	
	
	private int UserId;
	private String FirstName;
	private String LastName;
	private int Gender;
	private int BiologicalGender;
	private String DOB;
	/**
	 * Height is kept three ways in separate fields, and setting HeightCm does not update
	 * HeightFeet or HeightInch, nor the other way round. For example, setting HeightCm to 180
	 * leaves feet and inch at whatever they held before, which is 0 if they were never set.
	 */
	private int HeightCm;
	private int HeightFeet;
	private int HeightInch;
	private String Email;
	/**
	 * Password and EncryptedPassword are two separate fields, and no code here moves a value
	 * between them. Each setter touches only its own field.
	 */
	private String Password;
	private String EncryptedPassword;
	private boolean IsGuestUser;
	private String GDPRAcceptedDateTime;
	/**
	 * Unlike the other yes/no values in this class, this one is an int, not a boolean. Its
	 * accessors take and return an int, and any value, not just 0 or 1, is stored as given.
	 */
	private int IsGDPRAccepted;
	private String GDPRAcceptedPlatform;
	private boolean IsEmailVerified;
	/**
	 * All dates and times in this class are plain Strings, stored without parsing or format
	 * checks.
	 */
	private String CreatedDate;
	private String UpdatedDate;
	private boolean SafeLogin;
	private String SafeLoginPIN;
	private boolean ShowTutorial;
	private boolean IsLastActive;
	
	private String RecordIdentifier;
	/**
	 * OldRecordIdentifier, RecordIdentifier and FinalIdentifier are three independent strings, and
	 * no method here copies one into another.
	 */
	private String OldRecordIdentifier;
	private String GlobalTime;
	private int RevisionCount;
	private String Source;
	private String UpdatedSource;
	private String FinalIdentifier;
	private String DeviceId;
	private boolean IsNewRecord;
	
	/**
	 * IsDeleted and DeletedDate are set separately. Marking the record deleted leaves DeletedDate
	 * unchanged, and null if it was never set.
	 */
	private boolean IsDeleted;
	private String DeletedDate;
	
	/**
	 * This getter is named isIsDeleted, while every other boolean here is read through a getIs...
	 * or get... method. Code that looks up accessors by name must use this spelling.
	 */
	public boolean isIsDeleted() {
		return IsDeleted;
	}
	public void setIsDeleted(boolean isDeleted) {
		this.IsDeleted = isDeleted;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public void setDeletedDate(String deletedDate) {
		this.DeletedDate = deletedDate;
	}
	public void setUserId(int userId) {
		this.UserId = userId;
	}
	public void setFirstName(String firstName) {
		this.FirstName = firstName;
	}
	public void setLastName(String lastName) {
		this.LastName = lastName;
	}
	public void setGender(int gender) {
		this.Gender = gender;
	}
	public void setBiologicalGender(int biologicalGender) {
		this.BiologicalGender = biologicalGender;
	}
	public void setDOB(String dob) {
		this.DOB = dob;
	}
	public void setHeightCm(int heightCm) {
		this.HeightCm = heightCm;
	}
	public void setHeightFeet(int heightFeet) {
		this.HeightFeet = heightFeet;
	}
	public void setHeightInch(int heightInch) {
		this.HeightInch = heightInch;
	}
	public void setEmail(String email) {
		this.Email = email;
	}
	public void setPassword(String password) {
		this.Password = password;
	}
	public void setEncryptedPassword(String encryptedPassword) {
		EncryptedPassword = encryptedPassword;
	}
	public void setIsGuestUser(boolean isGuestUser) {
		IsGuestUser = isGuestUser;
	}
	public void setGDPRAcceptedDateTime(String gDPRAcceptedDateTime) {
		GDPRAcceptedDateTime = gDPRAcceptedDateTime;
	}
	public void setIsGDPRAccepted(int isGDPRAccepted) {
		IsGDPRAccepted = isGDPRAccepted;
	}
	public void setGDPRAcceptedPlatform(String gDPRAcceptedPlatform) {
		GDPRAcceptedPlatform = gDPRAcceptedPlatform;
	}
	public void setIsEmailVerified(boolean isEmailVerified) {
		IsEmailVerified = isEmailVerified;
	}
	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}
	public void setUpdatedDate(String updatedDate) {
		UpdatedDate = updatedDate;
	}
	public void setSafeLogin(boolean safeLogin) {
		SafeLogin = safeLogin;
	}
	public void setSafeLoginPIN(String safeLoginPIN) {
		SafeLoginPIN = safeLoginPIN;
	}
	public void setShowTutorial(boolean showTutorial) {
		ShowTutorial = showTutorial;
	}
	public void setIsLastActive(boolean isLastActive) {
		IsLastActive = isLastActive;
	}
	public void setRecordIdentifier(String recordIdentifier) {
		RecordIdentifier = recordIdentifier;
	}
	public void setOldRecordIdentifier(String oldRecordIdentifier) {
		OldRecordIdentifier = oldRecordIdentifier;
	}
	public void setSource(String source) {
		Source = source;
	}
	public void setUpdatedSource(String updatedSource) {
		UpdatedSource = updatedSource;
	}
	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}
	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}
	public void setRevisionCount(int revisionCount) {
		RevisionCount = revisionCount;
	}
	public void setFinalIdentifier(String finalIdentifier) {
		FinalIdentifier = finalIdentifier;
	}
	public void setIsNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}
	public String getSource() {
		return Source;
	}
	public String getUpdatedSource() {
		return UpdatedSource;
	}
	public String getDeviceId() {
		return DeviceId;
	}
	public int getUserId() {
		return UserId;
	}
	public String getFirstName() {
		return FirstName;
	}
	public String getLastName() {
		return LastName;
	}
	public int getGender() {
		return Gender;
	}
	public int getBiologicalGender() {
		return BiologicalGender;
	}
	public String getDOB() {
		return DOB;
	}
	public int getHeightCm() {
		return HeightCm;
	}
	public int getHeightFeet() {
		return HeightFeet;
	}
	public int getHeightInch() {
		return HeightInch;
	}
	public String getEmail() {
		return Email;
	}
	public String getPassword() {
		return Password;
	}
	public boolean getIsGuestUser() {
		return IsGuestUser;
	}
	public String getCreatedDate() {
		return CreatedDate;
	}
	public String getUpdatedDate() {
		return UpdatedDate;
	}
	public boolean getSafeLogin() {
		return SafeLogin;
	}
	public String getSafeLoginPIN() {
		return SafeLoginPIN;
	}
	public boolean getShowTutorial() {
		return ShowTutorial;
	}
	public boolean getIsLastActive() {
		return IsLastActive;
	}
	public String getRecordIdentifier() {
		return RecordIdentifier;
	}
	public String getOldRecordIdentifier() {
		return OldRecordIdentifier;
	}
	public String getGlobalTime() {
		return GlobalTime;
	}
	public int getRevisionCount() {
		return RevisionCount;
	}
	public String getFinalIdentifier() {
		return FinalIdentifier;
	}
	public boolean getIsNewRecord() {
		return IsNewRecord;
	}
	public String getEncryptedPassword() {
		return EncryptedPassword;
	}
	public String getGDPRAcceptedDateTime() {
		return GDPRAcceptedDateTime;
	}
	public int getIsGDPRAccepted() {
		return IsGDPRAccepted;
	}
	public String getGDPRAcceptedPlatform() {
		return GDPRAcceptedPlatform;
	}
	public boolean getIsEmailVerified() {
		return IsEmailVerified;
	}
	
	
	
}
