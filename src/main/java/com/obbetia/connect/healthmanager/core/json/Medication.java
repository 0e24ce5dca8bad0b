/*
 * Holds one user's medication entry: name, strength and dose with their units, how and how often
 * it is taken, the reason, a note, sync bookkeeping, and the SleepMasterId and
 * ASMeasurementDetailID links. Every method is a one-line setter or getter, so no unit, range or
 * consistency rule is enforced. Unset numbers read 0 or 0.0, booleans read false and strings read
 * null.
 */
package com.obbetia.connect.healthmanager.core.json;

public class Medication {
	int MedicationId;
	int UserId;
	String MedicationName;
	/**
	 * Strength and Dose are doubles, so a fractional amount such as 2.5 is kept, unlike the int
	 * Dose in MeasurementMedicationRef.
	 */
	double Strength;
	/**
	 * Units are free text paired with their values only by field name; changing a unit does not
	 * rescale the value, so a caller must update both together.
	 */
	String StrengthUnit;
	double Dose;
	String DoseUnit;
	String HowTaken;
	String HowOftenTaken;
	String ReasonForTaking;
	String Note;
	String CreatedDate;
	String UpdatedDate;
	int Revision;
	String DeletedDate;
	boolean IsDeleted;
	/**
	 * RecordIdentifier and OldRecordIdentifier are independent strings; setting a new identifier
	 * does not move the old one into OldRecordIdentifier.
	 */
	String RecordIdentifier;
	String GlobalTime;
	/**
	 * RevisionCount and Revision are set separately, and nothing here increments either one.
	 */
	int RevisionCount;
	boolean IsNewRecord;
	String OldRecordIdentifier;
	String Source;
	String UpdatedSource;
	/**
	 * SleepMasterId and ASMeasurementDetailID are plain ints that default to 0, and nothing
	 * requires either one to be set.
	 */
	int SleepMasterId;
	int ASMeasurementDetailID;

	public int getASMeasurementDetailID() {
		return ASMeasurementDetailID;
	}

	public void setASMeasurementDetailID(int aSMeasurementDetailID) {
		ASMeasurementDetailID = aSMeasurementDetailID;
	}

	public String getSource() {
		return Source;
	}

	public int getSleepMasterId() {
		return SleepMasterId;
	}

	public void setSleepMasterId(int sleepMasterId) {
		SleepMasterId = sleepMasterId;
	}

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public String getOldRecordIdentifier() {
		return OldRecordIdentifier;
	}

	public void setMedicationId(int medicationId) {
		MedicationId = medicationId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public void setMedicationName(String medicationName) {
		MedicationName = medicationName;
	}

	public void setStrength(double strength) {
		Strength = strength;
	}

	public void setStrengthUnit(String strengthUnit) {
		StrengthUnit = strengthUnit;
	}

	public void setDose(double dose) {
		Dose = dose;
	}

	public void setDoseUnit(String doseUnit) {
		DoseUnit = doseUnit;
	}

	public void setHowTaken(String howTaken) {
		HowTaken = howTaken;
	}

	public void setHowOftenTaken(String howOftenTaken) {
		HowOftenTaken = howOftenTaken;
	}

	public void setReasonForTaking(String reasonForTaking) {
		ReasonForTaking = reasonForTaking;
	}

	public void setNote(String note) {
		Note = note;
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

	public void setRecordIdentifier(String recordIdentifier) {
		RecordIdentifier = recordIdentifier;
	}

	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}

	public void setRevisionCount(int revisionCount) {
		RevisionCount = revisionCount;
	}

	public void setIsNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}

	public void setOldRecordIdentifier(String oldRecordIdentifier) {
		OldRecordIdentifier = oldRecordIdentifier;
	}

	public void setSource(String source) {
		Source = source;
	}

	public void setUpdatedSource(String updatedSource) {
		UpdatedSource = updatedSource;
	}

	public int getMedicationId() {
		return MedicationId;
	}

	public int getUserId() {
		return UserId;
	}

	public String getMedicationName() {
		return MedicationName;
	}

	public double getStrength() {
		return Strength;
	}

	public String getStrengthUnit() {
		return StrengthUnit;
	}

	public double getDose() {
		return Dose;
	}

	public String getDoseUnit() {
		return DoseUnit;
	}

	public String getHowTaken() {
		return HowTaken;
	}

	public String getHowOftenTaken() {
		return HowOftenTaken;
	}

	public String getReasonForTaking() {
		return ReasonForTaking;
	}

	public String getNote() {
		return Note;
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
	 * These boolean getters use the get prefix, so JavaBeans introspection names the properties
	 * isDeleted and isNewRecord.
	 */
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

}
