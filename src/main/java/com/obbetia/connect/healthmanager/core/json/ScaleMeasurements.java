/*
 * Holds a read-only form of a scale measurement record in which the body readings are whole ints
 * and the flag values are Strings, unlike the float and boolean fields of ScaleMeasurement. It
 * declares getters but no setters, so other code in this package assigns the package-private
 * fields directly.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ScaleMeasurements {
	int ScaleMeasurementID;
	int UserId;
	String MeasurementDate;
	String MeasurementTime;
	/**
	 * These measurement values are ints, so a reading such as 72.5 cannot be held here; any
	 * fractional part is gone before the value is stored.
	 */
	int WeightKg;
	int WeightPound;
	int BodyFatPct;
	int BodyFatPctUpper;
	int BodyFatPctLower;
	int WaterPct;
	int MusclePct;
	int MusclePctUpper;
	int MusclePctLower;
	int BoneMassKg;
	int BoneMassPound;
	int BMI;
	int BMRKCal;
	int AMRKCal;
	int ActivityGrade;
	String Comment;
	/**
	 * Flags are kept as Strings and returned unparsed. Callers must read the text themselves, and
	 * an unset flag is null rather than false.
	 */
	String IncludeInGraph;
	String IsAddedManually;
	String IsUpdatedManually;
	int DeviceId;
	String CreatedDate;
	String UpdatedDate;
	String DeletedDate;
	int Revision;
	String IsDeleted;
	String RecordIdentifier;
	String GlobalTime;
	int RevisionCount;
	String IsNewRecord;
	
	/**
	 * Leaves the ints at 0 and the Strings at null.
	 */
	public ScaleMeasurements() {
		
	}
	
	public int getScaleMeasurementID() {
        return ScaleMeasurementID;
    }

    public int getUserId() {
        return UserId;
    }

    public String getMeasurementDate() {
        return MeasurementDate;
    }

    public String getMeasurementTime() {
        return MeasurementTime;
    }

    public int getWeightKg() {
        return WeightKg;
    }

    public int getWeightPound() {
        return WeightPound;
    }

    public int getBodyFatPct() {
        return BodyFatPct;
    }

    
    public int getBodyFatPctUpper() {
        return BodyFatPctUpper;
    }

    public int getBodyFatPctLower() {
        return BodyFatPctLower;
    }

    public int getWaterPct() {
        return WaterPct;
    }

    public int getMusclePct() {
        return MusclePct;
    }

    public int getMusclePctUpper() {
        return MusclePctUpper;
    }

    public int getMusclePctLower() {
        return MusclePctLower;
    }

    public int getBoneMassKg() {
        return BoneMassKg;
    }

    public int getBoneMassPound() {
        return BoneMassPound;
    }
    
    public int getBMI() {
        return BMI;
    }
    
    public int getBMRKCal() {
        return BMRKCal;
    }
    
    public int getAMRKCal() {
        return AMRKCal;
    }

    
    public int getActivityGrade() {
        return ActivityGrade;
    }

    public String getComment() {
        return Comment;
    }
    
    /**
     * Returns the raw String, so a null check is needed before comparing its text.
     */
    public String getIncludeInGraph() {
        return IncludeInGraph;
    }
    
    public String getIsAddedManually() {
        return IsAddedManually;
    }
    
    public String getIsUpdatedManually() {
        return IsUpdatedManually;
    }
    
    public int getDeviceId() {
        return DeviceId;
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

    public int getRevision() {
        return Revision;
    }
    
    public String getIsDeleted() {
        return IsDeleted;
    }
    
    public String getRecordIdentifier() {
        return RecordIdentifier;
    }
    
    public String getGlobalTime() {
        return GlobalTime;
    }
    
    public int getRevisionCount() {
        return RevisionCount;
    }
    
    public String getIsNewRecord() {
        return IsNewRecord;
    }
    
    
}
