/*
 * Carries one user account record: identity and profile values, height in both metric and
 * feet/inch fields, login credentials with salt and key identifier, revision and record-identifier
 * fields, GDPR and newsletter consent, and nested settings objects. Access is almost entirely
 * read-only through getters; only UserStatus, WeightSettings and BiologicalGender have setters,
 * and the five nested settings fields are public. Flags come in mixed types, so callers must know
 * each one's form: several Is* values are strings, IsGDPRAccepted and isDoubleOptInNewsletter are
 * ints, and IsEmailVerified and sendMaxFailedPasswordAttemptEmail are booleans.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

public class GetValidateUserDetails {
	
	String salt;
	String KeyIdentifier;
	String Source;
	String DeviceId;
	int UserId;
	String FirstName;
	String LastName;
	int Gender;
	String DOB;
	/**
	 * Height is kept as separate centimetre and feet/inch fields; nothing here converts between
	 * them, so each must be filled on its own.
	 */
	int HeightCm;
	int HeightFeet;
	int HeightInch;
	String Email;
	String Password;
	int BiologicalGender;
	String CreatedDate;
	String UpdatedDate;
	String DeletedDate;
	int RevisionCount;
	/**
	 * These five are public as well as having getters, and each stays null until assigned;
	 * getDeviceClassDurationSetting returns the list itself, not a copy.
	 */
	public Settings Settings;
	public ArrayList<DeviceClassDurationSetting> DeviceClassDurationSetting;
	public GlucoseSettings GlucoseSettings;
	public ActivitySensorSettings ActivitySensorSettings;
	public WeightSettings WeightSettings;
	String RecordIdentifier;
	String Duration;
	String GlobalTime;
	int Revision;
	/**
	 * IsDeleted and the Is* fields down to IsSendMail are strings, so checks must compare text
	 * rather than test a boolean.
	 */
	String IsDeleted;
	String WeightPound;
	String WeightKg;
	String FinalIdentifier;
	String IsValidUser;
	String IsUserExist;
	String IsNewRecord;
	String IsUpdateSiteUser;
	String IsCreateFromIPhone;
	String IsSendMail;
	String Role;
	String UserName;
	String EncryptedPassword;
	boolean sendMaxFailedPasswordAttemptEmail;
	String GDPRAcceptedDateTime;
	/**
	 * An int, unlike the string Is* fields above.
	 */
	int IsGDPRAccepted;
	String GDPRAcceptedPlatform;
	String UserStatus;
	boolean IsEmailVerified;
	int isDoubleOptInNewsletter;

	public String getUserStatus() {
		return UserStatus;
	}

	public void setUserStatus(String userStatus) {
		UserStatus = userStatus;
	}

	public String getSalt() {
		return salt;
	}
	public String getKeyIdentifier() {
		return KeyIdentifier;
	}
	public String getSource() {
		return Source;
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

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public int getRevisionCount() {
		return RevisionCount;
	}

	public com.obbetia.connect.healthmanager.core.json.Settings getSettings() {
		return Settings;
	}

	public ArrayList<com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting> getDeviceClassDurationSetting() {
		return DeviceClassDurationSetting;
	}

	public com.obbetia.connect.healthmanager.core.json.GlucoseSettings getGlucoseSettings() {
		return GlucoseSettings;
	}

	public com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings getActivitySensorSettings() {
		return ActivitySensorSettings;
	}

	public String getRecordIdentifier() {
		return RecordIdentifier;
	}

	public String getDuration() {
		return Duration;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public int getRevision() {
		return Revision;
	}

	public String getIsDeleted() {
		return IsDeleted;
	}

	public String getWeightPound() {
		return WeightPound;
	}

	public String getWeightKg() {
		return WeightKg;
	}

	public String getFinalIdentifier() {
		return FinalIdentifier;
	}

	public String getIsValidUser() {
		return IsValidUser;
	}
	public String getIsUserExist() {
		return IsUserExist;
	}

	public String getIsNewRecord() {
		return IsNewRecord;
	}

	public String getIsUpdateSiteUser() {
		return IsUpdateSiteUser;
	}

	public String getIsCreateFromIPhone() {
		return IsCreateFromIPhone;
	}

	public String getIsSendMail() {
		return IsSendMail;
	}

	public String getRole() {
		return Role;
	}

	public String getUserName() {
		return UserName;
	}

	public String getEncryptedPassword() {
		return EncryptedPassword;
	}

	public boolean getsendMaxFailedPasswordAttemptEmail() {
		return sendMaxFailedPasswordAttemptEmail;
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

	public int getIsDoubleOptInNewsletter() {
		return isDoubleOptInNewsletter;
	}

	/**
	 * WeightSettings is the only nested settings object with a setter as well as a getter.
	 */
	public WeightSettings getWeightSettings() {
		return WeightSettings;
	}

	public void setWeightSettings(WeightSettings weightSettings) {
		WeightSettings = weightSettings;
	}

	public int getBiologicalGender() {
		return BiologicalGender;
	}

	public void setBiologicalGender(int biologicalGender) {
		BiologicalGender = biologicalGender;
	}
}
