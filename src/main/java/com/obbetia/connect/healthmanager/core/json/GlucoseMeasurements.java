/*
 * Holds one glucose reading as plain mutable fields, each with a getter and a setter that only
 * return or assign it. No conversion, validation or computation happens here. Dates and times are
 * kept as the strings given, measurement values as floats and ids as ints. Fields are
 * package-private, so code in the same package can read or write them without the accessors. No
 * call order is needed, and an unset field keeps the Java default of 0, 0.0f, false or null.
 */
package com.obbetia.connect.healthmanager.core.json;

public class GlucoseMeasurements {

	/**
	 * The int ids default to 0, so a record whose id was never set cannot be told apart from one
	 * whose id is really 0.
	 */
	int GlucoseMeasurementID;
	int UserId;
	int DeviceId;
	int DeviceClientRelationshipId;
	String SerialNumber;
	int DeviceClassDurationSettingId;
	/**
	 * Date, time and combined date-time are three independent strings. No setter derives one from
	 * the others, so a caller that changes one must update the rest to keep them consistent.
	 */
	String MeasurementDate;
	String MeasurementTime;
	String MeasurementTimeWithDate;
	/**
	 * The mg/dL and mmol/L levels are stored separately and never converted. Setting one leaves
	 * the other as it was, so a caller must set both to keep them in agreement.
	 */
	float SugarLevelMgDL;
	float SugarLevelMMOLL;
	/**
	 * These floats default to 0.0f, so an amount that was never set reads the same as a real zero.
	 */
	float BreadUnits;
	float Insulin;
	float InsulinLong;
	float hBA1c;
	String Comment;
	boolean IncludeInGraph;
	/**
	 * The string addedManually and the boolean IsAddedManually are separate fields with separate
	 * accessors, and neither setter changes the other.
	 */
	String addedManually;
	boolean IsAddedManually;
	boolean IsUpdatedManually;
	int Marking;
	/**
	 * Created, updated and deleted timestamps are plain strings; no format is checked when they
	 * are set.
	 */
	String CreatedDate;
	String UpdatedDate;
	/**
	 * Revision and RevisionCount are independent ints, and nothing here increments either, so any
	 * change to them is up to the caller.
	 */
	int Revision;
	String DeletedDate;
	boolean IsDeleted;
	/**
	 * RecordIdentifier and OldRecordIdentifier are plain strings, and no link between them is kept
	 * by this class.
	 */
	String RecordIdentifier;
	String GlobalTime;
	int RevisionCount;
	boolean IsNewRecord;
	String OldRecordIdentifier;
	String Source;
	String UpdatedSource;
	String DeviceDuration;

	public float getInsulinLong() {
		return InsulinLong;
	}

	public void setInsulinLong(float insulinLong) {
		InsulinLong = insulinLong;
	}

	/**
	 * The getter name keeps the lowercase h, so JavaBeans introspection reports the property as
	 * hBA1c.
	 */
	public float gethBA1c() {
		return hBA1c;
	}

	public void sethBA1c(float hBA1c) {
		this.hBA1c = hBA1c;
	}

	public float getBreadUnits() {
		return BreadUnits;
	}

	public void setBreadUnits(float breadUnits) {
		BreadUnits = breadUnits;
	}

	public float getInsulin() {
		return Insulin;
	}

	public void setInsulin(float insulin) {
		Insulin = insulin;
	}

	public String getSerialNumber() {
		return SerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	public int getDeviceClientRelationshipId() {
		return DeviceClientRelationshipId;
	}

	public void setDeviceClientRelationshipId(int deviceClientRelationshipId) {
		DeviceClientRelationshipId = deviceClientRelationshipId;
	}

	public String getAddedManually() {
		return addedManually;
	}

	public void setAddedManually(String addedManually) {
		this.addedManually = addedManually;
	}

	public int getGlucoseMeasurementID() {
		return GlucoseMeasurementID;
	}

	public void setGlucoseMeasurementID(int glucoseMeasurementID) {
		GlucoseMeasurementID = glucoseMeasurementID;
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

	public String getMeasurementTime() {
		return MeasurementTime;
	}

	public void setMeasurementTime(String measurementTime) {
		MeasurementTime = measurementTime;
	}

	public String getMeasurementTimeWithDate() {
		return MeasurementTimeWithDate;
	}

	public void setMeasurementTimeWithDate(String measurementTimeWithDate) {
		MeasurementTimeWithDate = measurementTimeWithDate;
	}

	public float getSugarLevelMgDL() {
		return SugarLevelMgDL;
	}

	public void setSugarLevelMgDL(float sugarLevelMgDL) {
		SugarLevelMgDL = sugarLevelMgDL;
	}

	public float getSugarLevelMMOLL() {
		return SugarLevelMMOLL;
	}

	public void setSugarLevelMMOLL(float sugarLevelMMOLL) {
		SugarLevelMMOLL = sugarLevelMMOLL;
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

	/**
	 * The Is prefix on the field gives the getter the name isIsAddedManually, and JavaBeans
	 * introspection derives the property name isAddedManually from it, so renaming the method
	 * changes that name.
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

	public String getRecordIdentifier() {
		return RecordIdentifier;
	}

	public void setRecordIdentifier(String recordIdentifier) {
		RecordIdentifier = recordIdentifier;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}

	public int getRevisionCount() {
		return RevisionCount;
	}

	public void setRevisionCount(int revisionCount) {
		RevisionCount = revisionCount;
	}

	public boolean isIsNewRecord() {
		return IsNewRecord;
	}

	public void setIsNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}

	public String getOldRecordIdentifier() {
		return OldRecordIdentifier;
	}

	public void setOldRecordIdentifier(String oldRecordIdentifier) {
		OldRecordIdentifier = oldRecordIdentifier;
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

	public String getDeviceDuration() {
		return DeviceDuration;
	}

	public void setDeviceDuration(String deviceDuration) {
		DeviceDuration = deviceDuration;
	}

}
