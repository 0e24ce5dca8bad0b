/*
 * Carries a user's registration details for an update. It has the same fields as
 * PostCreateNewUserDetails minus the consent, email verification, newsletter, userStatusCode and
 * code fields. It adds sourceDeviceID and a private UserProfilePicture, and holds CreatedBy and
 * UpdatedBy as ints. Outside this package only WeightSettings and UserProfilePicture have setters;
 * the other package-access fields can be assigned only by code in this package or through
 * reflection.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

public class PostUpdateRegistrationDetails {
	int UserId;    
	 String AspnetUserId;
	 String FirstName;
	 String LastName;
	 int Gender;
	 String DOB;
	 int HeightCm;
	 int HeightFeet;
	 int HeightInch;
	 String Email;
	 String Password;
	 String CreatedDate;
	 String UpdatedDate;
	 String DeletedDate;
	 int RevisionCount;   
	 Settings Settings;
	 ArrayList<DeviceClassDurationSetting> DeviceClassDurationSetting;
	 GlucoseSettings GlucoseSettings;
	 ActivitySensorSettings ActivitySensorSettings;
	 String RecordIdentifier;
	 String Duration;
	 String GlobalTime;
	 int Revision;
	 String IsDeleted;
	 /**
	  * CreatedBy and UpdatedBy are ints here but strings in PostCreateNewUserDetails and the
	  * product classes, so copying them between these classes needs a conversion.
	  */
	 int CreatedBy;
	 int UpdatedBy;
	 String WeightPound;
	 String WeightKg;
	 String FinalIdentifier;
	 String EncryptedPassword;
	 boolean sendMaxFailedPasswordAttemptEmail;
	 String DeviceId;
	 String Source;
	 /**
	  * sourceDeviceID is separate from DeviceId; each has its own getter, and neither is derived
	  * from the other.
	  */
	 String sourceDeviceID;
	 String salt;
	WeightSettings WeightSettings;
	/**
	 * UserProfilePicture is the only private field, so unlike the others it cannot be reached
	 * directly from the rest of the package, only through its accessors.
	 */
	private UserProfilePicture UserProfilePicture;
	
	public String getDeviceId() {
		return DeviceId;
	}
	public String getSalt() {
		return salt;
	}
	public String getSourceDeviceID() {
		return sourceDeviceID;
	}
	public String getSource() {
		return Source;
	}
	public int getUserId() {
		return UserId;
	}
	public String getAspnetUserId() {
		return AspnetUserId;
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
	public Settings getSettings() {
		return Settings;
	}
	/**
	 * Returns the list itself, not a copy, so adding or removing entries through the result
	 * changes this object; it is null when never assigned.
	 */
	public ArrayList<DeviceClassDurationSetting> getDeviceClassDurationSetting() {
		return DeviceClassDurationSetting;
	}
	public GlucoseSettings getGlucoseSettings() {
		return GlucoseSettings;
	}
	public ActivitySensorSettings getActivitySensorSettings() {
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
	public int getCreatedBy() {
		return CreatedBy;
	}
	public int getUpdatedBy() {
		return UpdatedBy;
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
	public String getEncryptedPassword() {
		return EncryptedPassword;
	}
	public boolean getsendMaxFailedPasswordAttemptEmail() {
		return sendMaxFailedPasswordAttemptEmail;
	}
	public com.obbetia.connect.healthmanager.core.json.WeightSettings getWeightSettings() {
		return WeightSettings;
	}
	public void setWeightSettings(com.obbetia.connect.healthmanager.core.json.WeightSettings weightSettings) {
		WeightSettings = weightSettings;
	}
	public UserProfilePicture getUserProfilePicture() {
		return UserProfilePicture;
	}
	public void setUserProfilePicture(UserProfilePicture userProfilePicture) {
		UserProfilePicture = userProfilePicture;
	}
}
