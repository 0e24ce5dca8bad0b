/*
 * Holds one user's profile and sync data for a device: identifiers, body measures, dates, sources
 * and flags. Most members are plain accessors, but two getters rewrite their field with the
 * current time before returning it. Instances order by the isSelected flag.
 */
package com.obbetia.connect.healthmanager.core.json;

import com.obbetia.connect.healthmanager.helperclasses.Constants;

import java.util.Date;

public class DeviceClientDetails implements Comparable<DeviceClientDetails> {
    /**
     * Each String field starts as an empty string, so its getter returns "" rather than null until
     * a setter stores something else.
     */
    private String Initial = "";
    
    private String Source = "";
    private String UpdatedSource = "";
    private String DOB = "";
    private String CreatedDate = "";
    private String UpdatedDate = "";
    private String GlobalTime = "";
    private String LastWeightBFTime = "";
    private String DeletedDate = "";
    
    private int DeviceClientRelationshipID;
    private boolean IsMeasurementExists;
    private int Revision;
    private int DatabaseChangeIncrement;
    private int UserId;
    private int ID;
    private int Status;
    private long OldUUID;
    private int Gender;
    private int UserMode;
    private int Height;
    private int ActivityLevel;
    private String DeviceClientRelationshipSource = "";
    private int ConsentCode;
    private int UserIndex;
    private boolean IsDeleted;
    private double Weight;    
    private double BF;
    /**
     * checked and isSelected are separate flags with their own accessors; only isSelected affects
     * ordering in compareTo.
     */
    private boolean checked;
    private long UUID;
    private boolean OfflineUser;
    private boolean IsNewRecord;
    
    public DeviceClientDetails() {
    }

       
    public int getUserIndex() {
		return UserIndex;
	}

	public void setUserIndex(int userIndex) {
		UserIndex = userIndex;
	}

	public int getConsentCode() {
		return ConsentCode;
	}

	public void setConsentCode(int consentCode) {
		ConsentCode = consentCode;
	}

	public String getDeviceClientRelationshipSource() {
		return this.DeviceClientRelationshipSource;
	}

	public void setDeviceClientRelationshipSource(String source) {
		this.DeviceClientRelationshipSource = source;
	}


	public int getDatabaseChangeIncrement() {
		return DatabaseChangeIncrement;
	}

	public void setDatabaseChangeIncrement(int databaseChangeIncrement) {
		DatabaseChangeIncrement = databaseChangeIncrement;
	}

	public int getUserMode() {
		return UserMode;
	}

	public void setUserMode(int userMode) {
		UserMode = userMode;
	}

	public int getActivityLevel() {
		return ActivityLevel;
	}

	public void setActivityLevel(int activityLevel) {
		ActivityLevel = activityLevel;
	}

	public int getHeight() {
		return Height;
	}

	public void setHeight(int height) {
		Height = height;
	}

	public int getGender() {
		return Gender;
	}

	public void setGender(int gender) {
		Gender = gender;
	}

	public int getDeviceClientRelationshipId() {
		return DeviceClientRelationshipID;
	}

	public void setDeviceClientRelationshipId(int deviceClientRelationshipId) {
		DeviceClientRelationshipID = deviceClientRelationshipId;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public int getId() {
		return ID;
	}

	public void setId(int id) {
		ID = id;
	}

	public long getOldUuid() {
		return OldUUID;
	}

	public void setOldUuid(long oldUuid) {
		OldUUID = oldUuid;
	}

	

	public int getRevision() {
		return Revision;
	}

	public void setRevision(int revision) {
		Revision = revision;
	}

	
    public int getUserId() {
        return UserId;
    }
    public void setUserId(int userId) {
        UserId = userId;
    }
    /**
     * Declared among the methods, but it is still an instance field that defaults to false.
     */
    private boolean isSelected;
    
   
    public boolean getIsSelected() {
		return isSelected;
	}
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
    
	public String getInitial() {
		return Initial;
	}
	public void setInitial(String initial) {
		Initial = initial;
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
	public String getDob() {
		return DOB;
	}
	public void setDob(String dob) {
		this.DOB = dob;
	}
	public String getCreatedDate() {
		return CreatedDate;
	}
	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}
	/**
	 * Every call overwrites UpdatedDate with the current time, formatted through the shared
	 * dash-separated date formatter, so a value passed to setUpdatedDate is never returned here.
	 * Two calls a second apart give two different strings.
	 */
	public String getUpdatedDate() {
		Date date = new Date();
		setUpdatedDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date));
		return UpdatedDate;
	}
	/**
	 * Stores the value as given, but the getter replaces it on the next read; only code that reads
	 * the field directly sees the stored value.
	 */
	public void setUpdatedDate(String updatedDate) {
		this.UpdatedDate = updatedDate;
	}
	/**
	 * Like getUpdatedDate, this stamps GlobalTime with the current moment on each call, formatted
	 * with the millisecond-precision pattern, and returns that rather than any earlier stored
	 * value.
	 */
	public String getGlobalTime() {
		Date date = new Date();
		GlobalTime = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date,Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),true);
		// Writes back the value that the line above already assigned, so the field holds the same
		// string either way.
		setGlobalTime(GlobalTime);
		return this.GlobalTime;
	}
	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}
	public String getLastWeightBfTime() {
		return LastWeightBFTime;
	}
	public void setLastWeightBfTime(String lastWeightBfTime) {
		LastWeightBFTime = lastWeightBfTime;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public void setDeletedDate(String deletedDate) {
		DeletedDate = deletedDate;
	}
	
	public long getUuid() {
		return UUID;
	}
	public void setUuid(long uuid) {
		UUID = uuid;
	}
	public boolean isOfflineUser() {
		return OfflineUser;
	}
	public void setOfflineUser(boolean offlineUser) {
		OfflineUser = offlineUser;
	}
	public boolean isDeleted() {
		return IsDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}
	public boolean isNewRecord() {
		return IsNewRecord;
	}
	public void setNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}
	
	public boolean isMeasurementExists() {
		return IsMeasurementExists;
	}
	public void setMeasurementExists(boolean isMeasurementExists) {
		IsMeasurementExists = isMeasurementExists;
	}
	
	public double getWeight() {
		return Weight;
	}
	public void setWeight(double weight) {
		this.Weight = weight;
	}
	
	public double getBf() {
		return BF;
	}
	public void setBf(double bF) {
		this.BF = bF;
	}
	
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	

	
	// Selected entries sort before unselected ones
	@Override	
	public int compareTo(DeviceClientDetails other) {	
		// Worked example: other is selected and this is not, giving 1 - 0 = 1, so this sorts after
		// other. If both flags match, the result is 0 and a stable sort keeps their relative
		// order. The result stays within -1 to 1, so the subtraction cannot overflow.
		int rs_1_selected 	= (other.getIsSelected()==true?1:0) ;
		int rs_2_unselected 	 = (this.getIsSelected()==true?1:0) ;
		return rs_1_selected - rs_2_unselected ;
	}

	
}
