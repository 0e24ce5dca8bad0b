/*
 * Holds a record linking a medication, by id and name, to a measurement of one of several kinds,
 * with a separate id field and record-source string for each kind. Each accessor only assigns or
 * returns its field. The class has no field naming which kind is linked, and nothing stops several
 * measurement ids from being set at once. Unused ids stay 0 and unused source strings stay null.
 */
package com.obbetia.connect.healthmanager.core.json;

public class MeasurementMedicationRef {

	boolean IsNewRecord;
	/**
	 * MeasurementMedicationId and MeasurementMedicationRefId are two distinct ints with their own
	 * accessors; setting one does not set the other.
	 */
	int MeasurementMedicationId;
	int MedicationId;
	/**
	 * Each linked measurement kind has its own id here: glucose, scale, generic measurement,
	 * BPMeasurementId, ASMeasurementDetailID and SleepMasterId. None rules out the others.
	 */
	int GlucoseMeasurementId;
	int ScaleMeasurementID;
	int MeasurementID;
	int UserId;
	/**
	 * Dose is an int here, while Medication keeps Dose as a double. A value such as 2.5 has to be
	 * cast to fit, and the cast truncates it to 2.
	 */
	int Dose;
	int BPMeasurementId;
	/**
	 * Revision and RevisionCount are independent; no setter changes one when the other is set.
	 */
	int RevisionCount;
	int MeasurementMedicationRefId;
	int ASMeasurementDetailID;
	int SleepMasterId;
	/**
	 * DoseUnit and HowOftenTaken are free text and are not checked against Dose.
	 */
	String DoseUnit;
	String HowOftenTaken;
	String CreatedDate;
	String UpdatedDate;
	int Revision;
	String DeletedDate;
	boolean IsDeleted;
	String GlobalTime;
	String Source;
	String UpdatedSource;
	/**
	 * There is one record-source string per linked kind. PulseOximeterRecordSource and
	 * POMeasurementRecordSource have accessors but no matching id field in this class.
	 */
	String GlucoseMeasurementRecordSource;
	String BPMeasurementsRecordSource;
	String ScaleMeasurementRecordSource;
	String MedicationRecordSource;
	String MedicationName;
	String SleepMasterRecordSource;
	String ASMeasurementDetailsRecordSource;
	String PulseOximeterRecordSource;
	String POMeasurementRecordSource;

	public String getPulseOximeterRecordSource() {
		return PulseOximeterRecordSource;
	}

	public void setPulseOximeterRecordSource(String pulseOximeterRecordSource) {
		PulseOximeterRecordSource = pulseOximeterRecordSource;
	}

	public String getPOMeasurementRecordSource() {
		return POMeasurementRecordSource;
	}

	public void setPOMeasurementRecordSource(String pOMeasurementRecordSource) {
		POMeasurementRecordSource = pOMeasurementRecordSource;
	}

	public int getMeasurementMedicationRefId() {
		return MeasurementMedicationRefId;
	}

	public void setMeasurementMedicationRefId(int measurementMedicationRefId) {
		MeasurementMedicationRefId = measurementMedicationRefId;
	}

	public int getASMeasurementDetailID() {
		return ASMeasurementDetailID;
	}

	public void setASMeasurementDetailID(int aSMeasurementDetailID) {
		ASMeasurementDetailID = aSMeasurementDetailID;
	}

	public int getSleepMasterId() {
		return SleepMasterId;
	}

	public void setSleepMasterId(int sleepMasterId) {
		SleepMasterId = sleepMasterId;
	}

	public int getBPMeasurementId() {
		return BPMeasurementId;
	}

	public void setBPMeasurementId(int bPMeasurementId) {
		BPMeasurementId = bPMeasurementId;
	}

	public int getRevisionCount() {
		return RevisionCount;
	}

	public void setRevisionCount(int revisionCount) {
		RevisionCount = revisionCount;
	}

	public String getMedicationName() {
		return MedicationName;
	}

	public void setMedicationName(String medicationName) {
		MedicationName = medicationName;
	}

