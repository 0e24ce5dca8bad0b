/*
 * Read-only view of a medication catalogue entry. The getters return package-private fields that
 * have no setters, so the fields stay 0, false or null unless set within the package or by
 * reflection.
 */
package com.obbetia.connect.healthmanager.core.json;

public class MasterMedication {

	int MedicationId;
	String MedicationName;
	String CreatedDate;
	String UpdatedDate;
	int Revision;
	String DeletedDate;
	boolean IsDeleted;

	public int getMedicationId() {
		return MedicationId;
	}

	public String getMedicationName() {
		return MedicationName;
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

}
