/*
 * Holds one user's weight target with its sync metadata and can be passed between Android
 * components as a Parcelable, built back through CREATOR and the Parcel constructor, which must
 * read the fields in step with writeToParcel. compareTo orders instances by measurementTimeStamp,
 * newest first, so a sorted list starts with the latest entry. All fields start at zero, false or
 * null, and the getters and setters add no checks.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's weight target as stored in WeightSettings; a Java class so that Java and Kotlin callers both
 * reach the fields through the get/set names they use (targetWeightKg, setIsDeleted, isNewRecord, ...).
 */
public class WeightSettings implements Comparable<WeightSettings>, Parcelable {

    /**
     * weightSettingsID starts lower-case, unlike the other fields, and stays 0 until set.
     */
    private int weightSettingsID = 0;
    private int UserId = 0;
    /**
     * Kilograms and pounds are stored side by side with no conversion between them; setting one
     * leaves the other unchanged.
     */
    private float TargetWeightKg = 0F;
    private float TargetWeightLb = 0F;
    private String CreatedDate = null;
    private String UpdatedDate = null;
    private int Revision = 0;
    private String DeletedDate = null;
    private boolean IsDeleted = false;
    private String GlobalTime = null;
    private boolean isNewRecord = false;
    private String Source = null;
    private String RecordIdentifier = null;
    private String UpdatedSource = null;
    // local timestamp used for ordering
    private long measurementTimeStamp = 0;

    /**
     * RevisionCount is not written to the parcel, so a copy rebuilt from a parcel always has 0
     * here.
     */
    private int RevisionCount = 0;

    /**
     * Leaves every field at its declared default.
     */
    public WeightSettings() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one place without the other shifts every later value.
     */
    protected WeightSettings(Parcel parcel) {
        weightSettingsID = parcel.readInt();
        UserId = parcel.readInt();
        TargetWeightKg = parcel.readFloat();
        TargetWeightLb = parcel.readFloat();
        // readString gives back null for a null written by writeString, so null dates survive the
        // round trip.
        CreatedDate = parcel.readString();
        UpdatedDate = parcel.readString();
        Revision = parcel.readInt();
        DeletedDate = parcel.readString();
        // Booleans travel as one byte; any non-zero byte reads back as true.
        IsDeleted = parcel.readByte() != 0;
        GlobalTime = parcel.readString();
        isNewRecord = parcel.readByte() != 0;
        Source = parcel.readString();
        RecordIdentifier = parcel.readString();
        UpdatedSource = parcel.readString();
        // Read last, matching its last place in writeToParcel.
        measurementTimeStamp = parcel.readLong();
    }

    /**
     * The flags argument is not used; every call writes the same sequence of 15 values.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(weightSettingsID);
        parcel.writeInt(UserId);
        parcel.writeFloat(TargetWeightKg);
        parcel.writeFloat(TargetWeightLb);
        parcel.writeString(CreatedDate);
        parcel.writeString(UpdatedDate);
        parcel.writeInt(Revision);
        parcel.writeString(DeletedDate);
        parcel.writeByte((byte) (IsDeleted ? 1 : 0));
        parcel.writeString(GlobalTime);
        parcel.writeByte((byte) (isNewRecord ? 1 : 0));
        parcel.writeString(Source);
        parcel.writeString(RecordIdentifier);
        parcel.writeString(UpdatedSource);
        parcel.writeLong(measurementTimeStamp);
    }

    @Override
    public int describeContents() {
        // 0 states that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public int compareTo(WeightSettings another) {
        // Both timestamps are divided before subtracting, so the result depends on which side of a
        // 1000 boundary each falls: 4999 and 5000 are only 1 apart yet become 4 and 5 and compare
        // as different seconds.
        int shift = 1000;
        // Sorts newest first by whole seconds: timestamps 5000 and 3999 give 5 - 3 = 2, so the one
        // at 5000 comes first; values within the same second compare as equal.
        return (int) (another.measurementTimeStamp / shift - measurementTimeStamp / shift);
    }

    // object to create instance of current parcelable class
    public static final Creator<WeightSettings> CREATOR = new Creator<WeightSettings>() {
        @Override
        public WeightSettings createFromParcel(Parcel parcel) {
            // Always builds a fresh instance through the Parcel constructor.
            return new WeightSettings(parcel);
        }

        @Override
        public WeightSettings[] newArray(int size) {
            // The array's entries start as null.
            return new WeightSettings[size];
        }
    };

    public int getWeightSettingsID() { return weightSettingsID; }
    public void setWeightSettingsID(int weightSettingsID) { this.weightSettingsID = weightSettingsID; }
    public int getUserId() { return UserId; }
    public void setUserId(int userId) { UserId = userId; }
    public float getTargetWeightKg() { return TargetWeightKg; }
    public void setTargetWeightKg(float targetWeightKg) { TargetWeightKg = targetWeightKg; }
    public float getTargetWeightLb() { return TargetWeightLb; }
    public void setTargetWeightLb(float targetWeightLb) { TargetWeightLb = targetWeightLb; }
    public String getCreatedDate() { return CreatedDate; }
    public void setCreatedDate(String createdDate) { CreatedDate = createdDate; }
    public String getUpdatedDate() { return UpdatedDate; }
    public void setUpdatedDate(String updatedDate) { UpdatedDate = updatedDate; }
    public int getRevision() { return Revision; }
    public void setRevision(int revision) { Revision = revision; }
    public String getDeletedDate() { return DeletedDate; }
    public void setDeletedDate(String deletedDate) { DeletedDate = deletedDate; }
    /**
     * getIsDeleted/setIsDeleted keep the Is prefix, while isNewRecord/setNewRecord use the bean
     * is-form; callers must use these exact names.
     */
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public String getGlobalTime() { return GlobalTime; }
    public void setGlobalTime(String globalTime) { GlobalTime = globalTime; }
    public boolean isNewRecord() { return isNewRecord; }
    public void setNewRecord(boolean newRecord) { isNewRecord = newRecord; }
    public String getSource() { return Source; }
    public void setSource(String source) { Source = source; }
    public String getRecordIdentifier() { return RecordIdentifier; }
    public void setRecordIdentifier(String recordIdentifier) { RecordIdentifier = recordIdentifier; }
    public String getUpdatedSource() { return UpdatedSource; }
    public void setUpdatedSource(String updatedSource) { UpdatedSource = updatedSource; }
    public long getMeasurementTimeStamp() { return measurementTimeStamp; }
    public void setMeasurementTimeStamp(long measurementTimeStamp) { this.measurementTimeStamp = measurementTimeStamp; }
    /**
     * There is no setter, and nothing in this class assigns RevisionCount after its initial 0.
     */
    public int getRevisionCount() { return RevisionCount; }
}
