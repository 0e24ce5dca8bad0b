/*
 * Holds one measurement record of activity totals (steps, durations, distances in km and miles,
 * calories, fat burnt, goals) plus sync metadata. Sorting uses compareTo, which puts larger
 * measurementTimeStamp values first. The class is also a Parcelable for passing between Android
 * components: writeToParcel writes the scalar fields in a fixed sequence, and the private Parcel
 * constructor, reached through CREATOR, reads them back in the same sequence. The
 * ASMeasurementDetails list is not part of the parcel.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ASMeasurement implements Comparable<ASMeasurement>, Parcelable {

	private int ASMeasurementId;
	private int UserId;
	private String MeasurementDate;
	private double DailyCalConsumption;
	private double FatBurntGram;
	private double FatBurntOunce;
	private int SmileLevel;
	private int TotalDuration;
	private int TotalNormalDuration;
	private int TotalIntensiveDuration;
	private int TotalSteps;
	private int TotalStepsWalked;
	private int TotalStepsRun;
	private double TotalDistanceKm;
	private double TotalNormalDistanceKm;
	private double TotalIntensiveDistanceKm;
	private double TotalDistanceMiles;
	private double TotalNormalDistanceMiles;
	private double TotalIntensiveDistanceMiles;
	private int StrideWalkCm;
	private int StrideRunCm;
	private int DeviceId;
	private int BMR;
	private int Goal;
	private int GoalUnit;
	private String CreatedDate;
	private String UpdatedDate;
	private int Revision;
	private String DeletedDate;
	private boolean IsDeleted;
	private String GlobalTime;
	private String Source;
	private String UpdatedSource;
	private double DailyKKcal;
	private int CalorieGoal;
	private boolean IsPartiallyTransferData;

	/**
	 * Starts as an empty list, so a new record has no details rather than null. writeToParcel
	 * skips this list, so a record rebuilt from a Parcel also ends up with an empty list.
	 */
	private ArrayList<ASMeasurementDetail> ASMeasurementDetails = new ArrayList<ASMeasurementDetail>();

    // used for sorting data
    long measurementTimeStamp;

    /**
     * compareTo divides this value by 1000 before comparing, so only whole thousands count when
     * sorting. It is also the last value written to the parcel.
     */
    public long getMeasurementTimeStamp() {
        return measurementTimeStamp;
    }

    public void setMeasurementTimeStamp(long measurementTimeStamp) {
        this.measurementTimeStamp = measurementTimeStamp;
    }
    public int getCalorieGoal() {
		return CalorieGoal;
	}

	public void setCalorieGoal(int calorieGoal) {
		CalorieGoal = calorieGoal;
	}

	public ArrayList<ASMeasurementDetail> getASMeasurementDetails() {
		return ASMeasurementDetails;
	}

	public void setASMeasurementDetails(
			ArrayList<ASMeasurementDetail> aSMeasurementDetails) {
		ASMeasurementDetails = aSMeasurementDetails;
	}

	public int getASMeasurementId() {
		return ASMeasurementId;
	}

	public void setASMeasurementId(int aSMeasurementId) {
		ASMeasurementId = aSMeasurementId;
	}

	public double getDailyKKcal() {
		return DailyKKcal;
	}

	public void setDailyKKcal(double dailyKKcal) {
		DailyKKcal = dailyKKcal;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public String getMeasurementDate() {
		return MeasurementDate;
	}

	public void setMeasurementDate(String measurementDate) {
		MeasurementDate = measurementDate;
	}

	public double getDailyCalConsumption() {
		return DailyKKcal;
	}

	public void setDailyCalConsumption(double dailyCalConsumption) {
		DailyKKcal = dailyCalConsumption;
	}

	public double getFatBurntGram() {
		return FatBurntGram;
	}

	public void setFatBurntGram(double fatBurntGram) {
		FatBurntGram = fatBurntGram;
	}

	public double getFatBurntOunce() {
		return FatBurntOunce;
	}

	public void setFatBurntOunce(double fatBurntOunce) {
		FatBurntOunce = fatBurntOunce;
	}

	public int getSmileLevel() {
		return SmileLevel;
	}

	public void setSmileLevel(int smileLevel) {
		SmileLevel = smileLevel;
	}

	public int getTotalDuration() {
		return TotalDuration;
	}

	public void setTotalDuration(int totalDuration) {
		TotalDuration = totalDuration;
	}

	public int getTotalNormalDuration() {
		return TotalNormalDuration;
	}

	public void setTotalNormalDuration(int totalNormalDuration) {
		TotalNormalDuration = totalNormalDuration;
	}

	public int getTotalIntensiveDuration() {
		return TotalIntensiveDuration;
	}

	public void setTotalIntensiveDuration(int totalIntensiveDuration) {
		TotalIntensiveDuration = totalIntensiveDuration;
	}

	public int getTotalSteps() {
		return TotalSteps;
	}

	public void setTotalSteps(int totalSteps) {
		TotalSteps = totalSteps;
	}

	public int getTotalStepsWalked() {
		return TotalStepsWalked;
	}

	public void setTotalStepsWalked(int totalStepsWalked) {
		TotalStepsWalked = totalStepsWalked;
	}

	public int getTotalStepsRun() {
		return TotalStepsRun;
	}

	public void setTotalStepsRun(int totalStepsRun) {
		TotalStepsRun = totalStepsRun;
	}

	public double getTotalDistanceKm() {
		return TotalDistanceKm;
	}

	public void setTotalDistanceKm(double totalDistanceKm) {
		TotalDistanceKm = totalDistanceKm;
	}

	public double getTotalNormalDistanceKm() {
		return TotalNormalDistanceKm;
	}

	public void setTotalNormalDistanceKm(double totalNormalDistanceKm) {
		TotalNormalDistanceKm = totalNormalDistanceKm;
	}

	public double getTotalIntensiveDistanceKm() {
		return TotalIntensiveDistanceKm;
	}

	public void setTotalIntensiveDistanceKm(double totalIntensiveDistanceKm) {
		TotalIntensiveDistanceKm = totalIntensiveDistanceKm;
	}

	public double getTotalDistanceMiles() {
		return TotalDistanceMiles;
	}

	public void setTotalDistanceMiles(double totalDistanceMiles) {
		TotalDistanceMiles = totalDistanceMiles;
	}

	public double getTotalNormalDistanceMiles() {
		return TotalNormalDistanceMiles;
	}

	public void setTotalNormalDistanceMiles(double totalNormalDistanceMiles) {
		TotalNormalDistanceMiles = totalNormalDistanceMiles;
	}

	public double getTotalIntensiveDistanceMiles() {
		return TotalIntensiveDistanceMiles;
	}

	public void setTotalIntensiveDistanceMiles(double totalIntensiveDistanceMiles) {
		TotalIntensiveDistanceMiles = totalIntensiveDistanceMiles;
	}

	public int getStrideWalkCm() {
		return StrideWalkCm;
	}

	public void setStrideWalkCm(int strideWalkCm) {
		StrideWalkCm = strideWalkCm;
	}

	public int getStrideRunCm() {
		return StrideRunCm;
	}

	public void setStrideRunCm(int strideRunCm) {
		StrideRunCm = strideRunCm;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int deviceId) {
		DeviceId = deviceId;
	}

	public int getBMR() {
		return BMR;
	}

	public void setBMR(int bMR) {
		BMR = bMR;
	}

	public int getGoal() {
		return Goal;
	}

	public void setGoal(int goal) {
		Goal = goal;
	}

	public int getGoalUnit() {
		return GoalUnit;
	}

	public void setGoalUnit(int goalUnit) {
		GoalUnit = goalUnit;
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
	

	public boolean isIsPartiallyTransferData() {
		return IsPartiallyTransferData;
	}

	public void setIsPartiallyTransferData(boolean isPartiallyTransferData) {
		IsPartiallyTransferData = isPartiallyTransferData;
	}

    /**
     * Subtracts this timestamp from the other one after integer division by 1000, which gives
     * descending order. With this at 5000 and the other at 9000 the result is 9 - 5 = 4, so this
     * record sorts after the larger one. Timestamps of 1500 and 1900 both divide to 1 and compare
     * as equal.
     */
    @Override
    public int compareTo(ASMeasurement measurement) {
        return (int) ((measurement.getMeasurementTimeStamp()/1000) - (this.getMeasurementTimeStamp()/1000));
    }


    /**
     * Returns 0 because the parcel carries only primitives and strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field except ASMeasurementDetails in one fixed order, which the Parcel
     * constructor below must mirror exactly. Adding, removing or reordering a write without the
     * matching read shifts all later values and corrupts the copy. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ASMeasurementId);
        dest.writeInt(UserId);
        // writeString accepts null, so unset date and text fields travel as null and read back as
        // null.
        dest.writeString(MeasurementDate);
        dest.writeDouble(DailyCalConsumption);
        dest.writeDouble(FatBurntGram);
        dest.writeDouble(FatBurntOunce);
        dest.writeInt(SmileLevel);
        dest.writeInt(TotalDuration);
        dest.writeInt(TotalNormalDuration);
        dest.writeInt(TotalIntensiveDuration);
        dest.writeInt(TotalSteps);
        dest.writeInt(TotalStepsWalked);
        dest.writeInt(TotalStepsRun);
        dest.writeDouble(TotalDistanceKm);
        dest.writeDouble(TotalNormalDistanceKm);
        dest.writeDouble(TotalIntensiveDistanceKm);
        dest.writeDouble(TotalDistanceMiles );
        dest.writeDouble(TotalNormalDistanceMiles);
        dest.writeDouble(TotalIntensiveDistanceMiles);
        dest.writeInt(StrideWalkCm);
        dest.writeInt(StrideRunCm);
        dest.writeInt(DeviceId);
        dest.writeInt(BMR);
        dest.writeInt(Goal);
        dest.writeInt(GoalUnit);
        dest.writeString(CreatedDate);
        dest.writeString(UpdatedDate);
        dest.writeInt(Revision);
        dest.writeString(DeletedDate);
        // Booleans go as one byte, 1 for true and 0 for false, and the reader treats any non-zero
        // byte as true.
        dest.writeByte((byte) (IsDeleted ? 1 : 0));
        dest.writeString(GlobalTime);
        dest.writeString(Source);
        dest.writeString(UpdatedSource);
        dest.writeDouble(DailyKKcal);
        // CalorieGoal and the partial-transfer flag come after the sync strings. Appending any new
        // field at the end on both sides keeps the earlier positions unchanged.
        dest.writeInt(CalorieGoal);
        dest.writeByte((byte) (IsPartiallyTransferData ? 1 : 0));

        // save time stamp
        dest.writeLong(measurementTimeStamp);

    }

    /**
     * Rebuilds a record from a Parcel by reading each value in the exact order writeToParcel wrote
     * it. Being private, it is reached only through CREATOR. The field initializer still runs
     * first, so ASMeasurementDetails is an empty list afterwards.
     */
    private ASMeasurement(Parcel in) {
        ASMeasurementId = in.readInt();
        UserId = in.readInt();
        MeasurementDate = in.readString();
        // Reads a double for every writeDouble and an int for every writeInt. A type mismatch at
        // any position misreads that value and every one after it.
        DailyCalConsumption = in.readDouble();
        FatBurntGram = in.readDouble();
        FatBurntOunce = in.readDouble();
        SmileLevel = in.readInt();
        TotalDuration = in.readInt();
        TotalNormalDuration = in.readInt();
        TotalIntensiveDuration = in.readInt();
        TotalSteps = in.readInt();
        TotalStepsWalked = in.readInt();
        TotalStepsRun = in.readInt();
        TotalDistanceKm = in.readDouble();
        TotalNormalDistanceKm = in.readDouble();
        TotalIntensiveDistanceKm = in.readDouble();
        TotalDistanceMiles = in.readDouble();
        TotalNormalDistanceMiles = in.readDouble();
        TotalIntensiveDistanceMiles = in.readDouble();
        StrideWalkCm = in.readInt();
        StrideRunCm = in.readInt();
        DeviceId = in.readInt();
        BMR = in.readInt();
        Goal = in.readInt();
        GoalUnit = in.readInt();
        CreatedDate = in.readString();
        UpdatedDate = in.readString();
        Revision = in.readInt();
        DeletedDate = in.readString();
        // Any non-zero byte counts as true, matching the 1 or 0 written for IsDeleted.
        IsDeleted = in.readByte() != 0;
        GlobalTime = in.readString();
        Source = in.readString();
        UpdatedSource = in.readString();
        DailyKKcal = in.readDouble();
        CalorieGoal = in.readInt();
        // Read just before the timestamp, matching the write order, and the timestamp is the final
        // long in the parcel.
        IsPartiallyTransferData = in.readByte() != 0;

        // get timestamp
        measurementTimeStamp = in.readLong();
    }

    /**
     * Leaves every numeric field at 0, flags false and strings null, with only
     * ASMeasurementDetails set to an empty list.
     */
    public ASMeasurement() {

    }

    /**
     * Android looks up this public static CREATOR field to rebuild ASMeasurement objects from a
     * Parcel, for example when one is passed in an Intent extra or Bundle.
     */
    public static final Parcelable.Creator<ASMeasurement> CREATOR = new Parcelable.Creator<ASMeasurement>() {
        public ASMeasurement createFromParcel(Parcel in) {
            return new ASMeasurement(in);
        }

        // Returns an array of the requested size with every slot null, which Android fills when
        // reading arrays of this type.
        public ASMeasurement[] newArray(int size) {
            return new ASMeasurement[size];
        }
    };
}
