package com.obbetia.connect.healthmanager.core.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Blood pressure measurement model that can be passed between Android components as a Parcelable
 * and sorted by measurement time.
 */
public class BPMeasurements implements Parcelable,Comparable<BPMeasurements>{

	/**
	 * Field names are kept exactly as they appear in the JSON this package maps, so renaming a
	 * field can break deserialization.
	 */
	int MeasurementID;
	int UserId;
	String MeasurementDate;
	String MeasurementTime;
	String MeasurementTimeWithDate;
	int Systolic;
	int Diastolic;
	int Pulse;
	String Comment;
	boolean IncludeInGraph;
	boolean IsAddedManually;
	boolean IsUpdatedManually;
	int DeviceId;
	int DeviceClassDurationSettingId;
	boolean HeartRhythmDisturbance;
	boolean RestingIndicator;
	String CreatedDate;
	String UpdatedDate;
	int Revision;
	String DeletedDate;
	boolean IsDeleted;
	int MAD;
	String RecordIdentifier;
	String GlobalTime;
	int RevisionCount;
	boolean IsNewRecord;
	String OldRecordIdentifier;
	String Source;
	String UpdatedSource;
	String DeviceDuration ;
	String AddedManually;
	String HeartRhythm;
	String RestIndicator;
	/**
	 * Epoch milliseconds, the only value compareTo uses for ordering.
	 */
	long measurementTimeStamp;
	int DeviceClientRelationshipId;
	
	/**
	 * A no-argument constructor lets JSON mappers create an empty instance and fill it through the
	 * fields or setters.
	 */
	public BPMeasurements()
	{
	}

	  public int getDeviceClientRelationshipId()
	    {
	        return DeviceClientRelationshipId;
	    }
	    public void setDeviceClientRelationshipId(int value)
	    {
	        this.DeviceClientRelationshipId = value;
	    }
	
    public long getMeasurementTimeStamp() {
		return measurementTimeStamp;
	}
	public void setMeasurementTimeStamp(long measurementTimeStamp) {
		this.measurementTimeStamp = measurementTimeStamp;
	}
	/// <summary>
    /// Gets or sets the Rest Indicator
    /// </summary>
    public String getRestIndicator()
    {
        return RestIndicator;
    }
    public void setRestIndicator(String value)
    {
        RestIndicator = value;
    }	
    
    /// <summary>
    /// Gets or sets the AddedManually value
    /// </summary>
	public String getAddedManually()
    {
        return AddedManually;
    }
    public void setAddedManually(String value)
    {
    	AddedManually = value;
    }
    
    /// <summary>
    /// Get or set HeartRhythm for the measurement
    /// </summary>
    public String getHeartRhythm()
    {
        return HeartRhythm;
    }
    public void setHeartRhythm(String value)
    {
        HeartRhythm = value;
    }
	
    /// <summary>
    /// Get or set MeasurementID attribute of BPMeasurements
    /// </summary>
    public int getMeasurementID()
    {
        return MeasurementID;
    }
    public void setMeasurementID(int value)
    {
        MeasurementID = value;
    }

    /// <summary>
    /// Get or set UserId of BPMeasurements
    /// </summary>
    public int getUserId()
    {
        return UserId;
    }
    public void setUserId(int value)
    {
        UserId = value;
    }

    /// <summary>
    /// Get or set MesasurementDate  for the measurement
    /// </summary>
    public String getMeasurementDate()
    {
        return MeasurementDate;
    }
    public void setMeasurementDate(String value)
    {
        MeasurementDate = value;
    }

    /// <summary>
    /// Get or set MesasurementTime  for the measurement
    /// </summary>
    public String getMeasurementTime()
    {
        return MeasurementTime;
    }
    public void setMeasurementTime(String value)
    {
        MeasurementTime = value;
    }

    /// <summary>
    /// Get or set MeasurementTime with date 
    /// </summary>
    public String getMeasurementTimeWithDate()
    {
        return MeasurementTimeWithDate;
    }
    public void setMeasurementTimeWithDate(String value)
    {
        MeasurementTimeWithDate = value;
    }
    
    /// <summary>
    /// Gets or sets Systolic attribute
    /// </summary>
    public int getSystolic()
    {
        return Systolic;
    }
    public void setSystolic(int value)
    {
        Systolic = value;
    }

    /// <summary>
    /// Get or set Diastolic attribute
    /// </summary>
    public int getDiastolic()
    {
        return Diastolic;
    }
    public void setDiastolic(int value)
    {
        Diastolic = value;
    }

    /// <summary>
    /// Gets or sets Pulse attribute
    /// </summary>
    public int getPulse()
    {
        return Pulse;
    }
    public void setPulse(int value)
    {
        Pulse = value;
    }

    /// <summary>
    /// Gets or sets the comment attribute
    /// </summary>
    public String getComment()
    {
        return Comment;
    }
    public void setComment(String value)
    {
        Comment = value;
    }

