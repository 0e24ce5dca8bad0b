/*
 * Carries one scale reading together with its sync bookkeeping, and moves it between Android
 * components through a Parcel. Plain setters fill the fields and plain getters read them back,
 * with no conversion or validation between related values. writeToParcel and the private Parcel
 * constructor work as a matched pair: the constructor reads each field back in exactly the order
 * the writer wrote it, and CREATOR sends Android's unparcelling through that constructor.
 * compareTo orders instances by measurementTimeStamp, so sorting a collection puts later readings
 * ahead of earlier ones.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are package-private rather than private, so classes in this package can read and write
 * them directly as well as through the accessors.
 */
public class ScaleMeasurement implements Comparable<ScaleMeasurement>, Parcelable {
    int ScaleMeasurementID;
    int UserId;
    String MeasurementDate;
    String MeasurementTime;
    String MeasurementTimeWithDate;
    /**
     * WeightKg and WeightPound are stored independently and neither setter touches the other, so
     * code that changes a weight has to set both to keep them in step.
     */
    float WeightKg;
    float WeightPound;
    float BodyFatPct;
    float BodyFatPctUpper;
    float BodyFatPctLower;
    float WaterPct;
    float MusclePct;
    float MusclePctUpper;
    float MusclePctLower;
    /**
     * The kilogram and pound bone mass values are held as two unrelated floats, just like the
     * weights above.
     */
    float BoneMassKg;
    float BoneMassPound;
    float BMI;
    int BMRKCal;
    int AMRKCal;
    int ActivityGrade;
    String Comment;
    /**
     * These flags start as false on a new instance and are read through get-prefixed accessors
     * such as getIncludeInGraph.
     */
    boolean IncludeInGraph;
    boolean IsAddedManually;
    boolean IsUpdatedManually;
    int DeviceId;
    String CreatedDate;
    String UpdatedDate;
    String DeletedDate;
    int Revision;
    boolean IsDeleted;
    String RecordIdentifier;
    String GlobalTime;
    int RevisionCount;
    boolean IsNewRecord;
    String OldRecordIdentifier;
    String Source;
    String UpdatedSource;
    /**
     * compareTo divides this value by 1000 and compares only the whole-number quotients.
     */
    long measurementTimeStamp;
    /**
     * impedances and Impedance are two separate fields, each with its own accessors and its own
     * parcel slot, and nothing here copies one into the other.
     */
    int impedances;
    int Impedance;
    int DeviceClientRelationshipId;
    /**
     * Like the weights, the kilogram and pound goals are separate floats that the setters never
     * convert between.
     */
    float WeightGoalKg;
    float WeightGoalLb;
    /**
     * This String is held apart from the boolean IsAddedManually; the two are set, read and
     * parcelled independently.
     */
    String addedManually;

    /**
     * Leaves every field at its Java default, which is 0 for numbers, false for booleans and null
     * for Strings, until the setters fill it in.
     */
    public ScaleMeasurement() {

    }

    public int getDeviceClientRelationshipId() {
        return DeviceClientRelationshipId;
    }

    public void setDeviceClientRelationshipId(int deviceClientRelationshipId) {
        DeviceClientRelationshipId = deviceClientRelationshipId;
    }

    public int getImpedance() {
        return Impedance;
    }

    public void setImpedance(int impedance) {
        Impedance = impedance;
    }

    public int getImpedances() {
        return impedances;
    }

    public void setImpedances(int impedances) {
        this.impedances = impedances;
    }

    public long getMeasurementTimeStamp() {
        return measurementTimeStamp;
    }

    public void setMeasurementTimeStamp(long measurementTimeStamp) {
        this.measurementTimeStamp = measurementTimeStamp;
    }

    public String getAddedManually() {
        return addedManually;
    }

    public void setAddedManually(String addedManually) {
        this.addedManually = addedManually;
    }

    public String getSource() {
        return Source;
    }

    public String getUpdatedSource() {
        return UpdatedSource;
    }

