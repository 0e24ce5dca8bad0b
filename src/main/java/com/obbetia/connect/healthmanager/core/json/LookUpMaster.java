/*
 * Holds one lookup master record: its id, name, description, value format, audit fields for
 * creation, update and deletion, a revision number and a deletion flag. Values are read only
 * through getters, and there are no setters.
 */
package com.obbetia.connect.healthmanager.core.json;

public class LookUpMaster {

	int LookupMasterId;
	String Name;
	String Description;
	String ValueFormat;
	String CreatedBy;
	/**
	 * Dates are kept as raw strings, and nothing here parses or checks their format.
	 */
	String CreatedDate;
	String UpdatedBy;
	String UpdatedDate;
	int Revision;
	String DeletedBy;
	String DeletedDate;
	/**
	 * Defaults to false when never set.
	 */
	boolean IsDeleted;

	public int getLookupMasterId() {
		return LookupMasterId;
	}

	public String getName() {
		return Name;
	}

	public String getDescription() {
		return Description;
	}

	public String getValueFormat() {
		return ValueFormat;
	}

	public String getCreatedBy() {
		return CreatedBy;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getUpdatedBy() {
		return UpdatedBy;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public int getRevision() {
		return Revision;
	}

	public String getDeletedBy() {
		return DeletedBy;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public boolean getIsDeleted() {
		return IsDeleted;
	}

}
