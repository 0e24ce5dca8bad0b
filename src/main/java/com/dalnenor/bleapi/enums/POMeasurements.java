/*
 * Plain data holder for one record of SPO2 and pulse minimum, maximum and average values, with
 * dates, flags, revision counts and source fields. Gson maps the annotated public fields to and
 * from JSON by the exact keys given. Fields marked transient stay local, and the getters and
 * setters only read and write the same public fields. Nothing validates or links values, so each
 * field keeps whatever a caller or a parsed document supplies.
 */
package com.dalnenor.bleapi.enums;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class POMeasurements {
    /**
     * Gson uses the annotation string, not the Java field name, as the JSON key, so renaming a
     * field keeps the wire format but editing the string changes it.
     */
    @SerializedName("POMeasurementId")
    public int POMeasurementId;
    @SerializedName("UserId")
    public int UserId;
    @SerializedName("StartDate")
    public String StartDate;
    @SerializedName("StartTime")
    public String StartTime;
    @SerializedName("EndDate")
    public String EndDate;
    @SerializedName("EndTime")
    public String EndTime;
    @SerializedName("Duration")
    public int Duration;
    /**
     * The SPO2 and pulse min, max and average ints are never checked against each other, so a
     * parsed min above max is kept as is.
     */
    @SerializedName("SPO2MinVal")
    public int SPO2MinVal;
    @SerializedName("SPO2MaxVal")
    public int SPO2MaxVal;
    @SerializedName("SPO2AvgVal")
    public int SPO2AvgVal;
    @SerializedName("PulseMinVal")
    public int PulseMinVal;
    @SerializedName("PulseMaxVal")
    public int PulseMaxVal;
    @SerializedName("PulseAvgVal")
    public int PulseAvgVal;
    @SerializedName("Comment")
    public String Comment;
    /**
     * Gson skips transient fields in both directions, so after parsing DeviceName stays null until
     * code sets it, and it is never written out.
     */
    public transient String DeviceName;
    @SerializedName("DeviceId")
    public int DeviceId;
    public transient String MedicationName;
    @SerializedName("IncludeInGraph")
    public boolean IncludeInGraph;
    @SerializedName("IsAddedManually")
    public boolean IsAddedManually;
    @SerializedName("IsUpdatedManually")
    public boolean IsUpdatedManually;
    @SerializedName("IsDeleted")
    public boolean IsDeleted;
    @SerializedName("Revision")
    public int Revision;
    @SerializedName("RevisionCount")
    public int RevisionCount;
    @SerializedName("CreatedDate")
    public String CreatedDate;
    @SerializedName("UpdatedDate")
    public String UpdatedDate;
    public transient String DeletedDate;
    @SerializedName("GlobalTime")
    public String GlobalTime;
    public transient String UpdatedSource;
    @SerializedName("DeviceClientRelationshipSource")
    public String DeviceClientRelationshipSource="";
    @SerializedName("Source")
    public String Source;
    @SerializedName("Sequence")
    public int Sequence;
    /**
     * Unlike the other keys, this one starts lowercase, and Gson matches keys case-sensitively, so
     * incoming JSON must use this exact spelling.
     */
    @SerializedName("deviceClientRelationshipId")
    public int deviceClientRelationshipId;
    /**
     * These transient ints read 0 after parsing, and date reads null, until local code fills them
     * through the setters below.
     */
    public transient int DiffFromStartDate;
    public transient int year;
    public transient int month;
    public transient int dayduration;
    public transient String date;
    /**
     * A raw, untyped list that is transient, so it is neither read from nor written to JSON.
     */
    public transient ArrayList medicationRefList;

    /**
     * The accessors for transient fields change only the in-memory object; values set here never
     * appear in serialized output.
     */
    public int getDiffFromStartDate() {
        return DiffFromStartDate;
    }

    public void setDiffFromStartDate(int diffFromStartDate) {
        DiffFromStartDate = diffFromStartDate;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDayduration() {
        return dayduration;
    }

    public void setDayduration(int dayduration) {
        this.dayduration = dayduration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPOMeasurementId() {
        return POMeasurementId;
    }

    /**
     * Setters assign directly with no range or null checks, so negative ids or null strings are
     * stored unchanged.
     */
    public void setPOMeasurementId(int POMeasurementId) {
        this.POMeasurementId = POMeasurementId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public int getDuration() {
        return Duration;
    }

    public void setDuration(int duration) {
        Duration = duration;
    }

    public int getSPO2MinVal() {
        return SPO2MinVal;
    }

    public void setSPO2MinVal(int SPO2MinVal) {
        this.SPO2MinVal = SPO2MinVal;
    }

    public int getSPO2MaxVal() {
        return SPO2MaxVal;
    }

    public void setSPO2MaxVal(int SPO2MaxVal) {
        this.SPO2MaxVal = SPO2MaxVal;
    }

    public int getSPO2AvgVal() {
        return SPO2AvgVal;
    }

    public void setSPO2AvgVal(int SPO2AvgVal) {
        this.SPO2AvgVal = SPO2AvgVal;
    }

    public int getPulseMinVal() {
        return PulseMinVal;
    }

    public void setPulseMinVal(int pulseMinVal) {
        PulseMinVal = pulseMinVal;
    }

    public int getPulseMaxVal() {
        return PulseMaxVal;
    }

    public void setPulseMaxVal(int pulseMaxVal) {
        PulseMaxVal = pulseMaxVal;
    }

    public int getPulseAvgVal() {
        return PulseAvgVal;
    }

    public void setPulseAvgVal(int pulseAvgVal) {
        PulseAvgVal = pulseAvgVal;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getMedicationName() {
        return MedicationName;
    }

    public void setMedicationName(String medicationName) {
        MedicationName = medicationName;
    }

    public String getDeviceClientRelationshipSource() {
        return DeviceClientRelationshipSource;
    }

    public void setDeviceClientRelationshipSource(String deviceClientRelationshipSource) {
        DeviceClientRelationshipSource = deviceClientRelationshipSource;
    }

    public boolean isIncludeInGraph() {
        return IncludeInGraph;
    }

    public void setIncludeInGraph(boolean includeInGraph) {
        IncludeInGraph = includeInGraph;
    }

    /**
     * The boolean getters use an isIs prefix paired with setIs setters, and each flag reads false
     * when its key was missing from the parsed JSON.
     */
    public boolean isIsAddedManually() {
        return IsAddedManually;
    }

    public void setIsAddedManually(boolean isAddedManually) {
        IsAddedManually = isAddedManually;
    }

    public boolean isIsUpdatedManually() {
        return IsUpdatedManually;
    }

    public void setIsUpdatedManually(boolean isUpdatedManually) {
        IsUpdatedManually = isUpdatedManually;
    }

    public boolean isIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }

    public int getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(int deviceId) {
        DeviceId = deviceId;
    }

    /**
     * Revision and RevisionCount are independent ints; neither setter updates the other, and both
     * default to 0 when absent.
     */
    public int getRevision() {
        return Revision;
    }

    public void setRevision(int revision) {
        Revision = revision;
    }

    public int getRevisionCount() {
        return RevisionCount;
    }

    public void setRevisionCount(int revisionCount) {
        RevisionCount = revisionCount;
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

    /**
     * DeletedDate is transient, so unlike CreatedDate and UpdatedDate it is lost in any JSON round
     * trip.
     */
    public String getDeletedDate() {
        return DeletedDate;
    }

    public void setDeletedDate(String deletedDate) {
        DeletedDate = deletedDate;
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

    /**
     * UpdatedSource is local only, while Source is serialized under the Source key.
     */
    public String getUpdatedSource() {
        return UpdatedSource;
    }

    public void setUpdatedSource(String updatedSource) {
        UpdatedSource = updatedSource;
    }

    public int getSequence() {
        return Sequence;
    }

    public void setSequence(int sequence) {
        Sequence = sequence;
    }

    public int getDeviceClientRelationshipId() {
        return deviceClientRelationshipId;
    }

    public void setDeviceClientRelationshipId(int deviceClientRelationshipId) {
        this.deviceClientRelationshipId = deviceClientRelationshipId;
    }

    /**
     * Returns the stored list reference itself, so changes made by the caller show in this object;
     * it can be null if never set.
     */
    public ArrayList getMedicationRefList() {
        return medicationRefList;
    }

    /**
     * Keeps the caller's list reference rather than copying it.
     */
    public void setMedicationRefList(ArrayList medicationRefList) {
        this.medicationRefList = medicationRefList;
    }
}
