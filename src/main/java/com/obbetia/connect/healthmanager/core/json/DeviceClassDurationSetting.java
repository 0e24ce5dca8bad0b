package com.obbetia.connect.healthmanager.core.json;

/**
 * Read-only model: it has only getters, so values arrive through field access, for example by a
 * JSON mapper or by code in the same package.
 */
public class DeviceClassDurationSetting
{
	int DeviceClassDurationSettingID;
    int DeviceClassId;
    /**
     * Duration, StartTime and EndTime are kept as raw strings; they are not parsed or checked
     * here.
     */
    String Duration;
    String StartTime;
    String EndTime;
    String CreatedDate;
    String UpdatedDate;
    int Revision;
    String DeletedDate;
    boolean IsDeleted;
    String RecordIdentifier;
    String GlobalTime;
    int RevisionCount;
    String Source;
    String UpdatedSource;
    int UserId;
    
    public String getSource() {
		return Source;
	}
	
	public String getUpdatedSource() {
		return UpdatedSource;
	}
	
	public int getUserId() {
		return UserId;
	}
	/// <summary>
    /// Gets DeviceClassDurationSettingID attribute
    /// </summary>
    public int getDeviceClassDurationSettingID()
    {
        return DeviceClassDurationSettingID;
    }
	
	 /// <summary>
    /// Gets DeviceClassId attribute
    /// </summary>
    public int getDeviceClassId()
    {
        return DeviceClassId;
    }
    
    /// <summary>
    /// Gets Duration attribute
    /// </summary>
    public String getDuration()
    {
        return Duration;
    }
    
    /// <summary>
    /// Gets StartTime attribute
    /// </summary>
    public String getStartTime()
    {
        return StartTime;
    }

    /// <summary>
    /// Gets EndTime attribute
    /// </summary>
    public String getEndTime()
    {
        return EndTime;
    }

    /// <summary>
    /// Gets CreatedDate attribute
    /// </summary>
    public String getCreatedDate()
    {
        return CreatedDate;
    }
    
    /// <summary>
    /// Gets UpdatedDate attribute
    /// </summary>
    public String getUpdatedDate()
    {
        return UpdatedDate;
    }

    /// <summary>
    /// Gets Revision attribute
    /// </summary>
    public int getRevision()
    {
        return Revision;
    }

    /// <summary>
    /// Gets DeletedDate attribute
    /// </summary>
    public String getDeletedDate()
    {
        return DeletedDate;
    }
    
    /// <summary>
    /// Gets IsDeleted attribute
    /// </summary>
    public boolean getIsDeleted()
    {
        return IsDeleted;
    }
    
    /// <summary>
    /// Gets RecordIdentifier attribute
    /// </summary>
    public String getRecordIdentifier()
    {
        return RecordIdentifier;
    }

    /// <summary>
    /// Gets GlobalTime attribute
    /// </summary>
    public String getGlobalTime()
    {
        return GlobalTime;
    }

    /// <summary>
    /// Gets RevisionCount attribute
    /// </summary>
    public int getRevisionCount()
    {
        return RevisionCount;
    }
}
