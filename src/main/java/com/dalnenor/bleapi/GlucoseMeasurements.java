/*
 * Holds one glucose reading plus its bookkeeping in a mutable record that is only read and written
 * through getters and setters, with no validation or derived values. Field initialisers mark a new
 * instance as a new record that is included in the graph and neither added nor updated manually;
 * every other field starts at zero, false or null. The measurement times are kept as Date objects,
 * while the created, updated and deleted stamps and the global time are plain strings in whatever
 * format the caller supplies.
 */
package com.dalnenor.bleapi;

import java.util.Date;

public class GlucoseMeasurements {
    private int deviceClientRelationshipId;
    private int SequenceNumber;
    /**
     * True on construction, so a reading counts for the graph until setIncludeInGraph(false) is
     * called.
     */
    private boolean IncludeInGraph=true;
    private boolean IsAddedManually=false;
    private boolean IsUpdatedManually=false;
    private int DeviceId;
    private int DeviceClassDurationSettingId;
    private int Marking;
    private String CreatedDate;
    private String UpdatedDate;
    private int Revision;
    private String DeletedDate;
    /**
     * Independent of DeletedDate; setting one does not touch the other, so callers must keep the
     * two consistent.
     */
    private boolean IsDeleted;
    /**
     * Starts true and is changed only through setIsNewRecord; nothing in this class clears it on
     * its own.
     */
    private boolean IsNewRecord=true;
    private int RevisionCount;
    private int GlucoseMeasurementID;
    private Date MeasurementDate;
    private Date MeasurementTime;
    /**
     * A third, separate Date beside MeasurementDate and MeasurementTime; no setter combines or
     * splits them.
     */
    private Date MeasurementTimeWithDate;
    private String GlobalTime;
    /**
     * The mg/dL and mmol/L values are stored separately; setting one never recalculates the other,
     * so a caller that changes one unit must set both.
     */
    private double SugarLevelMgDL;
    private double SugarLevelMMOLL;
    private String Comment;
    private String DeviceName;
    private String DeviceUnit;
    private String DeviceDuration;
    private String SerialNumber;
    private String Source;
    private String UpdatedSource;
    private boolean ContextInformationFollows;

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        SerialNumber = serialNumber;
    }

    public int getSequenceNumber() {
        return SequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        SequenceNumber = sequenceNumber;
    }


    public int getGlucoseMeasurementID() {
        return GlucoseMeasurementID;
    }

    public void setGlucoseMeasurementID(int glucoseMeasurementID) {
        GlucoseMeasurementID = glucoseMeasurementID;
    }

    /**
     * Returns UserId, which is declared further down among the fields; it is 0 until setUserId is
     * called.
     */
    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        this.UserId = userId;
    }

    public int getDeviceClientRelationshipId() {
        return deviceClientRelationshipId;
    }

    public void setDeviceClientRelationshipId(int deviceClientRelationshipId) {
        this.deviceClientRelationshipId = deviceClientRelationshipId;
    }

    public int getRevisionCount() {
        return RevisionCount;
    }

    public void setRevisionCount(int revisionCount) {
        this.RevisionCount = revisionCount;
    }

    public Date getMeasurementDate() {
        return MeasurementDate;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that object show through this
     * getter; the same holds for the two other Date setters.
     */
    public void setMeasurementDate(Date measurementDate) {
        this.MeasurementDate = measurementDate;
    }

    public Date getMeasurementTime() {
        return MeasurementTime;
    }

    public void setMeasurementTime(Date measurementTime) {
        this.MeasurementTime = measurementTime;
    }

    public Date getMeasurementTimeWithDate() {
        return MeasurementTimeWithDate;
    }

    public void setMeasurementTimeWithDate(Date measurementTimeWithDate) {
        this.MeasurementTimeWithDate = measurementTimeWithDate;
    }

    public String getGlobalTime() {
        return GlobalTime;
    }

    public void setGlobalTime(String globalTime) {
        GlobalTime = globalTime;
    }

    public double getSugarLevelMgDL() {
        return SugarLevelMgDL;
    }

    public void setSugarLevelMgDL(double sugarLevelMgDL) {
        SugarLevelMgDL = sugarLevelMgDL;
    }

    public double getSugarLevelMMOLL() {
        return SugarLevelMMOLL;
    }

    public void setSugarLevelMMOLL(double sugarLevelMMOLL) {
        SugarLevelMMOLL = sugarLevelMMOLL;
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

    public String getDeviceUnit() {
        return DeviceUnit;
    }

    public void setDeviceUnit(String deviceUnit) {
        DeviceUnit = deviceUnit;
    }

    public String getDeviceDuration() {
        return DeviceDuration;
    }

    public void setDeviceDuration(String deviceDuration) {
        DeviceDuration = deviceDuration;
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


    /**
     * Declared after the methods that use it, which Java allows; without a setUserId call it stays
     * 0.
     */
    private int UserId;


    public boolean isIncludeInGraph() {
        return IncludeInGraph;
    }

    public void setIncludeInGraph(boolean includeInGraph) {
        IncludeInGraph = includeInGraph;
    }

    /**
     * The getter name carries the Is prefix twice because it is built from the field name
     * IsAddedManually; IsUpdatedManually, IsDeleted and IsNewRecord follow the same pattern.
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

    public int getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(int deviceId) {
        DeviceId = deviceId;
    }

    public int getDeviceClassDurationSettingId() {
        return DeviceClassDurationSettingId;
    }

    public void setDeviceClassDurationSettingId(int deviceClassDurationSettingId) {
        DeviceClassDurationSettingId = deviceClassDurationSettingId;
    }

    public int getMarking() {
        return Marking;
    }

    public void setMarking(int marking) {
        Marking = marking;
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

    public boolean isIsNewRecord() {
        return IsNewRecord;
    }

    public void setIsNewRecord(boolean isNewRecord) {
        IsNewRecord = isNewRecord;
    }

    public boolean isContextInformationFollows() {
        return ContextInformationFollows;
    }

    /**
     * A plain flag with no effect on any other field in this class.
     */
    public void setContextInformationFollows(boolean contextInformationFollows) {
        this.ContextInformationFollows = contextInformationFollows;
    }
}