	public String getSleepMasterRecordSource() {
		return SleepMasterRecordSource;
	}

	public void setSleepMasterRecordSource(String sleepMasterRecordSource) {
		SleepMasterRecordSource = sleepMasterRecordSource;
	}

	public String getASMeasurementDetailsRecordSource() {
		return ASMeasurementDetailsRecordSource;
	}

	public void setASMeasurementDetailsRecordSource(
			String aSMeasurementDetailsRecordSource) {
		ASMeasurementDetailsRecordSource = aSMeasurementDetailsRecordSource;
	}

	/**
	 * Each setter is a plain assignment with no validation, so zero, negative or duplicate ids are
	 * stored exactly as given.
	 */
	public void setMeasurementMedicationId(int measurementMedicationId) {
		MeasurementMedicationId = measurementMedicationId;
	}

	public void setMedicationId(int medicationId) {
		MedicationId = medicationId;
	}

	public void setGlucoseMeasurementId(int glucoseMeasurementId) {
		GlucoseMeasurementId = glucoseMeasurementId;
	}

	public void setScaleMeasurementID(int scaleMeasurementID) {
		ScaleMeasurementID = scaleMeasurementID;
	}

	public void setMeasurementID(int measurementID) {
		MeasurementID = measurementID;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public void setDose(int dose) {
		Dose = dose;
	}

	public void setDoseUnit(String doseUnit) {
		DoseUnit = doseUnit;
	}

	public void setHowOftenTaken(String howOftenTaken) {
		HowOftenTaken = howOftenTaken;
	}

	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}

	public void setUpdatedDate(String updatedDate) {
		UpdatedDate = updatedDate;
	}

	public void setRevision(int revision) {
		Revision = revision;
	}

	public void setDeletedDate(String deletedDate) {
		DeletedDate = deletedDate;
	}

	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}

	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}

	public void setSource(String source) {
		Source = source;
	}

	public void setIsNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}

	public void setUpdatedSource(String updatedSource) {
		UpdatedSource = updatedSource;
	}

	public void setGlucoseMeasurementRecordSource(
			String glucoseMeasurementRecordSource) {
		GlucoseMeasurementRecordSource = glucoseMeasurementRecordSource;
	}

	public void setBPMeasurementsRecordSource(String bPMeasurementsRecordSource) {
		BPMeasurementsRecordSource = bPMeasurementsRecordSource;
	}

	public void setScaleMeasurementRecordSource(
			String scaleMeasurementRecordSource) {
		ScaleMeasurementRecordSource = scaleMeasurementRecordSource;
	}

	public void setMedicationRecordSource(String medicationRecordSource) {
		MedicationRecordSource = medicationRecordSource;
	}

	public int getMeasurementMedicationId() {
		return MeasurementMedicationId;
	}

	public int getMedicationId() {
		return MedicationId;
	}

	public int getGlucoseMeasurementId() {
		return GlucoseMeasurementId;
	}

	public int getScaleMeasurementID() {
		return ScaleMeasurementID;
	}

	public int getMeasurementID() {
		return MeasurementID;
	}

	public int getUserId() {
		return UserId;
	}

	public int getDose() {
		return Dose;
	}

	public String getDoseUnit() {
		return DoseUnit;
	}

	public String getHowOftenTaken() {
		return HowOftenTaken;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public int getRevision() {
		return Revision;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	/**
	 * These booleans use the is prefix, so JavaBeans introspection names the properties isDeleted
	 * and isNewRecord.
	 */
	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public String getSource() {
		return Source;
	}

	public boolean isIsNewRecord() {
		return IsNewRecord;
	}

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public String getGlucoseMeasurementRecordSource() {
		return GlucoseMeasurementRecordSource;
	}

	public String getBPMeasurementsRecordSource() {
		return BPMeasurementsRecordSource;
	}

	public String getScaleMeasurementRecordSource() {
		return ScaleMeasurementRecordSource;
	}

	public String getMedicationRecordSource() {
		return MedicationRecordSource;
	}

}
