/*
 * Holds one activity-sensor measurement record as plain mutable fields, each with a getter and
 * setter: step counts, normal and intensive durations, device and user ids, and bookkeeping values
 * such as revision and the created, updated and deleted dates. No method computes, validates or
 * converts anything, so every value reads back exactly as it was set. Fields that are never set
 * stay at their Java defaults of 0, false or null.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * POJO class used for storing ASMeasurementDetail related
 * information
 * */

public class ASMeasurementDetail 
{
    private String GlobalTime;
    /**
     * Kept apart from ASMeasurementID below, whose name differs only in case. Each has its own
     * getter and setter, so writing one never changes the other, and callers must use the matching
     * pair.
     */
    private int ASMeasurementId;
	/**
	 * Stored apart from MeasurementDate and MeasurementTime; nothing here builds this value from
	 * them or keeps the three in step.
	 */
	private String MeasurementTimeWithDate;
	/**
	 * Separate from Source and UpdatedSource; the class ties none of these three strings to one
	 * another.
	 */
	private String ASMeasurementSource;
	private int ASMeasurementDetailId; 
	private int ASMeasurementID;
	private int UserId; 
	private String MeasurementDate;
	private String MeasurementTime;
	/**
	 * Durations and step counts are plain ints with no unit conversion or range check, so negative
	 * values are kept as set.
	 */
	private int NormalDuration;
	private int IntensiveDuration;
	private int StepWalked;
	private int StepRun;
	private int DeviceId;
	private String Comment;
	private boolean IncludeInGraph;
	private boolean IsAddedManually;
	private boolean IsUpdatedManually;
	private String CreatedDate; 
	private String UpdatedDate;
	/**
	 * The flag and DeletedDate are set independently: setting IsDeleted to true leaves DeletedDate
	 * as it was, which is null if it was never set.
	 */
	private boolean IsDeleted; 
	private String DeletedDate;
	/**
	 * Stored as given; nothing in this class increments it when other fields change.
	 */
	private int Revision;
	private String Source;
	private String UpdatedSource;
    
	public int getASMeasurementId() {
		return ASMeasurementId;
	}
	public void setASMeasurementId(int ASMeasurementId) {
		this.ASMeasurementId = ASMeasurementId;
	}
	public String getMeasurementTimeWithDate() {
		return MeasurementTimeWithDate;
	}
	public void setMeasurementTimeWithDate(String measurementTimeWithDate) {
		MeasurementTimeWithDate = measurementTimeWithDate;
	}
	public String getASMeasurementSource() {
		return ASMeasurementSource;
	}
	public void setASMeasurementSource(String ASMeasurementSource) {
		this.ASMeasurementSource = ASMeasurementSource;
	}
	public int getASMeasurementDetailId() {
		return ASMeasurementDetailId;
	}
	public void setASMeasurementDetailId(int aSMeasurementDetailId) {
		ASMeasurementDetailId = aSMeasurementDetailId;
	}
	/**
	 * Returns the capital-ID field, not the one that getASMeasurementId reads.
	 */
	public int getASMeasurementID() {
		return ASMeasurementID;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public void setDeletedDate(String DeletedDate) {
		this.DeletedDate = DeletedDate;
	}
	public boolean isIsDeleted() {
		return IsDeleted;
	}
	public void setIsDeleted(boolean IsDeleted) {
		this.IsDeleted = IsDeleted;
	}
	public void setASMeasurementID(int aSMeasurementID) {
		ASMeasurementID = aSMeasurementID;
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
	public String getMeasurementTime() 
	{
	return MeasurementTime;
	
	}
	public void setMeasurementTime(String measurementTime) {
		MeasurementTime = measurementTime;
	}
	public int getNormalDuration() {
		return NormalDuration;
	}
	public void setNormalDuration(int normalDuration) {
		NormalDuration = normalDuration;
	}
	public int getIntensiveDuration() {
		return IntensiveDuration;
	}
	public void setIntensiveDuration(int intensiveDuration) {
		IntensiveDuration = intensiveDuration;
	}
	public int getStepWalked() {
		return StepWalked;
	}
	public void setStepWalked(int stepWalked) {
		StepWalked = stepWalked;
	}
	public int getStepRun() {
		return StepRun;
	}
	public void setStepRun(int stepRun) {
		StepRun = stepRun;
	}
	public int getDeviceId() {
		return DeviceId;
	}
	public void setDeviceId(int deviceId) {
		DeviceId = deviceId;
	}
	public String getComment() {
		return Comment;
	}
	public void setComment(String comment) {
		Comment = comment;
	}
	public boolean isIncludeInGraph() {
		return IncludeInGraph;
	}
	public void setIncludeInGraph(boolean includeInGraph) {
		IncludeInGraph = includeInGraph;
	}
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
	
	
	
}