    /// <summary>
    /// gets or sets the IncludeInGraph attribute
    /// </summary>
    public boolean isIncludeInGraph()
    {
        return IncludeInGraph;
    }
    public void setIncludeInGraph(boolean value)
    {
        IncludeInGraph = value;
    }


    /// <summary>
    /// Gets or sets IsAddedManually attribute
    /// </summary>
    public boolean isIsAddedManually()
    {
        return IsAddedManually;
    }
    public void setIsAddedManually(boolean value)
    {
        IsAddedManually = value;
    }

    /// <summary>
    /// Gets or sets the IsUpdatedManually attribute
    /// </summary>
    public boolean isIsUpdatedManually()
    {
        return IsUpdatedManually;
    }
    public void setIsUpdatedManually(boolean value)
    {
        IsUpdatedManually = value;
    }

    /// <summary>
    /// Gets or sets DeviceId attribute
    /// </summary>
    public int getDeviceId()
    {
        return DeviceId;
    }
    public void setDeviceId(int value)
    {
        DeviceId = value;
    }

    /// <summary>
    /// Gets or sets the DeviceClassDurationSetting attribute
    /// </summary>
    public int getDeviceClassDurationSettingId()
    {
        return DeviceClassDurationSettingId;
    }
    public void setDeviceClassDurationSettingId(int value)
    {
        DeviceClassDurationSettingId = value;
    }

    /// <summary>
    /// Gets or set the HeartRhythmDisturbance attribute
    /// </summary>
    public boolean isHeartRhythmDisturbance()
    {
        return HeartRhythmDisturbance;
    }
    public void setHeartRhythmDisturbance(boolean value)
    {
        HeartRhythmDisturbance = value;
    }

    /// <summary>
    /// Get or set RestingIndicator attribute
    /// </summary>
    public boolean isRestingIndicator()
    {
        return RestingIndicator;
    }
    public void setRestingIndicator(boolean value)
    {
        RestingIndicator = value;
    }

    /// <summary>
    /// Get or set CreatedDate attribte
    /// </summary>
    public String getCreatedDate()
    {
        return CreatedDate;
    }
    public void setCreatedDate(String value)
    {
        CreatedDate = value;
    }

    /// <summary>
    /// Gets or sets UpdateDate attribute
    /// </summary>
    public String getUpdatedDate()
    {
        return UpdatedDate;
    }
    public void setUpdatedDate(String value)
    {
        UpdatedDate = value;
    }

    /// <summary>
    /// Get or set Revision
    /// </summary>
    public int getRevision()
    {
        return Revision;
    }
    public void setRevision(int value)
    {
        Revision = value;
    }

    /// <summary>
    /// Get or set DeletedDate attribute
    /// </summary>
    public String getDeletedDate()
    {
        return DeletedDate;
    }
    public void setDeletedDate(String value)
    {
        DeletedDate = value;
    }

    /// <summary>
    /// Get or set the IsDeleted attribute
    /// </summary>
    public boolean isIsDeleted()
    {
        return IsDeleted;
    }
    public void setIsDeleted(boolean value)
    {
        IsDeleted = value;
    }

    /// <summary>
    /// Get or set the MAD attribute
    /// </summary>
    public int getMAD()
    {
        return MAD;
    }
    public void setMAD(int value)
    {
        MAD = value;
    }

    /// <summary>
    /// Get or set the RecordIdentifier
    /// </summary>
    public String getRecordIdentifier()
    {
        return RecordIdentifier;
    }
    public void setRecordIdentifier(String value)
    {
        RecordIdentifier = value;
    }

    /// <summary>
    /// Get or set GlobalTime attribute
    /// </summary>
    public String getGlobalTime()
    {
        return GlobalTime;
    }
    public void setGlobalTime(String value)
    {
        GlobalTime = value;
    }

    /// <summary>
    /// Get or set RevisionCount attribute
    /// </summary>
    public int getRevisionCount()
    {
        return RevisionCount;
    }
    public void setRevisionCount(int value)
    {
        RevisionCount = value;
    }

    /// <summary>
    /// Get or set IsNewRecord attribute
    /// </summary>
    public boolean isIsNewRecord()
    {
        return IsNewRecord;
    }
    public void setIsNewRecord(boolean value)
    {
        IsNewRecord = value;
    }

    /// <summary>
    /// Get or set OldRecordIdentifier attribute
    /// </summary>
    public String getOldRecordIdentifier()
    {
        return OldRecordIdentifier;
    }
    public void setOldRecordIdentifier(String value)
    {
        OldRecordIdentifier = value;
    }

    /// <summary>
    /// Get or set the Source attribute
    /// </summary>
    public String getSource()
    {
        return Source;
    }
    public void setSource(String value)
    {
        Source = value;
    }