    public String getOldRecordIdentifier() {
        return OldRecordIdentifier;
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

    public String getMeasurementTimeWithDate() {
        return MeasurementTimeWithDate;
    }

    public float getWeightKg() {
        return WeightKg;
    }

    public float getWeightPound() {
        return WeightPound;
    }

    public float getBodyFatPct() {
        return BodyFatPct;
    }

    public float getBodyFatPctUpper() {
        return BodyFatPctUpper;
    }

    public float getBodyFatPctLower() {
        return BodyFatPctLower;
    }

    public float getWaterPct() {
        return WaterPct;
    }

    public float getMusclePct() {
        return MusclePct;
    }

    public float getMusclePctUpper() {
        return MusclePctUpper;
    }

    public float getMusclePctLower() {
        return MusclePctLower;
    }

    public float getBoneMassKg() {
        return BoneMassKg;
    }

    public float getBoneMassPound() {
        return BoneMassPound;
    }

    public float getBMI() {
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


    public boolean getIncludeInGraph() {
        return IncludeInGraph;
    }

    public boolean getIsAddedManually() {
        return IsAddedManually;
    }

    public boolean getIsUpdatedManually() {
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

    public boolean getIsDeleted() {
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

    public boolean getIsNewRecord() {
        return IsNewRecord;
    }

    public void setScaleMeasurementID(int value) {
        ScaleMeasurementID = value;
    }

    public void setUserId(int value) {
        UserId = value;
    }

    public void setMeasurementDate(String value) {
        MeasurementDate = value;
    }

    public void setMeasurementTime(String value) {
        MeasurementTime = value;
    }

    public void setMeasurementTimeWithDate(String value) {
        MeasurementTimeWithDate = value;
    }

    public void setWeightKg(float value) {
        WeightKg = value;
    }

    public void setWeightPound(float value) {
        WeightPound = value;
    }

    public void setBodyFatPct(float value) {
        BodyFatPct = value;
    }

    public void setBodyFatPctUpper(float value) {
        BodyFatPctUpper = value;
    }

    public void setBodyFatPctLower(float value) {
        BodyFatPctLower = value;
    }

    public void setWaterPct(float value) {
        WaterPct = value;
    }

    public void setMusclePct(float value) {
        MusclePct = value;
    }

    public void setMusclePctUpper(float value) {
        MusclePctUpper = value;
    }

    public void setMusclePctLower(float value) {
        MusclePctLower = value;
    }

    public void setBoneMassKg(float value) {
        BoneMassKg = value;
    }

    public void setBoneMassPound(float value) {
        BoneMassPound = value;
    }

    public void setBMI(float value) {
        BMI = value;
    }

    public void setBMRKCal(int value) {
        BMRKCal = value;
    }

    public void setAMRKCal(int value) {
        AMRKCal = value;
    }

    public void setActivityGrade(int value) {
        ActivityGrade = value;
    }

    public void setComment(String value) {
        Comment = value;
    }

    public void setIncludeInGraph(boolean value) {
        IncludeInGraph = value;
    }

    public void setIsAddedManually(boolean value) {
        IsAddedManually = value;
    }

    public void setIsUpdatedManually(boolean value) {
        IsUpdatedManually = value;
    }

    public void setDeviceId(int value) {
        DeviceId = value;
    }

    public void setCreatedDate(String value) {
        CreatedDate = value;
    }

    public void setUpdatedDate(String value) {
        UpdatedDate = value;
    }

    public void setDeletedDate(String value) {
        DeletedDate = value;
    }

    public void setRevision(int value) {
        Revision = value;
    }

    public void setIsDeleted(boolean value) {
        IsDeleted = value;
    }

    public void setRecordIdentifier(String value) {
        RecordIdentifier = value;
    }

    public void setGlobalTime(String value) {
        GlobalTime = value;
    }

    public void setRevisionCount(int value) {
        RevisionCount = value;
    }

    public void setIsNewRecord(boolean value) {
        IsNewRecord = value;
    }

    public float getWeightGoalKg() {
        return WeightGoalKg;
    }

    public void setWeightGoalKg(float weightGoalKg) {
        WeightGoalKg = weightGoalKg;
    }

    public float getWeightGoalLb() {
        return WeightGoalLb;
    }

    public void setWeightGoalLb(float weightGoalLb) {
        WeightGoalLb = weightGoalLb;
    }

    public void setOldRecordIdentifier(String value) {
        OldRecordIdentifier = value;
    }

    public void setSource(String value) {
        Source = value;
    }

    public void setUpdatedSource(String value) {
        UpdatedSource = value;
    }

    // Newest first, compared at second resolution
    @Override
    public int compareTo(ScaleMeasurement another) {

        // Integer division drops the milliseconds before subtracting. For example, stamps of 1500
        // and 1999 both become 1 and compare equal. If this is at 5000 and another is at 3000, the
        // result is 3 - 5 = -2, which places this first.
        return (int) (another.getMeasurementTimeStamp() / 1000 - this.getMeasurementTimeStamp() / 1000);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order defines the parcel layout and must match the reads in the private
        // constructor field for field. Adding a field in one place and not the other shifts every
        // later value. Each slot's type (int, float, String, byte or long) must also match the
        // reader.
        dest.writeInt(this.ScaleMeasurementID);
        dest.writeInt(this.UserId);
        dest.writeString(this.MeasurementDate);
        dest.writeString(this.MeasurementTime);
        dest.writeString(this.MeasurementTimeWithDate);
        dest.writeFloat(this.WeightKg);
        dest.writeFloat(this.WeightPound);
        dest.writeFloat(this.BodyFatPct);
        dest.writeFloat(this.BodyFatPctUpper);
        dest.writeFloat(this.BodyFatPctLower);
        dest.writeFloat(this.WaterPct);
        dest.writeFloat(this.MusclePct);
        dest.writeFloat(this.MusclePctUpper);
        dest.writeFloat(this.MusclePctLower);
        dest.writeFloat(this.BoneMassKg);
        dest.writeFloat(this.BoneMassPound);
        dest.writeFloat(this.BMI);
        dest.writeInt(this.BMRKCal);
        dest.writeInt(this.AMRKCal);
        dest.writeInt(this.ActivityGrade);
        dest.writeString(this.Comment);
        // Each boolean is written as byte 1 or 0, and the reader turns it back into a boolean with
        // a != 0 test.
        dest.writeByte((byte) (this.IncludeInGraph ? 1 : 0));
        dest.writeByte((byte) (this.IsAddedManually ? 1 : 0));
        dest.writeByte((byte) (this.IsUpdatedManually ? 1 : 0));
        dest.writeInt(this.DeviceId);
        dest.writeString(this.CreatedDate);
        dest.writeString(this.UpdatedDate);
        dest.writeString(this.DeletedDate);
        dest.writeInt(this.Revision);
        dest.writeByte((byte) (this.IsDeleted ? 1 : 0));
        dest.writeString(this.RecordIdentifier);
        dest.writeString(this.GlobalTime);
        dest.writeInt(this.RevisionCount);
        dest.writeByte((byte) (this.IsNewRecord ? 1 : 0));
        dest.writeString(this.OldRecordIdentifier);
        dest.writeString(this.Source);
        dest.writeString(this.UpdatedSource);
        dest.writeString(this.addedManually);
        // The timestamp is the one long in the layout, so the reader must call readLong at this
        // same position.
        dest.writeLong(this.measurementTimeStamp);
        dest.writeInt(this.impedances);
        dest.writeInt(this.Impedance);
        dest.writeInt(this.DeviceClientRelationshipId);
        dest.writeFloat(this.WeightGoalKg);
        dest.writeFloat(this.WeightGoalLb);
    }

    /**
     * Rebuilds an instance by reading fields in the exact order writeToParcel wrote them. It is
     * private, so other classes rebuild instances through CREATOR instead.
     */
    private ScaleMeasurement(Parcel in) {
        this.ScaleMeasurementID = in.readInt();
        this.UserId = in.readInt();
        this.MeasurementDate = in.readString();
        this.MeasurementTime = in.readString();
        this.MeasurementTimeWithDate = in.readString();
        this.WeightKg = in.readFloat();
        this.WeightPound = in.readFloat();
        this.BodyFatPct = in.readFloat();
        this.BodyFatPctUpper = in.readFloat();
        this.BodyFatPctLower = in.readFloat();
        this.WaterPct = in.readFloat();
        this.MusclePct = in.readFloat();
        this.MusclePctUpper = in.readFloat();
        this.MusclePctLower = in.readFloat();
        this.BoneMassKg = in.readFloat();
        this.BoneMassPound = in.readFloat();
        this.BMI = in.readFloat();
        this.BMRKCal = in.readInt();
        this.AMRKCal = in.readInt();
        this.ActivityGrade = in.readInt();
        this.Comment = in.readString();
        // Any nonzero byte reads back as true, which matches the 1 written for true.
        this.IncludeInGraph = in.readByte() != 0;
        this.IsAddedManually = in.readByte() != 0;
        this.IsUpdatedManually = in.readByte() != 0;
        this.DeviceId = in.readInt();
        this.CreatedDate = in.readString();
        this.UpdatedDate = in.readString();
        this.DeletedDate = in.readString();
        this.Revision = in.readInt();
        this.IsDeleted = in.readByte() != 0;
        this.RecordIdentifier = in.readString();
        this.GlobalTime = in.readString();
        this.RevisionCount = in.readInt();
        this.IsNewRecord = in.readByte() != 0;
        this.OldRecordIdentifier = in.readString();
        this.Source = in.readString();
        this.UpdatedSource = in.readString();
        this.addedManually = in.readString();
        this.measurementTimeStamp = in.readLong();
        this.impedances = in.readInt();
        this.Impedance = in.readInt();
        this.DeviceClientRelationshipId = in.readInt();
        this.WeightGoalKg = in.readFloat();
        this.WeightGoalLb = in.readFloat();
    }


    /**
     * Android finds this static field by the name CREATOR when it rebuilds ScaleMeasurement
     * objects from a Parcel. createFromParcel hands off to the private constructor, and newArray
     * supplies typed arrays for parcelled lists.
     */
    public static final Parcelable.Creator<ScaleMeasurement> CREATOR = new Parcelable.Creator<ScaleMeasurement>() {
        @Override
        public ScaleMeasurement createFromParcel(Parcel source) {
            return new ScaleMeasurement(source);
        }

        @Override
        public ScaleMeasurement[] newArray(int size) {
            return new ScaleMeasurement[size];
        }
    };
}
