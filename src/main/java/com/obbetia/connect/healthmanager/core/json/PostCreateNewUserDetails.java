/*
 * Carries the details of a new user account: ids, name, birth date, height in three units, weight
 * as strings, password values, consent and verification flags, and nested settings objects. Fields
 * have package access, and outside this package only DeviceId, WeightSettings, userStatusCode and
 * code have setters. Every other field can be assigned only by code in this package or through
 * reflection. No getter copies or checks what it returns.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

public class PostCreateNewUserDetails {
	 int UserId;    
	 String AspnetUserId;
	 String FirstName;
	 String LastName;
	 int Gender;
	 String DOB;
	 /**
	  * Height is held as centimetres and as feet plus inches in three separate ints; nothing here
	  * converts between them, so they agree only if whoever fills them makes them agree.
	  */
	 int HeightCm;
	 int HeightFeet;
	 int HeightInch;
	 String Email;
	 String Password;
	 String CreatedDate;
	 String UpdatedDate;
	 String DeletedDate;
	 int RevisionCount;   
	 /**
	  * The nested settings objects and the DeviceClassDurationSetting list are returned as the
	  * very references held here, so changing a getter's result changes this object; each is null
	  * when never assigned.
	  */
	 Settings Settings;
	 ArrayList<DeviceClassDurationSetting> DeviceClassDurationSetting;
	 GlucoseSettings GlucoseSettings;
	 ActivitySensorSettings ActivitySensorSettings;
	 String RecordIdentifier;
	 String Duration;
	 String GlobalTime;
	 int Revision;
	 /**
	  * IsDeleted is a String here, while MedicationTaken, ProductOverview, ProductOverviewDetails
	  * and ScaleInfo hold it as a boolean.
	  */
	 String IsDeleted;
	 String CreatedBy;
	 String UpdatedBy;
	 /**
	  * Both weights are strings, one per unit, with no parsing or conversion between pounds and
	  * kilograms.
	  */
	 String WeightPound;
	 String WeightKg;
	 String FinalIdentifier;
	 String EncryptedPassword;
	 boolean sendMaxFailedPasswordAttemptEmail;
	 String DeviceId;
	 String Source;
	 String GDPRAcceptedDateTime;
	 /**
	  * IsGDPRAccepted and isDoubleOptInNewsletter are ints, not booleans, and no range is enforced
	  * on them.
	  */
	 int IsGDPRAccepted;
	 String GDPRAcceptedPlatform;
	boolean IsEmailVerified;
	int isDoubleOptInNewsletter;
	WeightSettings WeightSettings;
	/**
	 * userStatusCode and code are among the few fields with setters, so callers outside this
	 * package can fill them in after the object exists.
	 */
	String userStatusCode;
	int code;
	String salt;

	public String getSalt() {
		return salt;
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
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

	public String getCreatedBy() {
		return CreatedBy;
	}

	public String getUpdatedBy() {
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

	/**
	 * The getter keeps the field's lowercase spelling after the get prefix.
	 */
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

	public com.obbetia.connect.healthmanager.core.json.WeightSettings getWeightSettings() {
		return WeightSettings;
	}

	public void setWeightSettings(com.obbetia.connect.healthmanager.core.json.WeightSettings weightSettings) {
		WeightSettings = weightSettings;
	}

	public String getUserStatusCode() {
		return userStatusCode;
	}

	public void setUserStatusCode(String userStatusCode) {
		this.userStatusCode = userStatusCode;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
