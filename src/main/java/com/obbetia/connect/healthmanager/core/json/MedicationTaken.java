/*
 * Holds one medication-taken record as plain values: which medication it is and how it is dosed,
 * when it was taken, the owning user and sleep record ids, and bookkeeping for revisions, deletion
 * and record identifiers. Each field has a getter and a setter that only read or write it, with no
 * checks, conversion or defaults beyond Java's zero, false and null. Fields have package access,
 * so other classes in this package can also read or write them directly without going through the
 * accessors.
 */
package com.obbetia.connect.healthmanager.core.json;

public class MedicationTaken {
	
	/**
	 * MedicationSource, Source and UpdatedSource are three separate fields with their own
	 * accessors; setting one never changes another.
	 */
	String MedicationSource;
	/**
	 * The taken date and time are kept as strings exactly as given; nothing here parses them or
	 * checks their format.
	 */
	String MedicationTakenDate;
	String MedicationTakenTime;
	String GlobalTime;
	/**
	 * Int ids default to 0 when never set, so these accessors alone cannot tell an unassigned id
	 * from an id of 0.
	 */
	int SleepMasterId;
	String UpdatedSource;
	String OldRecordIdentifier;
	int ASMeasurementDetailID;
	public String getMedicationSource() {
		return MedicationSource;
	}
	public void setMedicationSource(String medicationSource) {
			MedicationSource = medicationSource;
	}
	String Source;
	int MedicationTakenId;
	
	public int getMedicationTakenId() {
		return MedicationTakenId;
	}
	public void setMedicationTakenId(int medicationTakenId) {
			MedicationTakenId = medicationTakenId;
	}
	/**
	 * The accessor pair named MedicationDate reads and writes the MedicationTakenDate field; the
	 * class has no getMedicationTakenDate.
	 */
	public String getMedicationDate() {
		return MedicationTakenDate;
	}
	public void setMedicationDate(String date) {
			this.MedicationTakenDate = date;
	}
	/**
	 * Likewise, the MedicationTime pair reads and writes the MedicationTakenTime field.
	 */
	public String getMedicationTime() {
		return MedicationTakenTime;
	}
	public void setMedicationTime(String time) {
			MedicationTakenTime = time;
	}
	
	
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
	/**
	 * The fields these setters assign are declared further down the class; Java lets a method use
	 * a field wherever in the class body it is declared.
	 */
	public void setMedicationId(int medicationId) {
		MedicationId = medicationId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public void setMedicationName(String medicationName) {
		MedicationName = medicationName;
	}
	/**
	 * Strength and Dose are doubles, so a value such as 0.5 keeps its fraction; their units are
	 * stored separately as free text in StrengthUnit and DoseUnit.
	 */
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
	/**
	 * IsDeleted and DeletedDate are set independently; nothing here checks that a record marked
	 * deleted has a deleted date, or the reverse.
	 */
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
	public void setOldRecordIdentifier(String oldRecordIdentifier) {
		OldRecordIdentifier = oldRecordIdentifier;
	}
	public void setSource(String source) {
		Source = source;
	}
	public void setUpdatedSource(String updatedSource) {
		UpdatedSource = updatedSource;
	}
	int MedicationId;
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
	 * The boolean getter is named getIsDeleted, whereas the product classes in this package use
	 * isIsDeleted for the same kind of field.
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
	int UserId;
	String MedicationName;
	double Strength;
	String StrengthUnit;
	double Dose;
	String DoseUnit;
	String HowTaken;
	String HowOftenTaken;
	String ReasonForTaking;
	String Note;
	String CreatedDate;
	String UpdatedDate;
	/**
	 * Revision and RevisionCount are two distinct int fields, each with its own accessors.
	 */
	int Revision;
	String DeletedDate;
	boolean IsDeleted;
	String RecordIdentifier;
	
	int RevisionCount;


}
