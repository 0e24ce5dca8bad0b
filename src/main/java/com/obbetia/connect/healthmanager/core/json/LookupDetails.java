/*
 * Holds one lookup detail entry, tied to a master record through LookupMasterId. It carries a
 * culture, a stored value, display and print texts, an ordering sequence, a default flag, and the
 * same audit, revision and deletion fields as the master. Only getters are exposed, and nothing
 * here sorts by Sequence or filters out deleted entries.
 */
package com.obbetia.connect.healthmanager.core.json;

public class LookupDetails {

	int LookupDetailsId;
	/**
	 * Links this entry to LookUpMaster.getLookupMasterId; nothing here checks that such a master
	 * exists.
	 */
	int LookupMasterId;
	String Culture;
	String Description;
	String Value;
	String DisplayText;
	String PrintText;
	/**
	 * The int fields default to 0 and the boolean fields to false when never set, so an unset
	 * value cannot be told apart from a real 0 or false.
	 */
	int Sequence;
	boolean IsDefault;
	String CreatedBy;
	String CreatedDate;
	String UpdatedBy;
	String UpdatedDate;
	int Revision;
	String DeletedBy;
	String DeletedDate;
	boolean IsDeleted;

	public int getLookupDetailsId() {
		return LookupDetailsId;
	}

	public int getLookupMasterId() {
		return LookupMasterId;
	}

	public String getCulture() {
		return Culture;
	}

	public String getDescription() {
		return Description;
	}

	public String getValue() {
		return Value;
	}

	public String getDisplayText() {
		return DisplayText;
	}

	public String getPrintText() {
		return PrintText;
	}

	public int getSequence() {
		return Sequence;
	}

	public boolean getIsDefault() {
		return IsDefault;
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