    /// <summary>
    /// Gets or set UpdatedSource attribute
    /// </summary>
    public String getUpdatedSource()
    {
        return UpdatedSource;
    }
    public void setUpdatedSource(String value)
    {
        UpdatedSource = value;
    }

    /// <summary>
    /// Get or set DeviceDuration attribute
    /// </summary>
    public String getDeviceDuration()
    {
        return DeviceDuration;
    }
    public void setDeviceDuration(String value)
    {
        DeviceDuration = value;
    }
    
	/**
	 * No file descriptors are written into the parcel, so zero is returned.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(MeasurementID);
		dest.writeInt(UserId);
		dest.writeString(MeasurementDate);
		dest.writeString(MeasurementTime);
		dest.writeString(MeasurementTimeWithDate);
		dest.writeInt(Systolic);
		dest.writeInt(Diastolic);
		dest.writeInt(Pulse);
		dest.writeString(Comment);
		// Parcel has no boolean writer here, so each flag is written as one byte, 1 for true and 0
		// for false.
		dest.writeByte((byte) (IncludeInGraph?1:0));
		dest.writeByte((byte) (IsAddedManually?1:0));
		dest.writeByte((byte) (IsUpdatedManually?1:0));
		dest.writeInt(DeviceId);
		dest.writeInt(DeviceClassDurationSettingId);
		dest.writeByte((byte) (HeartRhythmDisturbance?1:0));		
		dest.writeByte((byte) (RestingIndicator?1:0));
		dest.writeString(CreatedDate);
		dest.writeString(UpdatedDate);
		dest.writeInt(Revision);
		dest.writeString(DeletedDate);
		dest.writeByte((byte) (IsDeleted?1:0));
		dest.writeInt(MAD);
		dest.writeString(RecordIdentifier);
		dest.writeString(GlobalTime);
		dest.writeInt(RevisionCount);
		dest.writeByte((byte) (IsNewRecord?1:0));
		dest.writeString(OldRecordIdentifier);
		dest.writeString(Source);		
		dest.writeString(UpdatedSource);
		dest.writeString(DeviceDuration);
		dest.writeString(AddedManually);
		dest.writeString(HeartRhythm);		
		dest.writeString(RestIndicator);
		// New fields must be appended in both methods at the same position; the timestamp is the
		// only long, so it needs readLong on the other side.
		dest.writeLong(measurementTimeStamp);
		dest.writeInt(DeviceClientRelationshipId);
		
		
	}
	/**
	 * Reads fields back in the exact order writeToParcel wrote them; any byte read as nonzero
	 * becomes true.
	 */
	private BPMeasurements(Parcel in)
	{
		MeasurementID = in.readInt();
		UserId = in.readInt();
		MeasurementDate = in.readString();
		MeasurementTime = in.readString();
		MeasurementTimeWithDate = in.readString();
		Systolic = in.readInt();
		Diastolic = in.readInt();
		Pulse = in.readInt();
		Comment = in.readString();
		IncludeInGraph = in.readByte()!=0;
		IsAddedManually =  in.readByte()!=0;
		IsUpdatedManually = in.readByte()!=0;
		DeviceId = in.readInt();
		DeviceClassDurationSettingId = in.readInt();
		HeartRhythmDisturbance = in.readByte()!=0; 
		RestingIndicator = in.readByte()!=0; 
		CreatedDate = in.readString();
		UpdatedDate = in.readString();
		Revision = in.readInt();
		DeletedDate = in.readString();
		IsDeleted = in.readByte()!=0;
		MAD = in.readInt();
		RecordIdentifier = in.readString();
		GlobalTime = in.readString();
		RevisionCount = in.readInt();
		IsNewRecord = in.readByte()!=0;
		OldRecordIdentifier= in.readString();
		Source = in.readString();
		UpdatedSource = in.readString();
		DeviceDuration = in.readString();
		AddedManually = in.readString();
		HeartRhythm = in.readString();	
		RestIndicator = in.readString();
		measurementTimeStamp = in.readLong();
		DeviceClientRelationshipId = in.readInt();
	}

	@Override
	public int compareTo(BPMeasurements another) {
		// Both times are cut to whole seconds before subtracting, so two measurements in the same
		// second compare equal. For example 5000 ms and 3999 ms give 5 - 3 = 2. The cast to int
		// holds for any gap under about 68 years.
		return (int)((another.getMeasurementTimeStamp() / 1000)-(getMeasurementTimeStamp() / 1000));
	}
	/**
	 * Android uses this factory to rebuild instances and arrays from a Parcel.
	 */
	public static final Creator<BPMeasurements> CREATOR = new Creator<BPMeasurements>()
	{
	    
		@Override
		public BPMeasurements createFromParcel(Parcel source) {
			return new BPMeasurements(source);
		}

		@Override
		public BPMeasurements[] newArray(int size) {
			return new BPMeasurements[size];
		}
	    
	};
	  
}
