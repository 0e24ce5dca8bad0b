/*
 * Holds a user's glucose display unit and target range as plain mutable fields, each with a
 * one-line setter and getter. The target bounds are strings in both mmol and mg/dL form. They are
 * not parsed, converted or checked against each other, so a start may exceed its end and the two
 * unit pairs may disagree. Unset ints read 0, booleans false and strings null.
 */
package com.obbetia.connect.healthmanager.core.json;

public class GlucoseSettings {
	int GlucoseSettingID;
	int UserId;
	/**
	 * DisplayUnit is free text; nothing here limits it to the units of the target fields or uses
	 * it to choose between them.
	 */
	String DisplayUnit;
	/**
	 * Setting the mmol bounds leaves the mg/dL bounds unchanged and the reverse, so a caller must
	 * set both pairs for them to match.
	 */
	String TargetStartValue_mmol;
	String TargetEndValue_mmol;
	String TargetStartValue_mgdl;
	String TargetEndValue_mgdl;
	String CreatedDate;
	String UpdatedDate;
	/**
	 * Revision and RevisionCount are separate ints, and no method here updates either one on its
	 * own.
	 */
	int Revision;
	String DeletedDate;
	boolean IsDeleted;
	/**
	 * CreatedBy and UpdatedBy are stored as given, with no link to the date fields beside them.
	 */
	String CreatedBy;
	String UpdatedBy;
	String RecordIdentifier;
	String GlobalTime;
	int RevisionCount;
	boolean IsNewRecord;
	String Source;
	String UpdatedSource;

	public void setGlucoseSettingID(int glucoseSettingID) {
		this.GlucoseSettingID = glucoseSettingID;
	}

	public void setUserId(int userId) {
		this.UserId = userId;
	}

	public void setDisplayUnit(String displayUnit) {
		this.DisplayUnit = displayUnit;
	}

	public void setTargetStartValue_mmol(String targetStartValue_mmol) {
		this.TargetStartValue_mmol = targetStartValue_mmol;
	}

	public void setTargetEndValue_mmol(String targetEndValue_mmol) {
		this.TargetEndValue_mmol = targetEndValue_mmol;
	}

	public void setTargetStartValue_mgdl(String targetStartValue_mgdl) {
		TargetStartValue_mgdl = targetStartValue_mgdl;
	}

	public void setTargetEndValue_mgdl(String targetEndValue_mgdl) {
		TargetEndValue_mgdl = targetEndValue_mgdl;
	}

	public void setCreatedDate(String createdDate) {
		this.CreatedDate = createdDate;
	}

	public void setUpdatedDate(String updatedDate) {
		this.UpdatedDate = updatedDate;
	}

	public void setRevision(int revision) {
		this.Revision = revision;
	}

	public void setDeletedDate(String deletedDate) {
		this.DeletedDate = deletedDate;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.IsDeleted = isDeleted;
	}

	public void setIsNewRecord(boolean isNewRecord) {
		this.IsNewRecord = isNewRecord;
	}

	public void setCreatedBy(String createdBy) {
		this.CreatedBy = createdBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.UpdatedBy = updatedBy;
	}

	public void setRecordIdentifier(String recordIdentifier) {
		this.RecordIdentifier = recordIdentifier;
	}

	public void setGlobalTime(String globalTime) {
		this.GlobalTime = globalTime;
	}

	public void setRevisionCount(int revisionCount) {
		this.RevisionCount = revisionCount;
	}

	public void setSource(String source) {
		this.Source = source;
	}

	public void setUpdatedSource(String updatedSource) {
		this.UpdatedSource = updatedSource;
	}

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public String getSource() {
		return Source;
	}

	/**
	 * These boolean getters use the get prefix; JavaBeans introspection accepts it and names the
	 * properties isNewRecord and isDeleted.
	 */
	public boolean getIsNewRecord() {
		return IsNewRecord;
	}

	public int getGlucoseSettingID() {
		return GlucoseSettingID;
	}

	public int getUserId() {
		return UserId;
	}

	public String getDisplayUnit() {
		return DisplayUnit;
	}

	public String getTargetStartValue_mmol() {
		return TargetStartValue_mmol;
	}

	public String getTargetEndValue_mmol() {
		return TargetEndValue_mmol;
	}

	public String getTargetStartValue_mgdl() {
		return TargetStartValue_mgdl;
	}

	public String getTargetEndValue_mgdl() {
		return TargetEndValue_mgdl;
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

	public boolean getIsDeleted() {
		return IsDeleted;
	}

	public String getCreatedBy() {
		return CreatedBy;
	}

	public String getUpdatedBy() {
		return UpdatedBy;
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

}
